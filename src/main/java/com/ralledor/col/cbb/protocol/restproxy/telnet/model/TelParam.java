/*
 * Holds one telnet device's connection settings, the login and password plus the
 * super-authentication settings, as plain fields with no checks. Both passwords are kept in stored
 * form: the callers shown set them as Base64 of the password's UTF-8 bytes, which Encrytor turns
 * back into plain text.
 */
package com.ralledor.col.cbb.protocol.restproxy.telnet.model;

/**
 * 
 * Telnet网元参数；密码为Encrytor解码的存储形式
 * 
 */
public class TelParam {

	private String hostIP;

	private int port;

	private String userName;

	private String paswd;

	private int enableSuper;

	private int superLevel;

	private int superOperate;

	private String superPassword;

	public String getHostIP() {
		return hostIP;
	}

	public void setHostIP(String hostIP) {
		this.hostIP = hostIP;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPaswd() {
		return paswd;
	}

	public void setPaswd(String paswd) {
		this.paswd = paswd;
	}

	public int getEnableSuper() {
		return enableSuper;
	}

	public void setEnableSuper(int enableSuper) {
		this.enableSuper = enableSuper;
	}

	public int getSuperLevel() {
		return superLevel;
	}

	public void setSuperLevel(int superLevel) {
		this.superLevel = superLevel;
	}

	public int getSuperOperate() {
		return superOperate;
	}

	public void setSuperOperate(int superOperate) {
		this.superOperate = superOperate;
	}

	public String getSuperPassword() {
		return superPassword;
	}

	public void setSuperPassword(String superPassword) {
		this.superPassword = superPassword;
	}

	@Override
	public String toString() {
		// Only host and port are printed, so logging a TelParam leaves out the user name and both
		// stored passwords.
		return "TelParam [hostIP=" + hostIP + ", port=" + port + "]";
	}
}
