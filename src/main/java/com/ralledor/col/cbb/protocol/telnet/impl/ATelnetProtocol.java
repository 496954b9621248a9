/*
 * Drives a telnet session: it holds the client, the input stream and the output writer, sends
 * commands, and collects the device's reply until an expected prompt appears. There are two read
 * paths. read(String[]) polls with retries and checks plain substrings. read(ReadContext) polls
 * every 100 ms against ReadTerminator objects and has an idle timeout. Both answer paging markers
 * by sending a space, and both learn the marker into the shared morePattern field, which
 * eraseMorePatternsInTheResult then uses to cut paging text. For commands matched by OLT_CMDS,
 * read(ReadContext) also answers parameter and (y/n) prompts, so read(ReadContext, String) records
 * the command first; tc, inStream and outStream are used as they stand and need to be assigned
 * before any read or write.
 */
package com.ralledor.col.cbb.protocol.telnet.impl;

import com.ralledor.col.cbb.protocol.exception.CommException;
import com.ralledor.col.cbb.protocol.intf.IEncryption;
import com.ralledor.col.cbb.protocol.restproxy.telnet.model.TelParam;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.telnet.TelnetClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ATelnetProtocol {

    public static final String LINE_SEPARATOR_END = "\n";
    public static final String LINE_SEPARATOR_CR = "\r";
    public static final String OLT_PARAMETER = "\r\ny";
    public static final String OLT_PARAMETER_Y = "y";
    /**
     * Exact text of the confirmation prompt that read(ReadContext) answers with OLT_PARAMETER_Y
     * for OLT commands; while it is in the echo, a parameter prompt in the same text is not
     * handled as one.
     */
    public static final String OLT_CONTENT_Y = "(y/n)[n]:";

    /**
     * Wait in milliseconds after isPatternsGot sends a space for a paging marker.
     */
    protected static final int CMDSLEEP = 1000;
    /**
     * Milliseconds readInputStream pauses before each extra drain of the stream.
     */
    protected static final int MINISLEEP = 15;

    /**
     * Escape character code that findMoreText uses to bound the text after a paging marker.
     */
    protected static final int ESCKEY = 0x1b;

    private static final Logger LOGGER = LoggerFactory.getLogger(ATelnetProtocol.class);

    /**
     * With IO_RETRY_TIMES, read(String[]) fails on the 11th empty poll in a row, after sleeping
     * this long following each of the first 10, so about 10 seconds of silence plus read time.
     */
    private static final int IO_WAITTING_TIME_IN_MILLS = 1000;
    private static final int IO_RETRY_TIMES = 10;
    /**
     * Polling interval of read(ReadContext).
     */
    private static final int READ_WAITTING_TIME_IN_MILLS = 100;

    /**
     * Commands given OLT handling in read(ReadContext); isOLTCMD matches them as substrings of the
     * current command, so "display board 0" qualifies.
     */
    private static final List<String> OLT_CMDS = Arrays.asList("display location",
            "display mac-address", "display board", "display interface vlanif",
            "display vlan");

    /**
     * Paging markers in the order matchMore tries them; the first one found is kept in
     * morePattern, and after that only that marker is matched.
     */
    protected final String[] morePatterns =
            { "--more", "--More", "--MORE", "-- more", "-- More", "-- MORE", "--  more", "--  More",
                    "--  MORE", "--(more", "--(More", "--(MORE", "-- (more", "-- (More", "-- (MORE",
                    "--  (more", "--  (More", "--  (MORE" };

    /**
     * Prompts asking for a parameter value; in read(ReadContext) only the first, "}:", is answered
     * with CR LF.
     */
    protected final String[] parameterPatterns = { "}:", "]:" };

    protected TelParam telParam;
    protected IEncryption encryptionUtil;

    protected Charset charset;
    protected Map<String, String> options;

    protected TelnetClient tc;

    protected String[] prompt;

    protected InputStream inStream;
    protected OutputStreamWriter outStream;

    /**
     * Paging marker learned by matchMore or isMorePatternMatch, empty until then; read(String[])
     * strips it from its running text and eraseMorePatternsInTheResult does nothing while it is
     * empty.
     */
    protected String morePattern = "";
    /**
     * Parameter prompt cached by matchParameterInput on its first hit.
     */
    protected String parameterPattern = "";

    /**
     * the command currently being read, used to check whether it is an olt command. olt command need special process.
     */
    private String currentCMD = "";

    /**
     * Falls back to the platform default when unset; the read methods decode with the charset
     * field directly, not with this getter.
     */
    public Charset getCharset() {
        return null == charset ? Charset.defaultCharset() : charset;
    }

    protected boolean isSetCharset() {
        return null != charset;
    }

    protected boolean isSetOptions() {
        return null != options;
    }

    /**
     * Throws CommException code 22 when the given object is null and returns silently otherwise.
     */
    protected void isIOPtrNull(final Object iostream) throws CommException {

        if (iostream == null) {
            throw new CommException(22, "NOT_BUILD_CONNECT");
        }
    }

    /**
     * Waits on a local lock that nothing notifies, so only the timeout ends a wait; if woken
     * early, the loop subtracts the elapsed time and waits for the rest, and an interrupt is
     * logged and swallowed.
     */
    private void sleepMillis(final long sleepInMillis) {

        long sleepTime = sleepInMillis;
        final Object lockObject = new Object();

        do {

            final long startTimeInMillis = System.currentTimeMillis();

            try {

                synchronized (lockObject) {
                    lockObject.wait(sleepTime);
                }

            }
            catch (final InterruptedException e) {
                LOGGER.error("InterruptedException catched, e: ", e);
            }

            final long endTimeInMillis = System.currentTimeMillis();

            sleepTime -= (endTimeInMillis - startTimeInMillis);
        }
        while (sleepTime > 0);
    }

    /**
     * Appends each chunk from readInputStream to the full reply until isPatternsGot finds a
     * pattern in the running text subStr, retrying empty polls up to IO_RETRY_TIMES; any failure,
     * the retry limit included, becomes CommException code 30.
     */
    protected String read(final String[] patterns) throws CommException {

        final StringBuffer sb = new StringBuffer();
        String echo = "";
        int retry = 0;
        String subStr = "";

        try {

            do {

                echo = readInputStream();

                if (StringUtils.isEmpty(echo)) {

                    if (++retry > IO_RETRY_TIMES) {
                        LOGGER.error("IO waitting exception while waitting the response");
                        throw new CommException(30, "FAILED2RECEIVE");
                    }

                    sleepMillis(IO_WAITTING_TIME_IN_MILLS);

                    continue;
                }

                // Data arrived, so the retry limit counts only consecutive empty polls.
                retry = 0;

                if (StringUtils.isEmpty(subStr)) {
                    // on the first read, echo may contains "user:" or "password:"
                    // should concatenate the substring of sb with echo
                    subStr = sb.toString().trim();
                    subStr = subStr + (subStr + echo).trim();
                }
                else {

                    // on the second or more read, echo should not contain
                    // "user:" or "password:"
                    // 回显信息中可能会包含morePatterns，需要将morePattens从回显中去除
                    subStr = subStr.replace(morePattern, "");
                    subStr = (subStr + echo).trim();
                }

                // sb keeps the raw chunks, markers included; only subStr has the learned marker
                // removed before matching.
                sb.append(echo);

            }
            while (!isPatternsGot(patterns, subStr.trim()));

        }
        catch (final Exception e) {

            LOGGER.error("read failed cause exception {}", e);
            throw new CommException(30, "FAILED2RECEIVE");
        }

        // Paging text is cut only here, once the whole reply is in.
        return eraseMorePatternsInTheResult(sb.toString().trim());
    }

    /**
     * Joins with commas, leaving out entries equal to "password" ignoring case; the comma depends
     * only on position, so {"user:", "password"} gives "user:,". Null or empty input gives an
     * empty string.
     */
    protected String patternsToString(final String[] patterns) {

        if (null == patterns || 0 == patterns.length) {
            return "";
        }

        final StringBuffer sb = new StringBuffer();

        for (int idx = 0; idx < patterns.length; idx++) {
            if (!patterns[idx].equalsIgnoreCase("password")) {
                sb.append(patterns[idx]);
                if ((idx + 1) < patterns.length) {
                    sb.append(",");
                }
            }
        }

        return sb.toString();
    }

    /**
     * Non-blocking read: returns null when there is no stream or available() reports zero.
     * Otherwise it returns the bytes ready now plus whatever keeps arriving, checked every
     * MINISLEEP ms until available() is zero; an IOException on the first read becomes
     * CommException code 30, while one during the later drain is only logged and the text so far
     * is returned.
     */
    protected String readInputStream() throws CommException {

        if (null == inStream) {
            LOGGER.error("readInputStream failed for inStream is null");
            return null;
        }

        final StringBuffer strBuff = new StringBuffer();

        int len = 0;

        try {

            len = inStream.available();

            if (0 == len) {
                LOGGER.error("readInputStream failed for inStream is not available");
                return null;
            }

            final byte[] byteBuff = new byte[len];

            // read may return fewer bytes than available() reported, so only len bytes are
            // decoded.
            len = inStream.read(byteBuff);
            if (0 == len) {
                LOGGER.error("readInputStream failed for inStream cannot be read out");
                return null;
            }

            strBuff.append(new String(byteBuff, 0, len, charset));

        }
        catch (final IOException e) {

            LOGGER.error("readInputStream failed cause exception: {}", e);
            throw new CommException(30, "FAILED2RECEIVE");
        }

        // sleep for 15 mini seconds, for the telnet writer
        // is a writer buffer, if there is large data to send,
        // should wait for a while to get the later data
        final Object lockObject = new Object();

        try {

            synchronized (lockObject) {
                lockObject.wait(MINISLEEP);
            }

            len = inStream.available();

            while (len > 0) {

                final byte[] byteBuff = new byte[len];

                len = inStream.read(byteBuff);

                if (0 < len) {
                    strBuff.append(new String(byteBuff, 0, len, charset));
                }

                Thread.sleep(MINISLEEP);

                len = inStream.available();
            }

        }
        catch (final IOException e) {
            LOGGER.error("readInputStream exception: {}", e);
        }
        catch (final InterruptedException e) {
            LOGGER.error("readInputStream exception");
        }

        return strBuff.toString();
    }

    /**
     * find the more text starting at {@param beginIndex}
     * 
     * @param beginIndex: the begin index
     * @param result : the result to search
     * @param pattern: the pattern in the result
     * @return more text
     */
    protected String findMoreText(final int beginIndex, final String result, final String pattern) {

        // With no ESCKEY after beginIndex, the text runs to the end of pattern; otherwise it runs
        // up to and including the first 0x44 character after the second ESCKEY. Any missing
        // boundary gives an empty string.
        int endIndex = result.indexOf(ESCKEY, beginIndex);
        if (0 > endIndex) {
            endIndex = result.indexOf(pattern, beginIndex);
            if (0 > endIndex) {
                return StringUtils.EMPTY;
            }
            endIndex += pattern.length();
            return result.substring(beginIndex, endIndex);
        }
        else {
            endIndex = result.indexOf(ESCKEY, endIndex + 1);
            if (0 > endIndex) {
                return StringUtils.EMPTY;
            }
            endIndex = result.indexOf(0x44, endIndex + 1);
            if (0 > endIndex) {
                return StringUtils.EMPTY;
            }
            return result.substring(beginIndex, endIndex + 1);
        }

    }

    /**
     * 查询回显中找到所有的morePatterns，并删除
     * 
     * @param result：接口返回的回显信息
     * @return：删除分页信息的result
     */
    protected String eraseMorePatternsInTheResult(String result) {

        if (StringUtils.isEmpty(morePattern)) {
            LOGGER.info("this.morePatten is empty, no need to replace");
            return result;
        }


        int startIndex = result.indexOf(morePattern, 0);

        // Each pass cuts from the start of the line holding the first marker up to the index from
        // getEndIndex4More, then searches again from the start; replace removes every copy of the
        // cut text, not only this one. The loop stops when a marker has no CR LF before it, when
        // no end index is found, or when the end is not past the line start.
        while (-1 != startIndex) {

            //替换"--more--"之前最近一个回车符
            int beginIndex = result.lastIndexOf("\r\n", startIndex);

            if (-1 == beginIndex) {
                LOGGER.error("get the start possion failed");
                break;
            }
            beginIndex += "\r\n".length();

            int endIndex = getEndIndex4More(result, startIndex + morePattern.length());

            if (-1 == endIndex) {
                LOGGER.error("get the end index failed");
                break;
            }

            if (endIndex <= beginIndex) {
                LOGGER.info("endIndex is not bigger then beginIndex");
                break;
            }

            result = result.replace(result.substring(beginIndex, endIndex), "");

            startIndex = result.indexOf(morePattern, 0);

        }


        return result;
    }

    /**
     * Scans from beginIndex for the marker's first character, then gathers the other characters
     * that follow until four spaces in a row. With nothing gathered, the result is the index just
     * before the spaces; otherwise it is derived from where the gathered text occurs from one
     * index before the spaces. The result then moves forward while a CR LF pair starts at it, and
     * -1 means no four-space run was found.
     */
    private int getEndIndex4More(String src, int beginIndex) {
        // check the validation of input parameters
        if (isInValidParams(src, beginIndex)) {
            return -1;
        }

        boolean flag = false;
        StringBuffer sb = new StringBuffer();
        int result = -1;

        char[] buffer = src.toCharArray();
        // Local copy of the field; it is non-empty here because eraseMorePatternsInTheResult
        // returns early when the field is empty.
        char[] morePattern = this.morePattern.toCharArray();

        for (int i = beginIndex; i < buffer.length; ++i) {

            if (morePattern[0] == buffer[i] || flag) {

                if (morePattern[0] == buffer[i]) {
                    flag = true;
                }
                else {

                    if (' ' == buffer[i] && ' ' == buffer[i + 1] && ' ' == buffer[i + 2] && ' ' == buffer[i + 3]) {
                        result = src.substring(i - 1).indexOf(sb.toString()) + sb.length() + i - 1;
                        break;
                    }
                    else {
                        sb.append(buffer[i]);
                    }
                }
            }
        }

        if (result > -1) {
            int i = result;
            for (; i < buffer.length; i++) {
                if (!isContinue(buffer, i)) {
                    break;
                }
            }
            result = i;

        }

        return result;
    }

    private boolean isInValidParams(String src, int beginIndex) {
        return StringUtils.isEmpty(src) || beginIndex < 0;
    }

    /**
     * True when a CR LF pair starts at index i.
     */
    private boolean isContinue(final char[] buffer, final int i) {
        return "\r\n".charAt(0) == buffer[i] && "\r\n".charAt(1) == buffer[i + 1];
    }

    /**
     * check the {@param source} contains the patterns
     * <p>
     * 1. "source" maybe contains the patterns
     * 2. need check the source contains "--more--" or not
     * 
     * @param patterns: the patterns array
     * @param source :the string to check
     * @return yes or no, the {@param source} contains the patterns
     */
    protected boolean isPatternsGot(final String[] patterns, final String source) {

        // Patterns are tried in array order and the first one contained in source decides: a
        // paging marker sends a space plus CR LF, waits CMDSLEEP and returns false so reading goes
        // on, and anything else returns true. Only markers the caller put in patterns are handled,
        // since isMorePatternMatch tests the matched pattern itself.
        if (null != patterns && patterns.length > 0) {

            for (final String pattern : patterns) {

                if (source.contains(pattern)) {

                    if (isMorePatternMatch(pattern)) {

                        write(" ", CMDSLEEP);

                        return false;
                    }

                    return true;
                }
            }

            return false;

        }
        else {

            LOGGER.error("patterns is empty, matched all");
            return true;
        }
    }

    /**
     * Before a marker is learned, a pattern equal to any morePatterns entry is stored and
     * accepted; afterwards only that exact marker is accepted.
     */
    protected boolean isMorePatternMatch(final String pattern) {

        if (StringUtils.isEmpty(morePattern)) {
            for (final String morePattern : morePatterns) {
                if (pattern.equals(morePattern)) {
                    this.morePattern = morePattern;
                    return true;
                }
            }

        }
        else if (morePattern.equals(pattern)) {
            return true;
        }

        return false;
    }

    /**
     * write command to device where logined in
     * 
     * @param cmd: the command to send
     * @param sleepTime: the time to wait after sending
     * @return true if the command was sent and the wait was not interrupted
     */
    protected boolean write(final String cmd, final int sleepTime) {

        try {
            // Unlike write(String), this appends CR LF and reports a failed write or an
            // interrupted wait by returning false instead of throwing.
            outStream.write(cmd + "\r\n");
            outStream.flush();
        }
        catch (final IOException e) {

            LOGGER.error("write sent cmd catched io exception:", e);

            return false;
        }

        try {

            final Object lockObject = new Object();

            synchronized (lockObject) {
                lockObject.wait(sleepTime);
            }

        }
        catch (final InterruptedException e) {
            LOGGER.error("write sent cmd catched interupted exception:", e);
            return false;
        }

        return true;
    }

    /**
     * remember the command being sent, then read its response
     * 
     * @param context
     * @param cmd
     * @return
     * @throws CommException
     */
    protected ReadTerminator read(final ReadContext context, final String cmd) throws CommException {
        // currentCMD stays set for later read(ReadContext) calls until another command is recorded
        // here.
        this.currentCMD = cmd;
        return read(context);
    }

    private boolean isEchoEndLine(String echo) {
        // Judges a final line such as "\n<name>", as getLastLine returns it.
        return echo.startsWith("\n<") && echo.endsWith(">");
    }

    /**
     * read until one of the context terminators matches, answering paging and olt prompts on the way
     * 
     * @param context
     * @return
     * @throws CommException
     */
    protected ReadTerminator read(final ReadContext context) throws CommException {

        long timeout = 0;
        // start is reset whenever bytes arrive, so the context timeout limits silence, not the
        // whole call; the default is 60 seconds from ReadContext.
        long start = System.currentTimeMillis();

        boolean oltRnFlag = true;

        final Object lockObject = new Object();
        String echo = "";

        while (true) {

            timeout = System.currentTimeMillis() - start;
            if (timeout > context.getTimeout()) {
                LOGGER.error("response timeout");
                // On timeout, a last line such as "\n<name>" counts as the end, and the context's
                // current terminator is returned; readEnd has not set it in this call, so it may
                // be null or left from an earlier read.
                if (isEchoEndLine(echo)) {
                    LOGGER.warn("echo is end line.");
                    LOGGER.warn(echo);
                    return context.getTerminator();
                }
                throw new CommException(30, "FAILED2RECEIVE");
            }

            try {
                synchronized (lockObject) {
                    lockObject.wait(READ_WAITTING_TIME_IN_MILLS);
                }
                int len = inStream.available();
                if (len <= 0) {
                    continue;
                }
                byte[] buff = new byte[len];
                len = inStream.read(buff);
                if (len <= 0) {
                    continue;
                }

                start = System.currentTimeMillis();
                // Text accumulates in the context across polls and calls; this method never clears
                // it, so earlier text stays unless clearEcho is called.
                context.getEcho().append(new String(buff, 0, len, charset));

                echo = initEcho(context);
                // Terminators are checked first, so a prompt that ends the read wins over any
                // paging or OLT prompt in the same text.
                if (!readEnd(echo, context)) {
                    if (isOLTCMD(currentCMD)) {
                        // For OLT commands, a parameter prompt without the (y/n) question skips
                        // the paging check; only "}:" gets a CR LF, while "]:" just waits for more
                        // text.
                        if (!echo.contains(OLT_CONTENT_Y) && matchParameterInput(echo, context)) {
                            if (echo.contains(parameterPatterns[0])) {
                                //When judging the '}:', Avoid entering 'y'
                                write("\r\n");
                            }
                            continue;
                        }
                        else if (echo.contains(OLT_CONTENT_Y) && oltRnFlag) {
                            oltRnFlag = false;
                            write(OLT_PARAMETER_Y);
                            write("\r\n");
                            continue;
                        }
                    }
                    // Paging here gets a bare space with no CR LF, unlike in isPatternsGot.
                    if (matchMore(echo, context)) {
                        write(" ");
                    }
                }
                else {
                    return context.getTerminator();
                }
            }
            catch (final IOException e) {
                LOGGER.error("read failed cause exception {}", e);
                throw new CommException(30, "FAILED2RECEIVE");
            }
            catch (final InterruptedException e) {
                LOGGER.error("read failed cause exception");
                throw new CommException(30, "FAILED2RECEIVE");
            }
        }
    }

    /**
     * Gives the last line from its final newline when the context asks for it, otherwise the whole
     * accumulated echo.
     */
    private String initEcho(final ReadContext context) {
        final String echo;
        if (context.isOnlyLastLine()) {
            echo = getLastLine(context.getEcho());
        }
        else {
            echo = context.getEcho().toString();
        }
        return echo;
    }

    protected boolean isOLTCMD(final String cmd) {

        if (!OLT_CMDS.isEmpty()) {
            for (final String c : OLT_CMDS) {
                if (cmd.contains(c)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Same learn-once rule as matchMore: the first parameter prompt seen is cached, and after that
     * only it is looked for.
     */
    protected boolean matchParameterInput(final String paragraph, final ReadContext context) {

        if (StringUtils.isNotBlank(parameterPattern)) {
            return paragraph.contains(parameterPattern);
        }
        for (final String pattern : parameterPatterns) {
            if (paragraph.contains(pattern)) {
                parameterPattern = pattern;
                return true;
            }
        }
        return false;
    }

    /**
     * Tries morePatterns in order and caches the first one found in paragraph; once cached, only
     * that marker is checked.
     */
    protected boolean matchMore(final String paragraph, final ReadContext context) {
        if (StringUtils.isNotBlank(morePattern)) {
            return paragraph.contains(morePattern);
        }
        for (final String pattern : morePatterns) {
            if (paragraph.contains(pattern)) {
                morePattern = pattern;
                return true;
            }
        }
        return false;
    }

    /**
     * Sends cmd as is with no line ending; failures become CommException code 20.
     */
    protected void write(final String cmd) throws CommException {
        try {
            outStream.write(cmd);
            outStream.flush();
        }
        catch (final IOException e) {
            LOGGER.error("Error occurred when write command.", e);
            throw new CommException(20, "FAILED2SEND");
        }

    }

    protected void writeAndEnter(final String cmd) throws CommException {
        try {
            outStream.write(cmd + "\r\n");
            outStream.flush();
        }
        catch (final IOException e) {
            LOGGER.error("Error occurred when write command.", e);
            throw new CommException(20, "FAILED2SEND");
        }

    }

    /**
     * Writes the characters and CR LF, then flushes once.
     */
    protected void writeAndEnter(final char[] cmd) throws CommException {
        try {
            outStream.write(cmd);
            outStream.write("\r\n");
            outStream.flush();
        }
        catch (final IOException e) {
            LOGGER.error("Error occurred when write command.", e);
            throw new CommException(20, "FAILED2SEND");
        }

    }

    /**
     * Terminators are tried in list order; the first match is stored on the context for the caller
     * to read back.
     */
    protected boolean readEnd(final String paragraph, final ReadContext context) {
        for (final ReadTerminator terminator : context.getTerminators()) {
            if (terminator.match(paragraph)) {
                context.setTerminator(terminator);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the text from the last newline on, newline included, so "a\n<dev>" gives "\n<dev>";
     * with no newline after index 0, the whole text is returned.
     */
    protected String getLastLine(final StringBuilder paragraph) {
        int index = paragraph.lastIndexOf(LINE_SEPARATOR_END);
        if (index > 0) {
            return paragraph.substring(index);
        }
        else {
            return paragraph.toString();
        }

    }

    /**
     * 离开telnet的连接
     * 
     * <p>
     * an io exception on disconnect is only logged
     * 
     * @throws CommException
     */
    public void disconnect() throws CommException {

        LOGGER.warn("start to disconnect {}", telParam);

        try {

            if (tc != null) {
                tc.disconnect();
            }

            LOGGER.warn("{} disconnect success", telParam);

        }
        catch (final IOException e) {

            LOGGER.error(e.getMessage());

        }
        finally {

            // tc is dropped even when disconnect fails, while inStream and outStream are left as
            // they are.
            tc = null;
            LOGGER.warn("{} disconnect finish", telParam);
        }

    }

    /**
     * @param charset the charset to set
     */
    public void setCharset(final Charset charset) {
        this.charset = charset;
    }

    /**
     * @param options the options to set
     */
    public void setOptions(final Map<String, String> options) {
        this.options = options;
    }

	public TelnetClient getTc() {
		return tc;
	}

}
