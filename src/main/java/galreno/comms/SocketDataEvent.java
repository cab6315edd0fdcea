/*
 * Carries one progress step, bytes done out of a total, and precomputes the percentage from them.
 */
package galreno.comms;

import java.util.EventObject;

public class SocketDataEvent extends EventObject {
    int percentage = 0, total = 0, done = 0;

    public SocketDataEvent(Object source, int bytesDone, int totalBytes) {
        super(source);
        total = totalBytes;
        done = bytesDone;
        // Float division avoids truncation: 1 of 3 gives 33.33, which rounds to 33.
        percentage = Math.round(((float) bytesDone / totalBytes) * 100);
    }

    public int getPerc() {
        return percentage;
    }

    public int getTotal() {
        return total;
    }

    public int getDone() {
        return done;
    }
}
