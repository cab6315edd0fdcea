/*
 * Tests the terminal's input handling by feeding key, mouse and wheel events straight into the
 * display and checking the bytes the raw host receives. Screen codes written with put set up each
 * case first. The class-wide setup connects once, so every test shares one host connection and one
 * display. Tests that change screen size or properties either restore them or overwrite them in
 * place. The event factories place their points with getScreenPoint, so every position is given as
 * a grid column and row rather than in pixels.
 */
package galreno.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** Keyboard, selection and paste, mouse, local edit and buttons, title, web browse. */
public class InputTest extends WindowTestBase {
    /**
     * ESC starts each screen code written with put, and DEL opens the mouse and button reports
     * that the host is expected to receive.
     */
    private static final String ESC = "\033", DEL = "\177";
    private static SwingTerminal display;

    @BeforeClass
    public static void connect() throws Exception {
        // connectRaw must run before the display is read, because display is taken from the
        // terminal it connects.
        host = connectRaw();
        display = terminal.displayObject;
    }

    /**
     * Events carry no modifiers, so each key arrives unshifted.
     */
    private static KeyEvent key(int id, int code, char c) {
        return new KeyEvent(display, id, System.currentTimeMillis(), 0, code, c);
    }

    private static void press(int code) {
        display.processKeyEvent(key(KeyEvent.KEY_PRESSED, code, KeyEvent.CHAR_UNDEFINED));
    }

    /**
     * Offsets the point by 2 pixels each way so it falls inside the cell rather than on its
     * top-left edge. The click count is 1 and the button is always BUTTON1, even when the
     * modifiers name button 3.
     */
    private static MouseEvent mouse(int id, int modifiers, int col, int row, boolean popup) {
        Point p = display.getScreenPoint(col, row);
        return new MouseEvent(display, id, System.currentTimeMillis(), modifiers, p.x + 2, p.y + 2, 1, popup,
                MouseEvent.BUTTON1);
    }

    /** Whether row 23 of the grid lies inside the layered pane that shows the display. */
    private static boolean lastRowShows() {
        // Row height comes from the gap between rows 22 and 23. With the top of row 23 at 460 in
        // the parent and 20-pixel rows, the check passes only if the parent is at least 480 high.
        Point top = SwingUtilities.convertPoint(display, display.getScreenPoint(0, 23), display.getParent());
        int rowHeight = display.getScreenPoint(0, 23).y - display.getScreenPoint(0, 22).y;
        return top.y >= 0 && top.y + rowHeight <= display.getParent().getHeight();
    }

    @Test
    public void keysReachTheHost() throws Exception {
        int[] codes = { KeyEvent.VK_UP, KeyEvent.VK_DOWN, KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT, KeyEvent.VK_HOME,
                KeyEvent.VK_END, KeyEvent.VK_ENTER, KeyEvent.VK_PAGE_UP, KeyEvent.VK_TAB, KeyEvent.VK_ESCAPE,
                KeyEvent.VK_DELETE };
        // Presses use CHAR_UNDEFINED, so only the key code decides what is sent. The typed 'q'
        // then follows as a plain character.
        for (int code : codes)
            press(code);
        display.processKeyEvent(key(KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, 'q'));
        // The expected bytes are the codes for the keys in press order, with the typed q last.
        host.expect("\013\n\025\014\036\027\r\n\034\t\033\017q");

        // After this code is written, pressing F12 must send exactly "hello" to the host.
        put(ESC + "zKhello" + DEL);
        press(KeyEvent.VK_F12);
        host.expect("hello");
    }

    @Test
    public void dragSelectsScreenTextAndPasteSendsClipboard() throws Exception {
        // Clears the screen and moves to row 4, column 0, since the position code takes 32 plus
        // row and then 32 plus column. Dragging from column 0 to column 8 must then select the
        // nine characters "select me".
        put(ESC + "*" + ESC + "=" + (char) (32 + 4) + " " + "select me please");
        display.dispatchEvent(mouse(MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON1_MASK, 0, 4, false));
        display.dispatchEvent(mouse(MouseEvent.MOUSE_DRAGGED, InputEvent.BUTTON1_MASK, 8, 4, false));
        display.dispatchEvent(mouse(MouseEvent.MOUSE_RELEASED, InputEvent.BUTTON1_MASK, 8, 4, false));
        assertEquals("select me", terminal.displayObject.getSelection());
        // A 100-column screen lets "wide" start at column 90. A press at column 88 of row 4 and a
        // release at column 3 of row 5 then span a line break, and the pattern allows trailing
        // spaces before the newline. The finally block restores 80 columns for the other tests.
        terminal.emulationObject.setScreenSize(100, 24);
        try {
            put(ESC + "*" + ESC + "=" + (char) (32 + 4) + (char) (32 + 90) + "wide" + ESC + "=" + (char) (32 + 5) + " next");
            display.dispatchEvent(mouse(MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON1_MASK, 88, 4, false));
            display.dispatchEvent(mouse(MouseEvent.MOUSE_RELEASED, InputEvent.BUTTON1_MASK, 3, 5, false));
            assertTrue(terminal.displayObject.getSelection().matches("wide *\nnext"));
        } finally {
            terminal.emulationObject.setScreenSize(80, 24);
        }

        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("pasted text"), null);
        // The press and the menu click run on the event thread and wait there, so the popup is
        // open and the paste is done before the assertions.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                display.dispatchEvent(mouse(MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON3_MASK, 1, 1, true));
            }
        });
        assertTrue(display.popup.isVisible());
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                display.paste.doClick();
            }
        });
        host.expect("pasted text");
    }

    @Test
    public void mouseReportingSendsClicksAndWheel() throws Exception {
        terminal.properties.put("mouse", "1");
        put(ESC + "m1");
        waitFor("row 23 to show", InputTest::lastRowShows);
        display.dispatchEvent(mouse(MouseEvent.MOUSE_CLICKED, InputEvent.BUTTON1_MASK, 5, 23, false));
        // A click report is DEL, "1", then the column and the row each plus 32: column 5, row 23
        // gives the characters 37 and 55.
        host.expect(DEL + "1" + (char) (32 + 5) + (char) (32 + 23));
        Point p = display.getScreenPoint(5, 3);
        display.dispatchEvent(new MouseWheelEvent(display, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(), 0, p.x,
                p.y, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, -1));
        // One wheel notch up at column 5, row 3 must send DEL followed by "33".
        host.expect(DEL + "33");

        // With reporting off, the click must send nothing. The title code and the sleep give any
        // stray report time to arrive before received is checked.
        put(ESC + "m0");
        display.dispatchEvent(mouse(MouseEvent.MOUSE_CLICKED, InputEvent.BUTTON1_MASK, 5, 3, false));
        put(ESC + "FTmarker\032");
        Thread.sleep(300);
        assertEquals("", host.received());
    }

    @Test
    public void localEditFieldAndButtons() throws Exception {
        // Local edit needs both this property and the screen codes. The field must open at column
        // 5, row 3 holding abc.
        terminal.properties.put("localEdit", "1");
        put(ESC + "FLRMON\032" + ESC + "FL10;5;3;0;abc\032");
        // flushEvents lets the event thread place and fill the field before it is checked.
        flushEvents();
        assertTrue(terminal.txtLocal.isVisible());
        assertEquals("abc", new String(terminal.txtLocal.getPassword()));
        assertEquals(SwingUtilities.convertPoint(display, display.getScreenPoint(5, 3), terminal.txtLocal.getParent()),
                terminal.txtLocal.getLocation());
        // The listeners are called directly, so Enter is handled without the field needing focus.
        for (KeyListener listener : terminal.txtLocal.getKeyListeners())
            listener.keyPressed(new KeyEvent(terminal.txtLocal, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
                    KeyEvent.VK_ENTER, '\n'));
        host.expect("\r\001\002\001");

        put(ESC + "FLBUT;One\u00fdTwo\032");
        final ButtonPanel panel = (ButtonPanel) terminal.getButtonPanel();
        assertNotNull(panel);
        assertEquals(2, panel.getComponentCount());
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                for (Component button : panel.getComponents())
                    if (((JButton) button).getText().equals("Two"))
                        ((JButton) button).doClick();
            }
        });
        // Clicking "Two" sends DEL, "9", the label, then DEL.
        host.expect(DEL + "9Two" + DEL);
        // The buttons must not cover the last grid row.
        waitFor("row 23 to show above the buttons", InputTest::lastRowShows);

        // A second button code must replace the first set: across all ButtonPanel children only
        // one button remains.
        put(ESC + "FLBUT;OnlyOne\032");
        flushEvents();
        int panels = 0;
        for (Component child : terminal.getComponents())
            if (child instanceof ButtonPanel)
                panels += ((ButtonPanel) child).getComponentCount();
        assertEquals(1, panels);

        put(ESC + "FLRMON\032");
        // Calls the emulation directly in remote mode. The click at point (2,2) is reported as two
        // characters 34, which is 32 plus 2. The wheel call (3,7) shows up as DEL "37".
        terminal.emulationObject.mouseClicked(1, 1, new Point(2, 2));
        terminal.emulationObject.processKeyStroke(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_ENTER, '\n'), false);
        terminal.emulationObject.mouseWheelMoved(3, 7);
        put(ESC + "FLMSG\032");
        waitFor("click, then Enter sent with the wheel", () -> host.received().matches("(?s).*" + DEL + "1\"\".*\002" + DEL + "37.*"));
        // Clearing keeps these bytes from matching the next expectation.
        host.clear();

        put(ESC + "FLRMOFF\032" + ESC + "FLMSG\032");
        host.expect("0\0010\001");
    }

    @Test
    public void titleSetsWindowStatusAndTab() throws Exception {
        put(ESC + "FTName\032");
        flushEvents();
        // The window title is the screen's title after a fixed "GalreNo - " prefix. The tab title
        // may be set later, so the test waits for it.
        assertEquals("GalreNo - Name", window.getTitle());
        waitFor("tab title", new Callable<Boolean>() {
            public Boolean call() {
                return window.getTerminal() == terminal && "Name".equals(
                        ((javax.swing.JTabbedPane) terminal.getParent()).getTitleAt(0));
            }
        });
    }

    @Test
    public void webBrowseIsTakenWhole() throws Exception {
        // Uses host.send rather than put, so the code passes through the connection's reading. The
        // browse code and its URL must be consumed whole, leaving only "after" on row 0. Where the
        // desktop can't browse, an Error dialog appears and is closed so the test can continue.
        host.send(ESC + "*" + ESC + "FRlocalhost/page\032after");
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
            close(dialog("Error"));
        waitFor("text after the code", new Callable<Boolean>() {
            public Boolean call() {
                return row(0).trim().equals("after");
            }
        });
    }
}
