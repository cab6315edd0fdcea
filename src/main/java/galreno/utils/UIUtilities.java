package galreno.utils;

import com.jidesoft.plaf.LookAndFeelFactory;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamListener;

import galreno.config.AppConfig;
import galreno.interfaces.IUVTermContainer;

/**
 * UIUtilities class provides the routines to support different aspects of the user
 * interface.
 * A number of these methods are used in multiple classes so they are kept here.
 */
public class UIUtilities {


    /**
     * Current new version no.
     */
	public static String versionNo = "04.00.04"; 
    /**
     * Name of the product.
     */
    public static String productName = "GalreNo";
	
    /**
     * Path to the web site than holds any updates.
     */
	public static String webPath = "http://www.vendor.example/ubterm/Software/GalreNo/update/";

	
	
   	/**
   	 * Call this method to turn on ClearType mode (can be enabled or disabled, if
   	 * your OS supports this feature). This call is expensive.
   	 *
   	 * @param g a Graphics object
   	 * @return the graphics object suitable for Clear type Text rendering
   	 */
   	public static Graphics setClearType(Graphics g) {
   		if (g instanceof Graphics2D) {
   			Graphics2D g2d = (Graphics2D) g;
   			g2d.addRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING,
   					RenderingHints.VALUE_ANTIALIAS_ON));
   			g2d.addRenderingHints(new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING,
   					RenderingHints.VALUE_TEXT_ANTIALIAS_ON));

   			g = g2d;
   		}

   		return g;
   	}


   	/**
   	 * Call this method to turn off ClearType mode (can be enabled or disabled, if
   	 * your OS supports this feature).This call is expensive.
   	 *
   	 * @param g a Graphics object
   	 * @return the graphics object suitable for
   	 */
   	public static Graphics removeClearType(Graphics g) {
   		if (g instanceof Graphics2D) {
   			Graphics2D g2d = (Graphics2D) g;
   			g2d.addRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING,
   					RenderingHints.VALUE_ANTIALIAS_OFF));
   			g2d.addRenderingHints(new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING,
   					RenderingHints.VALUE_TEXT_ANTIALIAS_OFF));
   			g = g2d;
   		}

   		return g;
   	}


   	/**
   	 * This method returns the version number of GalreNo.
   	 * @return the version number.
   	 */
   	public static String getVersion() {
   		return versionNo;
    }


    /**
     * This method returns the current operating system and version number.
     * @return the operating system in the format operating system initial (o for
     * Linux, m for any other) and version number e.g. m04.00.04.
     */
    public static String getOSType() {
    	String returnString = "";
        if (System.getProperty("os.name").equalsIgnoreCase("Linux")) {
        	returnString = "o";
        } else {
        	returnString = "m";
        }
        returnString += UIUtilities.getVersion();
    	return returnString;
    }

    
    /**
     * This method will parse the passed in process string into an array of strings
     * depending on the passed in delimiter. The maximum required number of items in
     * the array must also be passed in.
     * The final array will have at least the required number of items, with the
     * balance containing no information.
     * @param processString the string to process.
     * @param delimiter the delimiter within the string.
     * @param length the required array length.
     * @return the array of variable names and their initial values.
     */
    public static String[] formulateArray(String processString, char delimiter,
    									  int length) {
        String[] processArray = processString.split(String.valueOf(delimiter),
        											-1);
        if (processArray.length > length) {
        	length = processArray.length;
        }

        String[] returnArray = new String[length];
        System.arraycopy(processArray, 0, returnArray, 0, processArray.length);
        for (int i = processArray.length; i < returnArray.length; i++) {
        	if (returnArray[i] == null) {
        		returnArray[i] = "";
        	}
        }
        
        return returnArray;
    }    
    
    
    /**
     * This method sets the standard JIDE look and feel.
     * @throws Exception any exception encountered in setting up the look and feel.
     */
    public static void setJIDELAF() throws Exception {
        if (System.getProperty("os.name").startsWith("Windows")) {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            LookAndFeelFactory.installJideExtension(LookAndFeelFactory.EXTENSION_STYLE_OFFICE2003);
        } else {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            LookAndFeelFactory.installJideExtension(LookAndFeelFactory.EXTENSION_STYLE_XERTO);
        }
    }


	/**
	 * This method prepares the FTP client for use.
	 * @param container the Parent.
	 * @param host the host to connect to.
	 * @param user the name of the user to connect as.
	 * @param password the password for the user to connect as
	 * @param source the name of the source to transfer. (Can be a directory or a
	 * file)
	 * @param dest the name of the destination to transfer to. (Can be a directory or
	 * a file)
	 * @return the initialised FTP client.
	 * @throws Exception any exceptions encountered.
	 */
	public static FTPClient PrepareFTP(final IUVTermContainer container,
										   String host,
										   String user,
										   String password,
										   String source,
										   String dest) throws Exception {
		// Create an instance of FTPClient.
		FTPClient client = new FTPClient();
		
		// This call back will update the progress meter.
		CopyStreamListener cpListener = new CopyStreamListener() {
			public void bytesTransferred(CopyStreamEvent event) {
				bytesTransferred(event.getTotalBytesTransferred(),
								 event.getBytesTransferred(),
								 event.getStreamSize());
			}

			@Override
			public void bytesTransferred(long totalBytesTransferred,
										 int bytesTransferred, long streamSize) {
				container.updateProgress(new ProgressEvent(container,
						"Transferred " + String.valueOf(totalBytesTransferred)
									+ " bytes of "
									+ String.valueOf(streamSize), -1));
			}
		};
		client.setCopyStreamListener(cpListener);
  
		// Attempt to connect to the host.
		System.out.println("connecting to " + host);
		client.connect(host);

		// Get the reply code from the host.
		int returnCode = client.getReplyCode();
		if (!FTPReply.isPositiveCompletion(returnCode)) {
			// If we cannot connect to the host throw an exception.
			client.disconnect();
			throw new Exception("FTP - Server Refused Connection.");
		}

		// Attempt to login.
		System.out.println("Login with " + user);
		if (!client.login(user, password)) {
			// If we fail to log in, throw an exception.
			client.logout();
			client.disconnect();
			throw new Exception("FTP - Unable to login to Server");
		}
		System.out.println("Logged in");

		// Set the file type to be binary.
		client.setFileType(FTP.BINARY_FILE_TYPE);

		// Use passive mode.
		client.enterLocalPassiveMode();
		
		return client;
	}

	
    /**
     * This method will upload the files to the required host.
	 * @param container the Parent.
	 * @param host the host to transfer files to.
	 * @param user the name of the user to connect as.
	 * @param password the password for the user to connect as
	 * @param source the name of the source file to transfer.
	 * @param dest the name of the destination directory to transfer to.
     */
    public static void UploadFTP(final IUVTermContainer container,
								 String host,
								 String user,
								 String password,
								 String source,
								 String dest) {
		// Update the status.
		container.openProgressDialog("Uploading File...", false, 0);
		
		FTPClient client = null;
		PrintStream log = null;
		
		try {
			// Setup the ftp client.
			client = PrepareFTP(container, host, user, password, source, dest);
			// Log the FTP commands to upload.log in the application directory.
			log = new PrintStream(AppConfig.getPath() + System.getProperty("file.separator") + "upload.log");
			client.addProtocolCommandListener(new PrintCommandListener(log, true));

	        String destPath = dest.replace('\\', '/');
			// Change to the destination directory.
			boolean result = client.changeWorkingDirectory(destPath);
			if (!result) {
				throw new Exception("FTP - Unable to find directory " + destPath + " on Server");
			}

			InputStream input = null;
			try {
				// Create an input stream on the source file.
				input = new FileInputStream(source);
				File sourcef = new File(source);
				String sourceFile = sourcef.getName();
                
				// Store the file on the remote system.
				if (!client.storeFile(sourceFile, input))
					throw new Exception("FTP - Unable to store file " + sourceFile + " on Server");
		        AppConfig.addFTPSite(host, user, password);
		        AppConfig.writeConfig();
				JOptionPane.showMessageDialog(null,
									  "Upload File Completed Successfully",
									  "Upload File",
									  JOptionPane.INFORMATION_MESSAGE);
			} finally {
				// Finally do not forget to close the stream.
				if (input != null) {
					input.close();
				}
			}
		} catch (IOException e) {
			// If an exception is thrown and we are still connected, disconnect.
			if (client != null && client.isConnected()) {
				try {
					client.disconnect();
				} catch (IOException f) {
					// do nothing
				}
			}
			JOptionPane.showMessageDialog(null, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		} catch (Exception exc) {
			System.err.println(exc.getMessage());
			JOptionPane.showMessageDialog(null,
										  exc.getMessage(),
										  "Error",
										  JOptionPane.ERROR_MESSAGE);
		} finally {
			container.closeProgressDialog();
			if (log != null)
				log.close();
			// Close the connection.
			if (client != null && client.isConnected()) {
				try {
					client.disconnect();
				} catch (IOException e) {
					// do nothing
				}
			}
		}
    }

    
    /**
     * This method will download files from the required host.
	 * @param container the Parent.
	 * @param host the host to transfer files to.
	 * @param user the name of the user to connect as.
	 * @param password the password for the user to connect as
	 * @param source the name of the source file to transfer.
	 * @param dest the name of the destination directory to transfer to.
     */
    public static void DownloadFTP(final IUVTermContainer container,
								   String host,
								   String user,
								   String password,
								   String source,
								   String dest) {
		// Update the status.
		container.openProgressDialog("Downloading File...", false, 0);
		
		FTPClient client = null;
		PrintStream log = null;
		
		try {
			File sourcef = new File(source);
			String sourcePath = (sourcef.getParent() == null ? "." : sourcef.getParent()) + System.getProperty("file.separator");
			String sourceFile = sourcef.getName();
			
			// Setup the ftp client.
			client = PrepareFTP(container, host, user, password, source, dest);
			// Log the FTP commands to download.log in the application directory.
			log = new PrintStream(AppConfig.getPath() + System.getProperty("file.separator") + "download.log");
			client.addProtocolCommandListener(new PrintCommandListener(log, true));

	        sourcePath = sourcePath.replace('\\', '/');
	        
			// Change to the source directory.
			boolean result = client.changeWorkingDirectory(sourcePath);
			if (!result) {
				throw new Exception("FTP - Unable to find directory " + sourcePath + " on Server");
			}
			
			System.out.println("Looking for file " + sourceFile);
			FTPFile[] files = client.listFiles(sourceFile);
			if (files.length == 0) {
				throw new Exception("FTP - Unable to find file - " + sourceFile + " on Server");
			}
			
			System.out.println("Retrieving file " + sourceFile);
			// After creating the output stream we can copy to the given file.
			OutputStream output = new FileOutputStream(dest + sourceFile);
			boolean retrieved;
			try {
				retrieved = client.retrieveFile(sourceFile, output);
			} finally {
				output.close();
			}
			if (!retrieved) {
				new File(dest + sourceFile).delete();
				throw new Exception("FTP - Unable to retrieve file - " + sourceFile + " from Server");
			}

	        AppConfig.addFTPSite(host, user, password);
	        AppConfig.writeConfig();
			JOptionPane.showMessageDialog(null,
										  "Download File Completed Successfully",
										  "Download File",
										  JOptionPane.INFORMATION_MESSAGE);
		} catch (IOException e) {
			// If an exception is thrown and we are still connected, disconnect.
			e.printStackTrace();
			if (client != null && client.isConnected()) {
				try {
					client.disconnect();
				} catch (IOException f) {
					// do nothing
				}
			}
			JOptionPane.showMessageDialog(null, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		} catch (Exception exc) {
			exc.printStackTrace();
			System.err.println(exc.getMessage());
			JOptionPane.showMessageDialog(null,
										  exc.getMessage(),
										  "Error",
										  JOptionPane.ERROR_MESSAGE);
		} finally {
			container.closeProgressDialog();
			if (log != null)
				log.close();
			// Close the connection.
			if (client != null && client.isConnected()) {
				try {
					client.disconnect();
				} catch (IOException e) {
					// do nothing
				}
			}
		}
    }
}
