/*
 * Builds a Widget whose grid row 2 holds a scroll pane over a vertical box of item components.
 * append links each item to this form and stacks it below the earlier items.
 */
package javax.graphics.render;

import com.intellij.uiDesigner.core.GridConstraints;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A Widget whose content is a scrolling column of items.
 */
public class Form extends Widget
{
    public Form(String title)
    {
        super(title);
        items = new JPanel();
        items.setLayout(new BoxLayout(items, BoxLayout.Y_AXIS));
        // Row 2 is the content row that Widget leaves free. FILL_BOTH with WANT_GROW in both
        // directions lets the list take the spare space.
        panel.add(new JScrollPane(items), new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
    }

    public final void append(Screen item)
    {
        item.setContainer(this);
        items.add(item.getComponent());
    }

    private JPanel items;
}
