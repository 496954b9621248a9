package com.ralledor.col.cbb.protocol.telnet.impl;

import com.ralledor.col.cbb.protocol.restproxy.telnet.model.TelParam;

/**
 * 
 * Telnet协议工具
 * 
 */
public class TelnetProtocolUtil {

	/**
	 * 去除命令及提示符。
	 * @param echo 回显内容 
	 * @param lineSeparatorEnd LINE_SEPARATOR_END
	 * @param lineSeparatorCr LINE_SEPARATOR_CR
	 * @return 处理后的响应结果
	 */
	public static String removeCommandAndPrompt(String echo,
			String lineSeparatorEnd, String lineSeparatorCr) {
		// Keeps only the text between the first and last "\n", so the command echo line and the
		// trailing prompt line are dropped.
		// 去除开头的命令
		String rsp = echo.substring(echo.indexOf(lineSeparatorEnd) + 1,
				echo.lastIndexOf(lineSeparatorEnd) + 1);
		// 如果还有换行符结尾，则去除之。
		if (rsp.endsWith(lineSeparatorEnd)) {
			rsp = rsp.substring(0, rsp.length() - 1);
		}
		// Also drops one trailing "\r" left over from CRLF line ends.
		if (rsp.endsWith(lineSeparatorCr)) {
			rsp = rsp.substring(0, rsp.length() - 1);
		}
		return rsp;
	}

	/**
	 * 获取telnet实例key
	 * 
	 * @param comuParam
	 * @return telnet实例key
	 */
	public static String getTelnetKey(TelParam comuParam) {

		String ip = comuParam.getHostIP();
		// The key combines the IP with a hash of the login settings, so different credentials on
		// the same host get separate sessions; two settings with equal hashes share a key.
		return ip + "_" + getTelnetHash(comuParam);
	}

	private static int getTelnetHash(TelParam comuParam) {
		int enableSuper = comuParam.getEnableSuper();
		int port = comuParam.getPort();
		int superLevel = comuParam.getSuperLevel();
		int superOperate = comuParam.getSuperOperate();
		String paswd = comuParam.getPaswd();
		String superPasswd = comuParam.getSuperPassword();
		String userName = comuParam.getUserName();
		final int prime = 31;
		int result = 1;
		result = prime * result + enableSuper;
		result = prime * result + port;
		result = prime * result + superLevel;
		result = prime * result + superOperate;
		result = prime * result + ((paswd == null) ? 0 : paswd.hashCode());
		result = prime * result
				+ ((superPasswd == null) ? 0 : superPasswd.hashCode());
		result = prime * result
				+ ((userName == null) ? 0 : userName.hashCode());
		return result;
	}
}
