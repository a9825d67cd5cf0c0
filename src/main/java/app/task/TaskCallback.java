/*
 * Receives the task when a queue, a started thread or dispatch runs it.
 */
package app.task;

public interface TaskCallback
{
    void onComplete(Task task);
}
