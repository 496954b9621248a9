/*
 * Keeps one logged-in telnet session to a device and runs command lines on it, returning the
 * output without the echoed command and the trailing prompt. The constructor connects and logs in
 * through TelnetLogin, which hands back the device prompt. Each execCmdLine variant sends a
 * command, reads until that prompt returns, and strips the echo and prompt. retryExecCmdLine
 * serialises callers on telnetLock, reconnects and logs in again after a failure, and refreshes
 * lastAccessTime so that isUseless can report idle sessions. After disconnect, every
 * retryExecCmdLine call throws NOT_IN_CACHE.
 */
package com.ralledor.col.cbb.protocol.telnet.impl;

import com.ralledor.col.cbb.protocol.exception.CommException;
import com.ralledor.col.cbb.protocol.intf.IEncryption;
import com.ralledor.col.cbb.protocol.restproxy.telnet.model.TelParam;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.net.telnet.EchoOptionHandler;
import org.apache.commons.net.telnet.InvalidTelnetOptionException;
import org.apache.commons.net.telnet.TelnetClient;
import org.apache.commons.net.telnet.TerminalTypeOptionHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Telnet协议
 * 
 */

public class TelnetProtocol extends ATelnetProtocol {

	/**
	 * Options key whose value is parsed as an int and passed to TelnetClient.setConnectTimeout;
	 * without it, DEFAULT_CONNECT_TIMEOUT is used.
	 */
	public static final String CONNECT_TIMEOUT_KEY = "connectTimeout";

	/**
	 * 5 × 60 × 1000 = 300000 ms. It serves as the idle limit in isUseless and as the period of the
	 * cache cleanup timer.
	 */
	public static final int TIMEOUT_CHECKOUT_INTERVAL = 5 * 60 * 1000;// 清理间隔，单位：毫秒

	/**
	 * Logger
	 */
	private static final Logger LOGGER = LoggerFactory
			.getLogger(TelnetProtocol.class);

	/**
	 * 默认链接时长，单位毫秒
	 */
	private static final int DEFAULT_CONNECT_TIMEOUT = 5000;

	/**
	 * Compared exactly against sent commands to track the enable prompt.
	 */
	private static final String ENABLE = "enable";

	private static final long DEFAULT_CONN_INTERVAL = 5000;// 默认重连间隔，单位：毫秒

	/**
	 * Number of failed connects before connect gives up when options has no rptConnTimes.
	 */
	private static final int DEFAULT_CONN_TIMES = 3;// 默认重连次数

	/**
	 * Pause, in milliseconds, after each successful socket connect before login starts reading.
	 */
	private static final int CONNECTTIME = 1000;// 重连等待时间

	/**
	 * Characters cut from each end of the prompt to get its host text; for example, "<Router>"
	 * becomes "Router".
	 */
	private static final int TERMINATOR_INDEX = 1;

	private static final String OLT_ENABLE_TERMINATOR = "#";

	/**
	 * Logged in place of the command text when needLogCmd is false.
	 */
	private static final String NO_LOG_CMD = "NO_LOG_CMD";

	/**
	 * Ends the connect loop. createConnect sets it and closeConnect clears it.
	 */
	private boolean isConnOK;

	/**
	 * Counts failed connects since the last closeConnect; isReachMaxConnTimes compares it to the
	 * limit.
	 */
	private int connectCnt;

	/**
	 * Set after "enable" is sent. Once it ends with "#", later "enable" commands are skipped until
	 * closeConnect resets it.
	 */
	private String enableTerminator = "";

	/**
	 * 总提示符
	 */
	private ReadTerminator promptTerminator;// 提示符

	// 上次访问时间
	private long lastAccessTime = System.currentTimeMillis();

	// 访问时间副本锁
	private Object accessTimeLock = new Object();

	/**
	 * Held by retryExecCmdLine and disconnect so that a command and a disconnect never interleave.
	 */
	private Object telnetLock = new Object();

	/**
	 * Set only by disconnect and never cleared here, so a disconnected instance refuses every
	 * later command.
	 */
	private boolean isRemoveFromCache;

	/**
	 * 传入网元信息初始化
	 * 
	 * @param telParam
	 *            网元信息
	 * @param encryptionUtil
	 *            加解密算法
	 * @throws CommException
	 *             异常
	 */
	public TelnetProtocol(TelParam telParam, IEncryption encryptionUtil)
			throws CommException {
		// login() runs in the constructor, so a failed connect or login throws and no instance is
		// produced.
		this.telParam = telParam;
		this.charset = Charset.defaultCharset();
		this.encryptionUtil = encryptionUtil;
		login();
	}

	/**
	 * 更新时间
	 */
	private void updateLastAccessTime() {
		synchronized (accessTimeLock) {
			lastAccessTime = System.currentTimeMillis();
		}
	}

	/**
	 * 判断上次访问时间(单位毫秒) 是否已超过timeout
	 * 
	 * @return 是否已超过timeout
	 */
	public boolean isUseless() {
		synchronized (accessTimeLock) {
			return System.currentTimeMillis() - lastAccessTime > TIMEOUT_CHECKOUT_INTERVAL;
		}
	}

	@Override
	public void disconnect() throws CommException {

		synchronized (telnetLock) {
			LOGGER.warn("start to disconnect={}.", telParam);
			// The flag is set before closing, so a caller waiting on the lock then sees
			// NOT_IN_CACHE.
			isRemoveFromCache = true;
			closeConnect();
		}
	}

	/**
	 * Resets the connection state so that the next connect loop runs again and counts failures
	 * from zero.
	 */
	private void closeConnect() throws CommException {
		isConnOK = false;
		connectCnt = 0;
		enableTerminator = "";
		super.disconnect();
	}

	/**
	 * 执行telnet命令
	 *
	 * @param cmd
	 *            命令
	 * @return 返回结果
	 * @throws CommException
	 *             异常
	 */
	public String retryExecCmdLine(String cmd, Map<String, String> repEx,
			boolean needLogCmd) throws CommException {

		synchronized (telnetLock) {

			if (isRemoveFromCache) {
				throw new CommException(88888888, "NOT_IN_CACHE");
			}
			updateLastAccessTime();
			int retryTimes = 0;
			// retryCount 2 allows up to three attempts: the first, plus two more, each after a
			// fresh connect and login.
			int retryCount = 2;
			// telnet 客户端已关闭时重新连接并登录
			if (this.isTelnetClientClose()) {
				this.closeConnect();
				login();
			}

			while (retryTimes < retryCount + 1) {
				try {
					// 更新实例上次访问时间
					updateLastAccessTime();// 执行cmd前更新时间
					if (repEx == null) {
						return execCmdLine(cmd, needLogCmd);
					} else {
						return execCmdLine(cmd, repEx, needLogCmd);
					}
				} catch (CommException ex) {
					if (retryTimes < retryCount) {
						// A login failure inside this catch propagates at once and uses no further
						// retries.
						closeConnect();
						login();
						retryTimes++;
					} else {
						// After the last attempt, the session is closed before the error is
						// rethrown.
						closeConnect();
						throw ex;
					}
				} catch (Exception e) {
					if (retryTimes < retryCount) {
						closeConnect();
						login();
						retryTimes++;
					} else {
						closeConnect();
						throw e;
					}
				}
			}
			return null;
		}

	}

	/**
	 * Order matters: the socket must exist before TelnetLogin reads from it, and the login sets
	 * promptTerminator, which execCmdLine needs.
	 */
	private void login() throws CommException {
		connect();
		TelnetLogin tLogin = new TelnetLogin(this.telParam,this.encryptionUtil,this);
		tLogin.login();
		// 再次更新实例更新访问时间
		updateLastAccessTime();
	}

	/**
	 * With defaults, three failures end the loop: failures 1 and 2 each wait getConnInterval (5000
	 * ms), and failure 3 throws.
	 */
	private void connect() throws CommException {
		if (LOGGER.isWarnEnabled()) {
			LOGGER.warn("start to connect " + telParam);
		}
		// Nothing notifies this local object, so each wait runs its full interval unless the
		// thread is interrupted.
		Object lockObject = new Object();
		while (!isConnOK) {
			try {
				createConnect();
				// 连接后等待1秒
				try {
					Thread.sleep(CONNECTTIME);
				} catch (InterruptedException ie) {
					if (LOGGER.isErrorEnabled()) {
						LOGGER.error("connect successed and catched interrupted exception: {}", ie);
					}
				}
				if (LOGGER.isInfoEnabled()) {
					LOGGER.info("connect to " + telParam + " successed");
				}
					
			} catch (CommException e) {
				if (LOGGER.isErrorEnabled()) {
					LOGGER.error("connect to " + telParam + " failed");
				}
				if (isReachMaxConnTimes()) {
					throw e;
				} else {
					isConnOK = false;
					try {
						synchronized (lockObject) {
							lockObject.wait(getConnInterval());
						}
					} catch (InterruptedException ie) {
						if (LOGGER.isErrorEnabled()) {
							LOGGER.error(
									"connect InterrupteException catched, ie: ",
									ie);
						}
					}
				}
			}
		}
	}

	private long getConnInterval() {
		long connInterval;
		// rptConnInterval is given in seconds; for example, "10" gives 10000 ms.
		if (isSetOptions() && null != options.get("rptConnInterval")) {
			connInterval = Long.parseLong(options.get("rptConnInterval")) * 1000;
		} else {
			connInterval = DEFAULT_CONN_INTERVAL;
		}
		return connInterval;
	}

	/**
	 * Called only after a failure, so connectCnt counts failures. With rptConnTimes "1", the first
	 * failure throws without any retry.
	 */
	private boolean isReachMaxConnTimes() {
		connectCnt++;
		boolean isReachMax = false;
		if (isSetRptConnTimes()) {
			if (connectCnt >= Integer.parseInt(options.get("rptConnTimes"))) {
				isReachMax = true;
			}
		} else {
			if (DEFAULT_CONN_TIMES <= connectCnt) {
				isReachMax = true;
			}
		}
		return isReachMax;
	}

	private boolean isSetRptConnTimes() {
		return isSetOptions() && null != options.get("rptConnTimes");
	}

	/**
	 * A new TelnetClient is built for each attempt, with the terminal type and echo handlers
	 * registered before connecting.
	 */
	private void createConnect() throws CommException {
		// 设置终端类型及回显选项后再进行连接
		try {
			tc = new TelnetClient();
			TerminalTypeOptionHandler ttop = new TerminalTypeOptionHandler(
					"VT100", true, true, true, true);
			EchoOptionHandler eoh = new EchoOptionHandler(true, true, true,
					true);
			tc.addOptionHandler(ttop);
			tc.addOptionHandler(eoh);

			String connectTimeout = null;
			if (options != null) {
				connectTimeout = options.get(CONNECT_TIMEOUT_KEY);
			}
			tc.setConnectTimeout(connectTimeout == null ? DEFAULT_CONNECT_TIMEOUT
					: Integer.parseInt(connectTimeout));
			tc.connect(this.telParam.getHostIP(),
					this.telParam.getPort());
		} catch (InvalidTelnetOptionException e) {
			LOGGER.error(e.getMessage());
			throw new CommException(10, "FAILED_TO_CONNECT");
		} catch (SocketException e) {
			LOGGER.error(e.getMessage());
			throw new CommException(11, "FAILED_TO_CONNECT");
		} catch (IOException e) {
			LOGGER.error(e.getMessage());
			throw new CommException(11, "FAILED_TO_CONNECT");
		}

		// The streams are assigned only after a successful connect, and the writer uses
		// getCharset().
		inStream = tc.getInputStream();
		outStream = new OutputStreamWriter(tc.getOutputStream(), getCharset());

		this.isConnOK = true;
	}

	private String execCmdLine(String cmd, boolean needLogCmd)
			throws CommException {
		String logCmd = needLogCmd ? cmd : NO_LOG_CMD;
		if (LOGGER.isWarnEnabled()) {
			LOGGER.warn("start to send " + logCmd + " to " + telParam);
		}
		LOGGER.info("cmd={}", logCmd);

		// Once an enable prompt ending in "#" has been recorded, a further "enable" is answered
		// locally and nothing is sent.
		if ((enableTerminator.endsWith(OLT_ENABLE_TERMINATOR))
				&& (cmd.trim().equals(ENABLE))
				) {
			return "no need to send enable";
		}
		writeAndEnter(cmd);

		String oldTerminator = promptTerminator.getChunk();

		// For example, the prompt "<Router>" gives enableTerminator "<Router#".
		if (cmd.equals(ENABLE)) {
			enableTerminator = oldTerminator.substring(0,
					oldTerminator.length() - 1) + OLT_ENABLE_TERMINATOR;
		}

		// The prompt text becomes a regex. For "<Router>", the head "Router" gives a pattern that
		// matches "<Router>", "[Router-config]" or "Router#". The prompt needs at least two
		// characters.
		String headText = oldTerminator.substring(TERMINATOR_INDEX,
				(oldTerminator.length() - TERMINATOR_INDEX));

		// The host text is quoted so it is matched literally.
		String quotedHeadText = Pattern.quote(headText);
		String regex = "[\\[\\<]?" + quotedHeadText + ".*[\\]\\#\\>]";
		Pattern patternTerminator = Pattern.compile(regex);

		promptTerminator = new ReadTerminator(patternTerminator,
				oldTerminator, ReadTerminatorType.PROMPT);

		ReadContext context = new ReadContext();
		context.setOnlyLastLine(true);
		context.getTerminators().add(promptTerminator);
		// 正则匹配提示符
		read(context, cmd);
		String res = context.getEcho().toString();
		res = this.eraseMorePatternsInTheResult(res);
		res = res.trim();

		// A result that does not begin with the command is only logged and still processed.
		if (!res.startsWith(cmd)) {
			if (LOGGER.isErrorEnabled()) {
				LOGGER.error("not start with cmd={}. res={}.",logCmd,res);
			}
		}

		// Keeps the text between the first and last "\n", then drops one trailing "\n" and one
		// trailing LINE_SEPARATOR_CR. For example, "show x\nline1\nline2\n<Router>" gives
		// "line1\nline2".
		res = TelnetProtocolUtil.removeCommandAndPrompt(res,
				LINE_SEPARATOR_END, LINE_SEPARATOR_CR);
		if (LOGGER.isWarnEnabled()) {
			LOGGER.warn("send " + logCmd + " to " + telParam + " successed");
		}
		return res;
	}

	/**
	 * Each repEx key is replaced by its value in the current prompt, in the map's iteration order,
	 * and the result is stored as a literal prompt. For example, "<Router>" with "<"→"[" and
	 * ">"→"]" becomes "[Router]". The change persists for later calls.
	 */
	private String execCmdLine(String cmd, Map<String, String> repEx,
			boolean needLogCmd) throws CommException {
		String logCmd = needLogCmd ? cmd : NO_LOG_CMD;
		if (LOGGER.isWarnEnabled()) {
			LOGGER.warn("start to send " + logCmd + " to " + telParam);
		}
		LOGGER.info("cmd={}", logCmd);
		writeAndEnter(cmd);

		String oldTerminator = promptTerminator.getChunk();
		if (repEx != null) {
			for (Map.Entry<String, String> entry : repEx.entrySet()) {
				oldTerminator = oldTerminator.replace(entry.getKey(),
						entry.getValue());

			}
			promptTerminator = new ReadTerminator(oldTerminator,
					ReadTerminatorType.PROMPT);
		}

		ReadContext context = new ReadContext();
		context.setOnlyLastLine(true);
		context.getTerminators().add(promptTerminator);

		// 匹配提示符
		read(context, cmd);
		String res = context.getEcho().toString();
		res = this.eraseMorePatternsInTheResult(res);
		res = res.trim();
		res = TelnetProtocolUtil.removeCommandAndPrompt(res,
				LINE_SEPARATOR_END, LINE_SEPARATOR_CR);
		if (LOGGER.isWarnEnabled()) {
			LOGGER.warn("send " + logCmd + " to " + telParam + " successed");
		}
		return res;
	}

	private boolean isTelnetClientClose() {
		return (tc == null);
	}

	/**
	 * TelnetLogin calls this after login with the prompt it read; both execCmdLine variants depend
	 * on it being set.
	 */
	public void setPromptTerminator(ReadTerminator promptTerminator) {
		this.promptTerminator = promptTerminator;
	}

}
