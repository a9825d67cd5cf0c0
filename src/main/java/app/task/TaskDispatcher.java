/*
 * Lets a task queue its work, or run it once the queue drains.
 */
package app.task;

public interface TaskDispatcher
{
    void runSynchronously(Task task);
    void enqueue(Task task);
}
