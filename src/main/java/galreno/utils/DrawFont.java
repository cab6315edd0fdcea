package galreno.utils;

import java.awt.Graphics;

/**
 * Draws the box-drawing, block and shade characters itself, scaled to the cell, so that boxes
 * join across cells whatever the font. Lines run from the cell's centre to the edges they name;
 * double lines are drawn as two.
 */
public class DrawFont {

    /**
     * For U+2550 to U+256C: the weight of the line to the top, right, bottom and left edge
     * (0 none, 1 single, 2 double).
     */
    private static final String[] DOUBLE_LINES = {
        "0202", "2020", "0210", "0120", "0220", "0012", "0021", "0022", "1200", "2100",
        "2200", "1002", "2001", "2002", "1210", "2120", "2220", "1012", "2021", "2022",
        "0212", "0121", "0222", "1202", "2101", "2202", "1212", "2121", "2222" };

    public boolean inSoftFont(char c) {
        return (c >= 0x2500 && c <= 0x256C) || c == 0x2588 || c == 0x258C || c == 0x2592;
    }

    /** The line weights to the top, right, bottom and left edge of a line character. */
    private String getLines(char c) {
        if (c >= 0x2550)
            return DOUBLE_LINES[c - 0x2550];
        if (c <= 0x2501 || c == 0x2504 || c == 0x2505 || c == 0x2508 || c == 0x2509 || c == 0x254C || c == 0x254D)
            return "0101";
        if (c <= 0x250B || c >= 0x254E)
            return "1010";
        if (c <= 0x250F)
            return "0110";
        if (c <= 0x2513)
            return "0011";
        if (c <= 0x2517)
            return "1100";
        if (c <= 0x251B)
            return "1001";
        if (c <= 0x2523)
            return "1110";
        if (c <= 0x252B)
            return "1011";
        if (c <= 0x2533)
            return "0111";
        if (c <= 0x253B)
            return "1101";
        return "1111";
    }

    public void drawChar(Graphics g, char c, int x, int y, int w, int h) {
        if (c == 0x2588) {
            g.fillRect(x, y, w, h);
            return;
        }
        if (c == 0x258C) {
            g.fillRect(x, y, w / 2, h);
            return;
        }
        if (c == 0x2592) {
            for (int row = 0; row < h; row++)
                for (int col = row % 2; col < w; col += 2)
                    g.fillRect(x + col, y + row, 1, 1);
            return;
        }
        if (!inSoftFont(c))
            return;
        String lines = getLines(c);
        int cx = x + w / 2;
        int cy = y + h / 2;
        int gap = Math.max(1, Math.min(w, h) / 6);
        for (int side = 0; side < 4; side++) {
            int weight = lines.charAt(side) - '0';
            int[] offsets = weight == 2 ? new int[] { -gap, gap } : weight == 1 ? new int[] { 0 } : new int[0];
            for (int offset : offsets) {
                switch (side) {
                case 0: g.drawLine(cx + offset, y, cx + offset, cy); break;
                case 1: g.drawLine(cx, cy + offset, x + w - 1, cy + offset); break;
                case 2: g.drawLine(cx + offset, cy, cx + offset, y + h - 1); break;
                default: g.drawLine(x, cy + offset, cx, cy + offset); break;
                }
            }
        }
    }
}
