/*
 * Stand-in for the maker's GENEXCEL spreadsheet report library, which no registry serves: the
 * progress event that GENEXCEL.populateData sends to its listeners.
 */
package SOLDATIA.GENEXCEL;

import java.util.EventObject;

public class populateDataEvent extends EventObject {
    private final int perc;

    public populateDataEvent(Object source, int perc) {
        super(source);
        this.perc = perc;
    }

    public int getPerc() {
        return perc;
    }
}
