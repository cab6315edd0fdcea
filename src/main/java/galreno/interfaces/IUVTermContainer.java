package galreno.interfaces;

import galreno.ui.Terminal;
import galreno.utils.ProgressEvent;

/**
 * The main window's side of a Terminal: progress, status, title, tab, session and viewer
 * requests that a terminal passes up to the window holding it.
 */
public interface IUVTermContainer {

    public void updateProgress(ProgressEvent event);

    public void openProgressDialog(String title, boolean showBar, int progressLimit);

    public void closeProgressDialog();

    public void reloadLayout();

    public void openSession(Terminal terminal);

    public void closeSession(Terminal terminal, boolean updateDisplay);

    public void showImageViewer(String[] files) throws Exception;

    public void showHelp(String url);

    public void updateStatus(Terminal terminal, String text);

    public void updateTitle(Terminal terminal, String text);

    public void updateTab(Terminal terminal, String text);

    public void updateDebug(String text, int type);
}
