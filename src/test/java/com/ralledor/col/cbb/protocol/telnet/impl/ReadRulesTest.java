/*
 * Checks ReadTerminator and removeCommandAndPrompt on fixed strings, with no connection; each test
 * builds its own objects.
 */
package com.ralledor.col.cbb.protocol.telnet.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The rules the reads rest on: where a terminator matches, and what is left of a command's echo.
 */
public class ReadRulesTest {

	/**
	 * A '>' prompt still matches with trailing spaces after it, but not when more text follows on
	 * a later line; PASSWORD and USERNAME terminators followed by other text do not match either.
	 */
	@Test
	void matchesPromptLikeTerminatorsOnlyAtTheEnd() {
		ReadTerminator prompt = new ReadTerminator(">", ReadTerminatorType.PROMPT_MIN);
		assertTrue(prompt.match("Welcome\r\n<DEVICE>  "));
		assertFalse(prompt.match("a > b\r\nmore"));
		ReadTerminator password = new ReadTerminator("Password:", ReadTerminatorType.PASSWORD);
		assertTrue(password.match("super 3\r\nPassword:"));
		assertFalse(password.match("Password: expires soon\r\n<DEVICE>"));
		ReadTerminator username = new ReadTerminator("Username:", ReadTerminatorType.USERNAME);
		assertFalse(username.match("Username: admin\r\nPassword:"));
	}

	@Test
	void matchesOtherTerminatorsAnywhere() {
		// A YES_NO terminator is found even with text after it, and a PROMPT literal matches
		// inside the buffer.
		assertTrue(new ReadTerminator("Y/N", ReadTerminatorType.YES_NO).match("Change now? [Y/N]: later"));
		assertTrue(new ReadTerminator("<DEVICE>", ReadTerminatorType.PROMPT).match("\n<DEVICE> "));
	}

	@Test
	void matchesPatternsAfterFoldingWideForms() {
		ReadTerminator terminator = new ReadTerminator(Pattern.compile("[\\[\\<]?DEVICE.*[\\]\\#\\>]"),
				"<DEVICE>", ReadTerminatorType.PROMPT);
		// Fullwidth brackets and letters must match the ASCII pattern, while DEVICE with no
		// closing ], # or > after it must not.
		assertTrue(terminator.match("\n\uff3bＤＥＶＩＣＥ\uff3d"));
		assertFalse(terminator.match("\nDEVICE uptime is 5 seconds"));
	}

	@Test
	void removesCommandAndPrompt() {
		// The first line, the echoed command, and the last line, the prompt, are cut off while
		// inner CR LF stays; with only those two lines the result is empty.
		assertEquals("line1\r\nline2", TelnetProtocolUtil.removeCommandAndPrompt(
				"display version\r\nline1\r\nline2\r\n<DEVICE>", "\n", "\r"));
		assertEquals("", TelnetProtocolUtil.removeCommandAndPrompt("quit\r\n<DEVICE>", "\n", "\r"));
	}
}
