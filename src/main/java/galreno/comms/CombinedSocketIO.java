package galreno.comms;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
*     The class is used for communicating between the Applet and the Server. Socket commands
*     like Connect, Disconnect, Read, Write are wrapped in this class.
*/
public class CombinedSocketIO {
    private static final char TM = 251;
    private static final int READ_CHUNK_SIZE = 16384;
    private Socket socket;
    public BufferedInputStream in;
    public BufferedOutputStream out;
    private String host, localip;
    public boolean socketConn = false;
    private int port, controllerport, bytesRead;
    private SocketDataEvent receiveEvent = null, sendEvent = null;
    private Object source = new Object();
    public boolean isCommunicating = false;

    public static final String SERVER_ENCODING = "ISO-8859-1";

    /** Creates a new instance of SocketIO
    *  @param  host is the Host Machine to which the connection need to be established
    *  @param  port is the Port Number to which the Connection need to be established
    */
    public CombinedSocketIO(String host, int port) {
        this.host = host;
        this.port = port;
        this.controllerport = port;
        this.socket = null;
        if (this.port != 23)
            this.socketConn = true;
    }

    /** Creates a new instance of SocketIO
    *  @param  host is the Host Machine to which the connection need to be established
    *  @param  port is the Port Number to which the Connection need to be established
    *  @param  controllerport is the Port Number reported by getPort()
    */
    public CombinedSocketIO(String host, int port, int controllerport) {
        this.host = host;
        this.port = port;
        this.controllerport = controllerport;
        this.socket = null;
        if (this.port != 23)
            this.socketConn = true;
    }

    public String getLocalAddress() {
        return localip;
    }

    public String getHost() {
        return this.host;
    }

    public int getPort() {
        return this.controllerport;
    }

    public boolean IsConnected() {
        if (this.socket != null)
            return this.socket.isConnected();
        else
            return false;
    }

    public int available() throws IOException {
        return this.in.available();
    }

    /**
    *     This function is called to establish the connection between the Applet
    *     and the Server.
    *     @exception  Exception
    */
    public void connect(SocketDataEventListener socketObject) throws Exception {
        if (socketObject != null)
            fireConnectEvent(socketObject);
        this.socket = new Socket();
        this.socket.connect(new InetSocketAddress(this.host, this.port), 5000);
        this.in = new BufferedInputStream(this.socket.getInputStream());
        this.out = new BufferedOutputStream(this.socket.getOutputStream());
        localip = this.socket.getLocalAddress().toString().substring(1);
        if (!this.socketConn) {
            // handle telnet
            byte[] sendbytes = { (byte) 0xff, (byte) 0xfd, (byte) 0x00
            };
            writeBytes(sendbytes, null);
        }
    }

    /**
    *     This function is called to terminate the connection between the Applet
    *     and the Server.
    *     @exception  IOException
    */
    public void disconnect(SocketDataEventListener socketObject) throws IOException {
        if (socketObject != null)
            fireDisconnectEvent(socketObject);
        if (this.socket != null) {
            if (this.in != null)
                this.in.close();
            if (this.out != null)
                this.out.close();
            this.socket.close();
            this.in = null;
            this.out = null;
        }
    }

    /**
    *     This function is called to send a String across the Communication
    *     Channel.
    *     @param  requestData is a String sent to the Server.
    *     @exception  IOException
    */
    public String writeLength(String requestData, SocketDataEventListener socketObject) throws IOException {
        try {
            this.isCommunicating = true;
            int iLength = requestData.length();
            NumberFormat formatter = new DecimalFormat("0000000000");
            String requestLength = formatter.format(iLength);
            String sendString = requestLength + requestData;
            if (socketObject != null) {
                sendEvent = new SocketDataEvent(this.source, iLength, sendString.length());
                fireSendDataEvent(socketObject);
            }
            write(sendString, socketObject);
            String returnString = readLength(socketObject);
            System.out.println("Received - " + returnString);
            return returnString;
        } catch (Exception exc) {
            System.out.println("write error" + exc.getMessage());
            return null;
        } finally {
            this.isCommunicating = false;
        }
    }

    /**
    *     This function is called to Receive the Data from the Connection.
    *     The Data Length can be more than 32 KB.
    *     @return     String   - Received data
    *     @exception  Exception
    */
    public String readLength(SocketDataEventListener socketObject) throws Exception {
        String slenToRead;
        int lenToRead, lenReadSoFar;
        String returnStr;
        try {
            this.isCommunicating = true;
            returnStr = "";
            slenToRead = read(10);
            while (slenToRead != null && slenToRead.length() < 10) {
                String more = read(10 - slenToRead.length());
                slenToRead = more == null ? null : slenToRead + more;
            }
            if (slenToRead == null)
                return slenToRead;
            lenToRead = Integer.parseInt(slenToRead);
            lenReadSoFar = 0;
            setTimeOut(6000000);
            while (lenReadSoFar < lenToRead) {
                int readCount = Math.min(lenToRead - lenReadSoFar, READ_CHUNK_SIZE);
                String retString = read(readCount);
                lenReadSoFar += this.bytesRead;
                if (socketObject != null) {
                    receiveEvent = new SocketDataEvent(this.source, lenReadSoFar, lenToRead);
                    fireReceiveDataEvent(socketObject);
                }
                if (retString == null) {
                    setTimeOut(0);
                    return retString;
                }
                returnStr += retString;
            }
            setTimeOut(0);
            if (returnStr.endsWith(Character.toString(TM)))
                returnStr = returnStr.substring(0, returnStr.length() - 1);

        } catch (Exception exc) {
            throw exc;
        } finally {
            this.isCommunicating = false;
        }
        return returnStr;
    }

    /**
    *     This function is called to Send the Data across the Connection.
    *     @param      data - Data to Sent across the Connection
    *     @exception  Exception
    */
    public void write(String data, SocketDataEventListener socketObject) throws Exception {
        byte[] b = data.getBytes(SERVER_ENCODING);
        writeBytes(b, socketObject);
    }

    public void setTimeOut(int timeout) throws Exception {
        this.socket.setSoTimeout(timeout);
    }

    /**
    *     The function is called to read up to a specific number of bytes from the
    *     Inputstream of the Application Server.
    *     @param bytelen  This parameter is a int value, which represents the
    *                     maximum number of bytes to be read
    *
    *     @return String  The string read from the stream, or null on failure
    */
    public String read(int bytelen) {
        int count;
        String bufferstr;
        byte[] buffer;
        try {
            buffer = new byte[bytelen];
            count = readBytes(buffer);
            bufferstr = new String(buffer, 0, count, SERVER_ENCODING);
        } catch (Exception exc) {
            return null;
        }
        return bufferstr;
    }

    public void writeBytes(byte[] buffer, SocketDataEventListener socketObject) throws Exception {
        try {
            if (socketObject != null) {
                String sockStr = new String(buffer, 0, buffer.length, SERVER_ENCODING);
                fireWriteDataEvent(socketObject, sockStr);
            }
            out.write(buffer);
            out.flush();
        } catch (Exception exc) {
            throw exc;
        }
    }

    public int readBytes(byte[] returnBuffer) {
        byte first;
        byte[] readbuffer;
        int count, readStatus;

        try {
            readStatus = this.in.read();
            if (readStatus < 0)
                return -1;
            first = (byte) readStatus;
            count = in.available();
            if (count > returnBuffer.length - 1)
                count = returnBuffer.length - 1;
            readbuffer = new byte[count];
            count = this.in.read(readbuffer, 0, count);
            returnBuffer[0] = first;
            if (readbuffer != null) {
                System.arraycopy(readbuffer, 0, returnBuffer, 1, count);
            }
            count++;
        } catch (Exception exc) {
            return -1;
        }
        this.bytesRead = count;
        return count;
    }

    private void fireConnectEvent(SocketDataEventListener socketObject) {
        Object[] listeners = socketObject.getSocketListeners();
        //loop through each listener and pass on the event if needed
        int numListeners = listeners.length;
        for (int i = 0; i < numListeners; i++) {
            if (listeners[i] == SocketDataEventListener.class) {
                ((SocketDataEventListener) listeners[i + 1]).connectOccured();
                break; //only ever one listener
            }
        }

    }

    private void fireDisconnectEvent(SocketDataEventListener socketObject) {
        Object[] listeners = socketObject.getSocketListeners();
        //loop through each listener and pass on the event if needed
        int numListeners = listeners.length;
        for (int i = 0; i < numListeners; i++) {
            if (listeners[i] == SocketDataEventListener.class) {
                ((SocketDataEventListener) listeners[i + 1]).disconnectOccured();
                break; //only ever one listener
            }
        }

    }

    private void fireWriteDataEvent(SocketDataEventListener socketObject, String data) {
        Object[] listeners = socketObject.getSocketListeners();
        //loop through each listener and pass on the event if needed
        int numListeners = listeners.length;
        for (int i = 0; i < numListeners; i++) {
            if (listeners[i] == SocketDataEventListener.class) {
                ((SocketDataEventListener) listeners[i + 1]).writeOccured(data);
                break; //only ever one listener
            }
        }

    }

    private void fireReceiveDataEvent(SocketDataEventListener socketObject) {
        Object[] listeners = socketObject.getSocketListeners();
        //loop through each listener and pass on the event if needed
        int numListeners = listeners.length;
        for (int i = 0; i < numListeners; i++) {
            if (listeners[i] == SocketDataEventListener.class) {
                ((SocketDataEventListener) listeners[i + 1]).receiveDataOccurred(receiveEvent);

                break; //only ever one listener
            }
        }

    }

    private void fireSendDataEvent(SocketDataEventListener socketObject) {
        Object[] listeners = socketObject.getSocketListeners();
        //loop through each listener and pass on the event if needed
        int numListeners = listeners.length;
        for (int i = 0; i < numListeners; i++) {
            if (listeners[i] == SocketDataEventListener.class) {
                ((SocketDataEventListener) listeners[i + 1]).sendDataOccurred(sendEvent);

                break; //only ever one listener
            }
        }

    }
}
