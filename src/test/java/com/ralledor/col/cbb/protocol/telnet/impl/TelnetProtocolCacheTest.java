/*
 * Runs TelnetProtocolCache against one TelnetDevice, started on a free loopback port before all
 * tests and stopped after them. The tests share that device and, through session(), one cached
 * session, so a test that moves to another view sends quit or return before it ends. Failures are
 * checked by error code and message together through assertError.
 */
package com.ralledor.col.cbb.protocol.telnet.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralledor.col.cbb.protocol.exception.CommException;
import com.ralledor.col.cbb.protocol.restproxy.telnet.model.TelParam;

import device.TelnetDevice;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * What the cache does against the device stand-in: open a session, super authentication, commands,
 * prompt replacements and OLT commands.
 */
public class TelnetProtocolCacheTest {

	/**
	 * Its count of rejected logins carries across connections and tests, and only a successful
	 * login resets it.
	 */
	private static final TelnetDevice DEVICE = new TelnetDevice("admin", "secret", "sup3r");

	private static int port;

	@BeforeAll
	static void startDevice() throws Exception {
		port = DEVICE.start(0);
	}

	@AfterAll
	static void stopDevice() throws Exception {
		DEVICE.stop();
	}

	static TelParam param(int port, String user, String password) {
		TelParam param = new TelParam();
		param.setHostIP("127.0.0.1");
		param.setPort(port);
		param.setUserName(user);
		param.setPaswd(encode(password));
		return param;
	}

	static String encode(String password) {
		return Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8));
	}

	static void assertError(int code, String text, Executable call) {
		CommException e = assertThrows(CommException.class, call);
		assertEquals(code, e.getErrorCode());
		assertEquals(text, e.getMessage());
	}

	private static String session() throws CommException {
		return TelnetProtocolCache.addProtocol(param(port, "admin", "secret"));
	}

	@Test
	void opensOneSessionPerParameters() throws Exception {
		String key = session();
		// The same parameters give back the same key rather than opening a second session.
		assertEquals(key, session());
		assertTrue(TelnetProtocolCache.execCmdLine(key, "display version", null, true).contains("uptime"));
	}

	@Test
	void refusesBadLoginsAndClosedPorts() throws Exception {
		assertError(19, "USER_OR_PWD_ERROR", () -> TelnetProtocolCache.addProtocol(param(port, "admin", "bad1")));
		assertError(19, "USER_OR_PWD_ERROR", () -> TelnetProtocolCache.addProtocol(param(port, "admin", "bad2")));
		// The third wrong password in a row gets the device's upper-limit reply, which must map to
		// code 15 rather than 19.
		assertError(15, "TOO_MANY_USERS", () -> TelnetProtocolCache.addProtocol(param(port, "admin", "bad3")));
		// Binding port 0 and closing the socket leaves a port with nothing listening, so
		// connecting fails with code 11.
		ServerSocket socket = new ServerSocket(0);
		int closedPort = socket.getLocalPort();
		socket.close();
		assertError(11, "FAILED_TO_CONNECT", () -> TelnetProtocolCache.addProtocol(param(closedPort, "admin", "secret")));
	}

	@Test
	void authenticatesSuperLevel() throws Exception {
		TelParam param = param(port, "admin", "secret");
		// Super level 3 and operate 2 are set, with the super password stored in the same Base64
		// form as the login password.
		param.setEnableSuper(1);
		param.setSuperLevel(3);
		param.setSuperOperate(2);
		param.setSuperPassword(encode("sup3r"));
		String key = TelnetProtocolCache.addProtocol(param);
		assertTrue(TelnetProtocolCache.execCmdLine(key, "display version", null, true).contains("uptime"));

		param.setSuperPassword(encode("wrong"));
		// The same TelParam, changed only in its super password, must now be refused with the
		// login error code.
		assertError(19, "USER_OR_PWD_ERROR", () -> TelnetProtocolCache.addProtocol(param));
	}

	@Test
	void runsCommandsAcrossPromptsAndPages() throws Exception {
		String key = session();
		String[] lines = TelnetProtocolCache.execCmdLine(key, "display interface brief", null, true).split("\r\n");
		// One header and 30 interface lines; the device pauses with a More marker after 20 lines,
		// before GigabitEthernet0/0/20, so these checks only pass if the marker and its erase
		// sequence were taken out.
		assertEquals(31, lines.length);
		assertTrue(lines[0].startsWith("Interface"));
		for (int i = 1; i <= 30; i++) {
			// The space after the number keeps interface 1 from matching interfaces 10 to 19.
			assertTrue(lines[i].startsWith("GigabitEthernet0/0/" + i + " "), lines[i]);
		}
		assertEquals("", TelnetProtocolCache.execCmdLine(key, "system-view", null, true));
		assertTrue(TelnetProtocolCache.execCmdLine(key, "display version", null, false).contains("uptime"));
		TelnetProtocolCache.execCmdLine(key, "enable", null, true);
		// The device never sends this text itself, so a second enable must not reach it.
		assertEquals("no need to send enable", TelnetProtocolCache.execCmdLine(key, "enable", null, true));
		// Return puts the shared session back at the user prompt that the other tests expect.
		TelnetProtocolCache.execCmdLine(key, "return", null, true);
		assertError(88888888, "NOT_IN_CACHE", () -> TelnetProtocolCache.execCmdLine("none", "display version", null, true));
	}

	@Test
	void replacesThePrompt() throws Exception {
		String key = session();
		Map<String, String> repEx = new HashMap<String, String>();
		repEx.put("<", "[");
		repEx.put(">", "]");
		// System-view changes the device prompt from <DEVICE> to [DEVICE]; the map goes with this
		// command and the next one.
		assertEquals("", TelnetProtocolCache.execCmdLine(key, "system-view", repEx, true));
		assertTrue(TelnetProtocolCache.execCmdLine(key, "display version", repEx, true).contains("uptime"));
		TelnetProtocolCache.execCmdLine(key, "quit", null, true);
	}

	@Test
	void answersOltPrompts() throws Exception {
		String key = session();
		// a y/n question before any parameter prompt
		assertTrue(TelnetProtocolCache.execCmdLine(key, "display mac-address all", null, true).contains("0011-2233-4402"));
		// Display board 0 first asks a { <cr>||<K> }: parameter question before printing the board
		// table.
		assertTrue(TelnetProtocolCache.execCmdLine(key, "display board 0", null, true).contains("0       CONTROL    Normal"));
		String macs = TelnetProtocolCache.execCmdLine(key, "display mac-address", null, true);
		assertTrue(macs.contains("0011-2233-4401  10    GigabitEthernet0/0/1"), macs);
		// Plain display mac-address asks a parameter question and then the y/n one; the entries
		// must come back with no echo or prompt left in them.
		assertFalse(macs.contains("DEVICE"), macs);
	}
}
