/*
 * Lays out a Swing panel as a four-row, one-column grid: a fixed title label in row 0, a
 * right-aligned button row in row 3, and row 2 left for the content that subclasses add. Each
 * added Command becomes a button. A click is forwarded to whichever CommandListener is set at the
 * moment of the click, so the listener can be set or swapped after the commands are added.
 */
package javax.graphics.render;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A shown screen with a title and command buttons. Rows of the panel: 0 the title, 2 the content
 * that subclasses add, 3 the buttons.
 */
public abstract class Widget extends GameCanvas
{
    public Widget(String label)
    {
        panel = new JPanel();
        // The grid has four rows and one column, with 4-pixel insets on every side.
        panel.setLayout(new GridLayoutManager(4, 1, new Insets(4, 4, 4, 4), -1, -1));
        panel.setFocusable(true);
        title = new JLabel(label);
        panel.add(title, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        // The button row grows horizontally but keeps a fixed height.
        panel.add(buttons, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    public Component getComponent()
    {
        return panel;
    }

    public final void setLabelText(String label)
    {
        title.setText(label);
    }

    /**
     * Adds a button that reports the command to the listener set at the time of the press.
     */
    public final void addCommand(final Command command)
    {
        JButton button = new JButton(command.getLabel());
        button.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // When no listener is set, the click is dropped.
                if (listener != null)
                    listener.commandAction(command);
            }
        });
        // Buttons appear in the order their commands were added, pushed to the right edge by the
        // FlowLayout.
        buttons.add(button);
    }

    public final void setCommandListener(CommandListener listener)
    {
        this.listener = listener;
    }

    /**
     * The panel is protected so that subclasses such as Form can add their content at row 2.
     */
    protected JPanel panel;
    private JLabel title;
    private JPanel buttons;
    private CommandListener listener;
}
