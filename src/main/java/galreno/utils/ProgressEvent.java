package galreno.utils;

import java.util.EventObject;

/**
 * ProgressEvent class - used to push progress updates from one part of the code to
 * another.
 */
public class ProgressEvent extends EventObject {


	/**
	 * The percentage complete.
	 */
	int percentage = 0;
	/**
	 * The text for a status update.
	 */
	String text = null;
	/**
	 * Flag to indicate whether this is a status update or a progress update.
	 */
	boolean updateStatus = false;
	
	/**
	 * This constructor can be used to create an event where all the information
	 * must be specified.
	 * @param source The source of the event.
	 * @param value The text value (progress text or status)
	 * @param perc The percentage complete
	 * @param updateStat Flag to indicate whether this is a status update (true) or a
	 * progress update (false).
	 */
    public ProgressEvent(Object source, String value, int perc, boolean updateStat) {
        super(source);
        percentage = perc;
        text = value;
        updateStatus = updateStat;
    }


    /**
     * This creates a progress event where the percentage is not specified.
     * @param source The source of the event.
     * @param value The progress text.
     */
    public ProgressEvent(Object source, String value) {
        this(source, value, -1, false);
    }


    /**
     * This creates a progress event where the percentage complete and progress
     * text must be specified.
     * @param source The source of the event.
     * @param value The progress text.
     * @param perc   The percentage complete for a progress bar operation.
     */
    public ProgressEvent(Object source, String value, int perc) {
        this(source, value, perc, false);
    }


    /**
     * This creates a progress event where there is no progress, only a status to
     * provide.
     * @param source     The source of the event.
     * @param value      The text for the status.
     * @param updateStat Flag to indicate whether this is a status update (true) or a
     *                   progress update (false).
     */
    public ProgressEvent(Object source, String value, boolean updateStat) {
        this(source, value, -1, updateStat);
    }


    /**
     * This method returns the percentage complete.
     * @return the current percentage complete.
     */
    public int getPerc() {
    	return percentage;
    }
    
    
    /**
     * This method returns the progress. If the event is meant to be a status update
     * then this text should be displayed in the status bar, otherwise it should be
     * displayed above the progress meter.
     * @return the value of this progress event.
     */
    public String getText() {
    	return text;
    }
    
    
    /**
     * This methos returns the isStatusUpadte flag which indicates if this is a
     * status update (true) or a progress update (false).
     * @return the isStatusUpadte flag.
     */
    public boolean isUpdateStatus() {
        return updateStatus;
    }
}
