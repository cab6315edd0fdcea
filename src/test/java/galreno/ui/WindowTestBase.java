package galreno.ui;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import galreno.GalreNo;

/**
 * Starts the program as its users do, through GalreNo.main, and gives the tests its window, the
 * terminal of its first tab and loopback hosts to connect that terminal to.
 */
public abstract class WindowTestBase {
    protected static GalreNo window;
    protected static Terminal terminal;
    /** The loopback host a test class connected the terminal to, if any. */
    protected static Host host;

    @BeforeClass
    public static void startProgram() throws Exception {
        if (window != null)
            return;
        GalreNo.main(new String[0]);
        for (Frame frame : Frame.getFrames())
            if (frame instanceof GalreNo)
                window = (GalreNo) frame;
        terminal = window.getTerminal();
    }

    @AfterClass
    public static void closeHost() {
        if (host != null)
            host.close();
    }

    protected static String row(int y) {
        return new String(terminal.emulationObject.charArray[y]);
    }

    protected static String status() {
        java.awt.Container pane = window.getContentPane();
        return ((javax.swing.JLabel) ((java.awt.BorderLayout) pane.getLayout()).getLayoutComponent(
                java.awt.BorderLayout.PAGE_END)).getText();
    }

    /** Takes the terminal off line and lets its reader see the closed socket. */
    protected static void offLine() throws Exception {
        terminal.offLine(true);
        Thread.sleep(500);
    }

    protected static void waitForRow(final int y, final String text) throws Exception {
        waitFor("row " + y + " to show " + text, new Callable<Boolean>() {
            public Boolean call() {
                return row(y).trim().equals(text);
            }
        });
    }

    protected static void put(String data) {
        terminal.emulationObject.putString(data);
    }

    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            if (Boolean.TRUE.equals(condition.call()))
                return;
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    protected static void flushEvents() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
    }

    /** Waits for a showing dialog whose title ends with the text and returns it. */
    protected static JDialog dialog(String title) throws Exception {
        return showing(JDialog.class, title);
    }

    /** Waits for a showing window of the type whose title ends with the text and returns it. */
    protected static <T extends Window> T showing(final Class<T> type, final String title) throws Exception {
        final Window[] found = new Window[1];
        waitFor("window " + title, new Callable<Boolean>() {
            public Boolean call() {
                for (Window w : Window.getWindows())
                    if (type.isInstance(w) && w.isShowing()
                            && String.valueOf(w instanceof Dialog ? ((Dialog) w).getTitle() : ((Frame) w).getTitle()).endsWith(title))
                        found[0] = w;
                return found[0] != null;
            }
        });
        return type.cast(found[0]);
    }

    protected static <T> T find(Container parent, Class<T> type) {
        for (Component child : parent.getComponents()) {
            if (type.isInstance(child))
                return type.cast(child);
            if (child instanceof Container && find((Container) child, type) != null)
                return find((Container) child, type);
        }
        return null;
    }

    /**
     * Disposes the window on the event thread; a modal dialog only once the event thread runs its
     * loop, as one disposed while a thread is still entering it leaves that thread waiting for ever.
     */
    protected static void close(final Window w) throws Exception {
        final boolean[] closed = new boolean[1];
        waitFor("event loop of " + w.getName(), () -> {
            SwingUtilities.invokeAndWait(() -> {
                if (!(w instanceof Dialog && ((Dialog) w).isModal())
                        || Arrays.toString(Thread.currentThread().getStackTrace()).contains("WaitDispatchSupport")) {
                    w.dispose();
                    closed[0] = true;
                }
            });
            return closed[0];
        });
    }

    /** A host on the loopback address: takes one connection at a time, records what it receives. */
    protected static class Host implements Closeable {
        final ServerSocket server;
        volatile Socket socket;
        final ByteArrayOutputStream received = new ByteArrayOutputStream();

        Host(int port) throws Exception {
            server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
            Thread accept = new Thread(new Runnable() {
                public void run() {
                    try {
                        while (true) {
                            socket = server.accept();
                            InputStream in = socket.getInputStream();
                            int c;
                            while ((c = in.read()) >= 0)
                                synchronized (received) {
                                    received.write(c);
                                }
                        }
                    } catch (Exception closed) {
                    }
                }
            });
            accept.setDaemon(true);
            accept.start();
        }

        int port() {
            return server.getLocalPort();
        }

        void send(String data) throws Exception {
            waitFor("connection", new Callable<Boolean>() {
                public Boolean call() {
                    return socket != null;
                }
            });
            socket.getOutputStream().write(data.getBytes("ISO-8859-1"));
            socket.getOutputStream().flush();
        }

        String received() throws Exception {
            synchronized (received) {
                return received.toString("ISO-8859-1");
            }
        }

        /** Waits until the host has received the text, then forgets what it received. */
        void expect(final String text) throws Exception {
            try {
                waitFor("host to receive " + text.replace("\u007f", "DEL"), new Callable<Boolean>() {
                    public Boolean call() throws Exception {
                        return received().contains(text);
                    }
                });
            } finally {
                clear();
            }
        }

        void clear() {
            synchronized (received) {
                received.reset();
            }
        }

        public void close() {
            try {
                server.close();
                if (socket != null)
                    socket.close();
            } catch (Exception ignore) {
            }
        }
    }

    /** Connects the terminal to a new loopback host as a raw socket session. */
    protected static Host connectRaw() throws Exception {
        Host host = new Host(0);
        terminal.online("localhost", host.port(), "tester", false);
        waitFor("connection", new Callable<Boolean>() {
            public Boolean call() {
                return terminal.getComms() != null && terminal.getComms().IsConnected();
            }
        });
        return host;
    }
}
