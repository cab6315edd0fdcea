/*
 * Checks the screen codes and the painting of the grid. It writes codes with put and reads back
 * screen rows, the emulation's buffers and a rendered image. The connection opens once for the
 * class. Each test starts from a cleared screen because the @Before method writes the clear code.
 */
package galreno.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The Wyse 50 screen codes and drawing the grid. */
public class ScreenTest extends WindowTestBase {
    private static final String ESC = "\033";

    @BeforeClass
    public static void connect() throws Exception {
        host = connectRaw();
    }

    @Before
    public void clear() {
        put(ESC + "*");
    }

    /**
     * Builds the cursor address code: ESC "=" followed by row and column, each plus 32. For
     * example, at(2,5) yields the characters 34 and 37.
     */
    private static String at(int row, int col) {
        return ESC + "=" + (char) (32 + row) + (char) (32 + col);
    }

    @Test
    public void positionsAndClears() {
        put(at(2, 5) + "Hello" + at(3, 0) + "World");
        assertTrue(row(2).startsWith("     Hello"));
        assertTrue(row(3).startsWith("World"));
        // Erasing from column 7 keeps "     He" and blanks the rest of row 2.
        put(at(2, 7) + ESC + "t");
        assertEquals("     He", row(2).substring(0, 7));
        assertEquals("", row(2).substring(7).trim());
        // ESC Y at row 3, column 2 clears to the end of the screen: row 3 keeps "Wo" and row 4
        // goes blank.
        put(at(4, 0) + "Below" + at(3, 2) + ESC + "Y");
        assertEquals("Wo", row(3).trim());
        assertEquals("", row(4).trim());
        // X overwrites b after the backspace. After the movement codes, Y, Z and W must land on
        // row 5 at columns 7, 9 and 0.
        put(at(6, 5) + "ab\bX\013Y\014Z\036W");
        assertEquals("     aX", row(6).substring(0, 7));
        assertEquals("W      Y Z", row(5).substring(0, 10));
        // The \032 written after "more" must blank the whole screen, including rows 5 and 2.
        put(at(5, 0) + "more\032");
        assertEquals("", row(5).trim());
        assertEquals("", row(2).trim());
    }

    @Test
    public void insertsAndDeletesLinesAndCharacters() {
        put(at(0, 0) + "one" + at(1, 0) + "two");
        // ESC E inserts a blank line at row 1 and pushes "two" down to row 2. ESC R then deletes
        // the blank line again.
        put(at(1, 0) + ESC + "E");
        assertEquals("", row(1).trim());
        assertEquals("two", row(2).trim());
        put(ESC + "R");
        assertEquals("two", row(1).trim());
        // ESC Q at column 1 inserts a space, turning "one" into "o ne". Two ESC W deletes then
        // remove the space and the n, leaving "oe".
        put(at(0, 1) + ESC + "Q");
        assertEquals("o ne", row(0).trim());
        put(ESC + "W" + ESC + "W");
        assertEquals("oe", row(0).trim());
        // ESC C with count 32+2 advances two columns, so X lands at column 2. From column 78, "ok"
        // must run past the row end, with 'k' starting row 3.
        put(at(1, 0) + ESC + "C" + (char) (32 + 2) + "X");
        assertEquals("  X", row(1).substring(0, 3));
        put(at(2, 78) + ESC + "C" + (char) (32 + 5) + "ok");
        assertTrue(row(3).startsWith("k"));

        // With these parameter characters, ESC h must shift row 2 one cell to the right while
        // leaving row 3 unchanged.
        put(ESC + "*" + at(2, 0) + "abc" + at(3, 0) + "xyz" + ESC + "h" + (char) 32 + (char) 34 + (char) 36 + (char) 33 + "1"
                + (char) 33 + "0");
        assertEquals(" abc", row(2).substring(0, 4));
        assertEquals("xyz", row(3).trim());
    }

    @Test
    public void drawsBoxAndGraphicsCharacters() {
        // Bytes 201, 205 and 196 map to the double corner, double horizontal and single horizontal
        // box characters. ESC H 2 draws a single corner. After ESC H \002 a ':' draws a horizontal
        // line, and after ESC H \003 the next ':' stays a colon.
        put(at(0, 0) + (char) 201 + (char) 205 + (char) 196 + ESC + "H2" + ESC + "H\002:" + ESC + "H\003:");
        assertEquals("\u2554\u2550\u2500\u250c\u2500:", row(0).trim());
        // ESC Z must draw a single-line box with corners at row 2, column 1 and row 4, column 5.
        put(ESC + "Z" + (char) (32 + 1) + (char) (32 + 2) + (char) (33 + 4) + (char) (33 + 2) + "        ");
        assertEquals('\u250c', row(2).charAt(1));
        assertEquals('\u2500', row(2).charAt(3));
        assertEquals('\u2510', row(2).charAt(5));
        assertEquals('\u2502', row(3).charAt(1));
        assertEquals('\u2514', row(4).charAt(1));
        assertEquals('\u2518', row(4).charAt(5));
    }

    @Test
    public void savesRestoresScrollsAndWraps() {
        // ESC s0 saves the screen and ESC s1 brings it back after the clear.
        put(at(0, 0) + "saved" + ESC + "s0" + ESC + "*" + "other");
        assertEquals("other", row(0).trim());
        put(ESC + "s1");
        assertEquals("saved", row(0).trim());

        put(ESC + "*" + ESC + "G4" + "first" + ESC + "G0" + at(23, 0) + "\r");
        // Records the attribute that ESC G4 gave to "first", for comparison once that line sits in
        // the buffer.
        String reverse = terminal.emulationObject.charAttributes[0][0];
        put(ESC + "*" + "second" + at(23, 0) + "\r" + ESC + "*" + "third" + at(23, 0) + "\r");
        // After three screens, each ending with a return on row 23, the buffer holds their first
        // lines at rows 21, 22 and 23. Row 21 must keep the reverse attribute and row 22 must not,
        // so attributes move with their text.
        assertTrue(new String(terminal.emulationObject.bufferCharArray[21]).startsWith("first"));
        assertTrue(new String(terminal.emulationObject.bufferCharArray[22]).startsWith("second"));
        assertTrue(new String(terminal.emulationObject.bufferCharArray[23]).startsWith("third"));
        assertEquals(reverse, terminal.emulationObject.bufferAttributeArray[21][0]);
        assertNotEquals(reverse, terminal.emulationObject.bufferAttributeArray[22][0]);

        // A newline on the last row scrolls: "bottom" moves up to row 22 and row 23 is left blank.
        put(ESC + "*" + at(23, 0) + "bottom\r\n");
        assertEquals("bottom", row(22).trim());
        assertEquals("", row(23).trim());

        // 80 letters cycling a to z fill row 0 exactly, so "XY" must wrap to the start of row 1.
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < 80; i++)
            line.append((char) ('a' + i % 26));
        put(ESC + "*" + line + "XY");
        assertEquals(line.toString(), row(0));
        assertTrue(row(1).startsWith("XY"));
    }

    @Test
    public void paintsBoxCharactersToTheCellEdgesAndReverseText() throws Exception {
        SwingTerminal display = terminal.displayObject;
        // Places a horizontal line at column 10, a vertical line at column 11 and a reverse X at
        // column 12, all on row 5.
        put(at(5, 10) + (char) 196 + (char) 179 + ESC + "G4X" + ESC + "G0" + at(20, 0));
        BufferedImage image = new BufferedImage(display.getWidth(), display.getHeight(), BufferedImage.TYPE_INT_RGB);
        // On the event thread, as paints run, so a cursor blink tick can't cut the redraw short.
        SwingUtilities.invokeAndWait(() -> {
            // Setting refreshScreen before redraw makes it paint the cells into the image.
            terminal.emulationObject.refreshScreen = true;
            display.redraw(image.getGraphics());
        });

        // Cell size comes from integer division of the display size, e.g. 800 by 480 gives cells
        // 10 wide and 20 high.
        int cellWidth = display.getSize().width / 80, cellHeight = display.getSize().height / 24;
        Color background = (Color) terminal.properties.get("background");
        Color foreground = (Color) terminal.properties.get("foreground");
        Point horizontal = display.getScreenPoint(10, 5);
        int middle = horizontal.y + cellHeight / 2;
        // The horizontal line must reach both the first and the last pixel column of its cell at
        // mid height, while the cell's top-left pixel stays background.
        assertNotEquals(background.getRGB(), image.getRGB(horizontal.x, middle));
        assertNotEquals(background.getRGB(), image.getRGB(horizontal.x + cellWidth - 1, middle));
        assertEquals(background.getRGB(), image.getRGB(horizontal.x, horizontal.y));
        Point vertical = display.getScreenPoint(11, 5);
        int centre = vertical.x + cellWidth / 2;
        // The vertical line must touch both the top and the bottom pixel row of its cell.
        assertNotEquals(background.getRGB(), image.getRGB(centre, vertical.y));
        assertNotEquals(background.getRGB(), image.getRGB(centre, vertical.y + cellHeight - 1));
        Point reverse = display.getScreenPoint(12, 5);
        // The reverse cell's top-left pixel must be painted in the foreground colour.
        assertEquals(foreground.getRGB(), image.getRGB(reverse.x, reverse.y));
    }
}
