/*
 * Draws a TerminalBuffer's character grid onto an AWT component through an off-screen image, and
 * turns keyboard, mouse and focus events into buffer input, text selection and a copy/paste popup.
 * The constructor makes this component the buffer's display, applies the font and colours from a
 * property table and starts the cursor blink timer. paint creates the off-screen image on first
 * use, and redraw(Graphics) repaints only the rows flagged in buffer.update unless
 * buffer.refreshScreen is set. Selection points are kept as columns and absolute buffer rows
 * (windowBase included) and are turned into text by readSelection on a button-1 release. A key
 * press stops the blink, and a key release restarts it through a second, delayed timer.
 */
package galreno.ui;

import java.awt.AWTEvent;
import java.awt.AWTEventMulticaster;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.KeyStroke;
import javax.swing.Timer;

import galreno.interfaces.ITerminalDisplay;
import galreno.interfaces.ITerminalInput;
import galreno.utils.DrawFont;
import galreno.utils.UIUtilities;

/**
 * Registers itself as its own key, mouse and motion listener, and overrides the add/remove
 * listener methods to keep private multicaster chains that the process*Event overrides dispatch
 * to.
 */
public class SwingTerminal extends Component implements ITerminalDisplay, KeyListener, MouseWheelListener, MouseListener, MouseMotionListener, ActionListener {
	
	/**
	 * The grid this display reads every cell from; setTerminalBuffer also gives the buffer a
	 * reference back to this component.
	 */
	private TerminalBuffer buffer;
	
	/**
	 * Null means no border; otherwise every side is thickness+1, and getSize, setBounds and the
	 * border drawing in redraw all read it.
	 */
	private Insets insets;
	// whether the border is drawn raised
	private boolean raised;
	// ref to scrollbar
	private JScrollBar scrollbar;
	// flags to send to the component via enableEvents so we can catch and process our own listeners
	private static final long TERM_EVENTS = 
		AWTEvent.ACTION_EVENT_MASK
		| AWTEvent.FOCUS_EVENT_MASK
		| AWTEvent.KEY_EVENT_MASK
		| AWTEvent.MOUSE_EVENT_MASK
		| AWTEvent.MOUSE_MOTION_EVENT_MASK
		| AWTEvent.MOUSE_WHEEL_EVENT_MASK;
	
	/**
	 * Base font for every cell; replaced by setFont and by the font fitting in setBounds.
	 */
	private Font normalFont;
	/**
	 * charWidth is measured on '@' and applied to every column, so the grid assumes a fixed cell
	 * width.
	 */
	private FontMetrics fm;
	/**
	 * Draws the characters for which inSoftFont is true, scaled into one cell.
	 */
	private DrawFont sfFont = new DrawFont();
	/**
	 * fg and bg are set per cell by getColorsFont and read by drawNormalChar and drawSoftChar, so
	 * a draw call must come after getColorsFont for the same cell.
	 */
	private Color fg;					// used to set the new colour
	private Color bg;
	private Font drawFont;
	
/**
 * Null until the first paint and cleared again by setBounds; redraw() does nothing while it is
 * null.
 */
private Image savedImage;
/**
 * Columns plus absolute buffer rows; clearSelection resets both points to (0,0) rather than null,
 * because redraw always reads them.
 */
private Point selectBegin;
private Point selectEnd;
/**
 * Text of the last finished selection, or null; a non-null value enables the Copy item.
 */
private String selection;
/**
 * Cell size in pixels; charDescent places the text baseline and the underline.
 */
private int charWidth, charHeight, charDescent;
/**
 * Pixel margins that centre the grid in the component; recomputed at each full redraw and reused
 * by the cell and cursor drawing.
 */
private int xoffset, yoffset;
private int resizeType = RESIZE_NONE;    
// depending on type either 
// screen is resized to character size
// character size is resized to screen size
// or ignored
public static final int RESIZE_NONE = 0;
public static final int RESIZE_FONT = 1;
public static final int RESIZE_SCREEN = 2;


    /**
     * Index 0 is never assigned; getColorsFont maps cell attributes into slots 1-16, and 17-19
     * hold the standard fg, bg and inverse colours.
     */
    private Color[] color;
    public static final int COLOR_FG_STD = 17;
    public static final int COLOR_BG_STD = 18;
    private static final int COLOR_INVERT = 19;
    /**
     * setColors writes the dialog background into palette slots 4 and 12, so cells that select
     * those slots follow that colour.
     */
    private static final int COLOR_BG_DLG = 4;
    private static final int COLOR_BG_GRID = 12;

/**
 * The FG colour is the one drawn for the cursor; the BG colour is the XOR partner, always the
 * standard background.
 */
private Color cursorColorFG, cursorColorBG;			// cursor colours
    /**
     * Chains built by the overridden add*Listener methods and read by the process*Event overrides.
     */
    KeyListener keyListener;
    FocusListener focusListener;
    MouseWheelListener mouseWheelListener;
    MouseListener mouseListener;
    MouseMotionListener mouseMotionListener;
    /**
     * While true, clicks and unit wheel scrolling go to the buffer as terminal input; only
     * updateMouse changes it.
     */
    private boolean mouseActive = false;
    JPopupMenu popup;
    JMenuItem copy, paste;
    /**
     * Fires every 500 ms to flip the cursor colour; keyPressed stops it.
     */
    private Timer timer = null;
    /**
     * Started by keyReleased; after 400 ms it restarts the blink timer and stops itself.
     */
    private Timer restartTimer = null;
    /**
     * Colour drawCursor uses while the blink timer runs; alternated by updateCursorAction.
     */
    private Color blinkColor = null;
    boolean shouldDraw = false;
    /**
     * While true, redraw(Graphics) draws only the cursor, so a blink tick does not repaint any
     * row.
     */
    boolean blinkRedraw = false;


    /**
     * The property table must map "font" to a Font and "foreground", "background", "invert" and
     * "dlgbackground" to Colors; the casts fail on other types.
     */
    public SwingTerminal(TerminalBuffer buffer, Hashtable properties) {
    	super();    	
    	// defaults
    	
    	color = new Color[20];
    	// 1-16 refer to the display colours
    	// 17 = std fg
    	// 18 = std bg
    	// 19 = inverse
        color[1] = Color.black;
        color[2] = Color.blue;
        color[3] = Color.green;
        color[4] = Color.cyan;
        color[5] = Color.red;
        color[6] = Color.magenta;
        color[7] = Color.yellow;
        color[8] = Color.white;
        color[9] = Color.lightGray;
        color[10] = Color.blue; 
        color[11] = Color.green; 
        color[12] = Color.cyan; 
        color[13] = Color.red; 
        color[14] = Color.magenta; 
        color[15] = Color.yellow; 
        color[16] = Color.darkGray;   
        color[17] = Color.white;    // fg
        color[18] = Color.blue;    // bg
        color[19] = Color.lightGray;    // inverse (if not fg)  

        cursorColorFG = null;
        cursorColorBG = null;   
        mouseActive = false;
        timer = null;
        restartTimer = null;
        blinkColor = null;
        shouldDraw = false;
        blinkRedraw = false;
    	// Must come before setFont, which reads buffer.update and buffer.getTerminal().
    	setTerminalBuffer(buffer);
    	this.addKeyListener(this);
    	
    	// Keeps Tab and Shift-Tab as key events for the terminal instead of letting them move
    	// focus.
    	setFocusTraversalKeysEnabled(false);
    	// Lets the process*Event overrides receive these events even before any listener has been
    	// added.
    	enableEvents(TERM_EVENTS);
    	// Font fitting is the default, so setBounds scales the font to the component size.
    	resizeType = RESIZE_FONT;
    	// Works out the cell size; the redraw it triggers has no effect yet because savedImage is
    	// still null.
    	setFont((Font) properties.get("font"));
    	setFocusable(true);    	
    	    // The fifth entry repeats dlgbackground; setColors reads only the first four.
    	    Color[] colors = new Color[] { (Color) properties.get("foreground"), (Color) properties.get("background"), (Color) properties.get("invert"), (Color) properties.get("dlgbackground"), (Color) properties.get("dlgbackground") };
    	    
    	    setColors(colors, false);
    	// Must run before the first redraw, which reads selectBegin and selectEnd.
    	clearSelection();
        this.addMouseListener(this);
    	this.addMouseMotionListener(this);
          // setup popup
        setupPopupMenu();
        // setup blink timers
        timer = new Timer(500, updateCursorAction);
        // Both are Swing timers, so their actions run on the event dispatch thread, the same
        // thread that paints.
        restartTimer = new Timer(400, startBlink);
        // Only the blink timer runs at start; the restart timer starts only after a key release.
        timer.start();
    }
    
    /**
     * Returns true whatever setFocusable was given.
     */
    public boolean isFocusable() {
    	return true;
    }
    
    public void setTerminalBuffer (TerminalBuffer buffer) {
		this.buffer = buffer;
		buffer.setDisplay(this);
	}
    
    public TerminalBuffer getTerminalBuffer () {
		return buffer;
	}
    
    /**
     * For example thickness 2 gives insets of 3 on every side, and redraw then draws three nested
     * 3D rectangles; nothing is redrawn or resized here.
     */
    public void setBorder( int thickness, boolean raised) {
    	if (thickness==0) {
    		insets = null;	
    	} else {
    		int size = thickness+1;
    		insets = new Insets(size,size,size,size);
    	}
    	this.raised = raised;
    }
    
    /**
     * colors needs at least four entries: foreground, background, inverse and dialog background.
     * With updateDisplay true every row is repainted at once; the constructor passes false because
     * no image exists yet.
     */
    public void setColors (Color[] colors, boolean updateDisplay)
    {
        color[COLOR_FG_STD] = colors[0];
        color[COLOR_BG_STD] = colors[1];
        color[COLOR_INVERT] = colors[2];
        color[COLOR_BG_DLG] = colors[3];
        color[COLOR_BG_GRID] = colors[3];

        setBackground(color[COLOR_BG_STD]);
        setForeground(color[COLOR_FG_STD]);
        
        // The cursor is always yellow, XORed against the standard background.
        cursorColorFG = Color.yellow;
        cursorColorBG = color[COLOR_BG_STD];        

        if (updateDisplay)
        {
            this.buffer.refreshScreen = true;
            this.redraw();
        }
        
    }
    
    /**
     * Both items start disabled; showPopup enables them per right-click, and their action commands
     * route back to actionPerformed here.
     */
    private void setupPopupMenu()
    {
        // Create the popup menu.
        popup = new JPopupMenu();
        copy = new JMenuItem("Copy");
        copy.setActionCommand("Copy");
        copy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.CTRL_MASK));
        copy.setEnabled(false);
        copy.addActionListener(this);
        popup.add(copy);
        paste = new JMenuItem("Paste");
        paste.setActionCommand("Paste");
        paste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, ActionEvent.CTRL_MASK));
        paste.setEnabled(false);
        paste.addActionListener(this);
        popup.add(paste);        
    }
    
    /**
     * Recomputes the cell size, tells the terminal about the new font, and forces a repaint of
     * every row when the off-screen image exists.
     */
    public void setFont(Font font) {
    	normalFont = font;
    	super.setFont(normalFont);
    	fm = getFontMetrics(normalFont);
    	if (fm !=null) {
    		// Measuring '@' gives the column width used for every cell.
    		charWidth = fm.charWidth('@');
      		charHeight = fm.getHeight();
    		charDescent = fm.getDescent();    		
    	}	
    	if (buffer.update!=null) {
    		buffer.refreshScreen = true;
    	}
    	buffer.getTerminal().updateLocalEditFont(normalFont);
    	buffer.refreshScreen = true;
    	this.redraw();
    }
    
    /**
     * A null argument leaves any existing scrollbar in place; moving the scrollbar sets the
     * buffer's window base to the new value.
     */
    public void setScrollbar(JScrollBar scrollbar) {
    	if (scrollbar == null) {
    		return;
    	}
    	this.scrollbar = scrollbar;
    	this.scrollbar.setValues(buffer.windowBase, buffer.height, 0, buffer.bufferSize);
    	// assume that it only happens once and that no removing is necessary
    	this.scrollbar.addAdjustmentListener(new AdjustmentListener() {
      		public void adjustmentValueChanged(AdjustmentEvent evt) {
      			buffer.setWindowBase(evt.getValue());
      		}
      	});
    	
    }
    
    /**
     * Fills the background of noChars cells from column x, then draws those characters straight
     * from buffer row windowBase+y. The baseline sits charDescent above the cell bottom: with
     * charHeight 16, charDescent 4 and y 2 it is at 44+yoffset.
     */
    public void drawNormalChar(Graphics g, int noChars, int x, int y, String[] Attr) {
    	g = UIUtilities.setClearType(g);
    	g.setColor(bg); 
		g.fillRect((x * charWidth)+xoffset, (y * charHeight)+yoffset, noChars * charWidth,
				charHeight);
    	g.setColor(fg); 
    	try {
    	// A non-zero Attr[6] leaves only the filled background.
    	if (Integer.parseInt( Attr[6])==0) {	// not invisible
    		g.drawChars(buffer.charArray[buffer.windowBase+y], x, noChars,(x * charWidth)+xoffset,
    				((y + 1) * charHeight) - charDescent+yoffset);
    		if (Integer.parseInt( Attr[5])!=0) {	// underline
    			g.drawLine((x * charWidth)+xoffset, ((y + 1) * charHeight) - (charDescent / 2)+yoffset, ((x * charWidth) + (noChars * charWidth))+xoffset,
    					((y + 1) * charHeight) - (charDescent / 2)+yoffset);
    		}
    	}
    	} catch (Exception exc) {
    		// A parse or index failure is logged and the cell keeps just its background fill.
    		System.out.println("drawing exception occured");
    	}
    }
    
    /**
     * Draws exactly one cell, with the glyph scaled by sfFont to charWidth by charHeight; unlike
     * drawNormalChar it has no exception guard.
     */
    public void drawSoftChar(Graphics g, char c, int x, int y, String[] Attr) {
    	g = UIUtilities.setClearType(g);
    	g.setColor(bg); 
		g.fillRect((x * charWidth)+xoffset, (y * charHeight)+yoffset, charWidth,
				charHeight);
    	g.setColor(fg); 
    	if (Integer.parseInt( Attr[6])==0) {	// not invisible
   			sfFont.drawChar(g, c, xoffset+(x * charWidth), (y * charHeight)+yoffset, charWidth, charHeight);
    		if (Integer.parseInt( Attr[5])!=0) {	// underline
    			g.drawLine((x * charWidth)+xoffset, ((y + 1) * charHeight) - (charDescent / 2)+yoffset, ((x * charWidth) + charWidth)+xoffset,
    					((y + 1) * charHeight) - (charDescent / 2)+yoffset);
    		}
    	}

    }
    
    public boolean isMouseEnabled() {
    	return mouseActive;
    }
    
    /**
     * Draws into savedImage and then asks AWT to repaint, which copies that image to the screen in
     * paint.
     */
    public void redraw() {
    	if (savedImage != null) {
    		Graphics g = savedImage.getGraphics();
    		redraw(g);
    		g.dispose();
    		repaint();
    	}
    }    
    
    /**
     * Each cell's attribute string is split on "~": index 1 is the foreground, 2 the background, 3
     * inverse, 5 underline and 6 invisible.
     */
    public void redraw(Graphics g) {
    	// A blink tick only redraws the cursor cell.
    	if (blinkRedraw) {
    		drawCursor(g);
    		return;
    	}
        buffer.getTerminal().updateDebug("Begin Redraw", 0);
        g = UIUtilities.setClearType(g);
    	int selectStartLine, selectStartColumn, selectEndLine, selectEndColumn;
        char s;
        char nexts;
        int noChars;
    	// Centres the grid: a component 820 pixels wide with 80 columns of 10 pixels gives xoffset
    	// 10.
    	xoffset = (super.getSize().width-((buffer.width*charWidth)))/2;
    	yoffset = (super.getSize().height-((buffer.height*charHeight)))/2;
     	// Selection rows become screen rows here, so they can be negative or past the last row
     	// once the selection has scrolled out of view.
     	selectStartLine = selectBegin.y-buffer.windowBase;
    	selectEndLine = selectEnd.y-buffer.windowBase;
    	// Reset for the first cell; getColorsFont sets them again per cell.
    	fg = color[COLOR_FG_STD];
    	bg = color[COLOR_BG_STD];
    	String[] curAttr;
    	String nextAttr;
    	String compAttr;
	    g.setFont(normalFont);
    	// Rows not flagged and not covered by refreshScreen keep whatever the image already holds,
    	// highlight included.
    	for (int rowloop = 0; rowloop < buffer.height; rowloop++) {
            // Only draw lines that need to be updated.
    		if (buffer.refreshScreen || buffer.update[rowloop]) {
                // Clear update flag for line
    			buffer.update[rowloop] = false;
               buffer.getTerminal().updateDebug("Redrawing row "+rowloop, 0);
                // Iterate through the columns on a row. Actually, we iterate while we do not hit 
                // the end of the width of the row on the screen.
    			for (int colloop = 0; colloop < buffer.width; colloop++) {
               	// The split parts pick the colours, while the whole string is compared to find
               	// runs of cells with the same attributes.
               	curAttr = buffer.charAttributes[buffer.windowBase+rowloop][colloop].split("~");
               	compAttr = buffer.charAttributes[buffer.windowBase+rowloop][colloop];
    				getColorsFont(curAttr);
    	    	    g.setFont(drawFont);        	    	    
                    // Should we write the character using the System font, or using a soft font?
                    s = buffer.charArray[buffer.windowBase+rowloop][colloop];
                    if (!sfFont.inSoftFont(s)) {
                            // The loop first counts the starting cell, which matches itself, and
                            // then each following cell with the same attribute string that is not
                            // a soft-font character. If columns 3-6 match and column 7 differs,
                            // noChars is 4, columns 3-6 are drawn at once, colloop moves to 6 and
                            // the loop's increment lands on 7.
                            noChars = 0;
                            // Optimization: draw the run of characters with the same attributes 
                            // that are not in the soft font in one go.
                            nexts = buffer.charArray[buffer.windowBase+rowloop][colloop+noChars];
                            nextAttr = buffer.charAttributes[buffer.windowBase+rowloop][colloop+noChars];
                            while((colloop+noChars < buffer.width) && (compAttr.equals(nextAttr) && !sfFont.inSoftFont(nexts))) {
                                noChars++;
                                // Stops reading past the row when the run reaches the last column.
                                if ((colloop+noChars < buffer.width)) {
                                	nexts = buffer.charArray[buffer.windowBase+rowloop][colloop+noChars];
                                	nextAttr = buffer.charAttributes[buffer.windowBase+rowloop][colloop+noChars];
                                }
                            }
	                         // Draw characters with this color, i.e. x to x+skipcount.
		                     drawNormalChar(g, noChars, colloop, rowloop, curAttr);
			    	           // Skip past the characters just drawn
				             colloop += (noChars-1);
                    }
                    else {
                    	// Soft-font characters are always drawn one cell at a time.
                    	drawSoftChar( g,s,colloop,rowloop, curAttr );
                    }
                } // End for on columns 

                // The highlight is an XOR fill over the text already drawn on this row, so it
                // inverts the row's colours; it must come after the row's characters.
                if ((rowloop >= selectStartLine) &&	// part or all of this row is selected
                	(rowloop <= selectEndLine)) { 
                	if (rowloop == selectStartLine) {	// first line selected
                		selectStartColumn = selectBegin.x;    		
                	} else {
                		selectStartColumn = 0;		// start at beginning of line
                	}
                	if (rowloop == selectEndLine) {
                		if (rowloop == selectStartLine) {	// start-end selection on single line          		
                			// if both on screen move on selection, else selection to start of screen only
                			selectEndColumn = selectEnd.x-selectStartColumn; 
                		} else {
                			// start of selection not on screen
                			selectEndColumn = selectEnd.x;
                		}	
                	} else {
                    		selectEndColumn = buffer.width - selectStartColumn - 1;    // selection goes to end of columns in this row
                	}
                	if ((selectStartColumn!=selectEndColumn) && (selectEndColumn!=0)) {
                		// Clear-type rendering is turned off for the XOR fill and turned back on
                		// afterwards.
                		g = UIUtilities.removeClearType(g);
                		g.setXORMode(bg);
                		g.fillRect((selectStartColumn * charWidth)+xoffset, (rowloop * charHeight)+yoffset,
                				(selectEndColumn * charWidth)+charWidth, charHeight);
                		g.setPaintMode();
                		g = UIUtilities.setClearType(g);
                		
                	}
                }
            } // End if. 
        } // for all rows    	
    	// now draw the cursor
    	drawCursor(g);
    	// By now the cursor is drawn over the rows. The offsets are moved out one pixel so the
    	// frame sits just outside the grid, and rectangle i lies i pixels further out, giving
    	// insets.top rectangles.
    	if (insets!=null) {
    		g.setColor(this.getBackground ());
    		xoffset--;
    		yoffset--;
    		for (int i=insets.top-1; i>=0; i--) {
    			g.draw3DRect(xoffset-i,yoffset-i,charWidth*buffer.width+1+(i*2),charHeight*buffer.height+1+(i*2), raised);
    		}
    	}
        // Later calls repaint only the rows flagged in buffer.update.
        buffer.refreshScreen = false;
    } // End Redraw

    
    /**
     * First repaints the cell at the old cursor position with its own attributes, which erases the
     * previous cursor, then XOR-fills the current cell.
     */
    public void drawCursor(Graphics g) {
            if (!buffer.showCursor) return;
            // The cursor's absolute row is screenBase+cursorY. With screenBase 100, cursorY 5,
            // windowBase 90 and height 24, row 105 lies in [90,114) and is drawn at screen row 15.
            if ( (buffer.screenBase+buffer.cursorY >= buffer.windowBase) &&		// visible caret posn
                    (buffer.screenBase+buffer.cursorY < buffer.windowBase+(buffer.height)) )
            {
            	// draw old cursor location right
            	char oldchar = buffer.getChar(buffer.oldcursorX,buffer.oldcursorY);
            	String[] oldattr = buffer.getAttributes(buffer.oldcursorX,buffer.oldcursorY).split("~");
            	getColorsFont(oldattr);
    	    	g.setFont(drawFont);        	 
                if (sfFont.inSoftFont(oldchar)) {
                    drawSoftChar( g, oldchar, buffer.oldcursorX, buffer.oldcursorY, oldattr );
                } else {
                	drawNormalChar(g, 1, buffer.oldcursorX, buffer.oldcursorY, oldattr);
                }
            	// The next call erases the cursor from this cell.
            	buffer.oldcursorX = buffer.cursorX;	// now reset the old cursor position
            	buffer.oldcursorY = buffer.cursorY;            

            	// Drawing cursorColorBG in XOR mode against cursorColorBG leaves the pixels
            	// unchanged, so that blink phase shows the cell with no cursor; while the timer is
            	// stopped the cursor is drawn solid.
            	if ((timer!=null) && (timer.isRunning())) {
            		g.setColor(blinkColor);
            	} else {
            		g.setColor(cursorColorFG);
            	}
				g.setXORMode(cursorColorBG); 
				g.fillRect(buffer.cursorX * charWidth+xoffset, (buffer.cursorY+buffer.screenBase-buffer.windowBase) * charHeight+yoffset, charWidth,
						charHeight);
				g.setPaintMode();
				g.setColor(color[COLOR_FG_STD]);                
            }                   
    }
    
    /**
     * Only the first paint after a resize builds the image and draws every row; later paints just
     * copy the image, so new content must come through redraw().
     */
    public void paint(Graphics g) {
    	g = UIUtilities.setClearType(g);
    	if (savedImage == null) {
    		Dimension size = super.getSize();
    		savedImage = createImage(size.width, size.height);
    		buffer.refreshScreen = true;
    		redraw();
    	}
    	g.drawImage(savedImage, 0, 0, this);
    }   
    
    /**
     * A call with x, y, w and h all 0 is ignored.
     */
    public void setBounds(int x, int y, int w, int h) {
    	if ((x==0) && (y==0) & (w==0) & (h==0)) {
    		return;
    	}
        buffer.getTerminal().updateDebug("Resizing screen to co-ords - "+x+","+y+","+w+","+h, 0);
    	// The border is taken off first so that font fitting and the grid size apply to the inner
    	// area.
    	if (insets != null) {
    		w -=  (insets.left+insets.right);
    		h -=  (insets.top+insets.bottom);
    	}
    	
    	// Kept so the old font can be restored if no size fits.
    	Font tmpFont = normalFont;
    	String fontName = tmpFont.getName();
  		int fontStyle = tmpFont.getStyle();
  		fm = getFontMetrics(normalFont);
    	if (fm != null) {
    		charWidth = fm.charWidth('@');
    		charHeight = fm.getHeight();
    		charDescent = fm.getDescent();
    	}
    	// With RESIZE_NONE neither case runs: font and buffer stay as they are and the bounds are
    	// applied as given.
    	switch (resizeType) {
    		case RESIZE_FONT:
    		{
      			buffer.getTerminal().updateDebug("Attempting to find font...", 0);
  				// let's try to fit a font to this
  				int height = h/buffer.height;
  				// Target cell size: 800 by 480 pixels with 80 columns and 24 rows gives cells 10
  				// wide and 20 high.
  				int width = w/buffer.width;
  				// The search starts at a point size equal to the current cell height in pixels.
  				normalFont = new Font( fontName, fontStyle, charHeight); 
	  			fm = getFontMetrics(normalFont);
	  			// Grows while either measure is below the target, then shrinks until both fit, so
	  			// the search ends on a size whose height and '@' width both fit the cell.
	  			if ((fm.getHeight()<height) || (fm.charWidth('@')<width)) {
	  				// go up
	  				do {
	  					normalFont = new Font( fontName, fontStyle, ++charHeight);
	  					fm = getFontMetrics(normalFont);
	  				} while ((fm.getHeight()<height) || (fm.charWidth('@')<width));
	  			}
	  			if ((fm.getHeight()>height) || (fm.charWidth('@')>width)) {
	  				// go down
	  				do {
	  					normalFont = new Font( fontName, fontStyle, --charHeight);
	  					fm = getFontMetrics(normalFont);
	  				} while (charHeight>1 && ((fm.getHeight()>height) || (fm.charWidth('@')>width)) );
	  			}
	  			// Shrinking reached point size 1, so the old font is restored.
	  			if (charHeight<=1) {
	  				System.err.println("Cannot find matching font disabling resize");
	  				// better set back
	  				normalFont = tmpFont;
	  			}
	  			// setFont refreshes the metrics and repaints; the component is then sized to the
	  			// grid exactly, e.g. 80 columns of 9 pixels make it 720 wide.
	  			setFont(normalFont);
    		    fm = getFontMetrics(normalFont);
				charWidth = fm.charWidth('@');
		  		charHeight = fm.getHeight();
				charDescent = fm.getDescent();
	  			h = buffer.height*charHeight;
	  			w = buffer.width*charWidth;
    			break;
    		}
    		case RESIZE_SCREEN:
    		{
    			// Rows and columns come from the pixel size: 800 by 480 with 10 by 20 cells gives
    			// 80 by 24.
    			buffer.height = h/charHeight;
    			buffer.setScreenSize(w/charWidth, buffer.height);
    			break;
    		}
    	}
        buffer.getTerminal().updateDebug("Display changed to charWidth= "+charWidth+", charHeight= "+charHeight+", charDescent= "+charDescent, 0);
    	super.setBounds(x, y, w, h);
    	// Dropping the image makes the next paint build one at the new size.
    	savedImage = null;
    	// will update the screen as well
    	// reset buffers
    	buffer.markRefresh(0, buffer.height);
    	// Runs after all rows are marked for refresh, and the terminal's local edit position is
    	// updated for the new layout.
    	buffer.getTerminal().updateLocalEditPosition();
    }  
    
/**
 * Does not repaint; the old highlight stays until its rows are redrawn.
 */
public void clearSelection() {
	// on the window's top row, where keyPressed's synthetic release lands
	selectBegin = new Point(0, buffer.windowBase);
	selectEnd = new Point(0, buffer.windowBase);
	selection = null;
}

/**
 * Returns the font in use, which after fitting in setBounds can differ from the one passed to
 * setFont.
 */
public Font getFont() {
  return normalFont;
}

/**
 * A zero colour attribute keeps the component's colour; a non-zero one minus 48 indexes color, so
 * 49 picks color[1] and 64 picks color[16]. drawFont is always normalFont.
 */
public void getColorsFont(String[] Attr) {
	fg = getForeground();
	bg = getBackground();
	if (Integer.parseInt( Attr[1]) != 0) {
		fg = color[Integer.parseInt( Attr[1])-48];
	};
	if (Integer.parseInt( Attr[2]) != 0) {
		bg = color[Integer.parseInt( Attr[2])-48];
	};
	drawFont = normalFont;
    // if inverse and no fg colour set, use the inverse colour or else swap fg and bg
    if (( Integer.parseInt( Attr[3]) != 0 ) && ( Integer.parseInt( Attr[1])==0))
    {
        // Inverse applies only when no explicit foreground is set: it uses the inverse colour when
        // one is set, otherwise fg and bg are swapped.
        if (color[COLOR_INVERT] != null) {
            fg = color[COLOR_INVERT];
        } else {
        		Color swap = bg;
        		bg = fg;
        		fg = swap;
        }
    }
}

public String getSelection()
{
    return this.selection;
}


    /**
     * Computed from the grid and the border, not from the real bounds; code that needs the real
     * bounds calls super.getSize().
     */
    public Dimension getSize()
    {
    	int xborder = 0;
    	int yborder = 0;
    	if (this.insets !=null) {
    		xborder = this.insets.left+this.insets.right;
    		yborder = this.insets.top+this.insets.bottom;
    	}
    	return new Dimension(buffer.width * charWidth+xborder, buffer.height * charHeight+yborder);
    }
    
    public Dimension getPreferredSize() {
    	return getSize();
    }
    
    
    /**
     * Returns null when no border is set.
     */
    public Insets getInsets()
    {
        return insets;
    }

public void mouseEntered(MouseEvent e) {
}

public void mouseExited(MouseEvent e) {
}

public void mouseMoved(MouseEvent e) {
}

public void mousePressed(MouseEvent e) {
	// Linux reports the popup trigger on the press.
	showPopup(e);
	// start new selection
	int xoffset = (super.getSize().width-((buffer.width*charWidth)))/2;
	int yoffset = (super.getSize().height-((buffer.height*charHeight)))/2;
	// Only a button-1 press with no other modifier starts a selection, since the modifiers must
	// equal BUTTON1_MASK exactly.
	if (e.getModifiers() == MouseEvent.BUTTON1_MASK) {
		// clear the screen
		clearSelection();
		// add it to the cursor pos
		selectBegin.x = (e.getX()-xoffset)/charWidth;
		// With xoffset 10, charWidth 10 and x 55 the column is 4; with yoffset 5, charHeight 20
		// and y 45 the row is 2 plus windowBase.
		selectBegin.y = (e.getY()-yoffset)/charHeight+buffer.windowBase;
		selectEnd.x = selectBegin.x;
		selectEnd.y = selectBegin.y;
	}
}

public void mouseReleased(MouseEvent e) {
	// The popup is checked on release too, where other platforms report the popup trigger.
	if (e.isPopupTrigger()) {
		showPopup(e);
	}
	int xoffset = (super.getSize().width-((buffer.width*charWidth)))/2;
	int yoffset = (super.getSize().height-((buffer.height*charHeight)))/2;
	// The final drag update runs first, so the end point matches the release position.
	if (e.getModifiers() == MouseEvent.BUTTON1_MASK) {
		mouseDragged(e); 
		// mouse released - finish selection
		if ((selectBegin.x==selectEnd.x) && (selectBegin.y==selectEnd.y)) {
			// no movement
			for (int t=0; t<buffer.update.length; t++) {
				buffer.update[t]=true;
			}
			redraw();
			return;
		}
		// now check things like if at end of screen
		if (selectEnd.x<0) {
			// Keeps the end point inside the buffer; a column may equal the row length.
			selectEnd.x = 0;
		}
		if (selectEnd.y<0) {
			selectEnd.y = 0;
		}	
		if (selectEnd.y >= buffer.charArray.length) {
			selectEnd.y = buffer.charArray.length-1;
		}
		if (selectEnd.x > buffer.charArray[0].length) {
			selectEnd.x = buffer.charArray[0].length;
		}
		
		// get chars selected
		
		// read selection works out which char is first/last based on begin/end
		readSelection();
		
		// trim the selection
		this.selection = this.selection.trim();
		// An all-whitespace selection becomes null, which keeps Copy disabled.
		if (this.selection.length() == 0) {
			this.selection = null;
		}
	}
}


	/**
	 * Orders the two points so reading goes from the earlier one to the later one and joins rows
	 * with "\n". On 80 columns, begin (5,10) and end (2,12) read row 10 from column 5 to 79, row 11 from 0 to 79
	 * and row 12 from 0 to 2, each end inclusive.
	 */
	public void readSelection()
	{
		this.selection = "";
		int firstRow = 0;
		int lastRow = 0;
		Point firstChar = new Point(0,0);
		Point lastChar = new Point(0,0);
		Point begin = selectBegin;
		Point end  = selectEnd;
        // numRows is only read when both points share a row.
        int numRows = Math.abs(begin.y - end.y);
		  if (numRows==0) {
			  // characters are on same line
			  numRows=1;
		  }
        if (begin.y > end.y)
        {
				firstRow = end.y;
				lastRow = begin.y;
				firstChar =  new Point(end.x, end.y);
				lastChar =  new Point(begin.x, begin.y);
            
        }
        else
        {
            if (begin.y < end.y)
            {
                firstRow = begin.y;
					 lastRow = end.y;
					 firstChar =  new Point(begin.x, begin.y);
					 lastChar =  new Point(end.x, end.y);
            }
            else
            {
                if (numRows == 1)
                {
                    // if here the "selection" starts and ends on the same line
                    firstRow = begin.y;
						  lastRow = begin.y;
                    if (begin.x > end.x)
                    {
                           firstChar =  new Point(end.x, end.y);
							  lastChar =  new Point(begin.x, begin.y);
                    }
                    else
                    {
                        if (begin.x < end.x)
                        {
                           	firstChar =  new Point(begin.x, begin.y);
								lastChar =  new Point(end.x, end.y);
                        }
                        else if (begin.x == end.x)
							{
                    // Begin and end on the same cell select that one character.
                    this.selection = String.valueOf(buffer.getChar(begin.x, begin.y));
								return;
	                    }
   	             }
        	    }
	        }
		  }
		// Every row except the last is read through its last column.
		int endCol = buffer.width - 1;
		for (int row=firstRow; row<=lastRow; row++) {
			if (row!=firstRow) {
				firstChar = new Point(0,row);
			}
			if (row==lastRow) {
				endCol = lastChar.x;
			}
			for (int col=firstChar.x; col<=endCol; col++) {
		   	this.selection = this.selection+String.valueOf(buffer.getChar(col, row));
			}
			if (row != lastRow) {
				this.selection += "\n";
			}
		}
	} 
   	    
private void showPopup(MouseEvent e) {
    if (!e.isPopupTrigger()) {
        return;
    } 
    //  Set the options.
    if (this.selection == null) {
    	copy.setEnabled(false);
    } else {
    	copy.setEnabled(true);
    }
    // Copy is enabled only when a selection exists; Paste follows the terminal's isPasteAvailable.
    paste.setEnabled(buffer.getTerminal().isPasteAvailable());
    //  Show the menu.
    popup.show(e.getComponent(), e.getX(), e.getY());
} 
    

/**
 * Only a drag with button 1 alone is used; the point is converted to a column and an absolute row
 * as in mousePressed.
 */
public void mouseDragged(MouseEvent evt) {
	if (evt.getModifiers() != MouseEvent.BUTTON1_MASK) {
		return;
	}
	// need to update selection
	int xoffset = (super.getSize().width-((buffer.width*charWidth)))/2;
	int yoffset = (super.getSize().height-((buffer.height*charHeight)))/2;
	int x = (evt.getX()-xoffset)/charWidth;
	int y = (evt.getY()-yoffset)/charHeight+buffer.windowBase;
	int oldx = selectEnd.x;
	int oldy = selectEnd.y;
	// A point at or above and left of the begin point moves the begin point: begin (10,5) dragged
	// to (8,5) becomes (8,5) while the end stays.
	if ((x<=selectBegin.x) && (y<=selectBegin.y)) {
		// reversal of selection
		selectBegin.x = x;
		selectBegin.y = y;	
	} else {
		selectEnd.x = x;
		selectEnd.y = y;
	}
	// only refresh if the selection has changed
	// this is to reduce flickering caused by lots of redrawing
	if ((oldx != x) || (oldy != y)) {
		// Every row is flagged because the highlight may have moved off any row.
		for (int t=0; t<buffer.update.length; t++) {
			buffer.update[t]=true;
		}
		redraw();	
	}
}

/**
 * Dispatches on the action commands set in setupPopupMenu; the terminal does the clipboard work.
 */
public void actionPerformed(ActionEvent e) {
    // handle the popup menu items
      if(e.getActionCommand().toString().equals("Copy")) {
    	  buffer.getTerminal().copyToClipBoard();	
      }
      if(e.getActionCommand().toString().equals("Paste")) {
    	  buffer.getTerminal().pasteFromClipBoard(); 
      }
}


/**
 * Every click asks for focus so later keys reach this component.
 */
public void mouseClicked(MouseEvent e) {
    this.requestFocusInWindow();
    this.requestFocus();
    // With mouse reporting on, the click goes to the buffer with button, click count and a clamped
    // screen cell (no windowBase added).
    if ((buffer!=null) && (buffer instanceof ITerminalInput)) {
    	if (mouseActive) {
    		((ITerminalInput) buffer).mouseClicked(e.getButton(), e.getClickCount(), getCharPoint(e.getPoint()));
    	}	
    }
}


/**
 * The constructor's addMouseMotionListener(this) and addKeyListener(this) land in these overrides
 * and become part of the private chains.
 */
public void addMouseMotionListener(MouseMotionListener listener) {
	mouseMotionListener = AWTEventMulticaster.add(mouseMotionListener, listener);
	this.enableEvents(AWTEvent.MOUSE_MOTION_EVENT_MASK);
}

public void removeMouseMotionListener(MouseMotionListener listener) {
	mouseMotionListener = AWTEventMulticaster.remove(mouseMotionListener, listener);
}

public void addMouseWheelListener(MouseWheelListener listener) {
	mouseWheelListener = AWTEventMulticaster.add(mouseWheelListener, listener);
	this.enableEvents(AWTEvent.MOUSE_WHEEL_EVENT_MASK);
}

public void removeMouseWheelListener(MouseWheelListener listener) {
	mouseWheelListener = AWTEventMulticaster.remove(mouseWheelListener, listener);
}

public void addKeyListener(KeyListener listener) {
	keyListener = AWTEventMulticaster.add(keyListener, listener);
	this.enableEvents(AWTEvent.KEY_EVENT_MASK);
}

public void removeKeyListener(KeyListener listener) {
	keyListener = AWTEventMulticaster.remove(keyListener, listener);
}

// dispatch key events to our own listener list
public void processKeyEvent(KeyEvent evt) {
	// Dispatches to the private chain first and then leaves the rest to Component's own
	// processing.
	if (keyListener != null) {
		switch (evt.getID()) {       		
			case KeyEvent.KEY_PRESSED: keyListener.keyPressed(evt); break;
			case KeyEvent.KEY_RELEASED: keyListener.keyReleased(evt); break;
			case KeyEvent.KEY_TYPED: keyListener.keyTyped(evt);break;
		}
	} 
	super.processKeyEvent(evt);
}

public void keyTyped(KeyEvent e) {
	// ignore delete, tab and escape
	if (e.getKeyChar() == 127) {
		// These three characters are never passed to the buffer's keyTyped.
		return;
	}
	if (e.getKeyChar() == 9) {
		return;
	}  
	if (e.getKeyChar() == 27) {
		return;
	}
	if ((buffer!=null) && (buffer instanceof ITerminalInput)) {
		((ITerminalInput) buffer).keyTyped(e);
	}
}

public void keyPressed(KeyEvent e) {
	// The cursor stays solid while typing; keyReleased restarts the blink 400 ms later.
	timer.stop();
	if (selection != null) {
		// we always clear the selection on a key press
		clearSelection();	
		// A synthetic button-1 release is dispatched so the release handling runs against the
		// cleared selection points.
		MouseEvent evt = new MouseEvent(this, MouseEvent.MOUSE_RELEASED, 0, MouseEvent.BUTTON1_MASK, 0, 0, 1, false, MouseEvent.BUTTON1);
		this.dispatchEvent(evt);
	}	

	if ((buffer!=null) && (buffer instanceof ITerminalInput)) {
		((ITerminalInput) buffer).keyPressed(e);
	}

	// consume the copy key (Ctrl+C)
	if ((e.getKeyCode() == KeyEvent.VK_C) && (e.isControlDown())) {
		// Ctrl+C is consumed only after the buffer has seen it.
		e.consume();
	}
}

public void keyReleased(KeyEvent e) {
	restartTimer.start();
}


public void addFocusListener(FocusListener listener) {
	focusListener = AWTEventMulticaster.add(focusListener, listener);
}

public void removeFocusListener(FocusListener listener) {
  focusListener = AWTEventMulticaster.remove(focusListener, listener);
}

/**
 * FOCUS_GAINED and FOCUS_LOST go to the private chain built by addFocusListener.
 */
public void processFocusEvent(FocusEvent evt) {
	if (focusListener != null) {
		  switch (evt.getID()) { 
			  case FocusEvent.FOCUS_GAINED: focusListener.focusGained(evt);break;
			  case FocusEvent.FOCUS_LOST: focusListener.focusLost(evt); break;
	     	}
	   super.processFocusEvent(evt);
	}
}

/**
 * When any mouse listener is registered, events go straight to this class's own handlers, then to
 * Component's processMouseEvent.
 */
public void processMouseListener(MouseEvent evt) {
	if (getMouseListeners().length>0) {
		switch (evt.getID()) { 
			case MouseEvent.MOUSE_CLICKED: mouseClicked(evt); break;
			case MouseEvent.MOUSE_PRESSED: mousePressed(evt); break;
			case MouseEvent.MOUSE_RELEASED: mouseReleased(evt); break;
			case MouseEvent.MOUSE_ENTERED:mouseEntered(evt);break;
			case MouseEvent.MOUSE_EXITED:mouseExited(evt); break;
		}
	}
   super.processMouseEvent(evt);
}

/**
 * MOUSE_WHEEL events go to the private chain, which holds this component only while updateMouse
 * has reporting on.
 */
public void processMouseWheelEvent(MouseWheelEvent evt) {
	if (mouseWheelListener != null) {
		 switch (evt.getID()) {
				 case MouseEvent.MOUSE_WHEEL: mouseWheelListener.mouseWheelMoved(evt); break;
		 }
	 }
  super.processMouseWheelEvent(evt);
}

public void processMouseMotionEvent(MouseEvent evt) {
	if (mouseMotionListener != null) {
		switch (evt.getID()) { 
			case MouseEvent.MOUSE_MOVED: mouseMotionListener.mouseMoved(evt); break;
          case MouseEvent.MOUSE_DRAGGED: mouseMotionListener.mouseDragged(evt); break;
         }
      super.processMouseMotionEvent(evt);
	}
}

public void mouseWheelMoved(MouseWheelEvent e) {
	if ((buffer!=null) && (buffer instanceof ITerminalInput)) {
		// Only unit scrolling is passed on: a negative rotation is sent as 3, any other as 2, with
		// the scroll amount.
		if (mouseActive && (e.getScrollType()==MouseWheelEvent.WHEEL_UNIT_SCROLL)) {		// only pass unit scrolling to terminal
			int direction = e.getWheelRotation();
			int passDirection = 2;
			if (direction < 0) {
				passDirection = 3;
			}
			((ITerminalInput) buffer).mouseWheelMoved(passDirection,e.getScrollAmount());
		
		}
	}
}

// mouse terminal handling addition here
public void updateMouse (String value)
{
 	// we should check to see if the mouse reporting mode has changed
	if (mouseActive && value.equals("0"))
	{
		// mouse reporting off
		removeMouseWheelListener(mouseWheelListener);
		// Only the exact strings "0" and "1" change the mode, and the mouseActive guard means
		// repeating a value does nothing, so this component is never added to the wheel chain
		// twice.
		mouseActive = false;
	}	
	if (!mouseActive && value.equals("1"))
	{
		// mouse reporting on
		addMouseWheelListener(this);
		mouseActive = true;
	}
}

/**
 * Returns a screen cell clamped into the grid, without windowBase, unlike the selection points.
 */
public Point getCharPoint(Point evtpt)
{
	// get a point based on the mouse position
	Point charPos = new Point(0,0);
	int xoffset = (super.getSize().width-((buffer.width*charWidth)))/2;
	int yoffset = (super.getSize().height-((buffer.height*charHeight)))/2;
	charPos.x = (evtpt.x-xoffset)/charWidth;
	if (charPos.x<0) {
		charPos.x = 0;
	}
	if (charPos.x>=buffer.width) {
		charPos.x = buffer.width-1;
	}
	// With yoffset 5, charHeight 20 and y 45 the row is 2; a point below the grid is clamped to
	// height-1.
	charPos.y = (evtpt.y-yoffset)/charHeight;
	if (charPos.y<0) {
		charPos.y = 0;
	}
	if (charPos.y>=buffer.height) {
		charPos.y = buffer.height-1;
	}
	return charPos;
}

/**
 * The reverse of getCharPoint: the top-left pixel of the cell, clamped into the component's real
 * bounds.
 */
public Point getScreenPoint(int x, int y)
{
	Point screenPos = new Point(0,0);
	// convert a character position to a pixel position on screen
	int xoffset = (super.getSize().width-((buffer.width*charWidth)))/2;
	int yoffset = (super.getSize().height-((buffer.height*charHeight)))/2;
	screenPos.x = (x*charWidth)+xoffset;
	if (screenPos.x<0) {
		screenPos.x = 0;
	}
	if (screenPos.x>=super.getSize().width) {
		screenPos.x = super.getSize().width-1;
	} 
	screenPos.y = (y*charHeight)+yoffset;
	if (screenPos.y<0) {
		screenPos.y = 0;
	}
	if (screenPos.y>=super.getSize().height) {
		screenPos.y = super.getSize().height-1;
	} 
	return screenPos;
}
/**
 * Each tick flips shouldDraw to pick the cursor colour, and redraw runs with blinkRedraw set so
 * only the cursor is drawn.
 */
Action updateCursorAction = new AbstractAction() {
	public void actionPerformed(ActionEvent e) {
		blinkRedraw = true;
		shouldDraw = !shouldDraw;
		if (shouldDraw) {
			blinkColor = cursorColorBG;
			redraw();
		} else {
			blinkColor = cursorColorFG;
			redraw();
		}
		blinkRedraw = false;
	}
};

/**
 * The restart timer stops itself after its first firing, so the blink is restarted once per key
 * release.
 */
Action startBlink = new AbstractAction() {      
	public void actionPerformed(ActionEvent e) {
		timer.start();
		restartTimer.stop();
	}
};
}
