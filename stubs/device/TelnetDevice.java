/*
 * A plain stand-in for a network device's telnet CLI, for the tests and the README example; it is
 * not a device. It listens on 127.0.0.1 only, logs one user in, answers a few display commands and
 * pages long output. Run: java stubs/device/TelnetDevice.java PORT USER PASSWORD [SUPER_PASSWORD]
 */
package device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves each accepted connection on its own daemon thread through a Session that runs the login
 * dialogue and then a command loop keeping the current prompt; the rejection count and
 * open-session set are shared by all connections. Telnet negotiation from the client is read past
 * without any reply, and no options are offered, so the client only ever receives plain UTF-8
 * text.
 */
public class TelnetDevice {

    private static final String NAME = "DEVICE";
    private static final String USER_VIEW = "<" + NAME + ">";
    private static final int PAGE_LINES = 20;
    private static final String MORE = "  ---- More ----";
    private static final String ERASE_MORE = "\u001b[16D                \u001b[16D";
    private static final int IAC = 255;
    private static final int SB = 250;
    private static final int SE = 240;
    private static final int WILL = 251;

    private final String user;
    private final String password;
    private final String superPassword;
    private final long startTime = System.currentTimeMillis();
    /** Rejected logins in a row, across connections. */
    private final AtomicInteger rejections = new AtomicInteger();
    private final Set<Socket> sessions = ConcurrentHashMap.newKeySet();
    private ServerSocket server;
    private Thread acceptor;

    public TelnetDevice(String user, String password, String superPassword) {
        this.user = user;
        this.password = password;
        this.superPassword = superPassword;
    }

    public static void main(String[] args) throws Exception {
        TelnetDevice device = new TelnetDevice(args[1], args[2], args.length > 3 ? args[3] : null);
        System.out.println("device stand-in listening on 127.0.0.1:" + device.start(Integer.parseInt(args[0])));
        Thread.currentThread().join();
    }

    /** Listens on 127.0.0.1; port 0 picks a free one. Returns the port. */
    public int start(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    sessions.add(socket);
                    Thread session = new Thread(() -> serve(socket));
                    session.setDaemon(true);
                    session.start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        return server.getLocalPort();
    }

    /** Closes the listener and every open session; the port is free again when it returns. */
    public void stop() throws IOException, InterruptedException {
        server.close();
        // the listener is only released once the blocked accept has returned
        acceptor.join();
        for (Socket socket : sessions) {
            socket.close();
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            Session session = new Session(s.getInputStream(), s.getOutputStream());
            session.login();
            session.commands();
        } catch (IOException e) {
            // connection closed
        } finally {
            sessions.remove(socket);
        }
    }

    private class Session {
        private final InputStream in;
        private final OutputStream out;
        private String prompt = USER_VIEW;

        Session(InputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
        }

        void login() throws IOException {
            send("Welcome to " + NAME + "\r\n\r\nUsername:");
            while (true) {
                String name = readLine();
                send(name + "\r\nPassword:");
                String pwd = readLine();
                if (user.equals(name) && password.equals(pwd)) {
                    rejections.set(0);
                    send("\r\nWarning: The password will expire soon. Change now? [Y/N]:");
                    send(readLine() + "\r\n" + prompt);
                    return;
                }
                send(rejections.incrementAndGet() >= 3
                        ? "\r\nReenter times have reached the upper limit.\r\nUsername:"
                        : "\r\nError: Local authentication is rejected.\r\nUsername:");
            }
        }

        void commands() throws IOException {
            while (true) {
                String line = readLine();
                String cmd = line.trim();
                String echo = line + "\r\n";
                List<String> output = new ArrayList<>();
                if (cmd.isEmpty()) {
                    // an empty line gives the prompt again
                } else if (cmd.equals("quit") && prompt.equals(USER_VIEW)) {
                    return;
                } else if (cmd.equals("quit") || cmd.equals("return")) {
                    prompt = USER_VIEW;
                } else if (cmd.equals("system-view")) {
                    prompt = "[" + NAME + "]";
                } else if (cmd.equals("enable")) {
                    prompt = NAME + "#";
                } else if (cmd.matches("super \\d+( read| write)?")) {
                    send(superAuthenticate(echo, cmd.split(" ")[1]) + prompt);
                    continue;
                } else if (cmd.equals("display version")) {
                    output.add(NAME + " telnet device stand-in");
                    output.add(NAME + " uptime is " + (System.currentTimeMillis() - startTime) / 1000 + " seconds");
                } else if (cmd.equals("display interface brief")) {
                    output.add("Interface                   PHY     Protocol");
                    for (int i = 1; i <= 30; i++) {
                        String state = i % 3 == 0 ? "down" : "up";
                        output.add(String.format("GigabitEthernet0/0/%-8d %-7s %s", i, state, state));
                    }
                } else if (cmd.equals("display board 0")) {
                    send(echo + "{ <cr>||<K> }:");
                    echo = readLine() + "\r\n";
                    output.add("SlotID  BoardName  Status");
                    output.add("0       CONTROL    Normal");
                    output.add("1       LINE       Normal");
                    output.add("2                  Empty");
                } else if (cmd.startsWith("display mac-address")) {
                    if (cmd.equals("display mac-address")) {
                        send(echo + "{ <cr>|vlan<K> }:");
                        echo = readLine() + "\r\n";
                    }
                    send(echo + "  Are you sure to display all entries? (y/n)[n]:");
                    String answer = readLine();
                    echo = answer + "\r\n";
                    if (answer.trim().equals("y")) {
                        output.add("MAC-Address     VLAN  Port");
                        output.add("0011-2233-4401  10    GigabitEthernet0/0/1");
                        output.add("0011-2233-4402  20    GigabitEthernet0/0/2");
                    }
                } else {
                    output.add("Error: Unrecognized command found at '^' position.");
                }
                reply(echo, output);
            }
        }

        /** Asks for the super password after the echo when there is one; three wrong answers go back to the prompt. */
        private String superAuthenticate(String echo, String level) throws IOException {
            String granted = "Now user privilege is " + level + " level.\r\n";
            if (superPassword == null) {
                return echo + granted;
            }
            send(echo + "Password:");
            for (int tries = 1; ; tries++) {
                if (superPassword.equals(readLine())) {
                    return "\r\n" + granted;
                }
                if (tries == 3) {
                    return "\r\nError: Password is wrong.\r\n";
                }
                send("\r\nError: Password is wrong.\r\nPassword:");
            }
        }

        /** Writes echo, output and prompt, pausing at a More marker after each page. */
        private void reply(String echo, List<String> output) throws IOException {
            StringBuilder text = new StringBuilder(echo);
            for (int i = 0; i < output.size(); i++) {
                if (i > 0 && i % PAGE_LINES == 0) {
                    send(text.append(MORE).toString());
                    readKey();
                    text = new StringBuilder(ERASE_MORE);
                }
                text.append(output.get(i)).append("\r\n");
            }
            send(text.append(prompt).toString());
        }

        private void send(String text) throws IOException {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        /** A line ended by CR LF (or a lone LF), without telnet negotiation. */
        private String readLine() throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int b = readKey(); b != '\n'; b = readKey()) {
                if (b != '\r' && b != 0) {
                    line.write(b);
                }
            }
            return new String(line.toByteArray(), StandardCharsets.UTF_8);
        }

        /** The next data byte; skips IAC WILL/WONT/DO/DONT with their option and IAC SB ... IAC SE. */
        private int readKey() throws IOException {
            while (true) {
                int b = read();
                if (b != IAC) {
                    return b;
                }
                int command = read();
                if (command == IAC) {
                    return IAC;
                } else if (command >= WILL) {
                    read();
                } else if (command == SB) {
                    for (int prev = 0, cur = read(); prev != IAC || cur != SE; prev = cur, cur = read()) {
                        // skip the subnegotiation
                    }
                }
            }
        }

        private int read() throws IOException {
            int b = in.read();
            if (b < 0) {
                throw new IOException("connection closed");
            }
            return b;
        }
    }
}
