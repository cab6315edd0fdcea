package galreno.interfaces;

import java.awt.Point;
import java.awt.event.KeyEvent;

/**
 * Keyboard, mouse and local edit input that a display hands to the emulation.
 */
public interface ITerminalInput {

    public void keyPressed(KeyEvent e);

    public void keyTyped(KeyEvent e);

    public void mouseClicked(int button, int clickCount, Point position);

    public void mouseWheelMoved(int scrollType, int noUnits);

    public void localEditComplete(String terminateStr, String sendStr);
}
