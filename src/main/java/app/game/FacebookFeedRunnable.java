package app.game;

import android.os.Bundle;

import dk.torlatro.android.PMActivity;

import app.task.Task;

final class FacebookFeedRunnable implements Runnable
{
    final Task callback;
    private FacebookPublishTask parent;
    
    FacebookFeedRunnable(FacebookPublishTask p_task, Task p_callback)
    {
        this.parent = p_task;
        this.callback = p_callback;
    }
    
    public final void run()
    {
        // INVOKE THE FEED DIALOG
        // CALLBACK FROM THIS IS ALREADY FIRED
        Bundle params = new Bundle();
        // The fields come from the publish task and are passed as given, nulls included.
        params.putString("link", parent.link);
        params.putString("name", parent.name);
        params.putString("caption", parent.caption);
        params.putString("picture", parent.picture);
        // The dialog's outcome goes to DialogListenerAdapter, which finishes the task.
        parent.service.facebook.session.dialog(PMActivity.instance, "feed", params, new DialogListenerAdapter(this));
    }
}
