/*
 * Passes keyboard focus on: when the component it listens to gains focus, the owning field's text
 * area is asked to take it, and losing focus does nothing.
 */
package javax.graphics.render;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

final class FocusHandler implements FocusListener
{
    FocusHandler(TextInputField textInputField)
    {
        this.owner = textInputField;
    }

    public final void focusGained(FocusEvent focusEvent)
    {
        owner.textArea.requestFocus();
    }

    public final void focusLost(FocusEvent focusEvent)
    {
    }

    private TextInputField owner;
}
