/*
 * Builds the feed dialog parameters from the PublishAction fields and opens the dialog.
 * PublishAction posts this runnable to the UI thread, and the PublishListener given this runnable
 * finishes the waiting Task.
 */
package app.social2;

import android.os.Bundle;

import dk.torlatro.android.PMActivity;

import d.a.a.a.events.Task;

final class PublishRunnable implements Runnable
{
    private PublishAction request;
    final Task result;
    
    PublishRunnable(PublishAction request, Task result)
    {
        this.request = request;
        this.result = result;
    }
    
    @Override
    public final void run()
    {
        Bundle params = new Bundle();
        
        params.putString("link", request.link);
        params.putString("name", request.name);
        params.putString("caption", request.caption);
        params.putString("picture", request.picture);
        
        // Publish the story.
        
        request.publisher.service.facebook.dialog(PMActivity.instance, "feed", params, new PublishListener(this));
    }
}
