/*
 * Runs queued tasks one at a time in FIFO order on a single daemon worker that the first enqueue
 * starts. The nodes form a singly linked list from head to tail, guarded by the queue's monitor.
 * enqueue and pollNode both call notifyAll, which wakes the worker waiting for work and any
 * executeNow waiting for an empty queue.
 */
package task;

public final class TaskQueue
  implements TaskExecutor, Runnable
{
  private Thread worker = null;
  private QueueNode tail;
  private QueueNode head = null;
  
  private synchronized void startWorker()
  {
    if (this.worker == null)
    {
      this.worker = new Thread(this);
      this.worker.setDaemon(true);
      this.worker.start();
    }
  }
  
  private synchronized AsyncTask takeNext()
  {
    AsyncTask task = null;
    try
    {
      for (;;)
      {
        task = pollNode();
        if (task != null) {
          return task;
        }
        // wait releases the monitor, so enqueue can add work.
        wait();
      }
    }
    catch (InterruptedException e) {}
    // This is null only after an interrupt; run skips it and keeps looping.
    return task;
  }
  
  private synchronized AsyncTask pollNode()
  {
    if (this.head == null) {
      return null;
    }
    QueueNode node = this.head;
    // A single node is both head and tail, so both are cleared.
    if (this.head == this.tail)
    {
      this.tail = null;
      this.head = null;
    }
    else
    {
      this.head = this.head.next;
    }
    notifyAll();
    return node.task;
  }
  
  // Waits until the queue is drained, then runs the task on the calling thread.
  @Override
  public final synchronized void executeNow(AsyncTask task)
  {
    try
    {
      // head becomes null once the worker has taken the last task, which may still be running.
      while (this.head != null) {
        wait();
      }
    }
    catch (InterruptedException e) {}
    // The callback runs while this monitor is held, so enqueue calls from other threads block
    // until it returns.
    task.dispatchCallback();
  }
  
  @Override
  public final synchronized void enqueue(AsyncTask task)
  {
    startWorker();
    QueueNode node = new QueueNode();
    node.task = task;
    if (this.head == null)
    {
      this.tail = node;
      this.head = node;
    }
    else
    {
      this.tail.next = node;
      this.tail = node;
    }
    notifyAll();
  }
  
  @Override
  public final void run()
  {
    for (;;)
    {
      AsyncTask task = takeNext();
      if (task != null) {
        try
        {
          task.dispatchCallback();
        }
        catch (RuntimeException e)
        {
          // A callback that throws fails its task, so its waiters wake and later tasks still run.
          task.fail(0, "Task failed: " + e);
        }
      }
    }
  }
}
