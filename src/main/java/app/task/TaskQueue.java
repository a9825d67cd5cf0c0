/*
 * A first-in first-out task queue served by one daemon thread, which is created on the first
 * enqueue. enqueue appends a node under the queue's lock and wakes waiters. run loops forever,
 * taking tasks and calling their listeners outside the lock, and turns a RuntimeException into
 * fail. runSynchronously waits until the queue is empty, then runs the listener on the calling
 * thread. poll notifies on every removal so that wait can see head become null.
 */
package app.task;

public final class TaskQueue implements TaskDispatcher, Runnable
{
    private Thread thread;
    private QueueNode head;
    private QueueNode tail;
    
    private synchronized void ensureThread()
    {
        // The thread is started once; later calls reuse it.
        if (thread == null)
        {
            thread = new Thread(this);
            thread.setDaemon(true);
            thread.start();
        }
    }
    
    private synchronized Task take()
    {
        Task task = null;
        try
        {
            while (true)
            {
                task = poll();
                if (task != null)
                {
                    break;
                }
                // wait releases the lock so enqueue can add a node; enqueue's notifyAll wakes
                // this.
                wait();
            }
        }
        catch (InterruptedException ignored)
        {
        }
        // Null only after an interrupt; run skips it and takes again.
        return task;
    }
    
    private synchronized Task poll()
    {
        Task task = null;
        
        if (head == null)
        {
            task = null;
        }
        else
        {
            QueueNode temp = head;
            
            // When the last node is removed both ends are cleared, so enqueue's empty check on
            // head stays true.
            if (head == tail)
            {
                tail = null;
                head = null;
            }
            else
            {
                head = head.next;
            }
            
            notifyAll();
            task = temp.task;
        }
        
        return task;
    }
    
    @Override
    public final synchronized void runSynchronously(Task task)
    {
        try
        {
            // Empty means every queued task has been taken, though the last one taken may still be
            // running.
            while (head != null)
            {
                wait();
            }
        }
        catch (InterruptedException ignored)
        {
        }
        
        task.notifyListener();
    }
    
    @Override
    public final synchronized void enqueue(Task task)
    {
        ensureThread();
        
        QueueNode node = new QueueNode();
        node.task = task;
        
        if (head == null)
        {
            tail = node;
            head = node;
        }
        else
        {
            tail.next = node;
            tail = node;
        }
        
        notifyAll();
    }
    
    @Override
    public final void run()
    {
        while (true)
        {
            Task task = take();
            if (task != null)
            {
                try
                {
                    task.notifyListener();
                }
                catch (RuntimeException e)
                {
                    // A callback that throws fails its task, so its waiters wake and later tasks
                    // still run.
                    task.fail(0, "Task failed: " + e);
                }
            }
        }
    }
}
