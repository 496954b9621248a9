/*
 * Drives a fresh telnet session to a usable command prompt by answering username and password
 * prompts, settling any yes/no question, and optionally sending a super command for higher
 * privileges. login() runs doLogin and then doAuthenticate, turning a false result from either
 * into a CommException; in the shown code both steps return true or throw. Every read and write
 * goes through the TelnetProtocol passed in, which also receives the learned prompt through
 * setPromptTerminator. After each read, the type of the terminator reported by the ReadContext
 * decides the next step.
 */
package com.ralledor.col.cbb.protocol.telnet.impl;

import com.google.common.base.Strings;
import com.ralledor.col.cbb.protocol.exception.CommException;
import com.ralledor.col.cbb.protocol.intf.IEncryption;
import com.ralledor.col.cbb.protocol.restproxy.telnet.model.TelParam;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Telnet登陆和鉴权工具
 * 
 */
public class TelnetLogin {

	/**
	 * Logger
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(TelnetLogin.class);

	/**
	 * 命令行后的换行符
	 */
	public static final String LINE_SEPARATOR_END = "\n";

	/**
	 * Separates the words of the super command, giving for example "super 3 read".
	 */
	private static final String BLANK = " ";

	/**
	 * 用户名提示符
	 */
	private final String[] userNamePatterns = new String[]{"login:", "Login:",
			"username:", "userName:", "Username:", "UserName:","user:","User:","name:","Name:"};//NOSONAR
	/**
	 * 用户密码提示符
	 */
	private final String[] passwordPatterns = new String[]{"password:",
			"Password:", "pass:", "Pass:", "pwd:", "Pwd:"};//NOSONAR

	/**
	 * telnet用户模式提示符
	 */
	private final String[] telnetUserPatterns = new String[]{">", "#", "$"};//NOSONAR
	/**
	 * Text that marks a confirmation question after login; finishLogin answers it instead of
	 * failing.
	 */
	private final String[] yesOrNoPatterns = new String[]{"Y/N", "y/n",
			"YES/NO", "yes/no"};//NOSONAR
	/**
	 * If a yes/no question contains any of these words, finishLogin answers "n" rather than "y".
	 */
	private final String[] changePatterns = new String[]{"CHANGE", "Change",
			"change"};//NOSONAR

	// 设备不支持super命令时回显中的标记
	private static final String[] noSupportPatterns = new String[] { "^" };//NOSONAR
	/**
	 * Only this value of getEnableSuper turns on the super step; any other value skips
	 * doAuthenticate's command.
	 */
	private static final int ENABLE_FLAG = 1;
	private static final String SUPER_CMD_PREFIX = "super";// NOSONAR
	private static final String READ_OPERATE = "read";// NOSONAR
	private static final String WRITE_OPERATE = "write";//NOSONAR

	/**
	 * 网元参数
	 */
	protected TelParam telParam;

	/**
	 * 编码解码工具
	 */
	private final IEncryption encryptionUtil;

	/**
	 * 协议实例
	 */
	private final TelnetProtocol telProtocol;

	/**
	 * 传入参数来初始化Telnet登陆工具
	 * 
	 * @param telParam
	 * @param encrypt
	 *            加密算法
	 * @param telPro
	 */
	public TelnetLogin(TelParam telParam, IEncryption encrypt,
			TelnetProtocol telPro) {
		// The encryption tool is required because both passwords are decoded through it; telParam
		// and telPro are not checked here.
		if (null == encrypt) {
			throw new IllegalArgumentException("encryptionUtil can not be null");
		}
		this.telParam = telParam;
		this.encryptionUtil = encrypt;
		this.telProtocol = telPro;

	}

	/**
	 * 用户认证
	 * 
	 * @throws CommException
	 */
	public void login() throws CommException {
		LOGGER.info("start to login {}", telParam);
		boolean loginStatus = doLogin();
		if (!loginStatus) {
			LOGGER.error("login {} failed", telParam);
			throw new CommException(17, "FAILED_LOGIN");
		}
		LOGGER.info("login {} successed", telParam);
		boolean authenticateStatus = doAuthenticate();
		if (!authenticateStatus) {
			LOGGER.error("authenticate {} failed", telParam);
			throw new CommException(17, "FAILED_LOGIN");
		}
	}

	/**
	 * The username step runs only for a non-empty user name, and the password step only for a
	 * non-empty password. Terminators accumulate in one context, so the password read also stops
	 * on a repeated username prompt.
	 */
	private boolean doLogin() throws CommException {
		List<ReadTerminator> usernameTerms = convertToTerminators(
				userNamePatterns, ReadTerminatorType.USERNAME);
		ReadContext context = new ReadContext();
		// This timeout stays on the context for every read in the login, including the final read
		// in finishLogin.
		context.setTimeout(10000L);
		if (!Strings.isNullOrEmpty(telParam.getUserName())) {
			context.getTerminators().addAll(usernameTerms);
			telProtocol.read(context);
			telProtocol.writeAndEnter(telParam.getUserName());
		}

		List<ReadTerminator> passwordTerms = convertToTerminators(
				passwordPatterns, ReadTerminatorType.PASSWORD);
		// 写入密码
		if (!Strings.isNullOrEmpty(telParam.getPaswd())) {
			context.getTerminators().addAll(passwordTerms);
			// Clearing the echo keeps the username exchange out of what the password read
			// collects.
			context.clearEcho();
			telProtocol.read(context);
			// The decoded password is wiped in the finally block even if the write throws.
			char[] newPwd = encryptionUtil.decode(telParam.getPaswd()
					.toCharArray());
			try {
				telProtocol.writeAndEnter(newPwd);
			} finally {
				encryptionUtil.clearCharArray(newPwd);
			}
		}

		// 登陆成功后，等待待命状态。
		context.clearEcho();
		// The final wait starts from an empty terminator list. A username or password prompt seen
		// here means the device asked again, which finishLogin treats as rejected credentials.
		context.getTerminators().clear();
		context.getTerminators().addAll(
				convertToTerminators(telnetUserPatterns,
						ReadTerminatorType.PROMPT_MIN));
		context.getTerminators().addAll(
				convertToTerminators(yesOrNoPatterns, ReadTerminatorType.YES_NO));
		context.getTerminators().addAll(usernameTerms);
		context.getTerminators().addAll(passwordTerms);
		return finishLogin(context);
	}

	/**
	 * Each yes/no question is answered and the method calls itself with the same context. It ends
	 * only on a prompt or by throwing.
	 */
	private boolean finishLogin(ReadContext context) throws CommException {
		telProtocol.read(context);
		String echo = context.getEcho().toString().trim();
		ReadTerminatorType terminatorType = context.getTerminator().getType();
		switch (terminatorType) {
		case PROMPT_MIN:
			// The prompt is the last line of the trimmed echo. For example, "Welcome\nRouter>" has
			// its last "\n" at index 7, giving "Router>"; with no newline, lastIndexOf returns -1
			// and the whole echo is kept.
			ReadTerminator promptTerminator = new ReadTerminator(
					echo.substring(echo.lastIndexOf(LINE_SEPARATOR_END) + 1,
							echo.length()).trim(), ReadTerminatorType.PROMPT);
			telProtocol.setPromptTerminator(promptTerminator);
			return true;
		case YES_NO:
			int chgIdx = searchPattern(changePatterns, echo);
			if (chgIdx < 0) {
				telProtocol.writeAndEnter("y");
			} else {
				telProtocol.writeAndEnter("n");
			}
			context.clearEcho();
			return finishLogin(context);
		case USERNAME:
		case PASSWORD:
			// This one device message maps to TOO_MANY_USERS; any other repeated prompt maps to
			// USER_OR_PWD_ERROR.
			if (echo.contains("Reenter times have reached the upper limit.")) {
				LOGGER.error("login to {} failed", telParam);
				throw new CommException(15, "TOO_MANY_USERS");
			}
			LOGGER.error("login to {} failed", telParam);
			throw new CommException(19, "USER_OR_PWD_ERROR");
		default:
			LOGGER.error("login to {} failed", telParam);
			throw new CommException(17, "FAILED_LOGIN");
		}
	}

	/**
	 * Callers of this overload always get literal-text terminators.
	 */
	private List<ReadTerminator> convertToTerminators(String[] patterns,
			ReadTerminatorType type) {
		return convertToTerminators(patterns, type, false);
	}

	private List<ReadTerminator> convertToTerminators(String[] patterns,
			ReadTerminatorType type, boolean matchLine) {
		List<ReadTerminator> terminators = new ArrayList<ReadTerminator>(
				patterns.length);
		for (String pattern : patterns) {
			ReadTerminator term;
			if (matchLine) {
				term = new ReadTerminator(Pattern.compile(
						"^.*" + Pattern.quote(pattern) + ".*$",
						Pattern.MULTILINE), type);
			} else {
				term = new ReadTerminator(pattern, type);
			}
			terminators.add(term);
		}
		return terminators;
	}

	/**
	 * Returns the position in msg of the first pattern in array order that occurs, not the
	 * earliest position overall. It returns -1 for a null or empty array or when nothing matches;
	 * callers test only the sign.
	 */
	private int searchPattern(String[] patterns, String msg) {
		if (null == patterns || 0 == patterns.length) {
			return -1;
		}
		for (String pattern : patterns) {
			int idx = msg.indexOf(pattern);
			if (0 <= idx) {
				return idx;
			}
		}
		return -1;
	}

	/**
	 * Builds "super <level>" with an optional operation word. For example, level 3 with operate 2
	 * gives "super 3 write".
	 */
	private boolean doAuthenticate() throws CommException {
		if (ENABLE_FLAG != telParam.getEnableSuper()) {
			LOGGER.warn("no enable,no need to authenticate");
			return true;
		}
		LOGGER.warn("start to authenticate {}", telParam);
		StringBuffer cmd = new StringBuffer();
		cmd.append(SUPER_CMD_PREFIX);
		cmd.append(BLANK);
		cmd.append(telParam.getSuperLevel());
		// Operate 1 adds "read", 2 adds "write", and any other value leaves the level alone.
		switch (telParam.getSuperOperate()) {
		case 1:
			// 1为read
			cmd.append(BLANK);
			cmd.append(READ_OPERATE);
			break;
		case 2:
			// 2为write
			cmd.append(BLANK);
			cmd.append(WRITE_OPERATE);
			break;
		default:
			break;
		}

		// The reply can stop either at a password prompt, when a super password is wanted, or at a
		// user prompt.
		ReadContext context = new ReadContext();
		context.getTerminators().addAll(
				convertToTerminators(passwordPatterns,
						ReadTerminatorType.PASSWORD));
		context.getTerminators().addAll(
				convertToTerminators(telnetUserPatterns,
						ReadTerminatorType.PROMPT_MIN));

		// 写入鉴权命令
		telProtocol.writeAndEnter(cmd.toString());

		return finishAuthenticate(context);
	}

	/**
	 * If the reply holds password prompt text, the super password is sent and the same context is
	 * read again. The terminator from the last read then decides the result.
	 */
	private boolean finishAuthenticate(ReadContext context)
			throws CommException {
		telProtocol.read(context);
		String res = context.getEcho().toString().trim();
		if (searchPattern(passwordPatterns, res) >= 0) {
			// A null super password fails before anything is written; an empty one is still
			// decoded and sent.
			if (null == telParam.getSuperPassword()) {
				LOGGER.error(
						"authenticate to {} failed because super_password is null",
						telParam);
				throw new CommException(19, "USER_OR_PWD_ERROR");
			} else {
				char[] newPwd = encryptionUtil.decode(telParam
						.getSuperPassword().toCharArray());
				try {
					telProtocol.writeAndEnter(newPwd);
				} finally {
					encryptionUtil.clearCharArray(newPwd);
				}
				// 等待待命状态。
				telProtocol.read(context);
			}
		}
		// The "^" marker is only logged; success or failure is still decided by the terminator
		// type below.
		if (searchPattern(noSupportPatterns, context.getEcho().toString().trim()) >= 0) {
			LOGGER.error("{} is not support super command", telParam);
		}

		ReadTerminatorType terminatorType = context.getTerminator().getType();
		switch (terminatorType) {
		case PROMPT_MIN:
			LOGGER.warn("{} authenticate success", telParam);
			return true;
		case PASSWORD:
			LOGGER.error("authenticate to {} failed", telParam);
			throw new CommException(19, "USER_OR_PWD_ERROR");
		default:
			LOGGER.error("authenticate to {} failed", telParam);
			throw new CommException(17, "FAILED_LOGIN");
		}
	}
}
