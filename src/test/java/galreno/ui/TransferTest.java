/*
 * Drives the running program through its terminal connection and checks each file and device
 * transfer it starts: printing, spreadsheet export and report download, uploads, posting to a web
 * address, the image viewer, local help pages, the pole display and FTP. Each test sends escape
 * sequences from the shared loopback host and then watches the screen rows, the files written
 * under the application path, the dialogs that open or what the host receives back. `clearScreen`
 * runs before every test so that leftover output and received bytes cannot satisfy a later wait.
 * Local servers and helper processes are started inside each test and stopped in its `finally`
 * block.
 */
package galreno.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import galreno.config.AppConfig;
import galreno.utils.UIUtilities;
import jxl.Cell;
import jxl.NumberCell;
import jxl.Sheet;
import jxl.Workbook;

/** Printing, spreadsheets, files, web, images, pole, FTP and local edit's URL. */
public class TransferTest extends WindowTestBase {
    /**
     * ESC opens each command the host sends and SUB ends the data that follows it, so text after
     * SUB lands back on the screen.
     */
    private static final String ESC = "\033", SUB = "\032";
    private static File work;

    @BeforeClass
    public static void connect() throws Exception {
        // The host is kept in the base class's static field, which the base class closes after the
        // class has run.
        host = connectRaw();
        // Holds the files that the tests hand to the program or receive from it.
        work = Files.createTempDirectory("galreno").toFile();
    }

    @Before
    public void clearScreen() throws Exception {
        // Waiting for row 0 to show "ready" and then to go blank proves that the terminal has
        // handled everything sent before. The received bytes are dropped only after that, so late
        // replies from an earlier test cannot match this test's `expect` calls.
        host.send(ESC + "*ready");
        waitForRow(0, "ready");
        host.send(ESC + "*");
        waitForRow(0, "");
        host.clear();
    }

    /** Answers the file chooser that the program shows with the file. */
    private static void choose(final File file) throws Exception {
        // A one-element array lets the anonymous `Callable` hand the found chooser back to this
        // method.
        final JFileChooser[] chooser = new JFileChooser[1];
        waitFor("file chooser", new Callable<Boolean>() {
            public Boolean call() {
                // Scans every showing dialog and keeps the one that contains a `JFileChooser`,
                // because the chooser's own dialog has no fixed title to search for.
                for (Window w : Window.getWindows())
                    if (w instanceof JDialog && w.isShowing() && find((JDialog) w, JFileChooser.class) != null)
                        chooser[0] = find((JDialog) w, JFileChooser.class);
                return chooser[0] != null;
            }
        });
        // The selection is made on the event thread, since Swing components must be changed there.
        // `approveSelection` closes the dialog as the Open button would.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                chooser[0].setSelectedFile(file);
                chooser[0].approveSelection();
            }
        });
    }

    /** Reads a workbook once the program has written it and closed the progress dialog of its export. */
    private static Sheet workbook(final File file) throws Exception {
        // The file can appear before jxl has finished writing it, so existence alone is not
        // enough.
        waitFor("workbook " + file, () -> file.exists());
        // Flushing the event queue lets a pending progress dialog become visible, so the next wait
        // does not pass before that dialog has even appeared.
        flushEvents();
        waitFor("export to finish", () -> {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing() && "Exporting to Spreadsheet...".equals(((JDialog) w).getTitle()))
                    return false;
            return true;
        });
        return Workbook.getWorkbook(file).getSheet(0);
    }

    /** Closes the error that opening the spreadsheet gives where no office program is on the path. */
    private static void closeOfficeError() throws Exception {
        // Sleeps for a fixed second instead of waiting, because on a machine with an office
        // program no error dialog ever appears.
        Thread.sleep(1000);
        for (Window w : Window.getWindows())
            if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getTitle().equals("Error"))
                close(w);
    }

    @Test
    public void printSavesTheTextAndKeepsWhatFollows() throws Exception {
        // The leading SUB ends whatever was pending. Only "before" and "after" reach the screen,
        // so row 0 reads "beforeafter" while the text after ESC $ goes to the print file.
        host.send(SUB + "before" + ESC + "$line one\r\nline two" + SUB + "after");
        waitForRow(0, "beforeafter");
        File printFile = new File(AppConfig.getSessionFileName("print", ".txt"));
        // ISO-8859-1 maps each byte to one character, so the CR LF pair is compared exactly as it
        // was written.
        assertEquals("line one\r\nline two", new String(Files.readAllBytes(printFile.toPath()), "ISO-8859-1"));
        // Either dialog is accepted: "Print" where a printer service exists, "Error" where none
        // does.
        waitFor("print dialog", () -> {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing() && String.valueOf(((JDialog) w).getTitle()).matches("Print|Error")) {
                    close(w);
                    return true;
                }
            return false;
        });
    }

    @Test
    public void spreadsheetExportWritesWorkbook() throws Exception {
        File output = new File(AppConfig.getSessionFileName("excel", "1.xls"));
        // The old workbook is deleted so that the existence wait in `workbook` cannot pass on an
        // earlier run's file.
        output.delete();
        // Rows are separated by "\n" and cells by "\b". The sheet puts the title "Report" in row
        // 0, the headings in row 1 and the data from row 2, so "Apples" is cell (0, 2).
        host.send(ESC + "FE2\n0\n3\n1\n\nL,R\n,2" + SUB + "Report\nName\bAmount\nApples\b1,234.5\nPears\b7" + SUB + "after");
        waitForRow(0, "after");
        Sheet sheet = workbook(output);
        assertEquals("Report", sheet.getCell(0, 0).getContents());
        assertEquals("Name", sheet.getCell(0, 1).getContents());
        assertEquals("Apples", sheet.getCell(0, 2).getContents());
        Cell amount = sheet.getCell(1, 2);
        // The text "1,234.5" must arrive as a number cell holding 1234.5, not as a label, and the
        // next assertion checks its "#,##0.00" format.
        assertEquals(1234.5, ((NumberCell) amount).getValue(), 0.001);
        assertEquals("#,##0.00", amount.getCellFormat().getFormat().getFormatString());
        closeOfficeError();

        // The template has only a number at column 1, row 2, the same cell the second export
        // fills, so reading 2345.5 there shows the exported data was written over the template.
        File template = new File(work, "template.xls");
        jxl.write.WritableWorkbook book = Workbook.createWorkbook(template);
        book.createSheet("Sheet1", 0).addCell(new jxl.write.Number(1, 2, 0));
        book.write();
        book.close();
        output.delete();
        host.send(ESC + "FE2\n0\n3\n1\031" + template.getPath() + ",pw" + SUB + "Report\nName\bAmount\nApples\b2,345.5" + SUB + "again");
        // The screen is not cleared between the two exports, so row 0 now holds "after" followed
        // by "again".
        waitForRow(0, "afteragain");
        assertEquals(2345.5, ((NumberCell) workbook(output).getCell(1, 2)).getValue(), 0.001);
        closeOfficeError();

        // Moving the application folder away makes the export fail and raise an error dialog. The
        // `finally` block moves it back so that later tests still find their settings.
        File folder = new File(AppConfig.getPath()), away = new File(work, "away");
        assertTrue(folder.renameTo(away));
        try {
            host.send(ESC + "FE2\n0\n3\n1\n\nL,R\n,2" + SUB + "Report\nName\bAmount" + SUB + "gone");
            close(dialog("Error"));
        } finally {
            assertTrue(away.renameTo(folder));
        }
    }

    @Test
    public void genExcelDownloadInTwoBlocksBuildsWorkbook() throws Exception {
        String data = "Name\bQty\nApples\b3\nPears\b5";
        // The sequence carries a ten-digit zero-padded length: the data here is 25 characters
        // long, giving "0000000025". Only the first 10 data characters are sent at first.
        host.send(ESC + "FG" + String.format("%010d", data.length()) + data.substring(0, 10));
        // The pause makes the rest arrive in a separate read, which checks that the download is
        // put together across blocks.
        Thread.sleep(500);
        host.send(data.substring(10) + SUB + "after");
        waitForRow(0, "after");
        File download = new File(AppConfig.getSessionFileName("download", ".txt"));
        assertEquals(data, new String(Files.readAllBytes(download.toPath()), "ISO-8859-1"));
        final File home = new File(AppConfig.getPath());
        final File[] books = new File[1];
        waitFor("GenExcel workbook", new Callable<Boolean>() {
            public Boolean call() {
                // The workbook name carries a varying suffix, so the folder is searched for any
                // "GenExcel*.xls" file.
                File[] found = home.listFiles((dir, name) -> name.startsWith("GenExcel") && name.endsWith(".xls"));
                books[0] = found.length > 0 ? found[0] : null;
                return books[0] != null;
            }
        });
        Sheet sheet = workbook(books[0]);
        assertEquals("Qty", sheet.getCell(1, 0).getContents());
        // Cell (1, 2) is the Qty of the "Pears" row, and it must be read back as the number 5.
        assertEquals(5, ((NumberCell) sheet.getCell(1, 2)).getValue(), 0);
        closeOfficeError();
    }

    @Test
    public void uploadSendsBlocksOnEachAnswerAndCancelsOnOthers() throws Exception {
        File text = new File(work, "upload.txt");
        Files.write(text.toPath(), "abcdefghij".getBytes("ISO-8859-1"));
        // With a block size of 4, the ten bytes go as "abcd", "efgh" and "ij". Each block is sent
        // only after the host answers "C", and the last one ends with a different marker.
        host.send(ESC + "FU4" + SUB);
        choose(text);
        host.expect("abcd\001");
        host.send("C");
        host.expect("efgh\001");
        host.send("C");
        host.expect("ij\002");

        host.send(ESC + "FU4" + SUB);
        choose(text);
        host.expect("abcd\001");
        // Any answer other than "C" stops the upload. Only the end marker follows, and a "File
        // Upload" dialog is left open for the test to close.
        host.send("X");
        host.expect("\002");
        close(dialog("File Upload"));

        File xls = new File(work, "sheet.xls");
        jxl.write.WritableWorkbook book = Workbook.createWorkbook(xls);
        // The cells are added out of order on purpose: the upload still sends row 0 as "a,b" in
        // column order, using a block size large enough for a single block.
        book.createSheet("Sheet1", 0).addCell(new jxl.write.Label(1, 0, "b"));
        book.getSheet(0).addCell(new jxl.write.Label(0, 0, "a"));
        book.write();
        book.close();
        host.send(ESC + "FU100" + SUB);
        choose(xls);
        host.expect("a,b\r\n\002");
    }

    @Test
    public void webSaveSendsTheServersReply() throws Exception {
        final String[] body = new String[1];
        // Port 0 lets the system pick a free loopback port, which is then read back from
        // `getAddress`.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/save", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                body[0] = new String(exchange.getRequestBody().readAllBytes(), "ISO-8859-1");
                byte[] reply = "saved-ok".getBytes();
                exchange.sendResponseHeaders(200, reply.length);
                exchange.getResponseBody().write(reply);
                exchange.close();
            }
        });
        server.start();
        try {
            File file = new File(work, "report.txt");
            Files.write(file.toPath(), "report body".getBytes());
            host.send(ESC + "FBhttp://127.0.0.1:" + server.getAddress().getPort() + "/save\u00fdremote.txt" + SUB);
            choose(file);
            host.expect("UrlSaveDone\u00fd\u00fdsaved-ok\002");
            // The posted body must name the remote file, not the chosen local one, and must
            // contain the local file's contents.
            assertTrue(body[0].contains("filename=\"remote.txt\""));
            assertTrue(body[0].contains("report body"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void imageViewerShowsImagesInTheImagePathOnly() throws Exception {
        File images = new File(work, "images");
        images.mkdirs();
        // An all-black 20 by 10 image. A loaded icon 20 pixels wide shows that "pic" was resolved
        // to pic.jpg inside the image path.
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "jpg", new File(images, "pic.jpg"));
        AppConfig.setProperty("imagePath", images.getPath());
        host.send(ESC + "FIpic" + SUB);
        JFrame viewer = showing(JFrame.class, "Images");
        assertEquals(20, find(viewer.getContentPane(), javax.swing.JLabel.class).getIcon().getIconWidth());
        close(viewer);

        // secret.jpg sits one level above the image folder, so "../secret" points to it. The
        // program must answer with an error instead of a viewer.
        new File(work, "secret.jpg").createNewFile();
        host.send(ESC + "FI../secret" + SUB);
        close(dialog("Error"));
    }

    @Test
    public void localEditUrlShowsThePage() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/help.html", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                byte[] page = "<html><body>Help page</body></html>".getBytes();
                exchange.getResponseHeaders().add("Content-Type", "text/html");
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            }
        });
        server.start();
        try {
            host.send(ESC + "FLURL;http://127.0.0.1:" + server.getAddress().getPort() + "/help.html" + SUB);
            final JFrame help = showing(JFrame.class, "help.html");
            // The page is polled until its text shows up, because the editor pane can still be
            // loading after the frame appears.
            waitFor("page text", new Callable<Boolean>() {
                public Boolean call() {
                    return find(help.getContentPane(), JEditorPane.class).getText().contains("Help page");
                }
            });
            close(help);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void poleDisplayWritesToTheSerialPort() throws Exception {
        // socat creates a pseudo-terminal at /dev/ttyS77 and copies whatever the program writes to
        // it onto its standard output, which the test reads as the pole.
        Process socat = new ProcessBuilder("socat", "pty,link=/dev/ttyS77,raw,echo=0", "STDOUT").start();
        InputStream pole = socat.getInputStream();
        try {
            waitFor("pseudo terminal", () -> new File("/dev/ttyS77").exists());
            terminal.properties.put("pole", "/dev/ttyS77");
            // Text up to "~" goes to the pole. The "after" that follows goes to the screen and
            // marks the command as handled.
            host.send(ESC + "FpTotal 9.99~after");
            waitForRow(0, "after");
            waitFor("pole text", () -> pole.available() >= 10);
            assertEquals("Total 9.99", new String(pole.readNBytes(10)));

            terminal.properties.put("pole", "Off");
            host.send(ESC + "FpHidden~");
            // With the pole set to "Off" nothing reaches the screen to wait for, so the test
            // pauses briefly and then checks that no bytes arrived.
            Thread.sleep(500);
            assertEquals(0, pole.available());
        } finally {
            socat.destroy();
        }
    }

    @Test
    public void ftpUploadAndDownloadMoveFilesAndSaveTheSite() throws Exception {
        File root = new File(work, "ftp");
        new File(root, "pub").mkdirs();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(21);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("tester");
        user.setPassword("secret");
        user.setHomeDirectory(root.getPath());
        // Only "tester" gets write permission. "reader" can log in but cannot store, which the
        // failing upload below relies on.
        user.setAuthorities(Arrays.<Authority>asList(new WritePermission()));
        factory.getUserManager().save(user);
        BaseUser reader = new BaseUser();
        reader.setName("reader");
        reader.setPassword("secret");
        reader.setHomeDirectory(root.getPath());
        factory.getUserManager().save(reader);
        FtpServer server = factory.createServer();
        server.start();
        try {
            final File local = new File(work, "sent.txt");
            Files.write(local.toPath(), "ftp contents".getBytes());
            // Each FTP call runs on its own thread because it opens a modal dialog. `close` then
            // waits for that dialog's event loop before disposing it.
            new Thread(() -> UIUtilities.UploadFTP(window, "127.0.0.1", "tester", "secret", local.getPath(), "/pub")).start();
            close(dialog("Upload File"));
            assertEquals("ftp contents", new String(Files.readAllBytes(new File(root, "pub/sent.txt").toPath())));

            final File back = new File(work, "back");
            back.mkdirs();
            new Thread(() -> UIUtilities.DownloadFTP(window, "127.0.0.1", "tester", "secret", "/pub/sent.txt",
                    back.getPath() + File.separator)).start();
            close(dialog("Download File"));
            assertEquals("ftp contents", new String(Files.readAllBytes(new File(back, "sent.txt").toPath())));

            // Each case below must end in an "Error" dialog: upload without write permission,
            // upload of a missing local file, download of a folder, and download into a missing
            // local folder.
            new Thread(() -> UIUtilities.UploadFTP(window, "127.0.0.1", "reader", "secret", local.getPath(), "/pub")).start();
            close(dialog("Error"));
            new Thread(() -> UIUtilities.UploadFTP(window, "127.0.0.1", "tester", "secret", new File(work, "none").getPath(), "/pub")).start();
            close(dialog("Error"));
            new File(root, "pub/dir").mkdirs();
            new File(root, "pub/dir/inner.txt").createNewFile();
            new Thread(() -> UIUtilities.DownloadFTP(window, "127.0.0.1", "tester", "secret", "/pub/dir", back.getPath() + File.separator)).start();
            close(dialog("Error"));
            // A failed folder download must leave no partial folder behind.
            assertTrue(!new File(back, "dir").exists());
            new Thread(() -> UIUtilities.DownloadFTP(window, "127.0.0.1", "tester", "secret", "/pub/sent.txt",
                    new File(work, "none").getPath() + File.separator)).start();
            close(dialog("Error"));
            // After a successful login the site is remembered, both in memory and in settings.xml.
            assertNotNull(AppConfig.getFTPforHost("127.0.0.1"));
            assertTrue(new String(Files.readAllBytes(new File(AppConfig.getPath(), "settings.xml").toPath()))
                    .contains("<site name=\"127.0.0.1\" user=\"tester\" password=\"secret\"/>"));
        } finally {
            // Stopped in `finally` so that the listener on port 21 does not outlive a failed
            // assertion.
            server.stop();
        }
    }
}
