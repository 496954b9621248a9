package com.ralledor.col.cbb.protocol.intf;

/**
 * 
 * 密码编解码接口
 * 
 */
public interface IEncryption {

	/**
	 * @param encoded 存储形式的密码
	 * @return 明文密码
	 */
	char[] decode(char[] encoded);

	/**
	 * 用后清除明文密码
	 */
	void clearCharArray(char[] chars);
}
