/*
 * Read-only message view: a Swing panel with a title label above and a wrapping, non-editable text
 * area below, whose text and font size can be changed later.
 */
package javax.graphics.render;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

public final class MessagePanel extends Screen
{
    public MessagePanel(String title, String text)
    {
        panel.setLayout(new BorderLayout(0, 0));
        JLabel label;
        panel.add(label = new JLabel(), BorderLayout.NORTH);
        label.setText(title);

        textArea = new JTextArea();
        textArea.setBackground(new Color(15658734));
        textArea.setBorder(new EmptyBorder(0, 0, 0, 0));
        textArea.setEditable(false);
        Font textAreaFont = textArea.getFont();

        textArea.setFont(new Font(textAreaFont.getName(), textAreaFont.getStyle(), 14));

        textArea.setText(text);
        textArea.setWrapStyleWord(true);
        textArea.setLineWrap(true);
        // A null preferred size makes Swing compute it again from the wrapped text.
        textArea.setPreferredSize(null);
        panel.add(textArea, BorderLayout.SOUTH);
    }

    /**
     * Stores the text and shows it in the area; the stored copy is not read anywhere else in this
     * class.
     */
    public final void setText2(String text)
    {
        this.text = text;
        textArea.setText(text);
    }

    /**
     * Maps style.size to a point size: 0 gives 22, 8 gives 14, 16 gives 28 and any other value 12,
     * keeping the family and style of the current font.
     */
    public final void setTextStyle(TextStyle style)
    {
        int textSize = 12;
        switch (style.size)
        {
            case 0:
                textSize = 22;
                break;
            case 8:
                textSize = 14;
                break;
            case 16:
                textSize = 28;
                break;
        }
        Font textAreaFont = textArea.getFont();
        textArea.setFont(new Font(textAreaFont.getName(), textAreaFont.getStyle(), textSize));
    }

    @Override
    public final Component getComponent()
    {
        return panel;
    }

    /**
     * Nothing to update here: the content changes only through setText2 and setTextStyle.
     */
    @Override
    public final void refresh()
    {
    }

    private JPanel panel = new JPanel();
    private String text;

    private JTextArea textArea;
}
