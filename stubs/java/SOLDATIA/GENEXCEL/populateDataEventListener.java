/*
 * Stand-in for the maker's GENEXCEL spreadsheet report library, which no registry serves: the
 * listener told of the percentage of rows populated.
 */
package SOLDATIA.GENEXCEL;

import java.util.EventListener;

public interface populateDataEventListener extends EventListener {
    public void populateDataOccurred(populateDataEvent evt);
}
