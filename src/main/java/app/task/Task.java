/*
 * Tracks one unit of work whose body is its completion listener. start does one of three things:
 * it calls the listener at once if the task was cancelled, hands the task to a dispatcher's queue,
 * or runs the listener on a new thread through TaskStarter. state goes to 1 on start and 4 on
 * dispatch. It becomes 2 or 3 when markSucceeded or fail is called, and waitUntilFinished blocks
 * on the task's monitor until then. The listener must be set before start, since notifyListener
 * calls it unchecked.
 */
package app.task;

public class Task
{
    private TaskCallback completionListener;
    private TaskDispatcher dispatcher;
    
    private int state;
    private int result;
    private String message;
    private boolean cancelled;
    
    public Task()
    {
        state = 0;
        result = 0;
        message = "";
        cancelled = false;
    }
    
    /**
     * Returns false for a null task.
     */
    public static boolean isTaskFinished(Task currentLongTask)
    {
        return currentLongTask != null && currentLongTask.isFinished();
    }
    
    public final synchronized void fail(int resultCode, String errorMessage)
    {
        message = errorMessage;
        result = resultCode;
        state = 3;
        notifyAll();
    }
    
    public final synchronized void setCompletionListener(TaskCallback listener)
    {
        completionListener = listener;
    }
    
    public final synchronized void setDispatcher(TaskDispatcher value)
    {
        dispatcher = value;
    }
    
    public final boolean isFinished()
    {
        // State 2 means success and 3 means failure.
        return state == 2 || state == 3;
    }
    
    public final boolean isSucceeded()
    {
        return state == 2;
    }
    
    public final void cancel()
    {
        // Only checked by start; a task that has already started keeps running.
        cancelled = true;
    }
    
    public final int getResultCode()
    {
        return result;
    }
    
    public final String getMessage()
    {
        return message;
    }
    
    public final void notifyListener()
    {
        completionListener.onComplete(this);
    }
    
    public final synchronized void dispatch()
    {
        // With a dispatcher, the listener runs on this calling thread once the queue is empty,
        // while this task's lock is still held.
        state = 4;
        
        if (dispatcher != null)
        {
            dispatcher.runSynchronously(this);
        }
        else
        {
            notifyListener();
        }
    }
    
    public final synchronized void start()
    {
        state = 1;
        
        // A cancelled task still gets its listener called, on the caller's thread, and its state
        // stays 1.
        if (cancelled)
        {
            notifyListener();
        }
        else if (dispatcher != null)
        {
            dispatcher.enqueue(this);
        }
        else
        {
            new Thread(new TaskStarter(this)).start();
        }
    }
    
    public final synchronized void markSucceeded()
    {
        state = 2;
        notifyAll();
    }
    
    public final synchronized void waitUntilFinished()
    {
        // An interrupt ends the wait early, so the task may still be unfinished when this returns.
        while (state != 2 && state != 3)
        {
            try
            {
                wait();
            }
            catch (Exception ignored)
            {
                break;
            }
        }
    }
}
