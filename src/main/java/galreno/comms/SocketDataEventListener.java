/*
 * Callbacks fired by CombinedSocketIO; getSocketListeners returns pairs in which a
 * SocketDataEventListener.class entry precedes the listener to call.
 */
package galreno.comms;

import java.util.EventListener;

public interface SocketDataEventListener extends EventListener {

    public void receiveDataOccurred(SocketDataEvent ce);

    public void sendDataOccurred(SocketDataEvent ce);

    public void progressOccurred(String msg, int perc);

    public void connectOccured();

    public void disconnectOccured();

    public void writeOccured(String msg);

    public Object[] getSocketListeners();
}
