package galreno.emulation;

import SOLDATIA.GENEXCEL.GENEXCEL;
import SOLDATIA.GENEXCEL.populateDataEvent;
import SOLDATIA.GENEXCEL.populateDataEventListener;

import NORDEREX.Main;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;

import java.awt.Component;
import java.awt.Desktop;
import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Hashtable;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUI;
import javax.print.SimpleDoc;
import javax.print.attribute.DocAttributeSet;
import javax.print.attribute.HashDocAttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.event.PrintJobAdapter;
import javax.print.event.PrintJobEvent;
import javax.print.event.PrintJobListener;
import javax.swing.JOptionPane;

import jxl.CellType;
import jxl.CellView;
import jxl.Workbook;
import jxl.format.Alignment;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.NumberFormat;
import jxl.write.WritableCell;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import galreno.config.AppConfig;
import galreno.ui.Terminal;
import galreno.utils.ProgressEvent;

public class EnhancedWyseUtilities{
    
    //Upload Related Data
    private FileInputStream uploadStream = null;
    private int uploadSize = 0;

    
    //Download Related Data
    private ByteArrayOutputStream downloadStream = null;
    private int downloadSize = 0;
    private int downloadCount = 0;
    private String downloadType = null;
    
    private Terminal container;

    
    public EnhancedWyseUtilities(Terminal parent) {
        container = parent;
    }
    
    //Uses JXLExcel Wrapper to write given string of data to an Excel
    //Occurs on Calling Thread
    public synchronized void JXLExport(String[] data) {
        try {
            boolean useTemplate = false;

            container.openProgressDialog("Exporting to Spreadsheet...", true, 100);
            container.updateProgress(new ProgressEvent(container, "", 10));

            // Split data retrieved from args into its Header and Data parts
            String[] hData = data[0].split(String.valueOf('\031'));
            // Split the Header Part In to two and Split by '\n' after 1st Element has been removed
            hData[0] = hData[0].substring(3);
            String[] fmts = hData[0].split(String.valueOf('\n'));
            
            //The Startrow and StartCol indicate where the data starts with column headers being just above
            //A row
            int startRow = Integer.parseInt(fmts[0]);
            int startCol = Integer.parseInt(fmts[1]);
            int endRow = Integer.parseInt(fmts[2]);
            int endCol = Integer.parseInt(fmts[3]);

            //Special Formatting Parms - each is a key on the column array for easy look up
            //The items in the arrays are referenced in parallel to the columns
            //E.g. the number 1 in the decimal array with the key 2 when write is being done for
            //column number 2 means the value should be written with 1 decimal place
            String[] alignment = null;
            String[] decimal = null;
            String[] fmt = null;

            //Array to hold Template Filename and Password
            String[] templateInfo = null;
            
            //Pick out Special Formatting
            if (fmts.length >5) {
                alignment = fmts[5].split(",");
            }
            if (fmts.length >6) {
                decimal = fmts[6].split(",");
            }
            if (fmts.length >7) {
                fmt = fmts[7].split(",");
            }

            //Template Check
            if ((hData.length >1)) {
                templateInfo = hData[1].split(",");
                useTemplate = true;
            }

            // Split the Data Part with the 1st Element being column Headers
            String[] cdata = data[1].split(String.valueOf('\n'));
            container.updateProgress(new ProgressEvent(container, "", 20));

            //Initialise sheet handling objects
            WritableWorkbook workbook = null;
            WritableSheet sheet = null;
            //Now Set the Column Formatting Array
            short noColumns = Short.parseShort(String.valueOf(endCol - startCol + 1));
            WritableCellFormat colStyle[] = new WritableCellFormat[noColumns];
            
            //Set up File Variable
            //This is used for excel file name and also to indicate the file to open
            int fileNum = 1;
            boolean found = false;
            String excelPath = "";

            //A loop is performed to see whether (sessionID)1.xls, (sessionid)2.xls
            //(sessionid)3.xls are already opened. The first one that is not opened by another user
            //is the filename we use
            while (!found) {
                try {
                    excelPath = AppConfig.getSessionFileName("excel", String.valueOf(fileNum) + ".xls");
                    workbook = Workbook.createWorkbook(new File(excelPath));
                    found = true;
                }
                catch (Exception exc) {
                    // no other number helps where the folder can't be written
                    if (!new File(excelPath).getParentFile().canWrite())
                        throw exc;
                    fileNum++;
                }
            }

            Hashtable numColumns = new Hashtable();
            if (!useTemplate) {                
                //Now Create the Sheet
                sheet = workbook.createSheet("Sheet1", 0);

                WritableFont.FontName appFont = WritableFont.ARIAL;

                //Set up font
                WritableFont boldFont = new WritableFont(appFont);
                boldFont.setBoldStyle(WritableFont.BOLD);
                WritableFont normalFont = new WritableFont(appFont);

                //Set up Header Font
                WritableCellFormat titleFormat = new WritableCellFormat(boldFont);
                titleFormat.setAlignment(Alignment.LEFT);
                titleFormat.setLocked(true);

                for (int i = 0; i < startRow; i++) {
                    String[] cinfo = getRowInfo(cdata[i]);
                    //Write Column Names on top of Data
                    if (cinfo.length > 1 & i != 0) {
                        startRow = i;
                    }
                    else {

                        //write cdata
                        Label titleCell = new Label(0, i, cinfo[0], titleFormat);
                        sheet.addCell(titleCell);
                        sheet.mergeCells(0, i, noColumns, i);
                    }
                }

                for (int i = 0; i < noColumns; i++) {
                    //Set Alignment Format for each Cell
                    NumberFormat colNumFormat = null;

                    //Number Formatting Overrides Alignment
                    if (decimal != null && decimal.length > i) {
                        if (!decimal[i].equals("")){
                            char[] zeros = new char[Integer.parseInt(decimal[i])];
                            Arrays.fill(zeros, '0');
                            String sformat = "#,##0." + String.valueOf(zeros);
                            colNumFormat = new NumberFormat(sformat);
                            numColumns.put(i, true);
                        }
                    }
                    else {
                        if (alignment !=null && alignment.length > i) {
                            if (alignment[i].equals("R")) {
                                colNumFormat = new NumberFormat("#,##0.00");
                                numColumns.put(i, true);
                            }
                        }
                    }

                    if (colNumFormat != null) {
                        colStyle[i] = new WritableCellFormat(normalFont, colNumFormat);
                    }
                    else {
                        colStyle[i] = new WritableCellFormat(normalFont);
                    }

                    if (alignment != null && alignment.length > i) {
                        if (alignment[i].equals("C")) colStyle[i].setAlignment(Alignment.CENTRE);
                        if (alignment[i].equals("R")) colStyle[i].setAlignment(Alignment.RIGHT);
                        if (alignment[i].equals("L")) colStyle[i].setAlignment(Alignment.LEFT);
                    }
                }
            }
            else {

                //Create Workbook for Template
                Workbook templateBook = Workbook.getWorkbook(new File(templateInfo[0]));
                workbook.close();
                workbook = Workbook.createWorkbook(new File(excelPath),templateBook);
                templateBook.close();
                sheet = workbook.getSheet(0);
                sheet.getSettings().setProtected(true);
                sheet.getSettings().setPassword(templateInfo[1]);

            }

            container.updateProgress(new ProgressEvent(container, "", 30));

            //Add Data to Sheet
            for (int rowloop = startRow; rowloop <= endRow; rowloop++) {
                int prgperc =(int)(30f + 60f*((float)rowloop/(float)endRow));
                container.updateProgress(new ProgressEvent(container, "", prgperc));

                if (rowloop <= cdata.length-1) {
                    
                    String[] cinfo = getRowInfo(cdata[rowloop]);
                    for (int colloop = startCol; colloop - startCol < cinfo.length; colloop++) {
                        int columnNo = colloop - startCol;
                        String value = cinfo[columnNo];
                        if (!useTemplate) {
                            
                            //If Column require numeric Format then use format object
                            //Else use the defautlt rowfomat
                            if (numColumns.containsKey(columnNo)){
                                String newvalue = value.replaceAll(String.valueOf(','),"");
                                try{
                                    double d = Double.parseDouble(newvalue);
                                    sheet.addCell(new jxl.write.Number(columnNo, rowloop, d, colStyle[columnNo]));
                                }
                                catch(NumberFormatException e){
                                    Label label = new Label(columnNo, rowloop, value , colStyle[columnNo]);
                                    sheet.addCell(label);
                                }
                            }
                            else {
                                Label label = new Label(columnNo, rowloop, value ,colStyle[columnNo]);
                                sheet.addCell(label);
                            }
                        }
                        else {
                            //If we are using a template then get the cells format and use that
                            WritableCell cell = sheet.getWritableCell(columnNo,rowloop);
                            if (cell.getType() == CellType.EMPTY) {
                                Label label = new Label(columnNo, rowloop, value);
                                sheet.addCell(label);
                            }
                            if (cell.getType() == CellType.LABEL) {
                                Label label = ((Label)cell);
                                label.setString(value);
                            }

                            if (cell.getType() == CellType.NUMBER) {
                                jxl.write.Number number = (jxl.write.Number) cell;
                                number.setValue(Double.parseDouble(value.replaceAll(String.valueOf(','),"")));
                            }

                            if (cell.getType() == CellType.DATE) {
                                DateTime date = (DateTime)cell;
                                DateFormat df = DateFormat.getInstance();
                                date.setDate(df.parse(value));
                            }
                        }
                    }
                }
            }

            //Now Autofit Columns
            if (!useTemplate) {
                for (int i = 1; i < noColumns; i++) {
                    CellView colView = sheet.getColumnView(i);
                    colView.setAutosize(true);
                    sheet.setColumnView(i, colView);
                }
            }

            //Now write data and finalize
            workbook.write();
            workbook.close();
            container.updateProgress(new ProgressEvent(container,"",100));
            File file = new File(excelPath);
            
            String cmdString = "cmd}/c}start}\"\"";
            if (System.getProperty("os.name").equalsIgnoreCase("Linux")) cmdString = "ooffice";
            if(System.getProperty("os.name").contains("OS X")) cmdString = "open";
            cmdString += "}" + file.getAbsolutePath();

            Runtime.getRuntime().exec(cmdString.split("}"));

        }

        catch (Exception e) {
            System.err.println(e.getMessage());
            JOptionPane.showMessageDialog(null,"Could not export to Spreadsheet", "Error", JOptionPane.ERROR_MESSAGE);
        }
        finally {
            container.closeProgressDialog();
        }
    }

    public static String[] getRowInfo(String rowData) {
        String[] returnArr = rowData.split(String.valueOf('\b'));
        return returnArr;
    }
    
    //This method will build Excel Format from the Data received
    //The Report Generator Library is used for this
    //Must Occur on Calling Thread
    private void GenExcelExport(final String processString) {
        try{
            //Update Progress
            container.updateProgress(new ProgressEvent(container,"",10));

            //Create a temp file with the data to use GenExcel in
            String appPath = System.getProperty("user.home") + System.getProperty("file.separator") + "GalreNo";
            FileOutputStream fileStream = new FileOutputStream(AppConfig.createSessionFile("genexcel", ".txt"));
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fileStream));
            writer.write(processString);
            writer.close();
            fileStream.close();

            //Add Event Funcntion for updating progress
            GENEXCEL.addPopulateDataEventListener(new populateDataEventListener() {
                public void populateDataOccurred(populateDataEvent evt) {
                    container.updateProgress(new ProgressEvent(container,"",evt.getPerc()));
                }
            });

            //Prepare Build
            GENEXCEL.prepareBuild(appPath, null, processString);
            container.updateProgress(new ProgressEvent(container,"",20));

            //Create Worksheets
            GENEXCEL.createWorksheets();
            container.updateProgress(new ProgressEvent(container,"",25));

            //Create Columns
            GENEXCEL.createColumns();
            container.updateProgress(new ProgressEvent(container,"",30));

            //Create Rows
            GENEXCEL.createRows();
            container.updateProgress(new ProgressEvent(container,"",40));

            //Populate Row Data
            GENEXCEL.populateData();
            container.updateProgress(new ProgressEvent(container,"",80));

            //AutoFit Column Cells
            GENEXCEL.autoFit();
            container.updateProgress(new ProgressEvent(container,"",90));

            //Final Tasks
            GENEXCEL.finalizeBuild();
            container.updateProgress(new ProgressEvent(container,"",100));

            //Open Excel File
            GENEXCEL.viewExcel();            
        }
        catch (Exception exc) {
            JOptionPane.showMessageDialog(null,"Error - " + exc.getMessage(), "Error" , JOptionPane.ERROR_MESSAGE);
            exc.printStackTrace();
        }
    }

    public synchronized void PoleDisplay(String messageStr, String pole) {
        if (pole.equalsIgnoreCase("Off")) {
            return;
        }

        SerialPort polePort = null;
        OutputStream poleStream = null;
        
        try {
            CommPortIdentifier portId = null;

            if (!pole.startsWith("Custom")) {
                try {
                    portId = CommPortIdentifier.getPortIdentifier(pole);
                }
                catch(Exception exc) {
                    throw new Exception("Invalid Port - \nPlease check your Settings");
                }
            }

            if (polePort != null) polePort.close();
            try {
                polePort = (SerialPort)portId.open("GalreNo",2000);
            }
            catch (PortInUseException e) {
                throw new Exception("Port in use");
            }
            poleStream = polePort.getOutputStream();
            polePort.setSerialPortParams(9600,8,1,0);
            poleStream.write(messageStr.getBytes());
        }
        catch (Exception exc) {
            exc.printStackTrace();
            JOptionPane.showMessageDialog(null,"Error Updating Pole Display\n" + exc.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            
        }
        finally {
            try {
                if (poleStream != null) poleStream.close();
                if (polePort != null) polePort.close();
            }
            catch (Exception ignore) {
                
            }
        }
    }

    //Prints Bytebuffer using default Java Behaviour
    public synchronized void Print(ByteBuffer data) {
        try {
            //Show Progress Dialog
            container.openProgressDialog("Printing...", false, 0);
            
            //Get String Data from Bytebuffer
            data.flip();
            byte[] bdata = new byte[data.remaining()];
            data.get(bdata, 0, bdata.length);
            InputStream is = new BufferedInputStream(new ByteArrayInputStream(bdata));
            
            //Get a Print Service
            PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();

            DocFlavor flavor = DocFlavor.INPUT_STREAM.AUTOSENSE;
            PrintService[] printService = PrintServiceLookup.lookupPrintServices(flavor, pras);

            //Get the Default Printer to Preselect in Dialog
            PrintService defaultService = PrintServiceLookup.lookupDefaultPrintService();

            //Show Print Service Selection Box
            PrintService service = ServiceUI.printDialog(null, 200, 200, printService ,defaultService, flavor, pras);
            if (service != null) {

                //Create a print job and add listener
                DocPrintJob job = service.createPrintJob();
                PrintJobListener pjListener = new PrintJobAdapter(){
                    //Triggered while data still being sent up
                    public void printDataTransferCompleted(PrintJobEvent e){
                        container.updateProgress(new ProgressEvent(container,"",80));
                    }

                    //Triggered after all data has been sent up
                    public void printJobCompleted(PrintJobEvent e){
                        container.updateProgress(new ProgressEvent(container,"",100));
                    }
                    
                    public void printJobRequiresAttention(PrintJobEvent e){
                        JOptionPane.showMessageDialog(null, "Error Printing - The printer requires attention", "Error", JOptionPane.ERROR_MESSAGE );
                    }
                    
                    public void printJobFailed(PrintJobEvent e){
                        System.out.println(e.toString());
                        JOptionPane.showMessageDialog(null, "Print Job Failed", "Error", JOptionPane.ERROR_MESSAGE);
                    }
                };
                job.addPrintJobListener(pjListener);

                //Set Up the Data Source
                DocAttributeSet das  = new HashDocAttributeSet();
                Doc doc = new SimpleDoc(is, flavor, das);

                //Now submit the job
                job.print(doc, pras);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(null,"Could not print Document","Error", JOptionPane.ERROR_MESSAGE);
        }
        finally {
            container.closeProgressDialog();
        }
    }
        
    //Method to cancel Upload
    public synchronized void CancelUploadFile() {

        //Set the closing Char - 0x02
        try {
            String bufferstr = String.valueOf('\02');
            container.getComms().sendData(bufferstr);

            container.closeProgressDialog();
            uploadStream.close();
            JOptionPane.showMessageDialog(null,"File Upload was cancelled", "File Upload", JOptionPane.ERROR_MESSAGE);
        }
        catch (Exception exc) {
            System.out.println("Unable to cancel file upload operation");
        }
    }

    //Continue Upload for each nak from the remote system
    public synchronized boolean ContinueUpload() {

        if (uploadStream == null) return false;
        
        try {
            //Continue to Upload File
            return UploadFile();
            
        }
        catch (Exception e) {
            return false;
        }
    }

    //This method only initiates the first send for data upload
    public synchronized boolean BeginUpload(File uFile, int blockSize) {
        try {
            //Open a Stream to the File, closing one left open by an earlier upload
            if (uploadStream != null) uploadStream.close();
            uploadStream = new FileInputStream(uFile.getAbsolutePath());

            //Get the messageSize
            int fileLen = (int)uploadStream.getChannel().size();


            //Show Progress Dialog
            uploadSize = blockSize;
            container.openProgressDialog("File Upload...", true, fileLen);

            //Upload the File
            return UploadFile();
        }
        catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(null,"Could not Upload File", "Error", JOptionPane.ERROR_MESSAGE);
           return false;
        }
    }

    private synchronized boolean UploadFile() throws Exception{

        //Send Data
        byte[] buffer = new byte[uploadSize];
        int count = uploadStream.read(buffer);
        //End of stream reached exactly on a block boundary
        if (count < 0) count = 0;

        //UPDATE DISPLAY
        int perc = (int)uploadStream.getChannel().position();
        container.updateProgress(new ProgressEvent(container, "",perc));


        if (count == uploadSize) {
            //Add ACK Code Block Boundary \0x01

            String bufferstr = new String(buffer,0,count,"iso-8859-1");
            bufferstr += String.valueOf('\01');
            container.getComms().sendData(bufferstr);

            return true;
        }
        else {
            
            //EOF
            //Add EOF marker - 0x02

            String bufferstr = new String(buffer,0,count,"iso-8859-1");
            bufferstr += String.valueOf('\02');
            container.getComms().sendData(bufferstr);

            container.closeProgressDialog();
            uploadStream.close();
            return false;
        }
    }

    public synchronized boolean BeginDownload(String data, String type) {
        
        try {

            //Get Length from the Header
            int blockSize = 0;
            if (type.equals("GenExcel")) {
                String len = data.substring(3,13);
                blockSize = Integer.parseInt(len);
                //Remove Header
                data = data.substring(13);
                //Remove Tail
                data = data.split(String.valueOf('\u001A'))[0];
            }

            //Open a Stream to hold the downloaded data
            downloadSize = blockSize;
            downloadStream = new ByteArrayOutputStream(downloadSize);
            downloadCount = 0;
            downloadType = type;


            //Show Progress Dialog
            container.openProgressDialog("File Download...", true, downloadSize);

            //Download the File
            return DownloadFile(data);
        }
        catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(null,"Could not Download File", "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    public synchronized boolean ContinueDownload(String data) {
        if (downloadStream == null) return false;

        try {
            //Continue to Download File
            return DownloadFile(data);

        }
        catch (Exception e) {
            return false;
        }
    }

    private synchronized boolean DownloadFile(String readData) throws IOException{

        downloadCount += readData.length();

        //UPDATE DISPLAY
        int perc = downloadCount;
        container.updateProgress(new ProgressEvent(container, "",perc));
        downloadStream.write(readData.getBytes("iso-8859-1"));

        if (downloadCount == downloadSize) {
            downloadStream.close();


            FileOutputStream downloadFile = new FileOutputStream(AppConfig.createSessionFile("download", ".txt"));
            downloadFile.write(downloadStream.toByteArray());
            downloadFile.close();

            container.closeProgressDialog();
            if (downloadType.equals("GenExcel")) {
                new Thread(new Runnable(){
                    public void run() {
                        container.openProgressDialog("Exporting to Spreadsheet...", true, 100);
                        try {
                            GenExcelExport(downloadStream.toString("iso-8859-1"));
                        }
                        catch (Exception exc) {
                            JOptionPane.showMessageDialog(null, exc.getMessage(), "Error", JOptionPane.ERROR_MESSAGE );
                        }
                        container.closeProgressDialog();
                    }
                }).start();
            }
            else {
                JOptionPane.showMessageDialog(null,"File Download Complete", "File Download", JOptionPane.INFORMATION_MESSAGE);
            }
            return false;
        }
        else {
            return true;
        }
    }

    //Puts a Web URL in a Browser page
    public static void webBrowse(String urlString) {
        try {
            if (!urlString.startsWith("http://") && !urlString.startsWith("https://")) {
                urlString = "http://" + urlString;
            }

            URI url = new URI(urlString);
            Desktop.getDesktop().browse(url);
        }
        catch (Exception exc) {
            JOptionPane.showMessageDialog(null,"Unable to Display Web Document - " + exc.getMessage() ,"Error", JOptionPane.ERROR_MESSAGE);
        }
        
    }

    //Transfers a File via Web service and returns the result to the remote system
    public void webSave(String saveString) {
        //Get Parmaters
        String[] parms = saveString.split(String.valueOf('\u00fd'));
        final String remoteURL = parms[0];
        final String remoteFile = parms[1];
        String uploadFilter = null;
        String deployURL = null;
        if (parms.length >=3) uploadFilter = parms[2];
        if (parms.length >=4) deployURL = parms[3];
        final String[] proxySettings = AppConfig.getProxyParms();
        final String fuploadFilter = uploadFilter;
        final String fdeployURL = deployURL;
        new Thread(new Runnable (){
            public void run() {
                try {
                    String result = Main.getUploadFile(remoteURL, remoteFile, fuploadFilter, fdeployURL, proxySettings, (Component)container.container);
                    container.getComms().sendData("UrlSaveDone\u00FD\u00FD" + result + '\02');
                }
                catch (Exception exc) {
                    JOptionPane.showMessageDialog(null, exc.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }}).start();
    }
    
    public void displayImage(String fileName) {
        final String[] files = fileName.split(String.valueOf('\u00fd'));

        try {
            String imageDir = AppConfig.getProperty("imagePath", null) + System.getProperty("file.separator");
            File baseDir = new File(imageDir).getCanonicalFile();
            for (int i=0; i< files.length; i++){
                String imagePath =  imageDir + files[i] + ".jpg";
                if (!new File(imagePath).getCanonicalFile().toPath().startsWith(baseDir.toPath())) {
                    throw new IOException("Invalid image name - " + files[i]);
                }
                files[i] = imagePath;
            }

            container.showImageViewer(files);
        }
        catch (Exception exc ) {
            JOptionPane.showMessageDialog(null,exc.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }
}
