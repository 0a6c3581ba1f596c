/*
 * Plain text document that refuses any insertion which would push its length past the owning
 * field's maxLength, read afresh at each insert.
 */
package javax.graphics.render;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

final class LimitedDocument extends PlainDocument
{
    LimitedDocument(TextInputField textInputField)
    {
        super();
        this.owner = textInputField;
    }

    public final void insertString(int offset, String string, AttributeSet set) throws BadLocationException
    {
        // The insert is all or nothing: with maxLength 512 and 510 characters present, a
        // 3-character paste gives 513 and is dropped whole, not cut to 2; null strings are dropped
        // too.
        if (string != null && getLength() + string.length() <= owner.maxLength)
            super.insertString(offset, string, set);
    }

    private TextInputField owner;
}
