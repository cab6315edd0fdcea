/*
 * Loads, holds and saves the application's settings as static state shared by the whole program.
 * readSchemes parses a stream of color schemes and font names. readConfig then fills pfProps with
 * defaults, taking the colors from the scheme marked default, overlays values from an XML settings
 * file in the application folder, loads the machine and FTP site lists, and starts a session
 * number. Callers read and change settings through the getters, setters and add methods, and
 * writeConfig writes the whole state back as XML. readSchemes must run before readConfig, and
 * readConfig before the methods that use the lists, properties or session files, because these all
 * start as null.
 */
package galreno.config;

import java.awt.Color;
import java.awt.Font;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JOptionPane;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import galreno.utils.UIUtilities;

/**
 * The Application Initialization class for GalreNo. All initialization settings
 * required to run the Application should be maintained here.
 */

public class AppConfig
{
    /**
     * Scheme list built by readSchemes in document order; getDefaultSettings scans it for the
     * first scheme marked default.
     */
    public static ArrayList<ColorScheme> schemeProps = null;
    /**
     * Upper-cased font names from the scheme stream, e.g. "Courier" is stored as "COURIER".
     */
    public static ArrayList<String> fontProps = null;
	/**
	 * Configured machines; once addMachine has run, the most recently added one is first, and
	 * writeConfig saves them in this order.
	 */
	public static ArrayList<Machine> machineProps = null;
	/**
	 * FTP sites, with the most recently added first once addFTPSite has run.
	 */
	public static ArrayList<FTPSite> ftpProps = null;
    /**
     * All single-valued settings as strings, keyed by the element or attribute names used in the
     * settings file; colors are held as "r,g,b" text.
     */
    private static Properties pfProps = null;

	/**
	 * A name relative to filePath, not a full path; readConfig sets it and writeConfig writes to
	 * it.
	 */
	public static String settingsFileName = null;
	/**
	 * Application folder, e.g. "/home/u/GalreNo/" on Unix; it ends with a separator so file names
	 * can be appended directly.
	 */
	private static String filePath = System.getProperty("user.home")
			+ System.getProperty("file.separator") + "GalreNo"
			+ System.getProperty("file.separator");
	/**
	 * Parsed settings file, read only by the private readers that readConfig calls; it stays null
	 * when no settings file exists.
	 */
	private static Document configDoc = null;
	
	// Temporary files to be used during this session.
	private static String sessionNumber = null;
	/**
	 * Paths handed out by createSessionFile, later deleted by removeSessionFiles.
	 */
	private static ArrayList<String> sessionFiles = null;
    
    /**
	 * Read the Application Color and Font Settings
	 * @param schemeStream  The stream holding the scheme and font definitions.
	 * @throws IOException
	 * @throws SAXException
	 */
    public static void readSchemes(InputStream schemeStream)
	throws IOException, SAXException
	{
		// Turning off both entity features keeps entities declared in the document from pulling in
		// external content while it is parsed.
		DOMParser parser = new DOMParser();
		// Do not resolve external entities
		parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		parser.parse(new InputSource(schemeStream));
		Document schemesDoc = parser.getDocument();
		
		// Both lists are replaced on every call, so a stream with no scheme or font elements
		// leaves them empty rather than null, which getDefaultSettings relies on.
		schemeProps = new ArrayList<ColorScheme>();
		NodeList nodes = schemesDoc.getElementsByTagName("scheme");
		int count = nodes.getLength();
		if (count > 0)
		{
			schemeProps = new ArrayList<ColorScheme>(count);
            ColorScheme objColorScheme = null;
			for (int i = 0; i < count; i++)
			{
                Element scheme = (Element) nodes.item(i);
                int style = 0;
                // Indexes 0 to 4 hold foreground, background, invert, dialog background and main
                // color, the order ColorScheme receives them in.
                String[] colors = new String[5];
                colors[0] = scheme.getAttribute("foreground");
                colors[1] = scheme.getAttribute("background");
                colors[2] = scheme.getAttribute("invert");
                colors[3] = scheme.getAttribute("dlgbackground");
                colors[4] = scheme.getAttribute("main");
                boolean defaultScheme = false;
                // Only the presence of the attribute counts, so default="false" still marks the
                // scheme as default.
                if (scheme.hasAttribute("default"))
                    defaultScheme = true;
                // An absent or empty fontstyle leaves style 0; a non-numeric value throws
                // NumberFormatException out of readSchemes.
                if (!scheme.getAttribute("fontstyle").equals(""))
                    style = Integer.parseInt(scheme.getAttribute("fontstyle"));
                
            	objColorScheme = new ColorScheme(colors, scheme.getAttribute("name"), 
            			defaultScheme, style);
            	schemeProps.add(i, objColorScheme);
			}
		}
        fontProps = new ArrayList<String>();
        nodes = schemesDoc.getElementsByTagName("font");
        count = nodes.getLength();
        if (count > 0)
        {
            fontProps = new ArrayList<String>(count);
            for (int i = 0; i < count; i++)
            {
                Element font = (Element) nodes.item(i);
                // Names are stored upper-cased so later comparisons against them can ignore case.
                fontProps.add(i, font.getAttribute("name").toUpperCase());
            }
        }
        
		return;
		
	}
    
    /**
     * Returns the base path of the Application folder.
     */
    public static String getPath()
    {
        // The folder under the user's home directory, with a trailing separator.
        return filePath;
    }
	
	/**
	 * Read the Application Settings.
	 * @throws IOException
	 * @throws SAXException
	 */
	public static void readConfig(String[] args)
	throws IOException, SAXException
	{
	    // Determine the settings file name. If none passed, use the 
        // default settings file
		settingsFileName = "settings.xml";
        // Only the first argument is examined and it must end in ".xml" in any case: "Work.XML" is
        // accepted, "work.cfg" falls back to settings.xml. The name is appended to filePath, so
        // "work.xml" means the file in the application folder.
        if (args.length <= 0)
        {
        	System.out.println("No Settings File specified - using Default");
        }
        else
        {
            if (!args[0].toLowerCase().endsWith(".xml"))
            {
        		System.out.println("Invalid Settings File specification - using Default");
            }
            else
            {
            	settingsFileName = args[0];
            }
        }
        
        //ensure the complete path exists
        boolean exists = (new File(filePath)).exists();
        // A failed mkdirs only shows a dialog; startup continues and the later existence check
        // simply finds no file.
        if (!exists)
        {
            exists = (new File(filePath)).mkdirs();
	        if (!exists)
	        {
				JOptionPane.showMessageDialog(null, 
		        "Unable to create application settings path", 
		        "Error", JOptionPane.ERROR_MESSAGE);
	        }
        }
        
        // Defaults go in first so every setting has a value even when the file is absent or lacks
        // some elements; the readers below only overwrite what the file supplies.
        getDefaultSettings();
        exists = (new File(filePath+settingsFileName)).exists();
        if (exists)
        {
        	// Parse and extract the values.
			DOMParser parser = new DOMParser();
			// Do not resolve external entities
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// The file is passed as a URI string because this parse overload takes a system
			// identifier rather than a File.
			parser.parse(
					(new File(filePath+settingsFileName)).toURI().toString());
			configDoc = parser.getDocument();
			
            // These three read configDoc, so they run only after a successful parse; a parse error
            // propagates as SAXException with the defaults already in place.
            getAppSettings();
			getMachines();
			getFTP();
        }

		// Create a unique number for this session of the application
		UUIDGenerator gen = new UUIDGenerator(false);
		// Each readConfig call starts a new session number and an empty file list, so files
		// registered earlier are no longer tracked.
		sessionNumber = gen.getUUID();
		sessionFiles = new ArrayList<String>();
	}
 
	
	/**
	 * Save the Application settings. They are written to a backup file
	 * first, which then replaces the settings file.
	 */
	public static void writeConfig()
	{
		try
		{
			// Output goes to "<name>.bak" first; the real settings file is replaced only after the
			// whole document has been written and closed, so a failure part-way leaves the
			// previous file as it was.
			OutputStream fout = new FileOutputStream(filePath + settingsFileName + ".bak");
			OutputStream bout = new BufferedOutputStream(fout);
			// "8859_1" is Java's name for ISO-8859-1, matching the encoding declared in the header
			// written next.
			OutputStreamWriter out = new OutputStreamWriter(bout, "8859_1");
			out.write("<?xml version=\"1.0\" ");
			out.write("encoding=\"ISO-8859-1\"?>\r\n");
			
			out.write("<GalreNo>");
			
				
			int count = machineProps.size();
			// The machines wrapper is written only when there is at least one machine; getMachines
			// finds machine elements by tag anywhere, so both forms read back the same.
			if (count > 0)
			{
				out.write("\r\n<machines>");
			}
			for (int i = 0; i < count; i++)
			{
				Machine mach = machineProps.get(i);
				// Each Machine supplies its own XML fragment; this method adds no escaping to it.
				out.write(mach.getXML());
			}
			if (count > 0)
			{
				out.write("\r\n</machines>");
			}
			
			count = ftpProps.size();
			if (count > 0)
			{
				out.write("\r\n<ftp>");
			}
			for (int i = 0; i < count; i++)
			{
				FTPSite site = ftpProps.get(i);
				out.write(site.getXML());
			}
			if (count > 0)
			{
				out.write("\r\n</ftp>");
			}
			
            String[] proxyParms = getProxyParms();
            // getProxyParms returns null when all four proxy values are empty, so no proxy element
            // is written and the next load keeps the empty defaults.
            if (proxyParms != null)
            {
                out.write("\r\n<proxy>");
                out.write("\r\n<proxyServer>" + escapeXML(proxyParms[0]) + "</proxyServer>");
                out.write("\r\n<proxyPort>" + escapeXML(proxyParms[1]) + "</proxyPort>");
                out.write("\r\n<proxyUser>" + escapeXML(proxyParms[2]) + "</proxyUser>");
                String encodedPassword = "";
                if (!proxyParms[3].equals(""))
                {
                    // The password is stored Base64 encoded, e.g. "ab" becomes "YWI=", and
                    // getAppSettings decodes it; both sides use the platform default charset for
                    // the bytes.
                    encodedPassword = Base64.getEncoder().encodeToString(proxyParms[3].getBytes());
                }
                    
                out.write("\r\n<proxyPass>" + encodedPassword + "</proxyPass>");
                out.write("\r\n</proxy>");
            }        

            // These four names are the keys getAppSettings reads back as children of the colors
            // element.
            String[] settings = {"dlgbackground", "background", 
					"foreground", "invert" };

			out.write("\r\n<colors schemename=\"");
			// escapeXML turns a missing property into the text "null", so each key written here is
			// expected to have been set by getDefaultSettings.
			out.write(escapeXML(pfProps.getProperty("activeScheme")) + "\" schemecolor=\"");
			out.write(escapeXML(pfProps.getProperty("activeSchemeColor")) + "\">");
 
			for (int i = 0; i < settings.length; i++)
			{	
				out.write("\r\n" + "<" + settings[i] + ">"
						+ escapeXML(pfProps.getProperty(settings[i])) + "</"
						+ settings[i] + ">");
			}
			out.write("\r\n</colors>");
			
			out.write("\r\n<font name=\"");
			out.write(escapeXML(pfProps.getProperty("fontName")) + "\"");
			// Size and style are written without escaping, as they are expected to hold numbers.
			out.write(" size=\"" + String.valueOf(pfProps.getProperty("fontSize") + "\"") );
			out.write(" style=\"" + String.valueOf(pfProps.getProperty("fontStyle") + "\"") );
			out.write("></font>");               

			// Each name is both the element tag and the property key, matching the lookups in
			// getAppSettings.
			String[] appSettings = { "connecttype","screenSize",
			"debug","tabbing","pole","mouse","localEdit","WebPath","imagePath","autoUpdate"};

			
			for (int i = 0; i < appSettings.length; i++)
			{	
				out.write("\r\n" + "<" + appSettings[i] + ">"
						+ escapeXML(pfProps.getProperty(appSettings[i])) + "</"
						+ appSettings[i] + ">");
			}

			out.write("\r\n</GalreNo>");
			out.flush();
			out.close();
			
			// Deleting the old file first lets renameTo succeed on platforms where it cannot
			// replace an existing file; neither boolean result is checked.
			File oldSettings = new File(filePath+settingsFileName);
			File newSettings = new File(filePath+settingsFileName+".bak");
			if (oldSettings.exists())
				oldSettings.delete();
			newSettings.renameTo(oldSettings);
			
		}
		catch (Exception exc)
		{
			// Any exception in the steps above ends here; the message goes to stderr and a dialog,
			// and a .bak file may remain.
			System.err.println(exc.getMessage());
			JOptionPane.showMessageDialog(null, 
		        "Could not save configuration settings - " + exc.getMessage() + "\n"
		        + "your settings will not saved. If the problem\n"
		        + "persists please contact Acme Software for\n"
		        + "technical support.\n",  
		        UIUtilities.productName, JOptionPane.ERROR_MESSAGE);
		}
	}
    
    /**
     * This is a helper function to check for properties that may not be in
     * an old settings.xml file. These properties will be set to defaults.
     */
    private static void getDefaultSettings()
    {
        // A new Properties object is made on each call, discarding any values set earlier in the
        // session.
        pfProps = new Properties();
        pfProps.setProperty("fontName", "Bitstream Vera Sans Mono");
        pfProps.setProperty("fontSize", "12");
        // Font.PLAIN is 0, so fontStyle is "0" unless a default scheme overrides it below.
        pfProps.setProperty("fontStyle", String.valueOf(Font.PLAIN));
        pfProps.setProperty("screenSize", "0");
        pfProps.setProperty("connecttype", "1");
        pfProps.setProperty("debug", "0");
        pfProps.setProperty("tabbing", "0");
        pfProps.setProperty("mouse", "0");
        pfProps.setProperty("localEdit", "0");
        pfProps.setProperty("pole", "Off");
        pfProps.setProperty("WebPath",UIUtilities.webPath);
        pfProps.setProperty("autoUpdate", "true");
        // The image folder is relative to the working directory at startup, e.g.
        // "/opt/app/images/" when started from /opt/app.
        pfProps.setProperty("imagePath",System.getProperty("user.dir")+System.getProperty("file.separator")+"images"+System.getProperty("file.separator")); 
        pfProps.setProperty("activeScheme", "Custom");
        pfProps.setProperty("activeSchemeColor", "255,255,255");
        ColorScheme objColorScheme = null;
        // schemeProps must already be filled by readSchemes. The first scheme with isDefault
        // supplies colors, style and scheme name, and later default schemes are ignored; with
        // none, the four color keys stay unset and getColor falls back to its argument.
        int count =schemeProps.size();
        for (int i = 0; i < count; i++)
        {
            objColorScheme = schemeProps.get(i);
            if (objColorScheme.isDefault())
            {
                pfProps.setProperty("foreground", objColorScheme.getColorString("foreground"));
                pfProps.setProperty("background", objColorScheme.getColorString("background"));
                pfProps.setProperty("invert", objColorScheme.getColorString("invert"));
                pfProps.setProperty("dlgbackground", objColorScheme.getColorString("dlgbackground"));
                pfProps.setProperty("fontStyle", String.valueOf(objColorScheme.getStyle()));            
                pfProps.setProperty("activeScheme", objColorScheme.getName());
                pfProps.setProperty("activeSchemeColor", objColorScheme.getColorString("main")); 
                break;
            }
        }

		// Empty proxy values mean no proxy; getProxyParms relies on these keys existing.
		pfProps.setProperty("proxyServer", "");
		pfProps.setProperty("proxyPort", "");
		pfProps.setProperty("proxyUser", "");
		pfProps.setProperty("proxyPass", "");

		// Empty lists let add and lookup calls work even when no settings file is read.
		machineProps = new ArrayList<Machine>(0);
		ftpProps = new ArrayList<FTPSite>(0);
    }
	
	/**
	 * Retrieves the basic settings for the Application from the
	 * settings file.
	 */
	private static void getAppSettings()
	{
        // All reads sit in one try whose catch ignores every exception, so the first failure stops
        // reading and the remaining settings keep their defaults.
        try
        {
            // A missing font element is replaced by a detached empty one, so the attribute reads
            // below all yield "" and keep the defaults.
            Element element = (Element) configDoc.getElementsByTagName("font").item(0);
            if (element == null)
                element = configDoc.createElement("font");
            String setting = element.getAttribute("name").trim();
    		// Comparing to "" ignoring case is just an emptiness check; only non-empty values
    		// overwrite defaults, and the same pattern repeats for each setting below.
    		if (! setting.equalsIgnoreCase(""))
    		{
				pfProps.setProperty("fontName", setting);
    		}
            setting = element.getAttribute("size").trim();
    		if (! setting.equalsIgnoreCase(""))
    		{
				pfProps.setProperty("fontSize", setting);
    		}
            setting = element.getAttribute("style").trim();
    		if (! setting.equalsIgnoreCase(""))
    		{
				pfProps.setProperty("fontStyle", setting);
    		}                
    		
            element = (Element) configDoc.getElementsByTagName("screenSize").item(0);
    		setting = getText(element);
    		if (! setting.equalsIgnoreCase(""))
    		{
				pfProps.setProperty("screenSize", setting);
    		}
    		
            element = (Element) configDoc.getElementsByTagName("connecttype").item(0);
    		setting = getText(element);
    		if (! setting.equalsIgnoreCase(""))
    		{
				pfProps.setProperty("connecttype", setting);
    		}
    		
            element = (Element) configDoc.getElementsByTagName("debug").item(0);
    		setting = getText(element);
    		if (! setting.equalsIgnoreCase(""))
    		{
				pfProps.setProperty("debug", setting);
    		}
    		
            element = (Element) configDoc.getElementsByTagName("tabbing").item(0);
    		setting = getText(element);
    		if (! setting.equalsIgnoreCase(""))
    		{
				pfProps.setProperty("tabbing", setting);
    		}
    		
    		// These four are set to the same values getDefaultSettings uses, and are then
    		// overwritten below only when the file has a non-empty element for them.
    		pfProps.setProperty("pole", "Off");
    		pfProps.setProperty("WebPath", UIUtilities.webPath);
    		pfProps.setProperty("autoUpdate", "true");
    		pfProps.setProperty("imagePath",System.getProperty("user.dir")+System.getProperty("file.separator")+"images"+System.getProperty("file.separator")); 
    		
            element = (Element) configDoc.getElementsByTagName("mouse").item(0);
    		setting = getText(element);
    		if (! setting.equalsIgnoreCase(""))
    		{
				pfProps.setProperty("mouse", setting);
    		}
    		
            element = (Element) configDoc.getElementsByTagName("localEdit").item(0);
    		setting = getText(element);
    		if (! setting.equalsIgnoreCase(""))
    		{
				pfProps.setProperty("localEdit", setting);
    		}
    		
            element = (Element) configDoc.getElementsByTagName("pole").item(0);
            setting = getText(element);
            if (! setting.equalsIgnoreCase(""))
            {
                pfProps.setProperty("pole", setting);
            }
            
            element = (Element) configDoc.getElementsByTagName("WebPath").item(0);
            setting = getText(element);
            if (! setting.equalsIgnoreCase(""))
            {
                pfProps.setProperty("WebPath", setting);
            }
            
            element = (Element) configDoc.getElementsByTagName("autoUpdate").item(0);
            setting = getText(element);
            if (! setting.equalsIgnoreCase(""))
            {
                pfProps.setProperty("autoUpdate", setting);
            }
            element = (Element) configDoc.getElementsByTagName("imagePath").item(0);
            setting = getText(element);
            if (! setting.equalsIgnoreCase(""))
            {
                pfProps.setProperty("imagePath", setting);
            }
            
            
    		// With no colors element, nodes stays the empty list and the loop below does nothing.
    		NodeList nodes = configDoc.getElementsByTagName("colors");
    		if( nodes.getLength() != 0 )  { // do we have a "colors" setting?
    		    // The scheme name and color are copied only when colors has attributes; a missing
    		    // one of the two is read as "".
    		    if(nodes.item(0).getAttributes().getLength() > 0) {
                    pfProps.setProperty("activeScheme", ((Element) nodes.item(0)).getAttribute("schemename"));
                    pfProps.setProperty("activeSchemeColor", ((Element) nodes.item(0)).getAttribute("schemecolor"));
                }
    		    // The children include whitespace text nodes between elements, which the
    		    // instanceof check skips.
    		    nodes = nodes.item(0).getChildNodes();
    		}			
    		int count = nodes.getLength();
    		for (int i = 0; i < count; i++)
    		{
    			Element color;
                if( nodes.item(i) instanceof Element ) {
                    color = (Element) nodes.item(i);
                }
                else continue;
    			String colorname = getText(color);
    			if (! colorname.equals(""))
				{
					// The child's tag becomes the key, e.g. <background>0,0,0</background> sets
					// background to "0,0,0"; any tag is accepted, not only the four color names.
					pfProps.setProperty(color.getNodeName(), colorname);
				}
    		}                
    		
            nodes = configDoc.getElementsByTagName("proxyServer");
            count = nodes.getLength();
            // The other three proxy elements are read only when proxyServer exists, as writeConfig
            // writes all four together; if one is absent the exception ends reading through the
            // outer catch.
            if (count > 0)
            {
                element = (Element) nodes.item(0);
                if (element.hasChildNodes())
                {
                    pfProps.setProperty("proxyServer", ((Text)element.getFirstChild()).getData().trim());
                }
                nodes = configDoc.getElementsByTagName("proxyPort");
                element = (Element) nodes.item(0);
                if (element.hasChildNodes())
                    pfProps.setProperty("proxyPort", ((Text)element.getFirstChild()).getData().trim());

                nodes = configDoc.getElementsByTagName("proxyUser");
                element = (Element) nodes.item(0);
                if (element.hasChildNodes())
                    pfProps.setProperty("proxyUser", ((Text)element.getFirstChild()).getData().trim());
                
                nodes = configDoc.getElementsByTagName("proxyPass");
                element = (Element) nodes.item(0);
                if (element.hasChildNodes())
                {
                    try
                    {
                        String pass = ((Text)element.getFirstChild()).getData().trim();
                        if (!pass.equals(""))
                        {
                            // The MIME decoder ignores line breaks and other characters outside
                            // the Base64 alphabet; a decoding failure leaves proxyPass empty
                            // through the inner catch.
                            byte[] b = Base64.getMimeDecoder().decode(pass);
                            pfProps.setProperty("proxyPass", new String(b));
                        }
                        
                    }
                    catch(Exception e) {}
                }
            }
        }
        catch(Exception e) {}
	}

	/**
	 * Returns the trimmed text of a settings element, or "" when an older
	 * settings file lacks the element or leaves it empty.
	 */
	private static String getText(Element element)
	{
		// Only the first child node is read, as a Text node, and its surrounding whitespace is
		// trimmed.
		if (element == null || !element.hasChildNodes())
			return "";
		return ((Text)element.getFirstChild()).getData().trim();
	}

	/**
	 * Escapes a value for an XML attribute or element text.
	 */
	static String escapeXML(String value)
	{
		// The ampersand is replaced first so the entities added by the later replacements are not
		// escaped again, e.g. a<b & c becomes a&lt;b &amp; c. A null value becomes the text "null"
		// through String.valueOf.
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;");
	}
	
    public static void setProperty(String propertyName, String propertyValue)
    {
        // Any key is accepted; keys outside the lists written by writeConfig last only for this
        // session.
        pfProps.setProperty(propertyName, propertyValue);
    }
	
	public static String getProperty(String propertyName, String defaultValue)
	{
		// defaultValue is returned only when the key is absent, not when it holds "".
		return pfProps.getProperty(propertyName, defaultValue);
	}
	
	public static Color getColor(String colorName, Color defColor)
	{
		
        // The default is turned into the same "r,g,b" text so both paths share the parsing below,
        // e.g. Color.RED gives "255,0,0".
        String defaultColor = String.valueOf(defColor.getRed()) + "," 
        + String.valueOf(defColor.getGreen()) + "," 
        + String.valueOf(defColor.getBlue());
        String[] colorValues = pfProps.getProperty(colorName, defaultColor).split(",");
        
        // Alpha is not kept; a stored value that is not three comma-separated integers throws
        // NumberFormatException or ArrayIndexOutOfBoundsException.
        Color retColor = new Color(Integer.parseInt(colorValues[0]),
        		Integer.parseInt(colorValues[1]),Integer.parseInt(colorValues[2]));
		return retColor;
	}	
	
	public static void setColor(String colorName, Color newColor)
	{
	    
		// Stored in the same "r,g,b" form that getColor parses and writeConfig saves.
		String colorRGB = String.valueOf(newColor.getRed()) + "," 
    	+ String.valueOf(newColor.getGreen()) + "," 
    	+ String.valueOf(newColor.getBlue());        
        pfProps.setProperty(colorName, colorRGB);    
        
	}
    
    /**
     * Used to set the Proxy settings based on a passed "~" delimited array.
     */
    public static void updateProxy(String pSettings)
    {
        // null clears all four proxy settings, so getProxyParms then returns null and writeConfig
        // omits the proxy element.
        if (pSettings == null)
        {
            pfProps.setProperty("proxyServer", "");
            pfProps.setProperty("proxyPort", "");
            pfProps.setProperty("proxyUser", "");
            pfProps.setProperty("proxyPass", "");
        }
        else
        {
    		// format is server~port~user~password
    		String[] settings = UIUtilities.formulateArray(pSettings,'~',4);
            // The four fields are read by index, so the split result must have at least four
            // entries; the text null in any case clears that one setting, e.g.
            // "host~8080~null~null" keeps only server and port.
            if (settings[0].toLowerCase().equals("null"))
    			pfProps.setProperty("proxyServer", "");
    		else
    			pfProps.setProperty("proxyServer", settings[0]);
            if (settings[1].toLowerCase().equals("null"))
    			pfProps.setProperty("proxyPort", "");
    		else
    			pfProps.setProperty("proxyPort", settings[1]);
            if (settings[2].toLowerCase().equals("null"))
    			pfProps.setProperty("proxyUser", "");
    		else
    			pfProps.setProperty("proxyUser", settings[2]);
            if (settings[3].toLowerCase().equals("null"))
    			pfProps.setProperty("proxyPass", "");
    		else
    			pfProps.setProperty("proxyPass", settings[3]);
        }
    }
    
    /**
     * Returns all the Proxy Server information as an array.
     */
    public static String[] getProxyParms()
    {
        // Uses getProperty without a default, relying on getDefaultSettings having set all four
        // keys; all four being "" means no proxy.
        if (pfProps.getProperty("proxyServer").equals("") &&
            pfProps.getProperty("proxyPort").equals("") &&
            pfProps.getProperty("proxyUser").equals("") &&
            pfProps.getProperty("proxyPass").equals(""))
            return null;
        else
            return new String[] 
            {
                pfProps.getProperty("proxyServer", ""),
                pfProps.getProperty("proxyPort", ""),
                pfProps.getProperty("proxyUser", ""),
                pfProps.getProperty("proxyPass", "")
            }
            ;
    }
	
	/**
	 * Returns a session file name based on the prefix passed and registers
	 * it for removal at the end of the session.
	 */
	public static String createSessionFile(String prefix, String fileName)
	{
		// The name comes from getSessionFileName and is registered only once, so repeated calls
		// with the same arguments return the same path without duplicate entries.
		String returnFile = getSessionFileName(prefix, fileName);
		if (! sessionFiles.contains(returnFile))
			sessionFiles.add(returnFile);
		return returnFile;
	}

	/**
	 * Gets the path/name of a file based on the prefix and session number.
	 */
	public static String getSessionFileName(String prefix, String fileName)
	{
		// e.g. prefix "print" and fileName "out.txt" give filePath + "print_" + sessionNumber +
		// "_out.txt"; this method does not register the file for removal.
		String returnFile = AppConfig.filePath + prefix + "_" + sessionNumber 
				+ "_" + fileName;
		return returnFile;
	}

	/**
	 * Returns the unique session number of the current execution of the 
	 * Application
	 */
	public static String getSessionNumber()
	{
		// null until readConfig has run.
		return sessionNumber;
	}
	
	/**
	 *  Deletes all the files that are used by the active session.
	 */
	public static void removeSessionFiles()
	{		
		// Only files that still exist are deleted; the list itself is not cleared and the delete
		// results are ignored.
		Iterator<String> iter = sessionFiles.iterator();
		while (iter.hasNext())
		{
			String sessionPath = iter.next();
			File deleteFile = new File(sessionPath);
			if (deleteFile.exists())
				deleteFile.delete();
		}
	}
	
	/**
	 * Searches the defined list of FTP Sites for a particular host
	 * and returns the Object associated.
	 */
	public static FTPSite getFTPforHost(String host)
	{
		FTPSite objFTP = null;
		FTPSite retFTP = null;

		// Returns the first site whose host matches ignoring case, or null when none does;
		// addFTPSite removes other entries for the host it adds.
		int count = ftpProps.size();
		for (int i = 0; i < count; i++)
		{
			objFTP = ftpProps.get(i);
			if (objFTP.getHost().equalsIgnoreCase(host))
			{
				retFTP = objFTP;
				break;
			}
		}

		return retFTP;
	}

	/**
	 * This is a initial routine that will read all the available
	 * machine information from the Configuration file and place it
	 * in the application list of configured machines.
	 */
	private static void getMachines()
	{
		// Called only after configDoc is parsed; each machine element anywhere in the document
		// becomes one Machine, in document order, and with none the list stays empty rather than
		// null.
		machineProps = new ArrayList<Machine>();

		NodeList nodes = configDoc.getElementsByTagName("machine");

		int count = nodes.getLength();

		if (count == 0)
			return;

		machineProps = new ArrayList<Machine>(count);

		for (int i = 0; i < count; i++)
		{
			machineProps.add(i, new Machine((Element) nodes.item(i)));
		}
		return;
	}

	/**
	 * This method will add the machine and login information to the
	 * front of the list of configured machines.
	 */
	public static void addMachine(String host, String user, 
			String port, boolean autoLogin)
	{
		Machine objMachine = null;

		// When the host is already first, only its login details change and the order stays; a
		// null or empty user leaves the entry untouched.
		if (machineProps.size() > 0)
		{
			objMachine = machineProps.get(0);
			if (objMachine.getHost().equalsIgnoreCase(host))
			{
				// Only update the login credentials.
				if (user != null && ! user.equalsIgnoreCase(""))
				{
					objMachine.userName = user;
					if (port != null)
						objMachine.port = Integer.parseInt(port);
					objMachine.autoLogin = autoLogin;
					machineProps.set(0, objMachine);
				}
				return;
			}
		}

		// Otherwise the new machine goes first and every older entry for the same host, ignoring
		// case, is dropped, e.g. adding B to [A, B, C] gives [new B, A, C].
		ArrayList<Machine> newmachineProps = new ArrayList<Machine>();
		objMachine = new Machine(host,user,port,autoLogin);
		newmachineProps.add(objMachine);

		for (int i = 0; i < machineProps.size(); i++)
		{
			objMachine = machineProps.get(i);
			if (! objMachine.getHost().equalsIgnoreCase(host))
				newmachineProps.add(objMachine);
		}

		machineProps = newmachineProps;
	}
	
	/**
	 * Searches the list of configured machines for a particular host
	 * and returns the Machine associated, or null if none is found.
	 */
	public static Machine getMachineforHost(String host)
	{
		Machine objMachine = null;
		Machine retMachine = null;

		// Linear scan returning the first host match ignoring case, or null.
		int count = machineProps.size();
		for (int i = 0; i < count; i++)
		{
			objMachine = machineProps.get(i);
			if (objMachine.getHost().equalsIgnoreCase(host))
			{
				retMachine = objMachine;
				break;
			}
		}

		return retMachine;
	}
	
	/**
	 * Returns the Configured Hosts.
	 */
	public static Vector<String> getHosts()
	{
		Vector<String> hosts = new Vector<String>();
		// Hosts come out in list order, so the most recently added machine is first.
		for (int i = 0; i < machineProps.size(); i++)
		{
			Machine objMachine = machineProps.get(i);
			hosts.add(objMachine.getHost());
		}

		return hosts;
	}		
	
	/**
	 * Retrieves the FTP Sites that have been configured previously.
	 */
	private static void getFTP()
	{
		// Each site element becomes one FTPSite in document order; with none, the list stays empty
		// rather than null.
		ftpProps = new ArrayList<FTPSite>();
		
		NodeList nodes = configDoc.getElementsByTagName("site");
		
		int count = nodes.getLength();
		
		if (count == 0)
			return;
		
		ftpProps = new ArrayList<FTPSite>(count);
		
		for (int i = 0; i < count; i++)
		{
			ftpProps.add(i, new FTPSite((Element) nodes.item(i)));
		}
		return;
	}
	
	/**
	 * This method will save a FTP Host to the list of configured FTP Sites.
	 */
	public static void addFTPSite(String host, String user, String password)
	{
		FTPSite objFTP = null;
		
		// Unlike addMachine, a new site always replaces any existing entry for the host, even one
		// already at the front.
		ArrayList<FTPSite> newftpProps = new ArrayList<FTPSite>();
		objFTP = new FTPSite(host,user,password);
		newftpProps.add(objFTP);

		for (int i = 0; i < ftpProps.size(); i++)
		{
			objFTP = ftpProps.get(i);
			if (! objFTP.getHost().equalsIgnoreCase(host))
				newftpProps.add(objFTP);
		}
		
		ftpProps = newftpProps;
	}

	/**
	 * Returns a collection with all the FTP Host Names.
	 */
	public static Vector<String> getFTPHosts()
	{
		Vector<String> hosts = new Vector<String>();
		// Host names in list order, most recent addition first.
		for (int i = 0; i < ftpProps.size(); i++)
		{
			FTPSite objFTP = ftpProps.get(i);
			hosts.add(objFTP.getHost());
		}

		return hosts;
	}	
    
}
