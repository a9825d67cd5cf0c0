/*
 * An AsyncTask that also carries one string, which callers set and read.
 */
package task;

public final class StringTask
  extends AsyncTask
{
  private String text;
  
  public final String getText()
  {
    return this.text;
  }
  
  public final void setText(String text)
  {
    this.text = text;
  }
}
