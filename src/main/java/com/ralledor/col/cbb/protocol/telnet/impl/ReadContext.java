package com.ralledor.col.cbb.protocol.telnet.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-read state: an accumulated echo, a silence timeout defaulting to 60 s, the terminators to
 * test and the one that matched.
 */
public class ReadContext {
    
    private long timeout = 60 * 1000;
    
    /**
     * Keeps growing across reads until clearEcho is called, so earlier output can match
     * terminators again.
     */
    private StringBuilder echo = new StringBuilder();
    
    private List<ReadTerminator> terminators = new ArrayList<ReadTerminator>();
    
    private boolean onlyLastLine;
    
    private ReadTerminator terminator;
    
    public void clearEcho(){
        echo.delete(0,echo.length());
    }

    /**
     * @return the timeout
     */
    public long getTimeout() {
        return timeout;
    }

    /**
     * @return the echo
     */
    public StringBuilder getEcho() {
        return echo;
    }

    /**
     * @return the terminators
     */
    public List<ReadTerminator> getTerminators() {
        return terminators;
    }

    /**
     * @return the onlyLastLine
     */
    public boolean isOnlyLastLine() {
        return onlyLastLine;
    }

    /**
     * @return the terminator
     */
    public ReadTerminator getTerminator() {
        return terminator;
    }

    /**
     * @param timeout the timeout to set
     */
    public void setTimeout(final long timeout) {
        this.timeout = timeout;
    }

    /**
     * @param terminators the terminators to set
     */
    public void setTerminators(final List<ReadTerminator> terminators) {
        this.terminators = terminators;
    }

    /**
     * @param onlyLastLine the onlyLastLine to set
     */
    public void setOnlyLastLine(final boolean onlyLastLine) {
        this.onlyLastLine = onlyLastLine;
    }

    /**
     * @param terminator the terminator to set
     */
    public void setTerminator(final ReadTerminator terminator) {
        // Set by readEnd to whichever terminator matched first, in list order.
        this.terminator = terminator;
    }

}
