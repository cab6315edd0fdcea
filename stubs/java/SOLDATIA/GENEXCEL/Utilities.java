/*
 * Stand-in for the maker's GENEXCEL spreadsheet report library, which no registry serves: turns
 * the first sheet of an .xls workbook into a CSV file, through jxl.
 */
package SOLDATIA.GENEXCEL;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import jxl.Sheet;
import jxl.Workbook;

public class Utilities {

    public static File JXLConvertToCSV(File xls, String dir) throws Exception {
        Workbook workbook = Workbook.getWorkbook(xls);
        Sheet sheet = workbook.getSheet(0);
        new File(dir).mkdirs();
        File csv = new File(dir, xls.getName().replaceFirst("(?i)\\.xls$", "") + ".csv");
        Writer out = new OutputStreamWriter(new FileOutputStream(csv), "ISO-8859-1");
        try {
            for (int row = 0; row < sheet.getRows(); row++) {
                for (int col = 0; col < sheet.getColumns(); col++) {
                    String value = sheet.getCell(col, row).getContents();
                    if (value.contains(",") || value.contains("\"") || value.contains("\n"))
                        value = "\"" + value.replace("\"", "\"\"") + "\"";
                    out.write((col > 0 ? "," : "") + value);
                }
                out.write("\r\n");
            }
        } finally {
            out.close();
            workbook.close();
        }
        return csv;
    }
}
