/*
 * Wraps one CombinedSocketIO connection for a Terminal, which also receives the connect, write,
 * send and disconnect callbacks. When connect opens a port-23 connection (socketConn false), it
 * installs a TelnetProtocolHandler: the handler's outgoing bytes go straight back to the socket,
 * and read passes every incoming chunk through the handler before readData turns it into an
 * ISO-8859-1 string. getConnectPorts uses its own short-lived connection to ask a server for a
 * reply line on the first reachable port from 2300 to 2309. Apart from IsConnected, every socket
 * method needs connect (or the two-argument constructor) to have set sock first.
 */
package galreno.comms;

import java.awt.Dimension;
import java.io.IOException;

import javax.swing.JPanel;

import galreno.ui.Terminal;

/**
*     This class is used for handling the protocol commands are send from server.
*/
public class ProtocolHandler {
    private TelnetProtocolHandler handler;

    private CombinedSocketIO sock = null;
    public boolean graphicsOn = false;
    public boolean dimOn = false;
    public boolean useColor = false;
    public boolean clearAttr = true;
    public boolean nextChar = true;
    public boolean printerOn = false;
    public boolean uploadingFile = false;
    public boolean downloadingFile = false;
    public String colorFlag = "", printClose = null;
    public String[] screen_saves = new String[10];
    public String[] screen_attribute_saves = new String[10];
    public JPanel[] button_saves = new JPanel[10];
    public JPanel currentButtPanel = null;
    public String[] row_save = new String[80];
    public String[] fkeys = new String[13];
    public String[] data = null;
    public int createdHandle = 0;
    public int loginState = -1;

    private Terminal term;

    public ProtocolHandler(CombinedSocketIO s, Terminal t) {
        this.sock = s;
        this.term = t;
    }

    public ProtocolHandler(Terminal t) {
        this.term = t;
    }

    /**
    *     To connect to the host using Socket
    *     @exception  Exception
    */
    public void connect(String host, int port) throws Exception {
        this.sock = new CombinedSocketIO(host, port);
        sock.connect(this.term);
        // Stays -1 for a plain socket and becomes 0 only on the port-23 path.
        loginState = -1;
        if (!this.sock.socketConn) {
            loginState = 0;
            this.handler = new TelnetProtocolHandler() {
                public String getTerminalType() {
                    return "wy50";
                }

                // Always reports a fixed 80 by 24 window, whatever the terminal's real size is.
                public Dimension getWindowSize() {
                    Dimension screenSize = new Dimension();
                    screenSize.height = 24;
                    screenSize.width = 80;
                    return screenSize;
                }

                // Each write also fires writeOccured on the terminal, because term is passed as
                // the listener.
                public void write(byte[] b) throws Exception {
                    sock.writeBytes(b, term);
                }

                public void setLocalEcho(boolean echo) {
                }

                public void notifyEndOfRecord() {
                }
            };
            // Reset before first use so the handler starts with no negotiation state.
            handler.reset();
        }
    }

    /**
    *     To disconnect from the host Socket
    *     @exception  IOException
    */
    public void disconnect() throws IOException {
        this.sock.disconnect(this.term);
        // Dropping the handler makes read fall back to raw socket bytes on the next connection.
        if (this.handler != null) {
            this.handler.reset();
            this.handler = null;
        }
    }

    /**
    *   Uses a separate socket instance (lookupSocket) only for finding the connect port,
    *   trying ports 2300 to 2309. The socket instance is closed as soon as
    *   the connect port is found.
    */
    public String getConnectPorts(String host) throws Exception {
        byte[] b = null;
        char[] readChar = null;
        int count = 0;
        int[] connectPorts = { 2300, 2301, 2302, 2303, 2304, 2305, 2306, 2307, 2308, 2309
        };
        CombinedSocketIO lookupSocket = null;
        // Stops at the first port where connecting, writing and reading all succeed. When
        // readBytes fails it returns -1, so the new String with count -1 throws and the loop moves
        // on to the next port.
        for (int i = 0; i < connectPorts.length; i++) {
            int port = connectPorts[i];
            try {
                lookupSocket = new CombinedSocketIO(host, port);
                lookupSocket.connect(null);
                String data = "W" + "w" + "s" + "2" + Character.toString((char) 10); // NEWLINE
                b = data.getBytes(CombinedSocketIO.SERVER_ENCODING);
                this.term.updateDebug("Sending data to Server " + data, 2);
                lookupSocket.writeBytes(b, this.term);
                // A single readBytes call returns one chunk: the first byte plus whatever is
                // already buffered, up to 3072 bytes.
                b = new byte[3072];
                count = lookupSocket.readBytes(b);
                readChar = new String(b, 0, count, CombinedSocketIO.SERVER_ENCODING).toCharArray();
                break;
            } catch (Exception exc) {
                try {
                    if (lookupSocket != null)
                        lookupSocket.disconnect(null);
                } catch (Exception ignore) {
                }
                lookupSocket = null;
            }
        }
        if (lookupSocket == null)
            throw new Exception("Unable to determine available ports");
        String returnPorts = "";
        // Keeps only the characters before the first newline (char 10), so a reply of "ab\ncd"
        // yields "ab".
        for (int i = 0; i < readChar.length; i++) {
            if (readChar[i] != 10)
                returnPorts += String.valueOf(readChar[i]);
            else
                break;
        }
        try {
            if (count > 0)
                this.term.updateDebug(count + " bytes read from Socket - Content - " + returnPorts, 2);
        } catch (Exception exc) {
            throw new Exception(exc.getMessage());
        } finally {
            // The lookup connection is closed on the success path as well.
            if (lookupSocket != null)
                lookupSocket.disconnect(null);
        }
        return returnPorts;
    }

    private int read(byte[] b) throws Exception
    {
        // With no handler, the raw count is returned as is: -1 at end of stream or on failure.
        if ( this.handler == null ) {
            return this.sock.readBytes(b);
        } else {
            int n = this.sock.readBytes(b);
            // A count of zero or less skips the handler, so end of stream still reaches readData
            // as a negative number.
            if ( n <= 0 ) {
                return n;
            }
            this.handler.inputfeed(b, n);
            // After the bytes are fed in, negotiate refills b. A positive result is the number of
            // bytes now in b, -1 is reported as 0 (no data), and any other value repeats the call.
            while (true) {
                n = this.handler.negotiate(b);
                if ( n > 0 ) {
                    return n;
                }
                if ( n == -1 ) {
                    return 0;
                }
            }
        }
    }

    /**
    *     This function is called to read the Data from the socket.
    *     @return     String   - Data read from the Communication Channel
    */
    public String readData() {
        try {
            byte[] b = new byte[16384];
            int count = read(b);
            // Both a negative count and any exception map to the literal "socketclosed" marker,
            // which callers must test for.
            if (count < 0)
                return "socketclosed";
            String returnStr = new String(b, 0, count, CombinedSocketIO.SERVER_ENCODING);

            if (count > 0)
                this.term.updateDebug(count + " bytes read from Socket - Content - " + returnStr, 2);
            return returnStr;
        } catch (Exception exc) {
            return "socketclosed";
        }
    }

    /**
    *     This function is called to send data to the socket.
    */
    public void sendData(String data) throws Exception {
        // Sends the ISO-8859-1 bytes as they are, without the ten-digit length prefix that
        // writeLength adds.
        this.sock.write(data, this.term);
    }

    /**
     * The value is the socket's read timeout; 0 means reads block indefinitely.
     */
    public void setTimeOut(int milliseconds) throws Exception {
        this.sock.setTimeOut(milliseconds);
    }

    public String getLocalAddress() {
        return this.sock.getLocalAddress();
    }

    public String getHost() {
        return this.sock.getHost();
    }

    /**
     * Returns the controller port, which equals the real port because connect uses the
     * two-argument constructor.
     */
    public int getPort() {
        return this.sock.getPort();
    }

    /**
     * This is the only accessor that tolerates a null sock; it returns false before the first
     * connect.
     */
    public boolean IsConnected() {
        if (this.sock == null)
            return false;
        else
            return this.sock.IsConnected();
    }

    public boolean IsSocketConn() {
        return this.sock.socketConn;
    }

}
