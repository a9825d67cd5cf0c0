/*
 * An AsyncTask subtype with no added state or behaviour.
 */
package task;

public final class LoadTask
  extends AsyncTask
{}
