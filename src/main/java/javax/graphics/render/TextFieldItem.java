package javax.graphics.render;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A label above a one-line text field that takes at most maxSize characters.
 */
public final class TextFieldItem extends Screen
{
    public TextFieldItem(String label, String text, final int maxSize)
    {
        this.label = new JLabel(label);
        field = new JTextField();
        // Like LimitedDocument: an insert that would pass the limit is dropped whole.
        field.setDocument(new PlainDocument()
        {
            public void insertString(int offset, String string, AttributeSet set) throws BadLocationException
            {
                if (string != null && getLength() + string.length() <= maxSize)
                    super.insertString(offset, string, set);
            }
        });
        field.setText(text);
        panel.add(this.label, BorderLayout.NORTH);
        panel.add(field, BorderLayout.CENTER);
        // A form stacks its items in a column; the item keeps its one-line height there.
        panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, panel.getPreferredSize().height));
    }

    public final void setString(String text)
    {
        field.setText(text);
    }

    public final String getString()
    {
        return field.getText();
    }

    public final void setLabel(String label)
    {
        this.label.setText(label);
    }

    public final String getLabel()
    {
        return label.getText();
    }

    public final Component getComponent()
    {
        return panel;
    }

    public final void refresh()
    {
    }

    private JPanel panel = new JPanel(new BorderLayout(0, 0));
    private JLabel label;
    private JTextField field;
}
