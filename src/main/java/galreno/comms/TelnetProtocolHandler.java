package galreno.comms;

import java.awt.Dimension;

/**
 * Telnet option negotiation (RFC 854, 855 and the option RFCs) for port 23 sessions. The socket's
 * bytes are fed in with inputfeed; negotiate hands back the data bytes and answers the commands
 * through write. Terminal type (answered with getTerminalType()), window size (getWindowSize()),
 * suppress go ahead, binary, end of record and the host's echo are agreed to; every other option
 * is refused. A command split across two reads is finished on the next read.
 */
public abstract class TelnetProtocolHandler {

    private static final int IAC = 255, DONT = 254, DO = 253, WONT = 252, WILL = 251, SB = 250,
            SE = 240, EOR = 239;
    private static final int OPT_BINARY = 0, OPT_ECHO = 1, OPT_SGA = 3, OPT_TTYPE = 24,
            OPT_EOR = 25, OPT_NAWS = 31;
    private static final int TTYPE_IS = 0, TTYPE_SEND = 1;

    /** Options this side has agreed to perform, and options the host performs. */
    private boolean[] localOptions = new boolean[256];
    private boolean[] remoteOptions = new boolean[256];

    /** Fed input not yet handed back. */
    private byte[] input = new byte[0];
    private int inputPos = 0;

    public abstract String getTerminalType();

    public abstract Dimension getWindowSize();

    public abstract void write(byte[] b) throws Exception;

    public abstract void setLocalEcho(boolean echo);

    public abstract void notifyEndOfRecord();

    /** Forgets all option state and buffered input. */
    public void reset() {
        localOptions = new boolean[256];
        remoteOptions = new boolean[256];
        input = new byte[0];
        inputPos = 0;
    }

    /** Takes n bytes read from the socket. */
    public void inputfeed(byte[] b, int n) {
        byte[] joined = new byte[input.length - inputPos + n];
        System.arraycopy(input, inputPos, joined, 0, input.length - inputPos);
        System.arraycopy(b, 0, joined, input.length - inputPos, n);
        input = joined;
        inputPos = 0;
    }

    /**
     * Places the data bytes of the fed input into b and returns their count; returns 0 when only
     * commands were handled and fed input remains, -1 when the fed input is used up (an unfinished
     * command waits for the next feed).
     */
    public int negotiate(byte[] b) throws Exception {
        int count = 0;
        while (inputPos < input.length && count < b.length) {
            int c = input[inputPos] & 0xff;
            if (c != IAC) {
                b[count++] = (byte) c;
                inputPos++;
                continue;
            }
            int used = command();
            if (used == 0)
                break;
            if (used < 0) {
                b[count++] = (byte) IAC;
                used = 2;
            }
            inputPos += used;
        }
        if (count > 0)
            return count;
        return inputPos < input.length && count == b.length ? 0 : -1;
    }

    /**
     * Handles the command at inputPos; returns the bytes it used, 0 when it is not complete yet,
     * or -1 for IAC IAC (a data byte 255).
     */
    private int command() throws Exception {
        int left = input.length - inputPos;
        if (left < 2)
            return 0;
        int cmd = input[inputPos + 1] & 0xff;
        switch (cmd) {
        case IAC:
            return -1;
        case DO:
        case DONT:
        case WILL:
        case WONT:
            if (left < 3)
                return 0;
            option(cmd, input[inputPos + 2] & 0xff);
            return 3;
        case SB:
            for (int i = inputPos + 2; i < input.length - 1; i++) {
                if ((input[i] & 0xff) == IAC && (input[i + 1] & 0xff) == SE) {
                    subnegotiation(inputPos + 2, i);
                    return i + 2 - inputPos;
                }
                if ((input[i] & 0xff) == IAC)
                    i++;
            }
            return 0;
        case EOR:
            notifyEndOfRecord();
            return 2;
        default:
            return 2;
        }
    }

    private void option(int cmd, int opt) throws Exception {
        switch (cmd) {
        case DO:
            if (opt == OPT_TTYPE || opt == OPT_NAWS || opt == OPT_SGA || opt == OPT_BINARY || opt == OPT_EOR) {
                if (!localOptions[opt]) {
                    localOptions[opt] = true;
                    send(WILL, opt);
                    if (opt == OPT_NAWS)
                        sendWindowSize();
                }
            } else
                send(WONT, opt);
            break;
        case DONT:
            if (localOptions[opt]) {
                localOptions[opt] = false;
                send(WONT, opt);
            }
            break;
        case WILL:
            if (opt == OPT_ECHO || opt == OPT_SGA || opt == OPT_BINARY || opt == OPT_EOR) {
                if (!remoteOptions[opt]) {
                    remoteOptions[opt] = true;
                    send(DO, opt);
                    if (opt == OPT_ECHO)
                        setLocalEcho(false);
                }
            } else
                send(DONT, opt);
            break;
        default:
            if (remoteOptions[opt]) {
                remoteOptions[opt] = false;
                send(DONT, opt);
            }
            if (opt == OPT_ECHO)
                setLocalEcho(true);
            break;
        }
    }

    /** Answers SB TTYPE SEND; other subnegotiations are ignored. */
    private void subnegotiation(int start, int end) throws Exception {
        if (end - start >= 2 && (input[start] & 0xff) == OPT_TTYPE && (input[start + 1] & 0xff) == TTYPE_SEND) {
            byte[] type = getTerminalType().getBytes(CombinedSocketIO.SERVER_ENCODING);
            byte[] reply = new byte[type.length + 6];
            reply[0] = (byte) IAC;
            reply[1] = (byte) SB;
            reply[2] = (byte) OPT_TTYPE;
            reply[3] = (byte) TTYPE_IS;
            System.arraycopy(type, 0, reply, 4, type.length);
            reply[reply.length - 2] = (byte) IAC;
            reply[reply.length - 1] = (byte) SE;
            write(reply);
        }
    }

    private void sendWindowSize() throws Exception {
        Dimension size = getWindowSize();
        write(new byte[] { (byte) IAC, (byte) SB, (byte) OPT_NAWS, (byte) (size.width >> 8), (byte) size.width,
                (byte) (size.height >> 8), (byte) size.height, (byte) IAC, (byte) SE });
    }

    private void send(int cmd, int opt) throws Exception {
        write(new byte[] { (byte) IAC, (byte) cmd, (byte) opt });
    }
}
