/*
 * Stand-in for the maker's GENEXCEL spreadsheet report library, which no registry serves. It builds
 * a workbook with jxl from the downloaded report data: rows separated by "\n", cells by "\b", the
 * first row the column headings. The workbook is written under the application path and opened
 * with the same command the terminal's own spreadsheet export uses.
 */
package SOLDATIA.GENEXCEL;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jxl.CellView;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

public class GENEXCEL {
    private static final List<populateDataEventListener> listeners = new ArrayList<populateDataEventListener>();
    private static File excelFile;
    private static String template;
    private static String[][] rows;
    private static WritableWorkbook workbook;
    private static WritableSheet sheet;

    public static synchronized void addPopulateDataEventListener(populateDataEventListener listener) {
        listeners.add(listener);
    }

    public static void prepareBuild(String appPath, String templateFile, String data) {
        new File(appPath).mkdirs();
        excelFile = new File(appPath, "GenExcel_" + System.currentTimeMillis() + ".xls");
        template = templateFile;
        String[] lines = data.split("\n");
        rows = new String[lines.length][];
        for (int i = 0; i < lines.length; i++)
            rows[i] = lines[i].replace("\r", "").split("\b", -1);
    }

    public static void createWorksheets() throws Exception {
        if (template != null)
            workbook = Workbook.createWorkbook(excelFile, Workbook.getWorkbook(new File(template)));
        else
            workbook = Workbook.createWorkbook(excelFile);
        sheet = workbook.getNumberOfSheets() > 0 ? workbook.getSheet(0) : workbook.createSheet("Sheet1", 0);
    }

    /** Writes the first row as bold column headings. */
    public static void createColumns() throws Exception {
        if (rows.length == 0)
            return;
        WritableFont bold = new WritableFont(WritableFont.ARIAL);
        bold.setBoldStyle(WritableFont.BOLD);
        WritableCellFormat heading = new WritableCellFormat(bold);
        for (int col = 0; col < rows[0].length; col++)
            sheet.addCell(new Label(col, 0, rows[0][col], heading));
    }

    /** Gives every data row as many cells as there are headings. */
    public static void createRows() {
        for (int row = 1; row < rows.length; row++) {
            if (rows[row].length < rows[0].length) {
                String[] cells = java.util.Arrays.copyOf(rows[row], rows[0].length);
                java.util.Arrays.fill(cells, rows[row].length, cells.length, "");
                rows[row] = cells;
            }
        }
    }

    /** Writes the data rows, numbers as numbers, and tells the listeners the percentage done. */
    public static void populateData() throws Exception {
        for (int row = 1; row < rows.length; row++) {
            for (int col = 0; col < rows[row].length; col++) {
                String value = rows[row][col];
                try {
                    sheet.addCell(new jxl.write.Number(col, row, Double.parseDouble(value.replace(",", ""))));
                } catch (NumberFormatException notNumber) {
                    sheet.addCell(new Label(col, row, value));
                }
            }
            fire(row * 100 / (rows.length - 1));
        }
    }

    private static synchronized void fire(int perc) {
        populateDataEvent evt = new populateDataEvent(GENEXCEL.class, perc);
        for (populateDataEventListener listener : listeners)
            listener.populateDataOccurred(evt);
    }

    public static void autoFit() {
        for (int col = 0; col < sheet.getColumns(); col++) {
            CellView view = sheet.getColumnView(col);
            view.setAutosize(true);
            sheet.setColumnView(col, view);
        }
    }

    public static void finalizeBuild() throws Exception {
        workbook.write();
        workbook.close();
    }

    public static void viewExcel() throws Exception {
        String cmdString = "cmd}/c}start}\"\"";
        if (System.getProperty("os.name").equalsIgnoreCase("Linux")) cmdString = "ooffice";
        if (System.getProperty("os.name").contains("OS X")) cmdString = "open";
        cmdString += "}" + excelFile.getAbsolutePath();
        Runtime.getRuntime().exec(cmdString.split("}"));
    }
}
