/*
 * Task that also holds one string, set and read through its accessors.
 */
package app.task;

public final class StringTask extends Task
{
    private String text;
    
    public final String getText()
    {
        return text;
    }
    
    public final void setText(String value)
    {
        text = value;
    }
}
