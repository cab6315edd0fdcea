/*
 * Starts the program and runs its main window. main loads the look and feel, the schemes resource
 * and the command-line configuration, then builds the window on the event thread. The window holds
 * one Terminal per tab, and the Session menu acts on the selected tab's terminal. Terminals call
 * back through the IUVTermContainer methods, possibly from connection or transfer threads, so most
 * callbacks move to the event thread through onEventThread before touching the window. The connect
 * and FTP dialogs run on the event thread and hand the blocking work to a new thread.
 */
package galreno;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import galreno.config.AppConfig;
import galreno.config.FTPSite;
import galreno.config.Machine;
import galreno.interfaces.IUVTermContainer;
import galreno.ui.Terminal;
import galreno.utils.GalreNoIconsFactory;
import galreno.utils.ProgressEvent;
import galreno.utils.UIUtilities;

/**
 * The program's start and main window: a tab for each terminal, a status line, the session menu
 * and the progress dialog, image viewer and help window that the terminals ask for.
 */
public class GalreNo extends JFrame implements IUVTermContainer {

    /**
     * The index matters: connect treats index 1 as the controller type and stores it as
     * connectType "1", so the order must match that check.
     */
    private static final String[] CONNECT_TYPES = { "Telnet / socket", "GalreNo controller" };

    private final JTabbedPane tabs = new JTabbedPane();
    private final JLabel status = new JLabel(" ");
    /**
     * Null when no progress dialog is open; progressText and progressBar belong to the current
     * dialog, and all three are read and written only inside runnables passed to onEventThread.
     */
    private JDialog progressDialog;
    private JLabel progressText;
    private JProgressBar progressBar;

    public static void main(final String[] args) throws Exception {
        UIUtilities.setJIDELAF();
        AppConfig.readSchemes(AppConfig.class.getResourceAsStream("schemes.xml"));
        AppConfig.readConfig(args);
        // invokeAndWait makes main wait until the window is built and shown; an exception thrown
        // inside run reaches main wrapped, and main's throws clause passes it on.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                new GalreNo().setVisible(true);
            }
        });
    }

    public GalreNo() {
        super(UIUtilities.productName);
        setIconImage(GalreNoIconsFactory.getImageIcon(GalreNoIconsFactory.Icons.LOGO).getImage());
        // Closing is routed through exit(), so terminals go off line and session files are removed
        // before the JVM stops.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                exit();
            }

            public void windowOpened(WindowEvent e) {
                // The constructor adds the first terminal before the window can open, so a tab is
                // selected here.
                getTerminal().requestFocus();
            }
        });

        JMenu menu = new JMenu("Session");
        menu.add(new AbstractAction("New Tab", GalreNoIconsFactory.getImageIcon(GalreNoIconsFactory.Icons.TAB_NEW)) {
            public void actionPerformed(ActionEvent e) {
                addTerminal();
            }
        });
        menu.add(new AbstractAction("Connect...") {
            public void actionPerformed(ActionEvent e) {
                connect();
            }
        });
        menu.add(new AbstractAction("Disconnect") {
            public void actionPerformed(ActionEvent e) {
                // Acts only on the selected tab's terminal; other tabs stay connected.
                getTerminal().offLine(true);
            }
        });
        menu.addSeparator();
        menu.add(new AbstractAction("FTP Upload...") {
            public void actionPerformed(ActionEvent e) {
                ftp(true);
            }
        });
        menu.add(new AbstractAction("FTP Download...") {
            public void actionPerformed(ActionEvent e) {
                ftp(false);
            }
        });
        menu.addSeparator();
        menu.add(new AbstractAction("Exit") {
            public void actionPerformed(ActionEvent e) {
                exit();
            }
        });
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(menu);
        setJMenuBar(menuBar);

        getContentPane().add(tabs, BorderLayout.CENTER);
        getContentPane().add(status, BorderLayout.PAGE_END);
        // Added before pack so the window sizes itself to the first terminal; this class never
        // removes tabs, so getTerminal has a tab from here on.
        addTerminal();
        pack();
    }

    /** Adds a terminal tab and selects it. */
    public Terminal addTerminal() {
        Terminal terminal = new Terminal(new Hashtable(), this);
        // Numbered from the current count: with two tabs open the new one is "Terminal 3".
        tabs.addTab("Terminal " + (tabs.getTabCount() + 1), terminal);
        tabs.setSelectedComponent(terminal);
        terminal.requestFocus();
        return terminal;
    }

    /** The terminal of the selected tab. */
    public Terminal getTerminal() {
        return (Terminal) tabs.getSelectedComponent();
    }

    /** Asks for the host and connection type, then connects the selected terminal off the event thread. */
    private void connect() {
        final Terminal terminal = getTerminal();
        final JComboBox<String> host = new JComboBox<String>(AppConfig.getHosts());
        host.setEditable(true);
        // String.valueOf turns a missing property into "null", which counts as the socket type;
        // "1" is only written by the step below. The default port follows: 0 for the controller,
        // 23 for Telnet.
        boolean controllerType = "1".equals(String.valueOf(terminal.properties.get("connectType")));
        final JTextField port = new JTextField(controllerType ? "0" : "23");
        final JTextField user = new JTextField(System.getProperty("user.name"));
        final JCheckBox autoLogin = new JCheckBox("Auto login");
        final JComboBox<String> type = new JComboBox<String>(CONNECT_TYPES);
        type.setSelectedIndex(controllerType ? 1 : 0);
        // Fills user, auto login and port from the configured machine for the chosen host. A port
        // of 0 leaves the current text. A host not in the configuration leaves every field as it
        // is.
        host.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                Machine machine = AppConfig.getMachineforHost(String.valueOf(host.getSelectedItem()));
                if (machine != null) {
                    user.setText(machine.getUser());
                    if (machine.getPort() != 0)
                        port.setText(String.valueOf(machine.getPort()));
                    autoLogin.setSelected(machine.getAutoLogin());
                }
            }
        });
        // Selecting the first host fires the listener above, so its saved values show before the
        // dialog opens.
        if (host.getItemCount() > 0)
            host.setSelectedIndex(0);
        JPanel panel = form(new String[] { "Host", "Port", "User", "", "Connection" },
                new java.awt.Component[] { host, port, user, autoLogin, type });
        if (JOptionPane.showConfirmDialog(this, panel, "Connect", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
            return;
        // Reads the editor rather than the selected item, so a host typed but not committed from
        // the list is still used.
        final String hostName = String.valueOf(host.getEditor().getItem()).trim();
        final int portNo;
        try {
            // " 2323 " gives 2323 after trimming; "abc" shows an error and returns before
            // connectType is changed, so nothing connects.
            portNo = Integer.parseInt(port.getText().trim());
        } catch (NumberFormatException exc) {
            JOptionPane.showMessageDialog(this, "Invalid port - " + port.getText(), "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        final boolean controller = type.getSelectedIndex() == 1;
        // Remembered on the terminal so the next Connect dialog opens with the same type.
        terminal.properties.put("connectType", controller ? "1" : "0");
        // online can block on the network, so it runs on its own thread and reports back through
        // the callbacks. Only the socket variant takes the auto-login flag.
        new Thread(new Runnable() {
            public void run() {
                if (controller)
                    terminal.online(hostName, portNo, user.getText());
                else
                    terminal.online(hostName, portNo, user.getText(), autoLogin.isSelected());
            }
        }).start();
    }

    /** Asks for the FTP site and the files, then uploads or downloads off the event thread. */
    private void ftp(final boolean upload) {
        final JComboBox<String> host = new JComboBox<String>(AppConfig.getFTPHosts());
        host.setEditable(true);
        final JTextField user = new JTextField();
        final JPasswordField password = new JPasswordField();
        final JTextField source = new JTextField(25);
        final JTextField dest = new JTextField(25);
        host.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                FTPSite site = AppConfig.getFTPforHost(String.valueOf(host.getSelectedItem()));
                if (site != null) {
                    user.setText(site.getUser());
                    password.setText(site.getPassword());
                }
            }
        });
        // As in connect, this fires the listener so the first site's user and password are filled
        // in.
        if (host.getItemCount() > 0)
            host.setSelectedIndex(0);
        // The same two fields swap meaning: on upload source is a local file and dest a remote
        // folder, on download the reverse. They are passed to UploadFTP or DownloadFTP in that
        // same order.
        JPanel panel = form(new String[] { "Host", "User", "Password", upload ? "Local file" : "Remote file",
                upload ? "Remote folder" : "Local folder" }, new java.awt.Component[] { host, user, password, source, dest });
        if (JOptionPane.showConfirmDialog(this, panel, upload ? "FTP Upload" : "FTP Download",
                JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
            return;
        final String hostName = String.valueOf(host.getEditor().getItem()).trim();
        // getPassword returns the characters as an array; they are made into a String for the
        // transfer call.
        final String pass = new String(password.getPassword());
        new Thread(new Runnable() {
            public void run() {
                if (upload)
                    UIUtilities.UploadFTP(GalreNo.this, hostName, user.getText(), pass, source.getText(), dest.getText());
                else
                    UIUtilities.DownloadFTP(GalreNo.this, hostName, user.getText(), pass, source.getText(), dest.getText());
            }
        }).start();
    }

    /**
     * Pairs labels and fields by index into a two-column grid with 4-pixel gaps, so fields must be
     * at least as long as labels. An empty label leaves a blank cell, as beside the auto-login
     * box.
     */
    private static JPanel form(String[] labels, java.awt.Component[] fields) {
        JPanel panel = new JPanel(new GridLayout(labels.length, 2, 4, 4));
        for (int i = 0; i < labels.length; i++) {
            panel.add(new JLabel(labels[i]));
            panel.add(fields[i]);
        }
        return panel;
    }

    /** Takes every terminal off line, removes the session files and ends the program. */
    private void exit() {
        // Every tab's terminal is taken off line first, then session files are removed.
        // System.exit then ends the JVM even if image or help windows are still open.
        for (int i = 0; i < tabs.getTabCount(); i++)
            ((Terminal) tabs.getComponentAt(i)).offLine(false);
        AppConfig.removeSessionFiles();
        dispose();
        System.exit(0);
    }

    /** Runs r on the event thread: now when already on it, else later. */
    private static void onEventThread(Runnable r) {
        // On the event thread the runnable finishes before this returns; from other threads it is
        // queued and runs later, in the order queued.
        if (SwingUtilities.isEventDispatchThread())
            r.run();
        else
            SwingUtilities.invokeLater(r);
    }

    /**
     * Empty or null text leaves the dialog's label as it is, and a percentage of -1 leaves the
     * bar. The status line takes the text whenever the event asks for it, even with no dialog
     * open.
     */
    public void updateProgress(final ProgressEvent event) {
        onEventThread(new Runnable() {
            public void run() {
                if (progressDialog != null) {
                    if (event.getText() != null && !event.getText().equals(""))
                        progressText.setText(event.getText());
                    if (event.getPerc() != -1)
                        progressBar.setValue(event.getPerc());
                }
                if (event.isUpdateStatus())
                    status.setText(event.getText());
            }
        });
    }

    /**
     * Only one progress dialog exists at a time; an open one is disposed first.
     */
    public void openProgressDialog(final String title, final boolean showBar, final int progressLimit) {
        onEventThread(new Runnable() {
            public void run() {
                if (progressDialog != null)
                    progressDialog.dispose();
                // Non-modal, so the main window stays usable while progress is shown.
                progressDialog = new JDialog(GalreNo.this, title, false);
                progressText = new JLabel(title);
                // A negative limit is clamped to 0. With showBar false the bar is indeterminate.
                progressBar = new JProgressBar(0, Math.max(progressLimit, 0));
                progressBar.setIndeterminate(!showBar);
                JPanel panel = new JPanel();
                panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
                panel.add(progressText);
                panel.add(progressBar);
                progressDialog.getContentPane().add(panel);
                progressDialog.setSize(new Dimension(360, 90));
                progressDialog.setLocationRelativeTo(GalreNo.this);
                progressDialog.setVisible(true);
            }
        });
    }

    public void closeProgressDialog() {
        onEventThread(new Runnable() {
            public void run() {
                if (progressDialog != null)
                    progressDialog.dispose();
                // Cleared so later updateProgress calls leave the disposed dialog's label and bar
                // alone.
                progressDialog = null;
            }
        });
    }

    public void reloadLayout() {
        onEventThread(new Runnable() {
            public void run() {
                // Validating before repainting lays out any components the terminal has added or
                // resized.
                getContentPane().validate();
                repaint();
            }
        });
    }

    public void openSession(final Terminal terminal) {
        onEventThread(new Runnable() {
            public void run() {
                // JTabbedPane throws IllegalArgumentException if the terminal is not one of the
                // tabs.
                tabs.setSelectedComponent(terminal);
                terminal.requestFocus();
            }
        });
    }

    /** The tab stays, showing the cleared screen, ready to connect again. */
    public void closeSession(final Terminal terminal, boolean updateDisplay) {
        onEventThread(new Runnable() {
            public void run() {
                // Only a repaint: the tab and its terminal remain.
                terminal.repaint();
            }
        });
    }

    /** A window showing each image file. */
    public void showImageViewer(String[] files) throws Exception {
        // The files are checked and labels built on the calling thread, before any window appears.
        // The first missing file throws and nothing is shown; an empty array gives an empty
        // viewer.
        final JPanel images = new JPanel();
        images.setLayout(new BoxLayout(images, BoxLayout.PAGE_AXIS));
        for (int i = 0; i < files.length; i++) {
            if (!new File(files[i]).isFile())
                throw new Exception("Image not found - " + files[i]);
            JLabel image = new JLabel(new ImageIcon(files[i]));
            image.setToolTipText(files[i]);
            images.add(image);
        }
        onEventThread(new Runnable() {
            public void run() {
                JFrame viewer = new JFrame(UIUtilities.productName + " - Images");
                viewer.getContentPane().add(new JScrollPane(images));
                viewer.pack();
                viewer.setLocationRelativeTo(GalreNo.this);
                viewer.setVisible(true);
            }
        });
    }

    /** A window showing the page at url. */
    public void showHelp(final String url) {
        onEventThread(new Runnable() {
            public void run() {
                JEditorPane page = new JEditorPane();
                page.setEditable(false);
                // If setPage throws, an error message is shown in place of the help window.
                try {
                    page.setPage(url);
                } catch (Exception exc) {
                    JOptionPane.showMessageDialog(GalreNo.this, "Unable to display page - " + exc.getMessage(), "Error",
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }
                JFrame help = new JFrame(UIUtilities.productName + " - " + url);
                help.getContentPane().add(new JScrollPane(page));
                help.setSize(800, 600);
                help.setLocationRelativeTo(GalreNo.this);
                help.setVisible(true);
            }
        });
    }

    public void updateStatus(Terminal terminal, final String text) {
        onEventThread(new Runnable() {
            public void run() {
                // One status line is shared by all tabs, so whichever terminal writes last is
                // shown.
                status.setText(text);
            }
        });
    }

    public void updateTitle(Terminal terminal, final String text) {
        onEventThread(new Runnable() {
            public void run() {
                // The window title is shared too: productName, " - ", then the text.
                setTitle(UIUtilities.productName + " - " + text);
            }
        });
    }

    public void updateTab(final Terminal terminal, final String text) {
        onEventThread(new Runnable() {
            public void run() {
                // indexOfComponent gives -1 for a terminal not in the tabs, and then nothing is
                // renamed.
                int index = tabs.indexOfComponent(terminal);
                if (index >= 0)
                    tabs.setTitleAt(index, text);
            }
        });
    }

    public void updateDebug(String text, int type) {
        // Prints only when the debug property is set to something other than "0"; the default "0"
        // keeps it silent.
        if (!"0".equals(AppConfig.getProperty("debug", "0")))
            System.out.println(text);
    }
}
