package javax.graphics.render;

/**
 * A text size code: 0, 8 or 16 (see MessagePanel.setTextStyle).
 */
public final class TextStyle
{
    public TextStyle(int size)
    {
        this.size = size;
    }

    int size;
}
