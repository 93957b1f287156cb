/*
 * Document that rejects any insertion after which the whole text would no longer parse as a number
 * with formato. NumericField assigns formato after construction, and it must be set before the
 * first insertion.
 */
package br.com.zenmeren.gui.swing.componentes;

import java.text.NumberFormat;
import java.text.ParsePosition;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

class NumPlainDocument extends PlainDocument
{

    private static final long serialVersionUID = 1L;

    protected NumberFormat formato;

    private ParsePosition parsePos = new ParsePosition(0);

    public void insertString(int offs, String str, AttributeSet attributes) throws BadLocationException
    {

        writeLock();
        try
        {
            // Return if there's nothing to do
            if (str == null || str.length() == 0)
                return;

            AbstractDocument.Content content = getContent();
            int length = content.length();
            // The content ends in an implied newline, hence the -1. For "12" with offs 2 and str
            // "3", this builds "123".
            String targetString = content.getString(0, offs) + str + content.getString(offs, length - offs - 1);
            length = targetString.length();
            parsePos.setIndex(0);
            formato.parse(targetString, parsePos);
            int endIndex = parsePos.getIndex();
            // Parsing stops at the first unusable character, so the insertion is kept only if all
            // of it was consumed; "12a" stops at 2 of 3 and is dropped silently.
            if (endIndex == length)
            {
                super.insertString(offs, str, attributes);
            }
        } catch (NumberFormatException ex)
        {
            System.out.println(ex.getMessage());
        } finally
        {
            writeUnlock();
        }
    }
}
