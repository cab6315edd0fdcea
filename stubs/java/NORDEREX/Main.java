/*
 * Stand-in for the maker's NORDEREX web transfer tool, which no registry serves. getUploadFile lets
 * the user choose a file and sends it by HTTP POST (multipart/form-data, field "file") to the
 * remote URL under the remote file name, through the proxy when one is set, and returns the
 * server's reply. The deploy URL, where the tool would be installed from, is not needed here.
 */
package NORDEREX;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

public class Main {

    public static String getUploadFile(String remoteURL, String remoteFile, String uploadFilter, String deployURL,
            String[] proxySettings, final Component parent) throws Exception {
        final JFileChooser chooser = new JFileChooser();
        if (uploadFilter != null && !uploadFilter.trim().equals(""))
            chooser.setFileFilter(new UploadFileFilter(uploadFilter.replace("*", "").replace(".", "").split("[,;| ]+"), uploadFilter));
        final int[] answer = new int[1];
        Runnable ask = new Runnable() {
            public void run() {
                answer[0] = chooser.showOpenDialog(parent);
            }
        };
        if (SwingUtilities.isEventDispatchThread())
            ask.run();
        else
            SwingUtilities.invokeAndWait(ask);
        if (answer[0] != JFileChooser.APPROVE_OPTION)
            return "";
        File file = chooser.getSelectedFile();

        Proxy proxy = Proxy.NO_PROXY;
        if (proxySettings != null && !proxySettings[0].equals(""))
            proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxySettings[0], Integer.parseInt(proxySettings[1])));
        HttpURLConnection conn = (HttpURLConnection) new URL(remoteURL).openConnection(proxy);
        if (proxySettings != null && !proxySettings[2].equals(""))
            conn.setRequestProperty("Proxy-Authorization", "Basic "
                    + Base64.getEncoder().encodeToString((proxySettings[2] + ":" + proxySettings[3]).getBytes("ISO-8859-1")));
        String boundary = "----GalreNo" + System.currentTimeMillis();
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        OutputStream out = conn.getOutputStream();
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + remoteFile
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("ISO-8859-1"));
        out.write(Files.readAllBytes(file.toPath()));
        out.write(("\r\n--" + boundary + "--\r\n").getBytes("ISO-8859-1"));
        out.close();

        InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(reply);
            in.close();
        }
        if (conn.getResponseCode() >= 400)
            throw new Exception("Upload failed - HTTP " + conn.getResponseCode() + " " + reply.toString("ISO-8859-1"));
        return reply.toString("ISO-8859-1");
    }
}
