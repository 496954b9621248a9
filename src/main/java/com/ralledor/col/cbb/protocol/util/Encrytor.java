/*
 * Turns a stored password back into plain text by Base64-decoding it and reading the bytes as
 * UTF-8, and zero-fills arrays afterwards.
 */
package com.ralledor.col.cbb.protocol.util;

import com.ralledor.col.cbb.protocol.intf.IEncryption;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

/**
 * 
 * 密码编解码：存储形式为密码UTF-8字节的Base64
 * 
 */
public class Encrytor implements IEncryption {

	@Override
	public char[] decode(char[] encoded) {
		// Input that is not valid Base64 makes the JDK decoder throw IllegalArgumentException.
		return new String(Base64.getDecoder().decode(new String(encoded)),
				StandardCharsets.UTF_8).toCharArray();
	}

	@Override
	public void clearCharArray(char[] chars) {
		Arrays.fill(chars, '\0');
	}
}
