/*
 * Task that also holds an object array, set and read through its accessors.
 */
package app.task;

public final class ArrayTask extends Task
{
    private Object[] items;
    
    public final void setItems(Object[] value)
    {
        items = value;
    }
    
    public final Object[] getItems()
    {
        return items;
    }
}
