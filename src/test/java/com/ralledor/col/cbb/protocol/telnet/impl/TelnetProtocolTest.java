/*
 * Drives one TelnetProtocol directly, with its own TelnetDevice per test, to check that a dropped
 * connection is made again and that a disconnected session refuses commands.
 */
package com.ralledor.col.cbb.protocol.telnet.impl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralledor.col.cbb.protocol.util.Encrytor;

import device.TelnetDevice;

import org.junit.jupiter.api.Test;

/**
 * What a session object does on its own: reconnect after the device went away, and disconnect.
 */
public class TelnetProtocolTest {

	@Test
	void reconnectsWhenTheDeviceComesBack() throws Exception {
		TelnetDevice device = new TelnetDevice("admin", "secret", null);
		int port = device.start(0);
		TelnetProtocol telnet = new TelnetProtocol(TelnetProtocolCacheTest.param(port, "admin", "secret"), new Encrytor());
		device.stop();
		TelnetDevice restarted = new TelnetDevice("admin", "secret", null);
		// Restarting on the same port relies on stop() having closed both the listener and the old
		// connection.
		restarted.start(port);
		try {
			assertTrue(telnet.retryExecCmdLine("display version", null, true).contains("uptime"));
		} finally {
			telnet.disconnect();
			restarted.stop();
		}
	}

	@Test
	void refusesCommandsAfterDisconnect() throws Exception {
		TelnetDevice device = new TelnetDevice("admin", "secret", null);
		TelnetProtocol telnet = new TelnetProtocol(TelnetProtocolCacheTest.param(device.start(0), "admin", "secret"), new Encrytor());
		telnet.disconnect();
		device.stop();
		// After disconnect the call fails with the same not-in-cache code that the cache gives for
		// an unknown key.
		TelnetProtocolCacheTest.assertError(88888888, "NOT_IN_CACHE", () -> telnet.retryExecCmdLine("display version", null, true));
	}
}
