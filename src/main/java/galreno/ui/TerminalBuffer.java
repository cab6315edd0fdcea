package galreno.ui;

import java.util.Arrays;

import galreno.interfaces.ITerminalDisplay;

/**
 * The screen grid behind the emulation: a character and an attribute string for each cell, the
 * cursor, the rows that need drawing again and the scroll-back rows. A cell's attributes are seven
 * "~"-separated numbers; field 1 is the foreground, 2 the background, 3 inverse, 4 dim,
 * 5 underline and 6 invisible. Reads and writes outside the grid do nothing.
 */
public class TerminalBuffer {

    public static final String BLANK_ATTRIBUTES = "0~0~0~0~0~0~0";

    public int width, height;
    public int bufferSize;
    public int windowBase = 0;
    public int screenBase = 0;
    public int cursorX = 0, cursorY = 0;
    public int oldcursorX = 0, oldcursorY = 0;
    public int bufferCursor;
    public boolean showCursor = true;
    public boolean refreshScreen = true;
    public boolean[] update;
    public char[][] charArray;
    public String[][] charAttributes;
    public char[][] bufferCharArray;
    public String[][] bufferAttributeArray;
    public String GRID_ATTRIBUTES = BLANK_ATTRIBUTES;

    protected Terminal container;
    private ITerminalDisplay display;

    public TerminalBuffer(int width, int height, Terminal parent) {
        this.container = parent;
        setScreenSize(width, height);
        bufferCharArray = new char[height][width];
        bufferAttributeArray = new String[height][width];
        for (int row = 0; row < height; row++)
            fillBlank(bufferCharArray[row], bufferAttributeArray[row]);
        bufferCursor = height - 1;
        bufferSize = height;
    }

    public void setBufferSize(int size) {
        bufferSize = size;
    }

    public void setDisplay(ITerminalDisplay display) {
        this.display = display;
    }

    public Terminal getTerminal() {
        return container;
    }

    public int getColumns() {
        return width;
    }

    public int getRows() {
        return height;
    }

    private boolean onGrid(int x, int y) {
        return x >= 0 && y >= 0 && y < charArray.length && x < charArray[y].length;
    }

    public void putChar(int x, int y, char c, String attr) {
        if (!onGrid(x, y))
            return;
        charArray[y][x] = c;
        charAttributes[y][x] = attr;
        markRefresh(y, 1);
    }

    public char getChar(int x, int y) {
        return onGrid(x, y) ? charArray[y][x] : ' ';
    }

    public String getAttributes(int x, int y) {
        return onGrid(x, y) ? charAttributes[y][x] : BLANK_ATTRIBUTES;
    }

    public void deleteArea(int x, int y, int w, int h, char c, String attr) {
        for (int row = Math.max(y, 0); row < y + h && row < height; row++) {
            for (int col = Math.max(x, 0); col < x + w && col < width; col++) {
                charArray[row][col] = c;
                charAttributes[row][col] = attr;
            }
        }
        markRefresh(y, h);
    }

    private static void fillBlank(char[] chars, String[] attributes) {
        Arrays.fill(chars, ' ');
        Arrays.fill(attributes, BLANK_ATTRIBUTES);
    }

    private void blankRow(int row) {
        charArray[row] = new char[width];
        charAttributes[row] = new String[width];
        fillBlank(charArray[row], charAttributes[row]);
    }

    /** Moves the rows from y down by one; the last row is lost and row y becomes blank. */
    public void insertLine(int y) {
        if (y < 0 || y >= height)
            return;
        for (int row = height - 1; row > y; row--) {
            charArray[row] = charArray[row - 1];
            charAttributes[row] = charAttributes[row - 1];
        }
        blankRow(y);
        markRefresh(y, height - y);
    }

    /** Moves the rows below y up by one over row y; the last row becomes blank. */
    public void deleteLine(int y) {
        if (y < 0 || y >= height)
            return;
        for (int row = y; row < height - 1; row++) {
            charArray[row] = charArray[row + 1];
            charAttributes[row] = charAttributes[row + 1];
        }
        blankRow(height - 1);
        markRefresh(y, height - y);
    }

    /** Moves the rest of row y right by one from column x and puts c at x. */
    public void insertChar(int x, int y, char c, String attr) {
        if (!onGrid(x, y))
            return;
        System.arraycopy(charArray[y], x, charArray[y], x + 1, width - x - 1);
        System.arraycopy(charAttributes[y], x, charAttributes[y], x + 1, width - x - 1);
        putChar(x, y, c, attr);
    }

    /** Moves the rest of row y left by one over column x; the last column becomes blank. */
    public void deleteChar(int x, int y) {
        if (!onGrid(x, y))
            return;
        System.arraycopy(charArray[y], x + 1, charArray[y], x, width - x - 1);
        System.arraycopy(charAttributes[y], x + 1, charAttributes[y], x, width - x - 1);
        putChar(width - 1, y, ' ', BLANK_ATTRIBUTES);
    }

    /** Scrolls the screen one row up with a blank bottom row. */
    public void shuffleUp() {
        deleteLine(0);
    }

    public void setCursorPosition(int x, int y) {
        markRefresh(cursorY, 1);
        cursorX = Math.max(0, Math.min(x, width - 1));
        cursorY = Math.max(0, Math.min(y, height - 1));
        markRefresh(cursorY, 1);
    }

    public void markRefresh(int row, int count) {
        for (int i = Math.max(row, 0); i < row + count && i < update.length; i++)
            update[i] = true;
    }

    public void redraw() {
        if (display != null)
            display.redraw();
    }

    /** Keeps the window on rows that exist. */
    public void setWindowBase(int base) {
        windowBase = Math.max(0, Math.min(base, charArray.length - height));
        refreshScreen = true;
        redraw();
    }

    /** Makes the grid w columns by h rows, keeping what fits. */
    public void setScreenSize(int w, int h) {
        char[][] newChars = new char[h][w];
        String[][] newAttributes = new String[h][w];
        for (int row = 0; row < h; row++) {
            fillBlank(newChars[row], newAttributes[row]);
            if (charArray != null && row < charArray.length) {
                int keep = Math.min(w, charArray[row].length);
                System.arraycopy(charArray[row], 0, newChars[row], 0, keep);
                System.arraycopy(charAttributes[row], 0, newAttributes[row], 0, keep);
            }
        }
        width = w;
        height = h;
        charArray = newChars;
        charAttributes = newAttributes;
        update = new boolean[h];
        windowBase = 0;
        cursorX = Math.min(cursorX, w - 1);
        cursorY = Math.min(cursorY, h - 1);
        refreshScreen = true;
    }
}
