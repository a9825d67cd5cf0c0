/*
 * Runnable that calls a task's listener on the thread Task.start creates.
 */
package app.task;

final class TaskStarter implements Runnable
{
    private Task task;
    
    TaskStarter(Task task)
    {
        this.task = task;
    }
    
    @Override
    public final void run()
    {
        task.notifyListener();
    }
}
