/*
 * Describes one condition that ends a telnet read: either a regular expression or a literal chunk.
 * ATelnetProtocol.readEnd tries each terminator of a ReadContext in order and stores the first
 * that matches on the context.
 */
package com.ralledor.col.cbb.protocol.telnet.impl;

import java.text.Normalizer;
import java.util.regex.Pattern;

public class ReadTerminator {
    
    /**
     * When set, match uses only the pattern and ignores chunk and type.
     */
    private Pattern pattern;
    
    private String chunk;
    //terminator类型
    private ReadTerminatorType type;
    
    public ReadTerminator(final String chunk, final ReadTerminatorType type) {
        this.chunk = chunk;
        this.type = type;
    }
    
    public ReadTerminator(final Pattern pattern, final ReadTerminatorType type) {
        this.pattern = pattern;
        this.type = type;
    }
    
    /**
     * Patterns are searched anywhere in the NFKC-normalized text. Chunks of type PROMPT_MIN,
     * USERNAME or PASSWORD must end the trimmed text, and other types only need the chunk to
     * appear; for example, chunk "#" matches "a#b" as PROMPT but not as PROMPT_MIN.
     */
    public boolean match(final String paragraph) {
        String paragString = paragraph;
        if (pattern != null) {
            paragString = Normalizer.normalize(paragString, Normalizer.Form.NFKC);
            return pattern.matcher(paragString).find();
        }
        else {
            if (ReadTerminatorType.PROMPT_MIN.equals(type)
                    || ReadTerminatorType.USERNAME.equals(type)
                    || ReadTerminatorType.PASSWORD.equals(type)) {
                return paragString.trim().endsWith(chunk);
            }
            return paragString.contains(chunk);
        }
    }

    public ReadTerminator() {
        super();
    }

    public ReadTerminator(final Pattern pattern, final String chunk,
            final ReadTerminatorType type) {
        super();
        this.pattern = pattern;
        this.chunk = chunk;
        this.type = type;
    }

    /**
     * @return the pattern
     */
    public Pattern getPattern() {
        return pattern;
    }

    /**
     * @return the chunk
     */
    public String getChunk() {
        return chunk;
    }

    /**
     * @return the type
     */
    public ReadTerminatorType getType() {
        return type;
    }

}
