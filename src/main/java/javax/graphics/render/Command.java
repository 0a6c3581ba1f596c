package javax.graphics.render;

/**
 * A labelled action of a Widget; shown as a button.
 */
public final class Command
{
    public Command(String label)
    {
        this.label = label;
    }

    public final String getLabel()
    {
        return label;
    }

    private String label;
}
