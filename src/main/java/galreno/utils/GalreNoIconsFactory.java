package galreno.utils;

import com.jidesoft.icons.IconsFactory;
import com.jidesoft.plaf.UIDefaultsLookup;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * GalreNoIconsFactory class provides access to various icons used by the UI. The 
 * icons themselves are specified as inner classes.
 */
public class GalreNoIconsFactory {

	/**
	 * This class provides the icons for browsing functions.
	 */
	public static class Browser {

		// Press the Stop button to cancel the loading of a page.
		public static final String STOP = "icons/Stop.png";
		
		// Press the Refresh button to reload the page.
		public static final String REFRESH = "icons/Reload.png";
		
		// Select the Forward button to go forward.
		public static final String FORWARD = "icons/Forward.png";
		
		// Select the Backward button to go back.
		public static final String BACKWARD = "icons/Back.png";
	}

    /**
     * This class provides the various icons used in the product.
     */
    public static class Icons {

		// Select the Help button to get help.
        public static final String HELP = "icons/help.png";
        
        // The debug icon.
        public static final String DEBUG = "icons/debug.png";
        
        // Select the new tab button to create a new tab.
        public static final String TAB_NEW = "icons/tab_new.png";
        
        // The galreno logo.
        public static final String LOGO = "icons/galreno.png";
    }

    /**
     * This method gets the icon factory and provides the image icon for the passed
     * in filename.
     *
     * @param filename the filename to get image icon for.
     * @return the imageIcon, or <CODE>null</CODE> if the filename is null.
     */
    public static ImageIcon getImageIcon(String filename) {
        if (filename != null) {
            return IconsFactory.getImageIcon(GalreNoIconsFactory.class, filename);
        }
        return null;
    }

    /**
     * This method will return the icon associated with JOptionPane icon types.
     * 
     * @param iconType
     *            for JOptionPane.ERROR_MESSAGE this Icon is retrieved from
     *            UIDefaultsLookup.getIcon("OptionPane.errorIcon"), for
     *            JOptionPane.INFORMATION_MESSAGE this Icon is retrieved from
     *            UIDefaultsLookup.getIcon("OptionPane.informationIcon"), for
     *            JOptionPane.WARNING_MESSAGE this Icon is retrieved from
     *            UIDefaultsLookup.getIcon("OptionPane.warningIcon") and for
     *            JOptionPane.QUESTION_MESSAGE this Icon is retrieved from
     *            UIDefaultsLookup.getIcon("OptionPane.questionIcon").
     * @return the icon for the given JOptionPane icon type.
     * 
     * @see javax.swing.JOptionPane#ERROR_MESSAGE
     * @see javax.swing.JOptionPane#INFORMATION_MESSAGE
     * @see javax.swing.JOptionPane#WARNING_MESSAGE
     * @see javax.swing.JOptionPane#QUESTION_MESSAGE
     */
    public static Icon getSystemIcon(int iconType) {
        switch (iconType) {

            case JOptionPane.INFORMATION_MESSAGE:
                return UIDefaultsLookup.getIcon("OptionPane.informationIcon");

            case JOptionPane.QUESTION_MESSAGE:
                return UIDefaultsLookup.getIcon("OptionPane.questionIcon");

            case JOptionPane.WARNING_MESSAGE:
                return UIDefaultsLookup.getIcon("OptionPane.warningIcon");

            case JOptionPane.ERROR_MESSAGE:
                return UIDefaultsLookup.getIcon("OptionPane.errorIcon");

            case JOptionPane.PLAIN_MESSAGE:
            default:
                return null;
        }
    }
}
