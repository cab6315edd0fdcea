/*
 * Runs one terminal session panel: a SwingTerminal display driven by an EnhancedWyse50 emulation,
 * a floating password field for local editing, an optional button panel and a hidden scrollbar,
 * all in a BorderLayout. The online methods put the main connection in slot 0 of a ten-slot
 * ProtocolHandler array and start a reader thread that runs run(). That loop reads from the active
 * slot and passes each chunk through processReadData into the emulation until the socket closes or
 * the reader field stops naming it. openRemoteSession fills other slots and switches activeHandle,
 * and closeRemoteSession returns to the slot saved in createdHandle. Status, title, progress and
 * debug text go to the IUVTermContainer parent, and the properties table is shared with the
 * display for font and colors.
 */
package galreno.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

import galreno.comms.CombinedSocketIO;
import galreno.comms.ProtocolHandler;
import galreno.comms.SocketDataEvent;
import galreno.comms.SocketDataEventListener;
import galreno.config.AppConfig;
import galreno.emulation.EnhancedWyse50;
import galreno.interfaces.ITerminalInput;
import galreno.interfaces.IUVTermContainer;
import galreno.utils.ProgressEvent;
import galreno.utils.UIUtilities;

/**
 * Implements Runnable so this same panel is the body of the reader thread, and ClipboardOwner so
 * losing the clipboard clears the on-screen selection.
 */
public class Terminal extends JPanel implements Runnable, ClipboardOwner, SocketDataEventListener {
protected SwingTerminal displayObject;
protected EnhancedWyse50 emulationObject;

public IUVTermContainer container = null;

/**
 * Current bottom button panel or null. It is volatile because the reader thread can replace it
 * through processReadData and closeRemoteSession while Swing reads it during layout.
 */
private volatile ButtonPanel buttonObject = null;
public JPasswordField txtLocal = null;
/**
 * Column and row (x, y) where the local edit field was last placed. It stays null until
 * updateLocalEdit runs, and updateLocalEditPosition turns it into pixels.
 */
private Point pntLastLocal = null;
private JLayeredPane layeredPane;

/**
 * Session slots. Index 0 is the main connection and other indices hold sub-sessions from
 * openRemoteSession. The capacity is fixed at ten entries.
 */
protected ProtocolHandler[] handler = new ProtocolHandler[10];
/**
 * Host, port as text, and user name of the last main connection, read by reConnectLastSession. It
 * stays null until an online call gets far enough to set it.
 */
private String[] lastConnectInfo = null;
/**
 * Index into handler of the session that reads, writes, getComms and the reader loop all use.
 */
public int activeHandle = 0;

/**
 * The loop in run() only continues while this field still refers to the running thread. Setting it
 * to null, as offLine does, ends the loop once the current read returns.
 */
private volatile Thread reader;
private String host;
private int port;

private EventListenerList listenerList = new EventListenerList();

public Clipboard clipboard = null;
private JScrollBar scrollBar;
private KeyListener txtLocalKeyListener = null;

/**
 * Settings shared with SwingTerminal. Keys include font, the four colors, mouse, localEdit, pole
 * and connectType.
 */
public Hashtable properties = null;

/**
 * Keeps props itself rather than a copy and fills in missing defaults in place, so the caller's
 * table gains those keys. props and parent must be non-null, because containsKey is called on
 * props directly and the container is used by later methods.
 */
public Terminal(Hashtable props, IUVTermContainer parent)
{
   //First Time Startup - Load Properties from File
   if (AppConfig.settingsFileName == null)
   {
      // Settings load only once per process, while no settings file name is set. Any failure is
      // swallowed and construction carries on with the fallback value given to each lookup below.
      try
      {
         AppConfig.readSchemes(AppConfig.class.getResourceAsStream("schemes.xml"));
         AppConfig.readConfig(new String[0]);
      }
      catch(Exception exc) {}
   }

   //Load default Profile Settings
   this.properties = props;
   if (!this.properties.containsKey("connectType"))
	   this.properties.put("connectType", AppConfig.getProperty("connecttype", "0"));
   
   // Font settings are stored as text. A non-numeric fontSize or fontStyle makes parseInt throw
   // NumberFormatException out of the constructor.
   if (!properties.containsKey("font"))
   {
		String fontName = AppConfig.getProperty("fontName", "Monospaced");
		int fontSize    = Integer.parseInt(AppConfig.getProperty("fontSize", "11"));
		int fontStyle   = Integer.parseInt(AppConfig.getProperty("fontStyle", String.valueOf(Font.PLAIN)));
		Font font = new Font(fontName, fontStyle, fontSize);
		this.properties.put("font", font);
   }
   if (!properties.containsKey("background"))
	   properties.put("background", AppConfig.getColor("background", Color.BLUE));
   if (!properties.containsKey("foreground"))
	   properties.put("foreground",AppConfig.getColor("foreground", Color.white));
   if (!properties.containsKey("invert"))
	   properties.put("invert",AppConfig.getColor("invert", Color.black));
   if (!properties.containsKey("dlgbackground"))
	   properties.put("dlgbackground",AppConfig.getColor("dlgbackground", Color.GREEN));
   if (!properties.containsKey("mouse"))
	   properties.put("mouse", AppConfig.getProperty("mouse", "0"));
   if (!properties.containsKey("localEdit"))
	   properties.put("localEdit", AppConfig.getProperty("localEdit", "0"));
   if (!properties.containsKey("pole"))
	   properties.put("pole",AppConfig.getProperty("pole", "0"));
 
   //Setup the UI Elements
   this.container = parent;
   this.txtLocal = new JPasswordField(30);
   // The emulation is fixed at 80 columns by 24 rows and gets this panel as its owner. The display
   // then renders that emulation using the shared properties.
   this.emulationObject = new EnhancedWyse50(80, 24, this);
   this.displayObject = new SwingTerminal(this.emulationObject, this.properties);
   // Focus gain and loss only reset the mouse cursor on the display and write debug text.
   this.displayObject.addFocusListener(new FocusListener()
		{
			public void focusGained(FocusEvent evt)
			{
	            updateDebug("Setting cursor", 0);
	            displayObject.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
			public void focusLost(FocusEvent evt)
			{
	            updateDebug("Destroying cursor", 0);
	            displayObject.setCursor(Cursor.getDefaultCursor());
			}
		});

   // The local field starts hidden. An echo character of zero turns off masking, and with focus
   // traversal keys disabled, Tab reaches the key listener instead of moving focus.
   this.txtLocal.setVisible(false);
   this.txtLocal.setBorder(BorderFactory.createLineBorder(Color.BLACK));
   this.txtLocal.setEchoChar((char)0);
   this.txtLocal.setFocusTraversalKeysEnabled(false);

   // Key presses in the local field go straight to the emulation. The instanceof test is false for
   // null, so it also covers the null case.
   this.txtLocalKeyListener = new KeyListener() {
                         public void keyPressed(KeyEvent e) 
                         {
                            if (emulationObject != null && emulationObject instanceof ITerminalInput)
                               emulationObject.processKeyStroke(e, false);
                         }
                         public void keyTyped(KeyEvent e) {}
                         public void keyReleased(KeyEvent e) {}
                       };

   this.txtLocal.addKeyListener(this.txtLocalKeyListener);
   
   // Clicks land here only when the field sits over the screen. They are passed on only when the
   // field is read-only and the display has mouse support. The point is converted to display
   // coordinates and then to a character cell, so the emulation sees the click as if it were made
   // on the screen underneath.
   this.txtLocal.addMouseListener(new MouseAdapter() {
                                    public void mouseClicked(MouseEvent e) 
                                    {
                                       if (!txtLocal.isEditable() && displayObject.isMouseEnabled())
                                       {
                                          if (emulationObject != null && emulationObject instanceof ITerminalInput)
                                          {
                                             Point calcPoint = SwingUtilities.convertPoint(txtLocal, e.getPoint(), displayObject);
                                             
                                             emulationObject.mouseClicked(e.getButton(), e.getClickCount(), displayObject.getCharPoint(calcPoint));
                                          }
                                       }
                                    }
                                 });
   
   // Wheel movement follows the same read-only and mouse-enabled rule as clicks, but sends only
   // the scroll type and amount.
   this.txtLocal.addMouseWheelListener(new MouseWheelListener()
                                    {
                                       public void mouseWheelMoved(MouseWheelEvent e) 
                                       {
                                          if (!txtLocal.isEditable() && displayObject.isMouseEnabled())
                                          {
                                             if (emulationObject != null && emulationObject instanceof ITerminalInput)
                                                emulationObject.mouseWheelMoved(e.getScrollType(), e.getScrollAmount());
                                          }
                                       }
                                    });

   // If the system clipboard cannot be obtained, the field stays null and copyToClipBoard returns
   // at once.
   try { this.clipboard = this.getToolkit().getSystemClipboard(); } catch(Exception ex) { System.out.println("Error getting clipboard reference"); }
   
   // Registers this panel as its own socket data listener. Its callbacks below either do nothing
   // or only write debug text.
   this.addSocketDataEventListener(this);
   
   // The display sits on the default layer and the local field on the modal layer above it, so the
   // field can float over a character position. JLayeredPane has no layout manager, which is why
   // getPreferredSize, setBounds and updateLocalEditPosition place both children by hand.
   this.layeredPane = new JLayeredPane();
   this.layeredPane.add(this.displayObject, JLayeredPane.DEFAULT_LAYER);
   this.layeredPane.add(this.txtLocal, JLayeredPane.MODAL_LAYER);
   
   this.setLayout(new BorderLayout());
   this.scrollBar = new JScrollBar();
   this.scrollBar.setVisible(false);
   this.add(this.scrollBar, BorderLayout.EAST);
   this.add(this.layeredPane, BorderLayout.CENTER);
   this.displayObject.setScrollbar(this.scrollBar);
   this.setBackground((Color)this.properties.get("background"));
}

/**
 * Handles one chunk from the active handler and returns true when the reader loop must stop.
 * Example: on "socketclosed" with activeHandle 0, the terminal goes offline and true is returned.
 * With a sub-session active, closeRemoteSession switches back to its parent slot, a message is
 * shown, and the chunk goes on to the checks below.
 */
public boolean processReadData(String readString) throws Exception
{
   if (readString.equalsIgnoreCase("socketclosed"))
   {
      if (this.activeHandle == 0)
      {
         this.offLine(true);
         return true;
      }
      else
      {
         this.closeRemoteSession(true);
         JOptionPane.showMessageDialog(null, "Sub-Session Connection lost", "Information", JOptionPane.INFORMATION_MESSAGE);
      }
   }
   // The exact text "socketclosed" is never written to the screen. Other non-empty text goes to
   // the emulation, and an empty string is ignored.
   if (readString.length() > 0 && !readString.equals("socketclosed"))
   {
      this.emulationObject.putString(readString);
   }

   // An empty active slot, such as after closeRemoteSession runs with activeHandle 0, takes the
   // terminal offline and stops the loop.
   if (this.handler[this.activeHandle] == null)
   {
      this.offLine(true);
      return true;
   }

   return false;
}

public void updateMouse(String flag)
{
   this.displayObject.updateMouse(flag);
}

/**
 * Only a ButtonPanel is added, so null or any other JPanel just removes the current panel. The
 * container is asked to re-layout because getPreferredSize and setBounds depend on the panel's
 * height.
 */
public void updateButtonPanel(JPanel panel)
{
   if (this.buttonObject != null)
       this.remove(this.buttonObject);
   this.buttonObject = null;
   if (panel != null && panel instanceof ButtonPanel)
   {
       this.buttonObject = (ButtonPanel)panel;
       this.add(panel, BorderLayout.PAGE_END);
   }
   this.container.reloadLayout();
   this.invalidate();
}

public JPanel getButtonPanel()
{
   return this.buttonObject;
}

public void sendButtonString(String buttonString)
{
   this.emulationObject.sendButtonString(buttonString);
}

/**
 * Adopts an already open socket as the main session in slot 0. offLine(false) first tears down
 * earlier sessions without status messages and clears reader, so the check below normally starts a
 * fresh thread.
 */
public void online(CombinedSocketIO socketObject)
{
   this.offLine(false);
   this.host   = socketObject.getHost();
   this.port   = socketObject.getPort();
   updateDebug("System switch to online-mode - passed socket", 2);
   try
   {
      this.activeHandle = 0;
      this.handler[this.activeHandle] = new ProtocolHandler(socketObject, this);
      // No user name is known for a passed socket, so an empty one is saved and
      // reConnectLastSession would log in with it.
      lastConnectInfo  = new String[] {this.handler[this.activeHandle].getHost(), 
                                       String.valueOf(this.handler[this.activeHandle].getPort()),
                                       ""};
      this.handler[this.activeHandle].setTimeOut(0);
      if (this.reader == null)
      {
         // Sends a single character with code 1 on the new session before the reader starts, the
         // same step closeRemoteSession takes on returning to a parent session.
         this.getComms().sendData(String.valueOf((char)1));
         this.reader = new Thread(this);
         this.reader.start();
      }
   }
   catch(Exception exc)
   {
      updateStatus("Connection failed");
      updateTitle("Connection failed");
      JOptionPane.showMessageDialog(this.getParent(), "Unable to pass Socket - " + exc.getMessage());
      this.reader = null;
      this.handler[this.activeHandle] = null;
   }
}

public void online(String host, int port, String userName)
{
   this.offLine(false);
   this.host   = host;
   this.port   = port;
   updateDebug("System switching to online-mode - socket", 2);
	try
	{
	   this.activeHandle = 0;
	   this.handler[this.activeHandle] = new ProtocolHandler(this);
       if (this.port != 0)
       {
         try
         {
   	        Thread.sleep(1000);
            updateProgress(new ProgressEvent(this, "Attempting connection on port " + String.valueOf(this.port) + "..."));
	        this.handler[this.activeHandle].connect(this.host, this.port);
         }
         catch (Exception exc) { this.port = 0; }
       }
       if (this.port == 0)
       {
          try
          {
            updateProgress(new ProgressEvent(this, "Attempting to retrieve available connection ports...", true));
    		    String connectPorts = this.handler[this.activeHandle].getConnectPorts(this.host);
    		    // A reply of exactly "0" means no list is available and aborts the attempt.
    		    if (connectPorts.equals("0"))
    		       throw new Exception("Unable to determine connection ports - Please try again later");
    		    String[] ports = connectPorts.split(String.valueOf('\u00FD'));
    		    for (int i = 0; i < ports.length; i++)
    		    {
    		       try
    		       {
    		          this.port = Integer.parseInt(ports[i]);
                      updateProgress(new ProgressEvent(this, "Attempting connection on port " + String.valueOf(this.port) + "...", true));
    		          this.handler[this.activeHandle].connect(this.host, this.port);
    		          break;
    		       }
    		       catch(Exception bind) {}
    		    }
    		    if (!this.handler[this.activeHandle].IsConnected())
    		       throw new Exception("Unable to establish a connection, please try again later.");
          }
          catch (Exception exc)
          {
   		     // Rethrown with only the message, so the outer catch shows one dialog with that text.
   		     throw new Exception(exc.getMessage());
   	      }
       }

       updateProgress(new ProgressEvent(this, "Sending Login Information..."));
       // The login line is the local address up to its first colon, then the user name and OS
       // type, each followed by a tilde, ended by carriage return and line feed. Example: local
       // address h:p with user u gives "h~u~<os>~" plus CR LF.
       String socketini  = this.handler[this.activeHandle].getLocalAddress().split(":")[0] + "~" + userName + "~" + UIUtilities.getOSType() + "~";
              socketini += String.valueOf((char)13) + String.valueOf((char)10);
		this.handler[this.activeHandle].sendData(socketini);
		// The 15000 timeout covers only the reply to the login line. It is set back to 0 before
		// the reader thread takes over.
		this.handler[this.activeHandle].setTimeOut(15000);
		
		// If the first read after a half-second pause is "socketclosed", one more read is made. A
		// second exact "socketclosed" restarts this method with port 0 to fetch a fresh port list.
		Thread.sleep(500);
		String readString = this.handler[this.activeHandle].readData();
		if (readString.equalsIgnoreCase("socketclosed"))
       {
          Thread.sleep(500);
          readString = this.handler[this.activeHandle].readData();
          if (readString.equals("socketclosed"))
          {
             //Reconnect and try again
             this.online(host, 0, userName);
             return;
          }
       }
       this.lastConnectInfo  = new String[] {this.handler[this.activeHandle].getHost(), 
                                             String.valueOf(this.handler[this.activeHandle].getPort()),
                                             userName};
      updateProgress(new ProgressEvent(this, "Controller Connection Successful"));
      this.handler[this.activeHandle].setTimeOut(0);
      // The login reply is the first screen content, so it goes through processReadData before the
      // reader loop starts.
      this.processReadData(readString);
		// The machine is saved with the port that actually connected and the config written, and
		// only then does the reader thread start.
		if (this.reader == null)
		{          
		   AppConfig.addMachine(host.toUpperCase(), userName, String.valueOf(this.port), false);
         AppConfig.writeConfig();
   		this.reader = new Thread(this);
   		this.reader.start();
		}
	}
	catch(Exception exc)
	{
      updateStatus("Connection failed");
      updateTitle("Connection failed");
	   JOptionPane.showMessageDialog(this.getParent(), "Unable to connect to host - " + exc.getMessage());
	   this.reader = null;
	   this.handler[this.activeHandle] = null;
      updateProgress(new ProgressEvent(this, "Connection Failed - " + exc.getMessage()));
      return;
	}
	finally
	{
      closeProgressDialog();
	}
}

/**
 * Direct connection: one attempt on the given port, with no port discovery and no login line. The
 * machine is saved with a null port and the autoLogin flag, and a new reader thread is always
 * started. Any error shows the same fixed message.
 */
public void online(String host, int port, String name, boolean autoLogin)
{
   this.offLine(false);
   this.host   = host.toUpperCase();
   this.port   = port;
   updateStatus("Connecting to " + this.host + " on port " + String.valueOf(this.port));
   updateDebug("System switching to online-mode", 2);
	try
	{
	   this.activeHandle = 0;
	   this.handler[this.activeHandle] = new ProtocolHandler(this);
	   this.handler[this.activeHandle].connect(this.host, this.port);
		AppConfig.addMachine(host, name, null, autoLogin);
		AppConfig.writeConfig();
		this.reader = new Thread(this);
		this.reader.start();
	}
	catch(Exception exc)
	{
      updateStatus("Connection failed");
      updateTitle("Connection failed");
	   JOptionPane.showMessageDialog(this.getParent(), "Unable to connect to host - telnet error");
	   this.reader = null;
	   this.handler[this.activeHandle] = null;
	}
}

/**
 * Closes every session slot and tells the container. updateDisplay controls whether the status and
 * title show the disconnect, and the online methods pass false so reconnecting stays quiet.
 */
public void offLine(boolean updateDisplay)
{
	if (this.txtLocal != null)
      this.emulationObject.offline();
	// Clearing reader is what makes the loop in run() stop after its current read.
	if (this.reader != null)
	    this.reader = null;
    updateDebug("System switching to offline-mode", 2);
	if (updateDisplay)
	    updateStatus("Disconnecting from host " + this.host);
	try
	{
	   for (int i = 0; i < this.handler.length; i++)
	   {
		  if (this.handler[i] != null)
		  {
			 if (this.handler[i].IsConnected())
			 {
				// A failed disconnect on one handler is ignored so the remaining slots still get
				// cleared.
				try { this.handler[i].disconnect(); } catch(Exception exc) { }
			 }
			 this.handler[i] = null;
		  }
	   }
	   this.activeHandle = 0;
	   this.emulationObject.disconnect();
	   this.updateButtonPanel(null);
	   if (updateDisplay)
	   {
	       updateStatus("Disconnected from host " + this.host);
	       updateTitle(this.host + " - Disconnected");
	   }
	   // The container is told the session closed even when updateDisplay is false.
	   this.container.closeSession(this, updateDisplay);
	}
	catch (Exception exc)
	{
       JOptionPane.showMessageDialog(this.getParent(), "Unable to disconnect from host");
       updateStatus("Disconnect attempt failed");
       updateTitle("Disconnect attempt failed");
	   for (int i = 0; i < this.handler.length; i++)
		  this.handler[i] = null;
	   this.activeHandle = 0;
	}
}

/**
 * Needs an earlier successful online call, because with lastConnectInfo still null this throws
 * NullPointerException. It always uses the host-name overload with the saved port and name.
 */
public void reConnectLastSession() throws Exception
{
   this.online(this.lastConnectInfo[0], Integer.parseInt(this.lastConnectInfo[1]), this.lastConnectInfo[2]);
}

/**
 * Leaves a sub-session and returns to the slot that was active when it was opened. With disconnect
 * false, the sub-session stays connected in its slot, so openRemoteSession can find it again by
 * host. After the switch, a character with code 1 goes to the parent session and that session's
 * button panel is restored.
 */
public void closeRemoteSession(boolean disconnect) throws Exception
{
   if (this.activeHandle > 0)
   {
      int saveActiveHandle = this.handler[this.activeHandle].createdHandle;
      if (disconnect)
      {
         this.handler[this.activeHandle].disconnect();
         this.handler[this.activeHandle] = null;
      }
      this.emulationObject.disconnect();
      this.activeHandle = saveActiveHandle;
      this.getComms().sendData(String.valueOf((char)1));
      this.updateButtonPanel(this.getComms().currentButtPanel);
   }
   else
   {
      // With the main session active, this only empties slot 0, which makes processReadData take
      // the terminal offline on its next pass.
      this.handler[this.activeHandle] = null;
   }
}

/**
 * remoteParms index 1 is the host, index 2 goes into the login line as the name, and index 3
 * follows a double tilde; index 0 is not read. A connected handler for the same host, compared
 * ignoring case, is reused and only the menu string is sent. Otherwise a new handler goes into the
 * first empty slot, records the current slot as its parent, tries listed ports as online does, and
 * sends a login line ahead of the menu string.
 */
public void openRemoteSession(String[] remoteParms) throws Exception
{
   this.updateButtonPanel(null);
   int foundHandle = -1;
   for (int i = 0; i < this.handler.length; i++)
   {
      if (this.handler[i] != null && this.handler[i].IsConnected() && this.handler[i].getHost().equalsIgnoreCase(remoteParms[1]))
      {
         foundHandle = i;
         break;
      }
   }
   String socketini = "";
   if (foundHandle == -1)
   {
      int position = 0;
      for (int i = 0; i < this.handler.length; i++)
      {
         if (this.handler[i] == null)
         {
            position = i;
            break;
         }
      }
      this.handler[position] = new ProtocolHandler(this);
      this.handler[position].createdHandle = this.activeHandle;
      String connectPorts = this.handler[position].getConnectPorts(remoteParms[1]);
      if (connectPorts.equals("0"))
         throw new Exception("Unable to determine connection ports - Please try again later");
      String[] ports = connectPorts.split(String.valueOf('\u00FD'));
      for (int i = 0; i < ports.length; i++)
      {
        try
        {
           // Ports are tried through the shared port field, which keeps the last one tried.
           this.port = Integer.parseInt(ports[i]);
           this.handler[position].connect(remoteParms[1], this.port);
           break;
        }
        catch(Exception bind) {}
      }
      if (!this.handler[position].IsConnected())
         throw new Exception("Unable to establish a connection, please try again later.");
      socketini  = this.handler[position].getLocalAddress().split(":")[0] + "~" + remoteParms[2] + "~" + UIUtilities.getOSType() + "~~" + remoteParms[3] + "~";
      foundHandle = position;
   }
   socketini += this.emulationObject.getRemoteMenuString();
   // Switching activeHandle makes the running reader loop read from this slot on its next pass,
   // without a new thread.
   this.activeHandle = foundHandle;
   this.handler[this.activeHandle].sendData(socketini);
}

/**
 * Returns null when the active slot is empty, for example after offLine or a failed connection.
 */
public ProtocolHandler getComms()
{
   return this.handler[this.activeHandle];
}

/**
 * The size is in characters, columns by rows, for example 80 by 24 as built in the constructor.
 */
public Dimension getWindowSize()
{
    return new Dimension(this.emulationObject.getColumns(), this.emulationObject.getRows());
}

/**
 * Also sizes the display to its own preferred size, since the layered pane will not. The button
 * panel's height is added below that.
 */
public Dimension getPreferredSize()
{
   Dimension terminalSize = this.displayObject.getPreferredSize();
   this.displayObject.setBounds(0,0,terminalSize.width, terminalSize.height);
   if (this.getButtonPanel() != null)
       terminalSize.height += this.getButtonPanel().getPreferredSize().height;
   return terminalSize;
}

public void lostOwnership(Clipboard clipboard, Transferable contents)
{
   this.displayObject.clearSelection();
}

/**
 * The display gets the full width and the height minus the button panel. Example: 600 pixels with
 * a 40-pixel panel leaves 560 for the display.
 */
public void setBounds(int x, int y, int w, int h)
{
	super.setBounds(x , y , w , h);
	if (this.getButtonPanel() != null)
		h -= this.getButtonPanel().getPreferredSize().height;
	this.displayObject.setBounds(0 , 0 , w , h);
}

public void setBackground(Color color)
{
	super.setBackground(color);
   if (this.getButtonPanel() != null)
       this.getButtonPanel().setBackground(color);
}

public void requestFocus()
{
   super.requestFocus();
	this.displayObject.requestFocus();
}

/**
 * Paints directly without clearing the background first.
 */
public void update(Graphics g)
{
	this.paint(g);
}

/**
 * Reloads the font from AppConfig, stores it in the shared properties and applies it to the
 * display.
 */
public void setFont()
{
	String fontName 	= AppConfig.getProperty("fontName", "Monospaced");
	int fontSize		= Integer.parseInt(AppConfig.getProperty("fontSize", "11"));
	int fontStyle		= Integer.parseInt(AppConfig.getProperty("fontStyle", String.valueOf(Font.PLAIN)));
	Font font = new Font(fontName, fontStyle, fontSize);
	this.properties.put("font", font);
	this.displayObject.setFont(font);
}

public void setColors()
{
   this.setBackground(AppConfig.getColor("background", Color.BLUE));
   this.properties.put("background", AppConfig.getColor("background", Color.BLUE));
   this.properties.put("foreground",AppConfig.getColor("foreground", Color.white));
   this.properties.put("invert", AppConfig.getColor("invert", Color.black));
   this.properties.put("dlgbackground",AppConfig.getColor("dlgbackground", Color.GREEN));
   
   // Order handed to the display: foreground, background, invert, then dlgbackground twice.
   Color[] colors = new Color[] {  (Color)this.properties.get("foreground"), 
                                   (Color)this.properties.get("background"), 
                                   (Color)this.properties.get("invert"),
                                   (Color)this.properties.get("dlgbackground"),
                                   (Color)this.properties.get("dlgbackground")};
   this.displayObject.setColors(colors, true);
}

/**
 * Only a selection with non-blank text is copied. Registering this panel as owner means
 * lostOwnership clears the on-screen selection when another owner takes the clipboard.
 */
public void copyToClipBoard()
{
	if (this.clipboard == null)
		return;
	String data = this.displayObject.getSelection();
	if (data != null && data.trim().length() > 0)
	{
      StringSelection selection = new StringSelection(data);
      this.clipboard.setContents(selection, this);
	}
}

/**
 * Fetches the system clipboard again on each call and sends its text unchanged to the active
 * session, not through the emulation's key handling. Afterwards the selection is cleared and a
 * synthetic button-1 release is dispatched to the display.
 */
public void pasteFromClipBoard()
{
	this.clipboard = this.getToolkit().getSystemClipboard();
	if (this.clipboard == null)
		return;
	Transferable data = this.clipboard.getContents(this);
	try
	{	   
		String buffer = (String) data.getTransferData(DataFlavor.stringFlavor);
		try
		{
		   this.getComms().sendData(buffer);
         this.displayObject.clearSelection();
         MouseEvent evt = new MouseEvent(this.displayObject,MouseEvent.MOUSE_RELEASED,0L,InputEvent.BUTTON1_MASK,0,0,1,false,MouseEvent.BUTTON1);
         this.displayObject.dispatchEvent(evt);
		}
		catch (IOException e)
		{
			this.reader = null;
		}
	}
	catch (Exception exc)
	{
      this.updateDebug("Unable to process Paste Event - " + exc.getMessage(), 0);
	}
}

/**
 * True only when the clipboard content can be read as a string; the string itself is discarded.
 */
public boolean isPasteAvailable()
{
   this.clipboard = this.getToolkit().getSystemClipboard();
   if (this.clipboard == null)
      return false;
   Transferable data = this.clipboard.getContents(this);
   try
   {     
      String buffer = (String) data.getTransferData(DataFlavor.stringFlavor);
      return true;
   }
   catch (Exception exc)
   {
      return false;
   }
}

public boolean isCopyAvailable()
{
   if (displayObject.getSelection() != null)
      return true;
   return false;
}

/**
 * value is a semicolon-separated spec: columns, column, row, mode, then default text that may
 * itself hold semicolons. It must have at least four parts, or parms[3] throws. Example:
 * "10;5;3;1;a;b" gives lastPos 2+1+1+1+4 = 9, so the default text is "a;b", and the field is 10
 * columns wide at column 5, row 3, fully selected.
 */
public void updateLocalEdit(String value)
{
   //Set (0)Columns
	String[] parms = value.split(";");
	this.txtLocal.setColumns(Integer.parseInt(parms[0]));
   //Set (5)Default
	if (parms.length >= 5)
	{
      int lastPos = parms[0].length() + parms[1].length() + parms[2].length() + parms[3].length() + 4;
      String defaultString = value.substring(lastPos, value.length());
      this.emulationObject.setLocalText(defaultString);
      this.txtLocal.setText(defaultString);
	}
	else
	{
	   this.emulationObject.setLocalText("");
      this.txtLocal.setText("");
	}
   //Set (3)Auto Select
	if (parms[3].equals("1"))
	   this.txtLocal.selectAll();
	//Set (3)password Flag
	if (parms[3].equalsIgnoreCase("0p"))
      this.txtLocal.setEchoChar('*');
   else
	   this.txtLocal.setEchoChar((char)0);
   //Set (1,2)Position
	this.pntLastLocal = new Point(Integer.parseInt(parms[1]),Integer.parseInt(parms[2]));
	// The size must be set before positioning, because the read-only branch below reads the
	// field's bounds.
	this.txtLocal.setSize(this.txtLocal.getPreferredSize());
	this.updateLocalEditPosition();
	// In mode b, the field's pixel corners are turned back into columns, and each character from
	// the start column up to but not including the end column on the start row is copied in.
	// Clicks on the field then pass through to the emulation through the mouse listener.
	if (parms[3].equals("b"))
	{
      this.txtLocal.setEditable(false);
      Rectangle rec = this.txtLocal.getBounds();
      Point begin   = this.displayObject.getCharPoint(new Point(rec.x,rec.y));
      Point end     = this.displayObject.getCharPoint(new Point(rec.x + rec.width, rec.y));
      String selection    = "";
      for (int i = begin.x; i < end.x; i++)
         selection = selection + String.valueOf(this.emulationObject.getChar(i,begin.y));
      this.emulationObject.setLocalText(selection);
      this.txtLocal.setText(selection);
   }
	else
	   this.txtLocal.setEditable(true);
	this.updateLocalEditVisibility(true);
}

public void updateLocalEditFont(Font font)
{
	this.txtLocal.setFont(font);
	this.txtLocal.setSize(this.txtLocal.getPreferredSize());
}

/**
 * Replays recorded key events into the now-focused local field with java.awt.Robot, pressing Alt,
 * Shift and Control around each key code as the recorded modifiers say. The field's own listener
 * is removed first so the replayed keys edit the field without reaching the emulation. The finally
 * block adds it back only if the field has no key listeners at all. Any exception, including
 * failure to create the Robot, is swallowed.
 */
public void updateLocalEditKey(ArrayList mimicArray) 
{
   this.updateLocalEditVisibility(true);
   txtLocal.requestFocusInWindow();
   try 
   {
      txtLocal.removeKeyListener(this.txtLocalKeyListener);
      Robot r = new Robot();
      for (int i = 0; i < mimicArray.size(); i++) 
      {
         KeyEvent e = (KeyEvent)mimicArray.get(i);
         if (e.isAltDown())
            r.keyPress(KeyEvent.VK_ALT);
         if (e.isShiftDown())
            r.keyPress(KeyEvent.VK_SHIFT);
         if (e.isControlDown())
            r.keyPress(KeyEvent.VK_CONTROL);

         int keycode = e.getKeyCode();
         r.keyPress(keycode);
         r.keyRelease(keycode);

         if (e.isAltDown())
            r.keyRelease(KeyEvent.VK_ALT);
         if (e.isShiftDown())
            r.keyRelease(KeyEvent.VK_SHIFT);
         if (e.isControlDown())
            r.keyRelease(KeyEvent.VK_CONTROL);
      }
   }
   catch (Exception exc) { exc.getMessage(); }
   finally
   { 
      if (txtLocal.getKeyListeners().length == 0)
         txtLocal.addKeyListener(this.txtLocalKeyListener);
   }
}

/**
 * Turns the saved character cell into a pixel point on the display and moves the field there; it
 * does nothing before updateLocalEdit has run.
 */
public void updateLocalEditPosition()
{
   if (this.pntLastLocal != null)
   {
      Point screenPoint = this.displayObject.getScreenPoint(this.pntLastLocal.x,this.pntLastLocal.y);
      this.txtLocal.setLocation(screenPoint);
   }
}

/**
 * Focus follows visibility: showing the field focuses it, and hiding it returns focus to the
 * display.
 */
public void updateLocalEditVisibility(boolean isVisible)
{
	if (isVisible)
	{
		this.txtLocal.setVisible(true);
		this.txtLocal.requestFocus();
	}
	else
	{
		this.txtLocal.setVisible(false);
		this.displayObject.requestFocus();
	}
}

/**
 * These forwarders pass straight to the container with no null check, so the container set in the
 * constructor must remain.
 */
public void openProgressDialog(String title, boolean showBar, int progressLimit)
{
   this.container.openProgressDialog(title, showBar, progressLimit);
}

public void updateProgress(ProgressEvent arg)
{
   this.container.updateProgress(arg);
}

public void closeProgressDialog()
{
   this.container.closeProgressDialog();
}

public void showImageViewer(String[] files) throws Exception
{
	this.container.showImageViewer(files);
}

public void showHelp(String url)
{
	this.container.showHelp(url);
}

/**
 * Status, title and tab updates pass this panel along with the text.
 */
public void updateStatus(String value)
{
   this.container.updateStatus(this, value);
}

public void updateTitle(String value)
{
   this.container.updateTitle(this, value);
}

public void updateTab(String value)
{
   this.container.updateTab(this, value);
}

public void updateDebug(String text, int type)
{
   this.container.updateDebug(text, type);
}

public void addSocketDataEventListener(SocketDataEventListener listener)
{
   this.listenerList.add(SocketDataEventListener.class, listener);
}

public void removeSocketDataEventListener(SocketDataEventListener listener)
{
   this.listenerList.remove(SocketDataEventListener.class, listener);
}

/**
 * Returns the raw EventListenerList array, which alternates listener class and listener entries.
 */
public Object[] getSocketListeners()
{
   return this.listenerList.getListenerList();
}

/**
 * Empty callbacks, so self-registration has no effect for data, send or progress events.
 */
public void receiveDataOccurred(SocketDataEvent e)
{

}

public void sendDataOccurred(SocketDataEvent e)
{

}

public void progressOccurred(String progDesc, int progValue)
{

}

/**
 * Calls getComms, so it needs a non-empty active slot when called.
 */
public void connectOccured()
{
   updateDebug("Connecting to host " + this.getComms().getHost() + " on port " + this.getComms().getPort(), 0);
}

public void disconnectOccured()
{
   updateDebug("Closing Socket Connection", 0);
}

public void writeOccured(String data)
{
   updateDebug("Sending data to Server " + data, 0);
}

/**
 * Reader thread body. It announces the connection and registers the session with the container. On
 * each pass it then reads from whichever slot activeHandle names, so a sub-session switch
 * redirects it. The identity check after each blocking read drops data that arrives after offLine
 * or a newer online call has replaced the thread. Reads are spaced 20 ms apart, and any exception
 * ends the loop, clearing reader only while it still names this thread so a newer reader is left
 * alone.
 */
public void run()
{
   updateStatus("Connected to host " + this.host + " on port " + this.port);
   updateTitle(this.host);
   updateTab(this.host);
   this.container.openSession(this);
	try
   {
	   while (this.reader == Thread.currentThread())
	   {
		  String readString = this.handler[this.activeHandle].readData();
		  if (this.reader != Thread.currentThread())
			  return;
		  boolean breakLoop = this.processReadData(readString);
		  if (breakLoop)
			  return;
		  Thread.sleep(20);
	   }
	}
	catch(Exception exc)
	{
	   if (this.reader == Thread.currentThread())
	      this.reader = null;
	}
}
}
