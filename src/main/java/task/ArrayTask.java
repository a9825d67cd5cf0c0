/*
 * An AsyncTask that also carries an object array, which callers set and read.
 */
package task;

public final class ArrayTask
  extends AsyncTask
{
  private Object[] values;
  
  public final Object[] getValues()
  {
    return this.values;
  }
  
  public final void setValues(Object[] values)
  {
    this.values = values;
  }
}
