/*
 * Singly linked node holding one queued task for TaskQueue.
 */
package app.task;

final class QueueNode
{
    public Task task;
    public QueueNode next;
}
