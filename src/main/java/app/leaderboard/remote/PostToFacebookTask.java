/*
 * Runs FacebookPostProvider.post: forwards the message, link, description and picture to the game
 * context's post provider and gives its own task the same outcome as that post. It fails with code
 * 1 and the same message when either the leaderboard session or the context's auth is signed out,
 * so the message alone does not tell those two cases apart.
 */
package app.leaderboard.remote;

import app.leaderboard.GameContext;
import app.leaderboard.ViewScroller;
import task.AsyncTask;
import task.TaskHandler;

public final class PostToFacebookTask implements TaskHandler {
   private FacebookPostProvider provider;
   private String message;
   private String link;
   private String description;
   private String picture;

   public PostToFacebookTask(FacebookPostProvider provider, String message, String link, String description, String picture) {
      this.provider = provider;
      this.message = message;
      this.link = link;
      this.description = description;
      this.picture = picture;
   }

   @Override
   public final void onTaskReady(AsyncTask task) {
      GameContext context = ViewScroller.getGameContext();
      if(!this.provider.session.isAuthenticated()) {
         task.fail(1, "Could not post to facebook.");
      } else if(context == null || !context.auth.isAuthenticated()) {
         task.fail(1, "Could not post to facebook.");
      } else {
         AsyncTask postTask;
         (postTask = context.postProvider.post(this.message, this.link, this.description, this.picture)).complete();
         if(postTask.isSucceeded()) {
            task.succeed();
         } else {
            task.fail(postTask.getResult(), postTask.getMessage());
         }
      }
   }
}
