/*
 * Completion step of ActivityDispatcher.login: it posts a LoginRunnable to the UI thread, then
 * awaits the same task, which the dialog callbacks in LoginListener or requestMe finish.
 */
package app.social;

import async.task.CompletionListener;
import async.task.Task;
import dk.torlatro.android.PMActivity;

final class LoginTask2 implements CompletionListener
{
    final ActivityDispatcher service;

    LoginTask2(ActivityDispatcher service)
    {
        this.service = service;
    }

    public final void onFinished(Task task)
    {
        PMActivity.instance.runOnUiThread(new LoginRunnable(this, task));
        task.await();
    }
}
