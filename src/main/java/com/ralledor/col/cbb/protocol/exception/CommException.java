/*
 * A checked exception that carries an int error code with its message; callers and tests read both
 * through getErrorCode and getMessage.
 */
package com.ralledor.col.cbb.protocol.exception;

/**
 * 
 * 通信异常：错误码及错误描述
 * 
 */
public class CommException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public CommException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
