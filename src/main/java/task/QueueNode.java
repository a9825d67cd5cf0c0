/*
 * A singly linked node holding one task in TaskQueue's FIFO list.
 */
package task;

final class QueueNode
{
  public QueueNode next;
  public AsyncTask task;
}
