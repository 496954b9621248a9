/*
 * Kinds of read terminator; USERNAME, PASSWORD and PROMPT_MIN chunks must end the trimmed text.
 */
package com.ralledor.col.cbb.protocol.telnet.impl;

public enum ReadTerminatorType {
    USERNAME,
    PASSWORD,
    PROMPT,
    PROMPT_MIN,
    YES_NO;
}
