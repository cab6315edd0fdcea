/*
 * Runs the terminal against local Host sockets and ServerSocket listeners. It covers telnet
 * negotiation and auto-login, and the Connect dialog. It also covers a controller session that
 * looks up ports on 2300, moves port and opens sub-sessions, along with length-framed replies and
 * attaching to an already open socket. Each test brings the terminal online itself, and the @After
 * method takes it off line, so no connection is shared between tests. The tests use readers to
 * check that a session change leaves exactly one reading thread.
 */
package galreno.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import galreno.comms.CombinedSocketIO;
import galreno.comms.ProtocolHandler;
import galreno.config.AppConfig;

/** Telnet, controller, remote sub-session, attached socket and disconnect. */
public class SessionTest extends WindowTestBase {
    /**
     * IAC is the telnet command byte 255.
     */
    private static final String IAC = "\377", ESC = "\033";

    /** The number of threads reading for a terminal. */
    private static int readers() {
        // Counts every stack frame of Terminal.run across all live threads, so the result is the
        // number of threads inside that loop.
        int count = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack)
                if (frame.getClassName().equals(Terminal.class.getName()) && frame.getMethodName().equals("run"))
                    count++;
        return count;
    }

    @After
    public void disconnect() throws Exception {
        offLine();
    }

    @Test
    public void telnetNegotiatesAndShowsText() throws Exception {
        try (Host host = new Host(23)) {
            terminal.online("localhost", 23, "tester", false);
            // The host sends DO TERMINAL-TYPE, then a SEND subnegotiation, then DO NAWS and WILL
            // ECHO.
            host.send(IAC + "\375\030" + IAC + "\372\030\001" + IAC + "\360" + IAC + "\375\037" + IAC + "\373\001");
            // The terminal must answer WILL TERMINAL-TYPE with IS "wy50", then WILL NAWS with a
            // window of 80 by 24 (bytes 0,80,0,24), then DO ECHO.
            host.expect(IAC + "\373\030" + IAC + "\372\030\000wy50" + IAC + "\360" + IAC + "\373\037" + IAC
                    + "\372\037\000\120\000\030" + IAC + "\360" + IAC + "\375\001");
            host.send(ESC + "*Welcome");
            waitForRow(0, "Welcome");
            // Connecting stores the host name upper-cased at the head of the host list.
            assertEquals("LOCALHOST", AppConfig.getHosts().get(0));
        }
    }

    @Test
    public void connectMenuOpensASocketSession() throws Exception {
        // Port 0 picks free ports. The "before" session is opened first, so the connection made
        // from the dialog has to replace it.
        try (Host host = new Host(0); Host before = new Host(0)) {
            terminal.online("127.0.0.1", before.port(), "tester", false);
            before.send(ESC + "*Before");
            waitForRow(0, "Before");
            terminal.properties.put("connectType", "0");
            final javax.swing.JMenu menu = window.getJMenuBar().getMenu(0);
            // invokeLater, because the click opens a modal dialog that would block an
            // invokeAndWait call until the dialog closed.
            SwingUtilities.invokeLater(() -> {
                for (int i = 0; i < menu.getItemCount(); i++)
                    if (menu.getItem(i) != null && menu.getItem(i).getText().equals("Connect..."))
                        menu.getItem(i).doClick();
            });
            final JDialog dialog = dialog("Connect");
            SwingUtilities.invokeAndWait(() -> {
                // The form is read by component index: 1 is the host combo and 3 is the port
                // field, which must default to 23.
                JPanel form = (JPanel) find(dialog, JOptionPane.class).getMessage();
                ((JComboBox<?>) form.getComponent(1)).setSelectedItem("127.0.0.1");
                assertEquals("23", ((JTextField) form.getComponent(3)).getText());
                ((JTextField) form.getComponent(3)).setText(String.valueOf(host.port()));
                ((JComboBox<?>) form.getComponent(9)).setSelectedIndex(0);
                // Setting the option pane's value closes the dialog as OK would.
                find(dialog, JOptionPane.class).setValue(JOptionPane.OK_OPTION);
            });
            host.send(ESC + "*Connected");
            waitForRow(0, "Connected");
            // Exactly one reader means the old session's reading thread has ended.
            waitFor("one reader", () -> readers() == 1);
            assertEquals("Connected to host 127.0.0.1 on port " + host.port(), status());
        }
    }

    @Test
    public void telnetAutoLoginAnswersPrompts() throws Exception {
        try (Host host = new Host(23)) {
            terminal.online("localhost", 23, "tester", true);
            // With auto-login on, the user name goes out after "login: " and an empty line after
            // "Password: ".
            host.send("login: ");
            host.expect("tester\r\n");
            host.send("Password: ");
            host.expect("\r\n");
        }
    }

    @Test
    public void telnetNegotiationSplitOverTwoReads() throws Exception {
        try (Host host = new Host(23)) {
            terminal.online("localhost", 23, "tester", false);
            // The telnet command is split across two reads, with IAC DO in the first and the
            // option byte in the second. It must still be answered, and the text around it must
            // show without the command bytes.
            host.send(ESC + "*ab" + IAC + "\375");
            waitForRow(0, "ab");
            host.send("\030cd");
            host.expect(IAC + "\373\030");
            waitForRow(0, "abcd");
        }
    }

    /** A controller's port lookup on 2300: answers "Wws2\n" with the given ports. */
    private static Thread lookup(final ServerSocket server, final int... ports) {
        // Serves one connection per port, in order: it reads up to a newline, replies with the
        // port and a newline, then closes. Any exception, such as the server socket closing, ends
        // the thread quietly, and daemon status keeps it from holding the JVM open.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    for (int port : ports) {
                        Socket socket = server.accept();
                        InputStream in = socket.getInputStream();
                        while (in.read() != '\n')
                            ;
                        socket.getOutputStream().write((port + "\n").getBytes("ISO-8859-1"));
                        socket.close();
                    }
                } catch (Exception closed) {
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    @Test
    public void controllerSessionMovesPortAndOpensSubSessions() throws Exception {
        // 2300 is the fixed lookup port. The first lookup answers with first's port and the second
        // with sub's.
        try (ServerSocket ports = new ServerSocket(2300, 5, InetAddress.getLoopbackAddress());
                Host first = new Host(0); Host moved = new Host(0); Host sub = new Host(0)) {
            lookup(ports, first.port(), sub.port());
            // The login has to be answered while online blocks. Since online returns only after
            // "First screen" is shown, row 0 is asserted straight after it without waiting.
            Thread login = new Thread(new Runnable() {
                public void run() {
                    try {
                        first.expect("~tester~" + galreno.utils.UIUtilities.getOSType() + "~\r\n");
                        first.send(ESC + "*First screen");
                    } catch (Exception exc) {
                    }
                }
            });
            login.start();
            terminal.online("localhost", 0, "tester");
            assertEquals("First screen", row(0).trim());
            // The port found by the lookup is stored for the host.
            assertEquals(first.port(), AppConfig.getMachineforHost("localhost").getPort());

            // ESC FP with a port moves the session there. No "Connection Progress" dialog may
            // still be showing afterwards.
            first.send(ESC + "FP" + moved.port() + "\032");
            moved.send(ESC + "*Moved screen");
            waitForRow(0, "Moved screen");
            flushEvents();
            for (java.awt.Window w : java.awt.Window.getWindows())
                assertFalse(w.isShowing() && w instanceof JDialog && ((JDialog) w).getTitle().equals("Connection Progress"));

            moved.send(ESC + "FS0\u00fd127.0.0.1\u00fdsubuser\u00fdp3\u00fdMENU\032");
            sub.expect("~subuser~" + galreno.utils.UIUtilities.getOSType() + "~~p3~MENU\r\n");
            sub.send(ESC + "*Sub screen");
            waitForRow(0, "Sub screen");
            // FSEXIT must send \001 to both the sub-session and the main host and return
            // activeHandle to 0.
            sub.send(ESC + "FSEXIT\032");
            sub.expect("\001");
            moved.expect("\001");
            assertEquals(0, terminal.activeHandle);

            moved.send(ESC + "FS0\u00fd127.0.0.1\u00fdsubuser\u00fdp3\u00fdMENU\032");
            sub.expect("MENU\r\n");
            // Closing the sub-session's socket raises an Information dialog. Once it is closed,
            // the main session resumes at handle 0 and "socketclosed" appears on no row.
            sub.socket.close();
            close(dialog("Information"));
            moved.send("back");
            waitFor("main session", new Callable<Boolean>() {
                public Boolean call() {
                    return row(0).contains("back");
                }
            });
            assertEquals(0, terminal.activeHandle);
            for (int y = 0; y < 24; y++)
                assertFalse(row(y).contains("socketclosed"));

            int closedPort;
            // Takes a free port and closes it so nothing listens there. The move to it must fail,
            // and the terminal must log in on first again with a single reader and text kept in
            // order.
            try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                closedPort = closed.getLocalPort();
            }
            moved.send(ESC + "FP" + closedPort + "\032");
            first.expect("~tester~");
            first.send(ESC + "*Again");
            waitForRow(0, "Again");
            waitFor("one reader", () -> readers() == 1);
            first.send(" in order");
            waitForRow(0, "Again in order");
        }
    }

    @Test
    public void controllerRepliesAreReadWholeAndNoFurther() throws Exception {
        try (ServerSocket server = new ServerSocket(2300, 5, InetAddress.getLoopbackAddress())) {
            // Answers two connections on 2300. The lookup reply "2310" has no newline. The framed
            // reply sends an empty frame "00000", then "00005hello", with sleeps so the pieces
            // arrive in separate reads.
            Thread answer = new Thread(() -> {
                try {
                    try (Socket lookup = server.accept()) {
                        while (lookup.getInputStream().read() != '\n')
                            ;
                        lookup.getOutputStream().write("2310".getBytes("ISO-8859-1"));
                    }
                    try (Socket framed = server.accept()) {
                        framed.getInputStream().readNBytes(14);
                        framed.getOutputStream().write("00000".getBytes("ISO-8859-1"));
                        Thread.sleep(300);
                        framed.getOutputStream().write("00005hello".getBytes("ISO-8859-1"));
                        Thread.sleep(300);
                    }
                } catch (Exception closed) {
                }
            });
            answer.setDaemon(true);
            answer.start();
            // getConnectPorts must return the lookup reply whole even though it ends at the close
            // rather than at a newline.
            assertEquals("2310", new ProtocolHandler(terminal).getConnectPorts("localhost"));
            CombinedSocketIO socket = new CombinedSocketIO("localhost", 2300);
            socket.connect(null);
            // writeLength must return "hello" from a five-digit length followed by that many
            // bytes.
            assertEquals("hello", socket.writeLength("ping", null));
            socket.disconnect(null);
        }
    }

    @Test
    public void attachesToAnOpenSocketAndGoesOffLineWhenTheHostCloses() throws Exception {
        try (Host host = new Host(0)) {
            CombinedSocketIO socket = new CombinedSocketIO("localhost", host.port());
            socket.connect(null);
            // Attaching to an already connected socket must send \001 to the host first.
            terminal.online(socket);
            host.expect("\001");
            host.send(ESC + "*Attached" + ESC + "FLBUT;One\u00fdTwo\032");
            waitForRow(0, "Attached");
            waitFor("buttons", () -> terminal.getButtonPanel() != null);
            waitFor("connected status", new Callable<Boolean>() {
                public Boolean call() {
                    return status().startsWith("Connected to host");
                }
            });
            // Closing from the host side must take the terminal off line: the status changes, row
            // 0 is blank and the button panel is removed.
            host.socket.close();
            waitFor("disconnect", new Callable<Boolean>() {
                public Boolean call() {
                    return status().startsWith("Disconnected from host");
                }
            });
            assertTrue(row(0).trim().isEmpty());
            flushEvents();
            assertEquals(null, find(terminal, ButtonPanel.class));
        }
    }
}
