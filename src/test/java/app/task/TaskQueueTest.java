/*
 * Checks that tasks sharing one TaskQueue run their completion listeners in start order. It checks
 * that the listener's markSucceeded or fail call sets the finished task's outcome. It also checks
 * that a task cancelled before start calls its listener on the starting thread and stays
 * unfinished.
 */
package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskQueueTest {

    @Test
    public void queuedTasksRunInOrderAndReportSuccessOrFailure() {
        TaskQueue queue = new TaskQueue();
        List<String> order = new ArrayList<>();

        Task ok = new Task();
        ok.setDispatcher(queue);
        ok.setCompletionListener(task -> { order.add("ok"); task.markSucceeded(); });
        Task failing = new Task();
        failing.setDispatcher(queue);
        // fail records a result code and a message, which the assertions read back through
        // getResultCode and getMessage.
        failing.setCompletionListener(task -> { order.add("failing"); task.fail(503, "unavailable"); });

        ok.start();
        failing.start();
        ok.waitUntilFinished();
        failing.waitUntilFinished();

        assertEquals(List.of("ok", "failing"), order);
        assertTrue(ok.isSucceeded());
        assertTrue(failing.isFinished());
        assertFalse(failing.isSucceeded());
        assertEquals(503, failing.getResultCode());
        assertEquals("unavailable", failing.getMessage());
    }

    @Test
    public void cancelledTaskCallsItsListenerAtOnceWithoutQueueing() {
        Task task = new Task();
        task.setDispatcher(new TaskQueue());
        List<Thread> caller = new ArrayList<>();
        task.setCompletionListener(t -> caller.add(Thread.currentThread()));

        // The task is cancelled before start; the list can hold the test thread only if start
        // called the listener synchronously.
        task.cancel();
        task.start();

        assertEquals(List.of(Thread.currentThread()), caller);
        assertFalse(task.isFinished());
    }
}
