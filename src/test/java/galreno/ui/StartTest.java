/*
 * Starts the whole application once with a settings file written to the user's home, then finds
 * the GalreNo frame among the open frames. The tests check that the terminal took those settings
 * and that AppConfig writes settings and reads them back, including escaped and encoded values.
 * They also check that every named icon resource loads. The tests share that window and
 * AppConfig's static state, so the round-trip test reads custom.xml again at its end.
 */
package galreno.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import org.junit.BeforeClass;
import org.junit.Test;

import galreno.GalreNo;
import galreno.config.AppConfig;
import galreno.utils.GalreNoIconsFactory;

/** The start with a settings file, settings written and read back, and icons. */
public class StartTest {
    private static GalreNo window;
    private static Terminal terminal;

    @BeforeClass
    public static void startWithSettingsFile() throws Exception {
        // main gets only the file name, and the assertions show it is read from the GalreNo folder
        // in the user's home.
        File settings = new File(System.getProperty("user.home"), "GalreNo/custom.xml");
        settings.getParentFile().mkdirs();
        Files.write(settings.toPath(), ("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\r\n<GalreNo>"
                + "\r\n<colors schemename=\"Custom\" schemecolor=\"0,0,0\">\r\n<dlgbackground>0,64,0</dlgbackground>"
                + "\r\n<background>0,0,0</background>\r\n<foreground>255,255,0</foreground>\r\n<invert>0,128,0</invert>"
                + "\r\n</colors>\r\n<font name=\"Monospaced\" size=\"14\" style=\"0\"></font>"
                + "\r\n<connecttype>0</connecttype>\r\n<screenSize>0</screenSize>\r\n<debug>1</debug>"
                + "\r\n<tabbing>0</tabbing>\r\n<pole>Off</pole>\r\n<mouse>0</mouse>\r\n<localEdit>0</localEdit>"
                + "\r\n<WebPath>http://localhost/</WebPath>\r\n<imagePath>/tmp/</imagePath>"
                + "\r\n<autoUpdate>true</autoUpdate>\r\n</GalreNo>").getBytes("ISO-8859-1"));
        GalreNo.main(new String[] { "custom.xml" });
        // If several GalreNo frames exist, the last one found is used.
        for (Frame frame : Frame.getFrames())
            if (frame instanceof GalreNo)
                window = (GalreNo) frame;
        terminal = window.getTerminal();
    }

    @Test
    public void terminalUsesTheSettingsFileNamedAtStart() {
        // The file sets foreground 255,255,0 and background 0,0,0.
        assertEquals(new Color(255, 255, 0), terminal.displayObject.getForeground());
        assertEquals(Color.BLACK, terminal.displayObject.getBackground());
        assertEquals(14, ((java.awt.Font) terminal.properties.get("font")).getSize());
        assertEquals("0", terminal.properties.get("connectType"));

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // With debug set to 1, updateDebug must print to System.out. Output is captured there and
        // restored in finally, even if the call throws.
        System.setOut(new PrintStream(printed));
        try {
            terminal.updateDebug("debug line", 0);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("debug line"));
    }

    @Test
    public void settingsAreWrittenAndReadBack() throws Exception {
        // Deleting the file first makes readConfig start from a missing file.
        new File(AppConfig.getPath(), "roundtrip.xml").delete();
        AppConfig.readConfig(new String[] { "roundtrip.xml" });
        AppConfig.addMachine("HOSTA", "alice", "2301", true);
        // A password holding &, < and a quote checks that XML escaping survives the round trip.
        AppConfig.addFTPSite("ftp.local", "bob", "p&w<\"");
        AppConfig.updateProxy("proxy.local~3128~c&rol~s3cret");
        AppConfig.setColor("background", new Color(10, 20, 30));
        AppConfig.setProperty("fontSize", "16");
        AppConfig.writeConfig();
        String written = new String(Files.readAllBytes(new File(AppConfig.getPath(), "roundtrip.xml").toPath()));
        // The proxy string is split on ~ into host, port, user and password. The password is
        // written in Base64, so "s3cret" appears as "czNjcmV0".
        assertTrue(written.contains("<proxyPass>czNjcmV0</proxyPass>"));

        AppConfig.readConfig(new String[] { "roundtrip.xml" });
        // Host lookups ignore case: "HOSTA" is found as "hosta", and "ftp.local" as "FTP.LOCAL".
        assertEquals("alice", AppConfig.getMachineforHost("hosta").getUser());
        assertEquals(2301, AppConfig.getMachineforHost("hosta").getPort());
        assertTrue(AppConfig.getMachineforHost("hosta").getAutoLogin());
        assertEquals("p&w<\"", AppConfig.getFTPforHost("FTP.LOCAL").getPassword());
        assertEquals("c&rol", AppConfig.getProxyParms()[2]);
        assertEquals("s3cret", AppConfig.getProxyParms()[3]);
        assertEquals("3128", AppConfig.getProxyParms()[1]);
        assertEquals(new Color(10, 20, 30), AppConfig.getColor("background", Color.BLUE));

        final Terminal[] other = new Terminal[1];
        javax.swing.SwingUtilities.invokeAndWait(() -> other[0] = window.addTerminal());
        AppConfig.setColor("background", new Color(40, 50, 60));
        AppConfig.setProperty("fontSize", "18");
        // A terminal picks up configuration changes only when setColors and setFont read them
        // again.
        other[0].setColors();
        other[0].setFont();
        assertEquals(new Color(40, 50, 60), other[0].displayObject.getBackground());
        assertEquals(18, ((java.awt.Font) other[0].properties.get("font")).getSize());

        // An older file with no XML declaration and bare colors must still load its background.
        Files.write(new File(AppConfig.getPath(), "older.xml").toPath(), ("<GalreNo>\r\n<connecttype>0</connecttype>"
                + "\r\n<colors><background>1,2,3</background></colors>\r\n</GalreNo>").getBytes("ISO-8859-1"));
        AppConfig.readConfig(new String[] { "older.xml" });
        assertEquals(new Color(1, 2, 3), AppConfig.getColor("background", Color.BLUE));
        // Reading custom.xml again puts the shared configuration back for the other tests.
        AppConfig.readConfig(new String[] { "custom.xml" });
    }

    @Test
    public void everyNamedIconLoads() throws Exception {
        for (Class<?> icons : new Class<?>[] { GalreNoIconsFactory.Browser.class, GalreNoIconsFactory.Icons.class }) {
            // Each public field of the two nested classes holds a resource name. Each must load an
            // icon wider than zero, and the field name serves as the failure message.
            for (Field field : icons.getFields()) {
                ImageIcon icon = GalreNoIconsFactory.getImageIcon((String) field.get(null));
                assertNotNull(field.getName(), icon);
                assertTrue(field.getName(), icon.getIconWidth() > 0);
            }
        }
        assertNotNull(GalreNoIconsFactory.getSystemIcon(JOptionPane.ERROR_MESSAGE));
    }
}
