package galreno.ui;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * The custom buttons of a local edit "BUT" command, shown below the screen. Pressing a button
 * sends its name to the host through the terminal.
 */
public class ButtonPanel extends JPanel {

    public ButtonPanel(String[] names, final Terminal terminal) {
        super(new FlowLayout(FlowLayout.LEFT));
        for (int i = 0; i < names.length; i++) {
            final String name = names[i];
            if (name == null || name.equals(""))
                continue;
            JButton button = new JButton(name);
            button.setFocusable(false);
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    terminal.sendButtonString(name);
                }
            });
            add(button);
        }
    }
}
