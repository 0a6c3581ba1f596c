/*
 * Labelled multi-line text input built on Widget: the text area sits in the widget's grid panel,
 * its document caps the total length at maxLength, and focus given to the widget's component is
 * handed on to the text area.
 */
package javax.graphics.render;

import com.intellij.uiDesigner.core.GridConstraints;

import java.awt.Dimension;

import javax.swing.JTextArea;
import javax.swing.border.BevelBorder;

public final class TextInputField extends Widget
{
    public TextInputField(String label, String text, int parameter)
    {
        super(label);
        getComponent().addFocusListener(new FocusHandler(this));
        // Set before the document is installed and setText runs, because LimitedDocument reads it
        // on each insert; at 0 the initial text would be rejected.
        maxLength = 512;
        textArea = new JTextArea();
        textArea.setWrapStyleWord(true);
        textArea.setLineWrap(true);
        final LimitedDocument document = new LimitedDocument(this);
        textArea.setDocument(document);
        // Initial text longer than 512 characters is refused whole, which leaves the field empty.
        textArea.setText(text);

        textArea.setBorder(new BevelBorder(BevelBorder.LOWERED));
        // Placed at row 2, column 0 of the grid, filling and growing both ways from a preferred
        // 150 by 50.
        panel.add(textArea, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(150, 50), null, 0, false));
    }

    public final void setLabel(String label)
    {
        setLabelText(label);
    }

    public final void setValue(String text)
    {
        textArea.setText(text);
    }

    public final String getValue()
    {
        return textArea.getText();
    }

    /**
     * Only later inserts are checked against the new limit; text already present is not cut.
     */
    public final void setMaxLength(int maxLength)
    {
        this.maxLength = maxLength;
    }

    JTextArea textArea;
    int maxLength;
}
