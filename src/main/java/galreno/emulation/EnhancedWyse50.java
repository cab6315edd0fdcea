package galreno.emulation;

import SOLDATIA.GENEXCEL.Utilities;

import NORDEREX.UploadFileFilter;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import galreno.config.AppConfig;
import galreno.config.Machine;
import galreno.interfaces.ITerminalInput;
import galreno.ui.ButtonPanel;
import galreno.ui.Terminal;
import galreno.ui.TerminalBuffer;
import galreno.utils.ProgressEvent;
import galreno.utils.UIUtilities;

/**
 * This class provides support for Wyse50 emulation. It also processes any enhanced features such as
 * command codes and processing hooks to other utilities such as file import/export, web browsing and 
 * excel functionality.
 * 
 * It extends the TerminalBuffer class, which provides the text handling functionality and implements the ITerminalInput
 * interface, which provides local edit and mouse processsing. 
 * 
 */
public class EnhancedWyse50 extends TerminalBuffer implements ITerminalInput {

	// set up all enhancement support codes

	private final char sm = (char)255;
	private final char svm = (char)252;
	private final char tm = (char)251;
	private final char vm = (char)253;

	private char replaceChar = ' ';
	private char nullChar = (char)0;
	private char connectChar = (char)0xfff6;
	private int checkedForLogin = 11;
	private  String[] remoteParms = null;
	private String txt_encoding = "UTF-16";

	private ByteBuffer fileBuffer = ByteBuffer.allocate(16834); // print buffer
	private int charIndex = 0;
	// raw data received from comms object
	private StringBuffer socketString = new StringBuffer();
	// provides various window based utility functions
	private EnhancedWyseUtilities utils = null;

	// provides local edit override and local edit event handler
	private boolean localEdit = false;
	private boolean localEditFirstEvent = false;
	private boolean waitForLocalEdit = false;
	// list to store type ahead requests whilst local edit is active
	private volatile List localEditBuffer = Collections.synchronizedList(new ArrayList());
	private String localText = "";
	
	// list of key codes which are collected together when sending the type ahead buffer (Enter, Up and Down)
	private List duplicateKeyCodes = null;
	// thread used when processing type ahead (local edit buffer)
	private volatile Thread typeAheadThread = null;
	private volatile boolean processAhead = false;
	private volatile ArrayList mimicArray = new ArrayList();

	/**
	 * Class constructor
	 * 
	 * @param width int - number of columns in emulation buffer
	 * @param height int - number of rows in emulation buffer
	 * @param parent Terminal - reference to the parent GalreNo application UI
	 */
	public EnhancedWyse50(int width, int height, Terminal parent) {
		
		super(width, height, parent);
		setBufferSize(100);
		// key codes of Enter, Up and Down
		String[] duplicateArray = {String.valueOf(KeyEvent.VK_ENTER),String.valueOf(KeyEvent.VK_UP),String.valueOf(KeyEvent.VK_DOWN)};
		duplicateKeyCodes = Arrays.asList(duplicateArray);
		utils = new EnhancedWyseUtilities(container);
	}
	
	/**
	 * Main data processing routine for all incoming socket data. This function "processes" char by char
	 * any incoming alphanumeric data and all embedded Wyse50 and enhanced code handling.  Refer to the description below for more details
	 * of additional enhancements.
	 * 
	 * Wyse 50 escape sequences follow format:
	 * 
	 * <esc> + value1 + value2 (+ value3 ...)
	 * 
	 *  The expected values for each control sequence is shown inline within the switch statement,
	 *  and the function returns an integer indicating how much of the received data has been used / processed.
	 * 
	 *  Various other control-code functions are also processed including carriage returns, backspaces etc.  These
	 *  include the printer output start, end sequence, IP address request.
	 * 
	 * The following functions provide various enhanced features beyond standard Wyse 50 emulation:
	 * 
	 *  sFB - web save
	 *  sFL - local edit commands
	 *  sFR - web browser open (string value will determine target URL)
	 *  sFU (note caps U) - upload file
	 *  sFT - set title
	 *  sFE - Excel export
	 *  sFG - GenExcel file download
	 *  sFP - reconnect on a new port
	 *  sFS - remote session command
	 *  sFI - display image
	 *  sFp - pole display
	 * 
	 * @param s String - raw socket data
	 */
	public void putString(String s) {

		checkForAutoLogin(s);		
		char displayChar = nullChar;

		socketString.append(s);

		try {

			for (charIndex = 0; charIndex < socketString.length(); charIndex++ ) {

				displayChar = putChar(socketString.charAt(charIndex));

				if (container.getComms() == null  || !container.getComms().nextChar) {
					// keep the unprocessed data for the next call
					socketString.delete(0, charIndex);
					return;
				}
				
				if (displayChar == connectChar) {				
				
					socketString.delete(0, socketString.length());

					container.updateProgress(new ProgressEvent(this, "Connection Failed - Contacting Controller..."));

					container.reConnectLastSession();
					redraw();
					return;
				}

				if (displayChar != nullChar) {					
					updateBuffer(displayChar);

				}							
			}

		} catch (Exception exc) {
			System.out.println("Exception - " + exc.getMessage());
		}	

		socketString.delete(0, socketString.length());
		
		if (showCursor)
			setCursorPosition(cursorX, cursorY);
		
		redraw(); // flush changes to display for current set of data

	}

	private int wyseEmulation(String messagestr) throws Exception {

		int returnint = -1;
		char[] bits = messagestr.toCharArray();

		if ((bits.length > 1) && (bits[0] == (char)27)) {

			returnint = 0;

			switch (bits[1]) {
			//  " " - Send client OS
			case ' ' :
				container.getComms().sendData(UIUtilities.getOSType());
				returnint = 2;
				break;
				//  = + row + column - position cursor
			case '=' :

				returnint = -1;

				if (messagestr.length() > 3) {

					setCursorPosition(bits[3] - 32, bits[2] - 32);

					returnint = 4;
				}	

				break;
				//  C + count - write blank characters
			case 'C' :
				returnint = -1;

				if (messagestr.length() > 2) {
					int noInsert = bits[2] - 32;

					char newchar = ' ';
					for (int i = 0; i < noInsert; i++) {

						String attr = getAttributes(cursorX, cursorY);
						putChar(cursorX, cursorY, newchar, attr);
						cursorX++;
					}

					setCursorPosition(cursorX, cursorY);
					returnint = 3;
				}

				break;
				//  * - clear screen
			case '*' :
				clearScreen();
				returnint = 2;
				break;
				//  + - clear screen
			case '+' :
				clearScreen();
				returnint = 2;
				break;
				// t / T - clear to end of line
			case 't' :
			case 'T' :
				returnint = clearEOL();
				break;
				//  Y - clear to end of screen
			case 'Y' :

				clearEOL();
				deleteArea(0, cursorY + 1, width, height - cursorY - 1, ' ', BLANK_ATTRIBUTES);

				cursorX = 0;
				returnint = 2;
				break;
				//  E - insert line
			case 'E' :
				insertLine(cursorY);
				returnint = 2;
				break;
				//  R - delete line
			case 'R' :
				deleteLine(cursorY);
				returnint = 2;
				break;
				//  W - delete character
			case 'W' :
				deleteChar(cursorX, cursorY);
				returnint = 2;
				break;
				//  Q - insert character
			case 'Q' :
				insertChar(cursorX, cursorY, ' ', BLANK_ATTRIBUTES);
				returnint = 2;
				break;
				//  ( - dim off
			case '(' :
				container.getComms().dimOn = false;
				returnint = 2;
				break;
				//  ) - dim
			case ')' :
				container.getComms().dimOn = true;
				returnint = 2;
				break;
				//  c (fc) (bc) (dc) (i) ... (w) (h) - color cells  
			case 'c' :
				returnint = -1;

				if (messagestr.length() >= 9) {
					returnint = colorCells(bits);
				}

				break;
				// f - turn off color
			case 'f' :
				container.getComms().useColor = false;
				returnint = 2;
				break;
				// u + length + (0 save / other restore) - save or restore row attributes
			case 'u' :
				returnint = -1;

				if (messagestr.length() > 3) {

					returnint = 4;
					int clen = (bits[2] - 32);

					if (bits[3] == '0') {
						try {
							saveAttributes(clen);
						} catch (Exception exc) {
							System.out.println("Unable to save screen attribute information");
						}
					} else {
						try {
							restoreAttributes(clen);
						} catch (Exception exc) {
							System.out.println("Unable to retrieve screen attribute information");
						}
					}

				}
				break;
				//  $ - start print mode
			case '$' :
				container.getComms().printerOn = true;
				fileBuffer.clear();
				container.getComms().printClose = String.valueOf((char)26);
				returnint = 2;
				break;
				//  3 - accepted and ignored
			case '3' :
				returnint = 2;
				break;
				//  h + x + y + width + height + direction + columns + attribute mode - move cells horizontally
			case 'h' :
				returnint = -1;

				if (messagestr.length() >= 8) {
					returnint = copyCellsHoriz(bits);
				}

				break;
				//  g + x + y + width + height + mode + attribute mode - move cells vertically
			case 'g' :
				returnint = -1;

				if (messagestr.length() >= 8) {
					returnint = copyCellsVert(bits);
				}

				break;
				// F - special functions
			case 'F' :
				returnint = specialFunctions(bits);
				break;
				// Z + x + y + width + height - draw box
			case 'Z' :
				returnint = -1;

				if (messagestr.length() >= 13) {
					returnint = drawBox(bits);
				}

				break;
				//  z + keyno + [string] + DEL - programmable key
			case 'z' :
				returnint = -1;

				if (messagestr.length() > 4 && messagestr.indexOf((char)127, 3) != -1) {
					int keyno = bits[2] - 63;
					int kstart = 3;
					container.getComms().fkeys[keyno] = "";

					while (bits[kstart] != (char)127) {
						container.getComms().fkeys[keyno] += String.valueOf(bits[kstart]);
						kstart++;
					}

					returnint = kstart + 1;    			
				}

				break;
				// G + attribute - colour setting                             
			case 'G' :
				returnint = -1;

				if (messagestr.length() > 2) {

					container.getComms().useColor = true;
					container.getComms().colorFlag = String.valueOf(65) + "~" + String.valueOf(66);

					if (bits[2] == 'p') {
						container.getComms().dimOn = true;
					}

					if (bits[2] == '4')
						container.getComms().colorFlag = String.valueOf(66) + "~" + String.valueOf(65);

					if (bits[2] == '0')
						container.getComms().dimOn = false;

					returnint = 3;

				}
				break;
				//  H + char - graphics mode or graphics character                                      
			case 'H' :
				returnint = -1;

				if (messagestr.length() > 2) {

					returnint = 3;

					switch (bits[2]) {

					case 2 :
						container.getComms().graphicsOn = true;
						break;
					case 3 :
						container.getComms().graphicsOn = false;
						break;

					default :
						replaceChar = getGraphicsChar(bits[2]);
						returnint = -2;
						break;}
				}
				break;
				//  m + shape - mouse cursor
			case 'm' :
				returnint = -1;

				if (messagestr.length() > 2) {

					if (String.valueOf(container.properties.get("mouse")).equalsIgnoreCase("1"))
						container.updateMouse(String.valueOf(bits[2]));

					returnint = 3;
				}
				break;
				// s + (0/2/4/6/8 - save screen) or (other - retrieve screen)
			case 's' :
				returnint = -1;

				if (messagestr.length() > 2) {

					returnint = 3;

					if ((bits[2] == '0') ||
							(bits[2] == '2') ||
							(bits[2] == '4') ||
							(bits[2] == '6') ||
							(bits[2] == '8')) {

						try {
							saveScreen(bits[2]);
						} catch (Exception exc) {
							System.out.println("Unable to save screen information");
						}
					} else {

						try {
							restoreScreen(bits[2]);
						} catch (Exception exc) {
							System.out.println("Unable to retrieve screen information");
						}
					}
				}
				break;
				// / + (1 on / other off) - dim
			case '/' :

				returnint = -1;

				if (messagestr.length() > 2) {

					if (bits[2] == '1')
						container.getComms().dimOn = true;
					else
						container.getComms().dimOn = false;

					returnint = 3;
				}						

				break;
				// ` + (0 off / 1 on) - cursor display
			case '`' :

				returnint = -1;

				if (messagestr.length() > 2) {

					if (bits[2] == '0') {
						container.getComms().useColor = false;
						showCursor = false;
					}

					if (bits[2] == '1')
						showCursor = true;

					returnint = 3;
				}						

				break;

			default :
				returnint = 1;
				break;
			}

			return returnint;

		} else {
			return returnint;
		}
	}

	private int specialFunctions(char[] bits) throws Exception {
		// escape code for enhanced functions

		int returnint = 0;
		int x = 0;

		switch (bits[2]) {

		case 'P' :

			String newPort = "";
			x = 3;

			while (bits[x] != (char)26) {
				newPort += bits[x];
				x++;
			}

			// reset comms to new port
			if ((newPort != "") && (container.getComms() != null))
			{
				String host = container.getComms().getHost();

				try {

					container.openProgressDialog("Connection Progress", false, 0);
					container.updateProgress(new ProgressEvent(container, "Attempting connection on new Port " + newPort + "...",-1));

					container.getComms().disconnect();

					int attempts = 0;

					while (attempts < 10) {

						container.updateProgress(new ProgressEvent(container, "Attempt " + (attempts+1) + " on port " + newPort + "...",-1));
						attempts++;

						try {
							container.getComms().connect(host, Integer.parseInt(newPort));
						} catch (Exception excInner) {
							Thread.sleep(500);
							continue;
						}

						break;
					}

					if (attempts == 10)
						throw new Exception("Timeout");

					if (container.activeHandle > 0) {

						container.getComms().sendData(getRemoteMenuString());

					} else {

						container.updateProgress(new ProgressEvent(container, "Validating Connection...",-1));
						container.getComms().setTimeOut(15000);
						String readString = container.getComms().readData();

						if (readString.equalsIgnoreCase("socketclosed")) {

							Thread.sleep(500);
							container.updateProgress(new ProgressEvent(container, "Re-Validating Connection...",-1));
							readString = container.getComms().readData();

							if (readString.equals("socketclosed"))
								throw new Exception("Unable to connect");
						}

						container.getComms().setTimeOut(0);
						socketString.append(readString);
					}

				} catch (Exception exc) {
					return -3;
				}
				container.closeProgressDialog();
			}

			returnint = x+1;

			break;
			// set title
		case 'T' :

			String dataString = "";
			x = 3;

			while (bits[x] != (char)26) {
				dataString += String.valueOf(bits[x]);
				x++;
			}

			if (!dataString.equals("")) {

				container.updateTitle(dataString);
				container.updateStatus("Connected to " + dataString);
				container.updateTab(dataString);					
			}

			returnint = x + 1;


			break;
			// E - export file / excel file dump
		case 'E':

			container.getComms().data = socketString.substring(charIndex).split(String.valueOf((char)26));

			if (container.getComms().data.length < 3) {
				returnint = -1;
				break;
			}

			try {

				FileOutputStream fileStream = new FileOutputStream(AppConfig.createSessionFile("excel", ".txt"));
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fileStream, txt_encoding));

				writer.write(socketString.substring(charIndex));
				writer.close();
				fileStream.close();

			} catch (Exception e) {}

			// start excel in separate thread and return to main emulation

			new Thread(new Runnable() {
				public void run() {

					utils.JXLExport(container.getComms().data);							
				}

			}).start();

			returnint = container.getComms().data[0].length() + container.getComms().data[1].length() + 2;

			break;

			// GenExcel download
		case 'G':

			container.getComms().downloadingFile = utils.BeginDownload(socketString.substring(charIndex), "GenExcel");

			if (!container.getComms().downloadingFile) {
				container.getComms().data = socketString.substring(charIndex).split(String.valueOf((char)26));
				returnint = container.getComms().data[0].length() + 1;
			}
			else
				returnint = socketString.substring(charIndex).length() + 1;

			container.getComms().nextChar = !container.getComms().downloadingFile;

			break;

			// image, remote session, web browse, local edit and web save
		case 'I':
		case 'S':
		case 'R':
		case 'L':
		case 'B':			

			dataString = "";
			x = 3;

			while (bits[x] != (char)26) {
				dataString += String.valueOf(bits[x]);
				x++;
			}

			if (bits[2] == 'R')
				EnhancedWyseUtilities.webBrowse(dataString);

			if (bits[2] == 'B')
				utils.webSave(dataString);

			if (bits[2] == 'L')
				localEditBegin(dataString);

			if (bits[2] == 'S')
				remoteSession(dataString);

			if (bits[2] == 'I')
				utils.displayImage(dataString);

			if ((bits[2] == 'T') && !dataString.equals("")) {

				container.updateTitle(dataString);
				container.updateStatus("Connected to " + dataString);
				container.updateTab(dataString);					
			}

			returnint = x + 1;

			break;


			// pole display
		case 'p':

			String messageStr = "";
			x = 3;

			while (bits[x] != '~') {
				messageStr += String.valueOf(bits[x]);
				x++;
			}

			if (messageStr.length() > 0)
				utils.PoleDisplay(messageStr, String.valueOf(container.properties.get("pole")));

			returnint = x + 1;

			break; 

			// GenExcel upload
		case 'U':

			container.getComms().data = socketString.substring(charIndex).split(String.valueOf((char)26));

			if (container.getComms().data.length < 1) {
				returnint = -1;
				break;
			}

			int uploadSize = Integer.parseInt(container.getComms().data[0].substring(3));

			final JFileChooser fs = new javax.swing.JFileChooser();
			// input filters
			final UploadFileFilter txtFilter = new UploadFileFilter("txt", "Text Files");
			final UploadFileFilter excelFilter = new UploadFileFilter(new String[] {"csv","xls"}, "Spreadsheet Files");

			File uploadFile = null;

			fs.setFileSelectionMode(javax.swing.JFileChooser.FILES_ONLY);
			fs.setAcceptAllFileFilterUsed(false);
			fs.setMultiSelectionEnabled(false);
			fs.addChoosableFileFilter(txtFilter);
			fs.addChoosableFileFilter(excelFilter);

			int retval = fs.showOpenDialog(container);

			if (retval == javax.swing.JFileChooser.APPROVE_OPTION) {

				uploadFile = fs.getSelectedFile();

				// convert XLS file to CSV format first
				if (uploadFile.getName().toUpperCase().endsWith(".XLS")) {

					File tempSource = null;
					String appPath = System.getProperty("user.home") + System.getProperty("file.separator") + "GalreNo";

					try {
						tempSource = Utilities.JXLConvertToCSV(uploadFile, appPath);
						uploadFile = tempSource;
						uploadFile.deleteOnExit();
					} catch (Exception exc) {
						JOptionPane.showMessageDialog(null, "Could not convert to CSV - " + exc.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
						returnint = socketString.substring(charIndex).length();
						break;
					}
				}

				container.getComms().uploadingFile = utils.BeginUpload(uploadFile, uploadSize);

				container.getComms().nextChar = !container.getComms().uploadingFile;
			}

			returnint = socketString.substring(charIndex).length();

			if (container.getComms().uploadingFile) {
				socketString = socketString.delete(charIndex, socketString.length());
			}

			break;

			// default

		default:
			returnint = 2;

			break;
		}

		return returnint;
	}

	private char putChar(char c) throws Exception {

		char returnChar = c;

		container.getComms().nextChar = true;

		if (container.getComms().printerOn) {
			
			returnChar = nullChar;

			try {
				updatePrintBuffer(c);}
			catch (Exception exc) {
				System.out.println("Unable to update print buffer");
			}

			return returnChar;

		} else {

			if (container.getComms().uploadingFile) {

				container.getComms().nextChar = false;
				returnChar = nullChar;

				if (!String.valueOf(c).equalsIgnoreCase("C")) {
					System.out.println("Un-expected data found during upload process - cancelling");
					utils.CancelUploadFile();
					container.getComms().uploadingFile = false;
				} else {

					container.getComms().uploadingFile = utils.ContinueUpload();

					if (container.getComms().uploadingFile)
						charIndex = 0;
					else {
						if (socketString.length() > 1)
							charIndex++;
						else
							charIndex = 0;
					}

					if (charIndex == 0)
						socketString.delete(0, socketString.length());
				}

				return returnChar;
			}

			if (container.getComms().downloadingFile) {

				container.getComms().nextChar = false;
				returnChar = nullChar;

				String data = socketString.substring(charIndex).split(String.valueOf((char)26))[0];

				container.getComms().downloadingFile = utils.ContinueDownload(data);

				if (!container.getComms().downloadingFile) {

					String[] datas = socketString.substring(charIndex).split(String.valueOf((char)26));

					if (datas.length > 0)
						charIndex += datas[0].length();
					else
						charIndex = 0;			

					if (datas.length > 1)
						container.getComms().nextChar = true;


					if (charIndex == 0)
						socketString.delete(0, socketString.length());

				} else
					charIndex = 0;

				if (charIndex == 0)
					socketString.delete(0, socketString.length());

				return returnChar;
			}

			if ((c == 8) || (c == 12) || (c == 0) || (c == 13) || (c == 10) || (c == 11) || (c == 30)) {
				return c;


			} else {

				//Clear screen with <Ctrl Z>
				if (c == 26) {
					clearScreen();
					returnChar = nullChar;
				}

				//Answer telnet option requests with WONT
				if (c == 255) {
					if (charIndex + 2 >= socketString.length()) { // wait for the option byte
						container.getComms().nextChar = false;
						return returnChar;
					}
					StringBuffer sendStr = new StringBuffer();						
					sendStr.append((char)255);
					sendStr.append((char)252);
					sendStr.append(socketString.charAt(charIndex + 2));
					container.getComms().sendData(sendStr.toString());
					returnChar = nullChar;
					charIndex += 2;
				}

				if (c > 127) {

					char ret = getSpecialChars(c);

					if (ret != nullChar)
						returnChar = ret;
				}

				//Printer on with <Ctrl R> or <Ctrl X>
				if ((c == 18) || (c == 24)) {
					container.getComms().printerOn = true;
					fileBuffer.clear();
					container.getComms().printClose = String.valueOf((char)20);
					returnChar = nullChar;
				}

				//check for IP Address request <Ctrl Y>
				if (c == 25) {					
					String IPAddress = container.getComms().getLocalAddress();
					container.getComms().sendData(IPAddress + (char)13);
					returnChar = nullChar;
				}

				//insert Ctrl U as an ASCII BS
				if (c == 21)
					return (char)8;

				//parse emulation escape code
				if (c == 27) {

					int advancechar = wyseEmulation(socketString.substring(charIndex));

					if (advancechar == -1) {
						container.getComms().nextChar = false;						
						return returnChar;
					}

					if (advancechar == -3) { // connection failed - return to loop and display
						charIndex = charIndex + 7;
						return connectChar;
					}

					returnChar = nullChar;

					if (advancechar == -2) { // string found
						charIndex = charIndex + 2;
						returnChar = replaceChar;
					} else
						charIndex = charIndex + advancechar - 1;

				} else { // clear the reverse attribute of the next cell						

					if (!(cursorX + 1 < width)) // reached the end of the current row
						return returnChar;
					
					String currattr[] = getAttributes(cursorX + 1, cursorY).split("~");

					String newattr = BLANK_ATTRIBUTES;

					if (currattr.length == 7) {
						newattr = currattr[0] + "~" + currattr[1] + "~" + currattr[2];
						// reverse
						newattr += "~0~" + currattr[4] + "~" + currattr[5] + "~" + currattr[6];
					}

					charAttributes[cursorY][cursorX + 1] = newattr;
				}

				return returnChar;
			}
		}	

	}

	private char getSpecialChars(char c) {

		// single line box characters
		char chr = nullChar;

		switch (c) {

		case 177:chr = (char)0x2592;break;// shaded box
		case 179:chr = (char)0x2502;break;
		case 194:chr = (char)0x252c;break;  
		case 193:chr = (char)0x2534;break;
		case 180:chr = (char)0x2524;break;//vertical and left joint
		case 191:chr = (char)0x2510;break;//top right corner
		case 192:chr = (char)0x2514;break;//lower left corner
		case 217:chr = (char)0x2518;break;//lower right corner
		case 195:chr = (char)0x251c;break;//vertical and right joint
		case 218:chr = (char)0x250C;break;
		case 196:chr = (char)0x2500;break;
		case 197:chr = (char)0x253C;break;// vertical right and horizontal (plus)
		case 219:chr = (char)0x2588;break;// full block

		// double line box characters for use in forms
		case 182:chr = (char)0x2562;break;
		case 185:chr = (char)0x2563;break;
		case 186:chr = (char)0x2551;break;
		case 187:chr = (char)0x2557;break;
		case 188:chr = (char)0x255d;break;
		case 200:chr =(char)0x255A;break;
		case 201:chr =(char)0x2554;break;
		case 202:chr =(char)0x2569;break;
		case 203:chr =(char)0x2566;break;
		case 204:chr =(char)0x2560;break;
		case 205:chr =(char)0x2550;break;
		case 206:chr =(char)0x256C;break;
		case 207:chr =(char)0x2567;break;
		case 209:chr =(char)0x2564;break;
		case 215:chr =(char)0x256b;break;
		case 216:chr =(char)0x256a;break;
		case 222:chr =(char)0x258C;break; // left half block
		case 199:chr =(char)0x255f;break;

		}

		return chr;
	}

	/**
	 * Returns a character used for the Graphics set 0 characters in Wyse50 terminal emulation 
	 * 
	 * @param bit char - selected graphics character
	 */
	private char getGraphicsChar(char bit) {
		switch (bit) {
		case 2:
			container.getComms().graphicsOn = true;
			break;
		case 3:
			container.getComms().graphicsOn = false;
			break;
		case '0':
			replaceChar = getSpecialChars((char)194);			    
			break;
		case '1':
			replaceChar = getSpecialChars((char)192);			    
			break;
		case '2':
			replaceChar = getSpecialChars((char)218);			    
			break;
		case '3':
			replaceChar = getSpecialChars((char)191);
			break; 
		case '4':
			replaceChar = getSpecialChars((char)195);			    
			break;
		case '5':
			replaceChar = getSpecialChars((char)217);			    
			break;
		case '6':
			replaceChar = getSpecialChars((char)179);			    
			break;
		case '8':
			replaceChar = getSpecialChars((char)197);			    
			break;
		case '9':
			replaceChar = getSpecialChars((char)180);			    
			break;
		case ':':
			replaceChar = getSpecialChars((char)196);			    
			break;
		case '=':
			replaceChar = getSpecialChars((char)193);	
			break;	        
		default:
			replaceChar = bit;
			break;		    
		}

		return replaceChar;
	}

	private void copyToBuffer() {

		copyAttributesToBuffer();

		if (bufferCursor == 23) {
			System.arraycopy(charArray[0], 0, bufferCharArray[23], 0, 80);
			bufferCursor--;
		} else if (bufferCursor < 23) {

			for (int i = bufferCursor + 1; i <= 23; i++)
				System.arraycopy(bufferCharArray[i], 0, bufferCharArray[i - 1], 0, 80);

			System.arraycopy(charArray[0], 0, bufferCharArray[23], 0, 80);

			if (bufferCursor != 0)
				bufferCursor--;

		}
	}

	private void copyAttributesToBuffer() {

		if (bufferCursor == 23)
			System.arraycopy(charAttributes[0], 0, bufferAttributeArray[23], 0, 80);
		else if (bufferCursor < 23) {

			for (int i = bufferCursor + 1; i <= 23; i++) {
				System.arraycopy(bufferAttributeArray[i], 0, bufferAttributeArray[i - 1], 0, 80);
			}

			System.arraycopy(charAttributes[0], 0, bufferAttributeArray[23], 0, 80);
		}
	}

	private char updatePrintBuffer(char c) throws IOException {

		if (fileBuffer == null)
			return (char)0;

		// print socketString until first occurence of print close
		if (socketString.indexOf(container.getComms().printClose, charIndex) != -1) {

			// get data till print close character
			String data = socketString.substring(charIndex, socketString.indexOf(container.getComms().printClose, charIndex));			
			fileBuffer.put(data.getBytes());

			// save to a session file and print from there
			fileBuffer.flip();
			File printFile = new File(AppConfig.createSessionFile("print", ".txt"));
			FileChannel wChannel = new FileOutputStream(printFile).getChannel();
			wChannel.write(fileBuffer);
			wChannel.close();

			// print on a separate thread
			new Thread(new Runnable() {
				public void run() {

					utils.Print(fileBuffer);							
				}

			}).start();

			// remove buffer data and send remaning data for emulation
			socketString = socketString.delete(0, socketString.indexOf(container.getComms().printClose, charIndex));
			charIndex = 0;
			container.getComms().printerOn = false;

		} else {

			String data = socketString.substring(charIndex,socketString.length());
			socketString = socketString.delete(charIndex, socketString.length());
			fileBuffer.put(data.getBytes());
			container.getComms().nextChar = false;			
		}

		return (char)0;
	}
	
	private void updateBuffer(char c) {		
		if (c == (char)8) { // backspace
			cursorX--;

			if (cursorX < 0)
				cursorX = 0;

		} else if (c == (char)7) { // bell

		} else if (c == (char)12) { // increase cursor position

			cursorX++;

			if (cursorX > width) {
				cursorX = 0;
				cursorY++;
			}

		} else if ((c == (char)0) || (c == (char)13) || (c == (char)30)) { // carriage return

			// copy the top line into the scroll-back buffer when on the last row

			if (cursorY == 23)
				copyToBuffer();

			cursorX = 0;

		} else if (c == (char)11) { // cursor up, wrapping from the top row to the bottom row

			if (cursorY - 1 < 0)
				cursorY = height - 1;
			else
				cursorY--;

		} else if (c == (char)10) { // new line
			nextRow();
		} else {

			// If shift in/out characters display single line graphics set

			if (container.getComms().graphicsOn)
				c = getGraphicsChar(c);

			String currattr[] = getAttributes(cursorX, cursorY).split("~");								    
			String newattr = currattr[0] + "~";

			if (container.getComms().useColor)
				newattr += container.getComms().colorFlag;
			else
				newattr += currattr[1] + "~" + currattr[2];  

			if (container.getComms().dimOn)
				newattr += "~1";
			else
				newattr += "~0";

			newattr += "~" + currattr[4] + "~" +currattr[5] + "~" + currattr[6];

			putChar(cursorX, cursorY, c, newattr);

			cursorX++;			
		}

		if (cursorX >= width) {
			cursorX = 0;
			nextRow();
		}
	}

	private int colorCells(char[] bits) {

		int w = bits[7] - 32;
		int h = bits[8] - 32;
		int fcolor = bits[2];                
		int bcolor = bits[3];
		int intensity = bits[5];
		String newattr = "";

		if (intensity == 50)
			fcolor += 8;

		container.getComms().colorFlag = Integer.toString(fcolor) + "~" + Integer.toString(bcolor);

		if (w == 0)
			container.getComms().useColor = true;

		if (h == -5) // reset grid attributes at blank to EOL
			GRID_ATTRIBUTES = "0~" + container.getComms().colorFlag + "~0~0~0~0";

		for (int rowloop = cursorY; (rowloop < cursorY + h) && (rowloop < height); rowloop++) {
			for (int colloop = cursorX; (colloop < cursorX + w) && (colloop < width); colloop++) {

				String currattr[] = getAttributes(colloop, rowloop).split("~");	
				newattr = currattr[0] + "~" + container.getComms().colorFlag;
				newattr += "~" + currattr[3] + "~" + currattr[4] + "~" + currattr[5];
				newattr += "~" + currattr[6];

				charAttributes[rowloop][colloop] = newattr;
			}
		}

		markRefresh(cursorY, h);

		return 9;
	}

	private int copyCellsHoriz(char[] bits) {

		int x = bits[2] - 32;
		int y = bits[3] - 32;
		int w = bits[4] - 32;
		int h = bits[5] - 32;
		int noColumns = bits[7] - 32;

		// loop for number of columns to shuffle
		for (int moveloop = 0; moveloop < noColumns; moveloop++) {

			// copy each cell from the cell to its right
			if (bits[6 ] == '0') {

				for (int rowloop = 0; rowloop < h; rowloop++) {
					for (int colloop = 0; colloop < w - 1; colloop++) {

						char c = getChar(colloop + x + 1, rowloop + y);
						String attr = getAttributes(colloop + x, rowloop + y);

						if ((bits[8] == '1') || (bits[8] == '2'))
							attr = getAttributes(colloop + x + 1, rowloop + y);

						putChar(colloop + x, rowloop + y, c, attr);
					}
				}

				// clear final column
				for (int rowloop = 0; rowloop < h; rowloop++) {

					String attr = getAttributes(x + w - 1, rowloop + y);

					if (bits[8] == '2')
						attr = GRID_ATTRIBUTES;

					putChar(x + w - 1, rowloop + y, ' ', attr);
				}
				// copy each cell from the cell to its left
			} else {

				for (int rowloop = h - 1; rowloop > -1; rowloop--) {
					for (int colloop = w - 1; colloop > 0; colloop--) {

						char c = getChar(colloop + x - 1, rowloop + y);
						String attr = getAttributes(colloop + x, rowloop + y);

						if ((bits[8] == '1') || (bits[8] == '2'))
							attr = getAttributes(colloop + x - 1, rowloop + y);

						putChar(colloop + x, rowloop + y, c, attr);
					}
				}

				// clear first column
				for (int rowloop = 0; rowloop < h; rowloop++) {

					String attr = getAttributes(x, rowloop + y);

					if (bits[8] == '2')
						attr = GRID_ATTRIBUTES;

					putChar(x, rowloop + y, ' ', attr);
				}
			}
		}

		return 9;
	}

	private int copyCellsVert(char[] bits) {

		int x = bits[2] - 32;
		int y = bits[3] - 32;
		int w = bits[4] - 32;
		int h = bits[5] - 32;
		String attr = "";
		char c = ' ';

		if (y == 0)
			return 8;

		// copy each row from the row below
		if ((bits[6] == '0') || (bits[6] == '2')) {

			for (int rowloop = 0; rowloop < h - 1; rowloop++) {
				for (int colloop = 0; colloop < w; colloop++) {

					if (bits[6] == '2') { // blank cells
						attr = getAttributes(colloop + x, rowloop + y);

						if (bits[7] == '2')
							attr = GRID_ATTRIBUTES;

						putChar(colloop + x, rowloop + y, ' ', attr);  
					} else {
						// copy cells
						attr = getAttributes(colloop + x, rowloop + y);						

						if ((bits[7] == '1') || (bits[7] == '2'))
							attr = getAttributes(colloop + x, rowloop + y + 1);

						c = getChar(colloop + x, rowloop + y + 1);							
						putChar(colloop + x, rowloop + y, c, attr);
					}
				}
			}

			// clear last row
			for (int colloop = 0; colloop < w; colloop++) {
				attr = getAttributes(colloop + x, y + h - 1);

				if (bits[7] == '2')
					attr = GRID_ATTRIBUTES;

				putChar(colloop + x, y + h - 1, ' ', attr);      	      	    	   
			}
			// copy each row from the row above

		} else {

			for (int rowloop = h - 1; rowloop > 0; rowloop--) {
				for (int colloop = w - 1; colloop > -1; colloop--) {

					if (bits[6] == '2') { // blank cells	      	    			

						attr = getAttributes(colloop + x, rowloop + y);
						putChar(colloop + x, rowloop + y, ' ', attr);

					} else { // copy cells
						attr = getAttributes(colloop + x, rowloop + y);

						if ((bits[7] == '1') || (bits[7] == '2')) 
							attr = getAttributes(colloop + x, rowloop + y - 1);

						c = getChar(colloop + x, rowloop + y - 1);
						putChar(colloop + x, rowloop + y, c, attr);
					}		    			
				}
			}

			for (int colloop = 0; colloop < w; colloop++) {	    			
				attr = getAttributes(colloop + x, y);

				if (bits[7] == '2')
					attr = GRID_ATTRIBUTES;

				putChar(colloop + x, y, ' ', attr);
			}					
		}

		return 8;
	}

	private void saveAttributes(int colLen) throws IOException {

		for (int colloop = 0; colloop < width; colloop++)
			container.getComms().row_save[colloop] = "";

		for (int colloop = 0; colloop < colLen; colloop++)
			container.getComms().row_save[colloop] = charAttributes[cursorY][cursorX + colloop];

	}

	private void restoreAttributes(int colLen) throws IOException {

		for (int colloop = 0; colloop < colLen; colloop++)
			charAttributes[cursorY][cursorX + colloop] = container.getComms().row_save[colloop];

		markRefresh(cursorY, 1);
	}

	private void saveScreen(int charNo) throws IOException {    	

		int screenNo = charNo - 48;
		container.getComms().screen_saves[screenNo] = "";
		container.getComms().screen_attribute_saves[screenNo] = "";
		container.getComms().button_saves[screenNo] = null;

		for (int rowloop = 0; rowloop < height; rowloop++) {
			for (int colloop = 0; colloop < width; colloop++) {
				container.getComms().screen_saves[screenNo] += charArray[rowloop][colloop];
				container.getComms().screen_attribute_saves[screenNo] += String.valueOf(charAttributes[rowloop][colloop] + "|");		
			}
		}

		// save any custom buttons if active
		container.getComms().button_saves[screenNo] = container.getButtonPanel();

	}

	private void restoreScreen(int charNo) throws IOException {    	

		int screenNo = charNo - 48;
		screenNo--;
		int charcount = 0;

		String[] screen_attributes = container.getComms().screen_attribute_saves[screenNo].split("\\|");

		for (int rowloop = 0; rowloop < height; rowloop++) {
			for (int colloop = 0; colloop < width; colloop++) {
				charArray[rowloop][colloop] = container.getComms().screen_saves[screenNo].charAt(charcount);
				charAttributes[rowloop][colloop] = screen_attributes[charcount];
				charcount++;
			}
		}

		markRefresh(0, height);
		// restore button panel
		container.updateButtonPanel(container.getComms().button_saves[screenNo]);
	}
	
	private void nextRow() {
		markRefresh(cursorY, 1);
		cursorY++;
		   	
		while (cursorY > height - 1) {
			shuffleUp();
			cursorY--;
		}
			   	
		markRefresh(cursorY, 1);
	}
	
	private void clearScreen() {
		deleteArea(0, 0, width, height, ' ', BLANK_ATTRIBUTES);
		cursorX = 0;
		cursorY = 0;
	}

	private int clearEOL() {
		deleteArea(cursorX, cursorY, width - cursorX, 1, ' ', BLANK_ATTRIBUTES);
		return 2;
	}

	private int drawBox(char[] bits) {

		int x = bits[2] - 32;
		int y = bits[3] - 32;
		int w = bits[4] - 33;
		int h = bits[5] - 33;

		// Draw top and bottom lines      		
		for (int colloop = x+1; colloop < x+w; colloop++) {
			charArray[y][colloop] = getGraphicsChar((char)58);
			charArray[y+h][colloop] = getGraphicsChar((char)58);
		}

		markRefresh(y, 1);
		markRefresh(y+h, 1);

		// Draw sides
		for (int rowloop = y+1; rowloop < y+h; rowloop++) {

			// left
			charArray[rowloop][x] = getGraphicsChar((char)54);
			// right
			charArray[rowloop][x+w] = getGraphicsChar((char)54);
		}

		markRefresh(y+1, h-1);

		// corners
		charArray[y][x] = getGraphicsChar((char)50);
		charArray[y][x+w] = getGraphicsChar((char)51);
		charArray[y+h][x] = getGraphicsChar((char)49);
		charArray[y+h][x+w] = getGraphicsChar((char)53);

		return 14;
	}

	/**
	 * Called when the session detects it is no longer connected to a socket.  Ensures any local edit or
	 * type ahead activity is cancelled
	 */
	public void offline() {
		localEdit = false;
		localEditFirstEvent = false;
		waitForLocalEdit = false;
		localText = "";
		processAhead = false;
		typeAheadThread = null;
		container.updateLocalEditVisibility(false);
	}

	/**
	 * Disconnect from socket - clears local emulation buffer
	 */
	public void disconnect() {

		clearScreen();
		redraw();
	}
	
	private void checkForAutoLogin(String s) {

		if (container.activeHandle > 0)
			return;
		
		if (container.getComms().loginState < 0)
			return;

		if (container.getComms().IsSocketConn())
			return;

		if (container.getComms().loginState == 0) {

			Machine objMachine = AppConfig.getMachineforHost(container.getComms().getHost());

			if (!objMachine.getAutoLogin()) return;

			if (s.toLowerCase().contains("login:")) {

				try {
					container.getComms().sendData(objMachine.getUser() + String.valueOf((char)13) + String.valueOf((char)10));					
				} catch (Exception e) {
					return;
				} finally {
					container.getComms().loginState = 1;
				}

				return;

			} else

				container.getComms().loginState = -1;

		}

		// after the user name was sent, answer a password prompt seen within the next messages
		if (container.getComms().loginState > 0 && container.getComms().loginState < checkedForLogin) {

			if (s.toLowerCase().contains("password:")) {

				try {
					container.getComms().sendData(String.valueOf((char)13) + String.valueOf((char)10));

				} catch (Exception e) {
					return;
				} finally {
					container.getComms().loginState = -1;
				}

				return;	

			} else {
				container.getComms().loginState++;
			}
		}

		if (container.getComms().loginState >= checkedForLogin) {
			container.getComms().loginState = -1;
		}
	}
	
	/**
	 * This method takes command parameters and opens or closes a remote session for the current socket
	 * connection.
	 * 
	 *  a) command can be set to "OFF" which closes the remote session with the OFF flag set.
	 *  b) command can be "EXIT" which closes the remote session.
	 *  c) any other command is split on the value mark and passed to the remote session as its parameters.
	 *  
	 * @param sessionCommand String - command to process, this should include the full command string and paramters
	 * @throws Exception
	 */
	private void remoteSession(String sessionCommand) throws Exception {

		try {

			if (sessionCommand.equalsIgnoreCase("OFF") || sessionCommand.equalsIgnoreCase("EXIT")) {

				container.getComms().sendData(String.valueOf((char)1));
				container.closeRemoteSession(sessionCommand.equalsIgnoreCase("OFF"));

			} else {

				remoteParms = sessionCommand.split(String.valueOf(vm));
				container.openRemoteSession(remoteParms);

			}

		} catch (Exception exc) {
			JOptionPane.showMessageDialog(container, "Could not Process Remote Session Command - " + exc.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);			
		}
	}
	
	/**
	 * This method obtains menu option from SimIO remote session configuration
	 * @return String - Menu string to pass to socket
	 */
	public String getRemoteMenuString() {
		return remoteParms[4] + String.valueOf((char)13) + String.valueOf((char)10);
	}
	
	/**
	 * Sends the name of a custom "button" string back to SimIO (represented using the delete character followed by the system text name)
	 * and forces a close down of any local edit activity or type ahead monitoring.
	 * 
	 * @param buttonName
	 */
	public void sendButtonString(String buttonName) {

		String sendStr = String.valueOf(((char)127)) + String.valueOf(9) + buttonName + String.valueOf(((char)127));
		container.updateDebug("Sending Button Pane" + sendStr, 1);
		localEditTerminate(sendStr);
	
	}
	
	/** 
	 * Forwards key presses to processKeyStroke with mimic output enabled.
	 */
	@Override
	public void keyPressed(KeyEvent e) {
		processKeyStroke(e, true);
	}
	
	/**
	 * Synchronized function for processing the user keystrokes into a textfield.  It observes local
	 * edit functionality and sends the keystrokes to SimIO
	 * 
	 * @param e KeyEvent - details about the key event
	 * @param mimicKey boolean - flag indicating if mimic output is required on screen
	 */
	public synchronized void processKeyStroke(KeyEvent e, boolean mimicKey) {
		
		if (container.getComms() == null)
			return;
		
		if (!container.getComms().IsConnected())
			return;

		if ((e.getKeyCode() == KeyEvent.VK_CONTROL) || (e.getKeyCode() == KeyEvent.VK_ALT) || (e.getKeyCode() == KeyEvent.VK_SHIFT))
			return;

		String keyvalue = getKeyPressed(e);

		if (localEdit) {
			// intercept key stroke if local edit is active

			// local edit needs to be initiated
			if (waitForLocalEdit) {

				waitForLocalEdit = false;
				String sendStr = getLocalEditComplete(e);
				localEditComplete(String.valueOf((char)13), sendStr);

			} else
				// add key event to buffer for later processing
				localEditBuffer.add(new EditBufferObject(EditBufferObject.Type.KEY, new Object[]{e, mimicKey}));


		} else {

			// check if local edit is needed
			if (waitForLocalEdit) {
				waitForLocalEdit = false;
				String sendStr = getLocalEditComplete(e);
				localEditComplete(String.valueOf((char)13), sendStr);
				return;
			}

			//Send Special Key Maps
			if (keyvalue != null) {				

				try { container.getComms().sendData(keyvalue);} catch (Exception e1){}						    			

			}
		}	      
	}
	
	/**
	 * Converts key event to local character equivalent - used to emulate remote escape sequences
	 * Programmed function keys are looked up in the comms function key table.
	 * 
	 * @param e KeyEvent - event details from the specific keypress
	 * @return String - character equivalent from the local client
	 */
	public String getKeyPressed(KeyEvent e) {

		String returnValue = null;

		// Special Function Keys
		if ((e.getKeyCode() >= KeyEvent.VK_F1) && (e.getKeyCode() <= KeyEvent.VK_F12)) {

			if (container.getComms().fkeys[(e.getKeyCode()-KeyEvent.VK_F1+1)] != null)
				returnValue = container.getComms().fkeys[(e.getKeyCode()-KeyEvent.VK_F1+1)];
		}

		//Arrow keys            
		switch(e.getKeyCode()) {

		case KeyEvent.VK_UP:
			returnValue = String.valueOf((char)11); // Up Arrow   
			break;
		case KeyEvent.VK_DOWN:
			returnValue = String.valueOf((char)10); // Down Arrow
			break;
		case KeyEvent.VK_LEFT:
			returnValue = String.valueOf((char)21); // Left Arrow
			break;
		case KeyEvent.VK_RIGHT:
			returnValue = String.valueOf((char)12); // Right Arrow
			break;

		case KeyEvent.VK_HOME:
			returnValue = String.valueOf((char)30); // Home
			break;
		case KeyEvent.VK_END:
			returnValue = String.valueOf((char)23); // End
			break;
		case KeyEvent.VK_ENTER:
			returnValue = String.valueOf((char)13) + String.valueOf((char)10); // Carriage Return
			break;

		case KeyEvent.VK_PAGE_UP:
			returnValue = String.valueOf((char)28); // Back Page
			break;

		case KeyEvent.VK_PAGE_DOWN:
			returnValue = String.valueOf((char)29); // Next Page
			break;

		case KeyEvent.VK_TAB:
			returnValue = String.valueOf((char)9); // Tab Button
			break;    

		case KeyEvent.VK_ESCAPE:
			returnValue = String.valueOf((char)27); // Escape
			break;   
		case KeyEvent.VK_DELETE: // Del
			returnValue = String.valueOf((char)15);
			break;
		case KeyEvent.VK_INSERT: // Ins
			returnValue = String.valueOf((char)14);
			break;
		}

		return returnValue;
	}
	
	/**
	 * Process any characters from the keyboard on this component that are after F keys and control
	 * characters have been processed.
	 */
	@Override
	public void keyTyped(KeyEvent e){

		if (container.getComms() == null)
			return;

		if (!container.getComms().IsConnected())
			return;

		// process return key if no active socket connection - for prompts
		if ((e.getKeyCode() == KeyEvent.VK_ENTER) && container.getComms().IsSocketConn())
			return;

		String s = String.valueOf(e.getKeyChar());

		if ((e.getKeyChar() != '\n') && !localEdit)
			try {container.getComms().sendData(s);} catch (Exception e1){}


	}
	
	/**
	 * This method is called when a user selects a mouse button.  It encodes the mouse position and button click
	 * information for sending back to SimIO.
	 * 
	 * @param button int - button selected, only the left button (1) is processed
	 * @param clickCount int - number of clicks detected
	 * @param position Point - x / y position of mouse when button clicked
	 */
	@Override
	public void mouseClicked(int button, int clickCount, Point position) {

		// only the left button is processed
		if (button != 1)
			return;

		if (localEdit && !localEditFirstEvent) {
			// add to buffer
			localEditBuffer.add(new EditBufferObject(EditBufferObject.Type.MOUSE, new Object[]{Integer.valueOf(button), Integer.valueOf(clickCount), position}));
			return;
		}

		String sendStr = getMouseEvent(button, clickCount, position);
		container.updateDebug("Sending mouse click - " + sendStr, 1);
		
		if (sendStr != null)
			localEditTerminate(sendStr);
	}
	
	private String getMouseEvent(int button, int clickCount, Point position) {
		String returnStr = null;

		localEditFirstEvent = false;

		if (button == 1) {
			// encode the position as characters offset by 32
			String xPos = String.valueOf(((char)(32 + position.x)));
			String yPos = String.valueOf(((char)(32 + position.y)));
			returnStr = String.valueOf(((char)127)) + "1" + xPos + yPos;
		}

		return returnStr;
	}

	/**
	 * This method is called when the user scrolls the scroll wheel on the current component
	 * 
	 * @param scrollType int - scroll type
	 * @param noUnits int - number of units scrolled 
	 */
	@Override
	public void mouseWheelMoved(int scrollType, int noUnits) {

		if (localEdit && !localEditFirstEvent) {
			// add to buffer
			localEditBuffer.add(new EditBufferObject(EditBufferObject.Type.SCROLL, new Object[]{Integer.valueOf(scrollType),Integer.valueOf(noUnits)}));
			return;
		}

		localEditFirstEvent = false;

		String sendStr = getWheelEvent(scrollType, noUnits);
		container.updateDebug("Sending mouse wheel" + sendStr, 1);		
		localEditTerminate(sendStr);

	}
	
	private String getWheelEvent(int scrollType, int noUnits) {
		String sendStr = String.valueOf(((char)127)) + String.valueOf(scrollType) + String.valueOf(noUnits);

		return sendStr;
	}
	
	/** 
	 * This function processes local edit commands and begins a local edit session.
	 * 
	 * @param localParms String - semicolon delimited local edit command and parameters
	 */
	private synchronized void localEditBegin(String localParms) {

		if (localParms.length() == 0)
			return;

		localEditFirstEvent = false;

		String[] parms = localParms.split(";");

		if (parms.length >= 1) {

			// RMON turns local edit mode on and RMOFF turns it off
			if (parms[0].equals("RMON")) {

				if (String.valueOf(container.properties.get("localEdit")).equalsIgnoreCase("1")) {
					localEdit = true;

					if ((typeAheadThread == null) || !typeAheadThread.isAlive()) {
						typeAheadThread = new Thread(new Runnable() {
							public void run() {
								processTypeAhead();							
							}
						});

						typeAheadThread.start();
					}
				}

				return;
			}

			if (parms[0].equals("RMOFF")) {

				localEdit = false; 				
				localEditBuffer.clear(); // remove all pending requests
				typeAheadThread = null;
				container.updateLocalEditVisibility(false);
				return;
			}

			// MSG function sends the next buffered event or waits for the next one
			if (parms[0].equals("MSG")) {

				// if local edit suspended (e.g. during RMON/RMOFF), ensure blank response is sent
				if (!localEdit) {					
					localEditComplete("0", "0");					
					return;
				}

				localEditFirstEvent = true;
				waitForLocalEdit = false;

				// check if buffered messages are waiting for processing
				if (localEditBuffer.size() <= 0)
					waitForLocalEdit = true;
				else {
					// send next buffered item
					EditBufferObject bufferObject = (EditBufferObject)localEditBuffer.get(0);
					String sendStr = getBufferString(bufferObject);
					localEditBuffer.remove(0);
					typeAheadTerminate(sendStr, true);
				}

				return;
			}

			// BUT function processes adding or removing custom webbrowser "buttons"
			if (parms[0].equals("BUT")) {

				String[] array = parms.length > 1 ? parms[1].split(String.valueOf(vm)) : null;

				ButtonPanel newPanel = null;

				if (parms.length > 1)
					newPanel = new ButtonPanel(array, container);

				container.updateButtonPanel(newPanel);

				return;
			}

			// URL function opens the selected page
			if (parms[0].equals("URL")) {
				container.showHelp(parms[1]);
				return;
			}
		}

		// if local edit suspended (e.g. during RMON/RMOFF), ensure blank response is sent
		if (!localEdit) {					
			localEditComplete("0", "0");					
			return;
		}


		localEditFirstEvent = true;

		container.updateLocalEdit(localParms);
		// allow type ahead processing
		processAhead = true;
	
	}
	
	/**
	 * This method is called when the user completes a local edit session.  The terminate string indicates the specific escape
	 * or return character pressed to end the line edit.  The sendStr represents the user's entered text.
	 */
	@Override
	public synchronized void localEditComplete(String terminateStr, String sendStr) {

		// send the STX flag instead of the text when it is the mimic text itself
		if ((sendStr == localText) && (localText != null) && localEdit)
			sendStr = String.valueOf(((char)2));

		// wrap the text with SOH delimiters
		sendStr = terminateStr + String.valueOf(((char)1)) + sendStr + String.valueOf(((char)1));

		container.updateDebug("Sending local edit complete - " + sendStr, 1);

		try {
			container.getComms().sendData(sendStr);
		}
		catch (Exception e) {}

	}
	
	private String getLocalEditComplete(KeyEvent e) {

		String keyValue = null;

		if (e.getKeyCode() == KeyEvent.VK_ESCAPE) 
			keyValue = String.valueOf((char)27);

		if (e.getKeyCode() == KeyEvent.VK_ENTER)
			keyValue = String.valueOf((char)13);

		if (!((e.getKeyCode() == KeyEvent.VK_ESCAPE) || (e.getKeyCode() == KeyEvent.VK_ENTER))) 
			keyValue = getKeyPressed(e);

		if (keyValue == null)
			keyValue = String.valueOf(e.getKeyChar());

		return keyValue;
	}
	
	private synchronized void localEditTerminate(String sendStr) {    	

		if ((container.txtLocal != null) && container.txtLocal.isVisible())
			// use type ahead buffer
			typeAheadTerminate(sendStr, true);
		else {
			try {
				container.getComms().sendData(sendStr);
			} catch (Exception e) {};
		}	
	}

	private synchronized void typeAheadTerminate(String sendStr, boolean keepRunning) {

		String completeStr = String.valueOf(((char)2));

		// send any key strings associated with textbox input
		if (mimicArray.size() > 0) {
			container.updateLocalEditKey(mimicArray);
			mimicArray.clear();
		}

		// if the text is different send the full contents back to
		// avoid spurious echoed characters from the screen
		if (!String.valueOf(container.txtLocal.getPassword()).equals(localText))
			completeStr = String.valueOf(container.txtLocal.getPassword());

		// include full text
		localEditComplete(sendStr, completeStr);
		// hide mimic software keyboard
		container.updateLocalEditVisibility(false);

		processAhead = keepRunning;
	}

	private synchronized void typeAheadTerminate(String sendStr) {
		typeAheadTerminate(sendStr, false);
	}

	// processes buffered key, mouse and wheel events while local edit is active
	private void processTypeAhead() {

		Thread thisThread = Thread.currentThread();
		boolean foundduplicate = false;
		mimicArray.clear();
		String keycode = "";

		while (typeAheadThread == thisThread) {

			while (((localEditBuffer.size() > 0) && processAhead)) {

				EditBufferObject editBufferObject = (EditBufferObject)localEditBuffer.get(0);
				localEditBuffer.remove(0);

				// check for escape key to support menu navigation (i.e. only exit if the software keyboard is not active
				keycode = "";

				if (editBufferObject.getType() == EditBufferObject.Type.KEY) {

					KeyEvent e = (KeyEvent)editBufferObject.getData()[0];
					keycode = String.valueOf(e.getKeyCode());

					if (keycode.equals(String.valueOf(KeyEvent.VK_ESCAPE))) {

						// software keyboard hidden
						if (!container.txtLocal.isVisible()) {
							typeAheadTerminate(String.valueOf((char)27));
							continue;
						}

						if (container.txtLocal.isEditable()) {

							// if text has changed use mimic to clear screen
							if (!String.valueOf(container.txtLocal.getPassword()).equals(localText)) {
								// reset textbox to mimic text
								container.txtLocal.setText(localText);
								continue;
							} else {
								typeAheadTerminate(String.valueOf((char)27));
								continue;
							}

						}
					}
				}

				// key events other than Enter, Up and Down
				if (!duplicateKeyCodes.contains(keycode)) {

					if (editBufferObject.getType() == EditBufferObject.Type.KEY) {

						// extract key properties
						String keyValue = null;
						KeyEvent e = (KeyEvent)editBufferObject.getData()[0];
						int ikeycode = Integer.parseInt(keycode);

						// check for special keys or editable textboxes
						if (container.txtLocal.isEditable() && container.txtLocal.isVisible()) {

							if ((ikeycode != KeyEvent.VK_LEFT) &&
									(ikeycode != KeyEvent.VK_RIGHT) &&
									(ikeycode != KeyEvent.VK_DELETE) &&
									(ikeycode != KeyEvent.VK_INSERT) &&
									(ikeycode != KeyEvent.VK_HOME) &&
									(ikeycode != KeyEvent.VK_END))
								keyValue = getKeyPressed(e);

							if (keyValue != null) {
								typeAheadTerminate(keyValue);
								continue;
							}
						}

						// read-only text box shown
						if (!container.txtLocal.isEditable() && container.txtLocal.isVisible()) {

							// ignore Ctrl+A
							if (e.isControlDown() && (e.getKeyCode() == KeyEvent.VK_A))
								continue;

							keyValue = getKeyPressed(e);
							localText = String.valueOf(container.txtLocal.getPassword());

							if (keyValue != null) {
								typeAheadTerminate(keyValue);
								continue;
							}

							// send any other key except caps lock
							if (ikeycode != KeyEvent.VK_CAPS_LOCK)
								typeAheadTerminate(String.valueOf(e.getKeyChar()));

							continue;
						}

						if (!keycode.equals(""))
							// add to mimic queue array which is sent on exit from process setTypeAhead
							if ((Boolean) editBufferObject.getData()[1])
								mimicArray.add(e);
						
						continue;					

					}

				}

				foundduplicate = false;

				// process all matching items and send result buffer. Note. Return and up / down arrow
				// keys as well as mouse click events are collected into the same send				
				String sendStr = getBufferString(editBufferObject);

				while (true) {

					if (localEditBuffer.size() > 0) {

						// extract items as they are often identical items...
						EditBufferObject nextBufferObject  = (EditBufferObject)localEditBuffer.get(0);

						foundduplicate = nextBufferObject.equals(editBufferObject);

						if (!foundduplicate) {

							if (nextBufferObject.getType() == EditBufferObject.Type.KEY) {

								KeyEvent ne = (KeyEvent)nextBufferObject.getData()[0];

								String dupkeycode = String.valueOf(ne.getKeyCode());
								foundduplicate = duplicateKeyCodes.contains(dupkeycode);

							} else
								foundduplicate = true;
						}
					} else break;

					if (foundduplicate) {

						// build buffer...
						sendStr += String.valueOf((char)2) + getBufferString((EditBufferObject)localEditBuffer.get(0));
						localEditBuffer.remove(0);

					} else break;
				}

				// send buffer to SimIO and continue with type ahead
				typeAheadTerminate(sendStr);
			}

			// ensure changes are mimic'd on local screen
			if (mimicArray.size() > 0) {
				container.updateLocalEditKey(mimicArray);
				mimicArray.clear();
			}

			try {
				// save processor usage if the thread is still running
				Thread.sleep(20);
			} catch (Exception e) {}		
		}
	}

	/**
	 * This method is used to assign a fixed mimic string to be used with local edit session.
	 * 
	 * @param text
	 */
	public synchronized void setLocalText(String text)  {

		localText = text;

	}

    private String getBufferString(EditBufferObject bufferObject) {

	    String returnStr = null;
	    Object[] data = bufferObject.getData();
	    
	    // build buffer...
		if (bufferObject.getType() == EditBufferObject.Type.MOUSE)
			returnStr = getMouseEvent((Integer)data[0], (Integer)data[1], (Point)data[2]);

		if (bufferObject.getType() == EditBufferObject.Type.SCROLL) 
			returnStr = getWheelEvent((Integer)data[0], (Integer)data[1]);

		if (bufferObject.getType() == EditBufferObject.Type.KEY) 
		   returnStr = getLocalEditComplete((KeyEvent)data[0]);

	    return returnStr;
	}

}
