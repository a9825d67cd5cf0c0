/*
 * Task handler behind publishToFeed. It sends the post through the first service that has a feed
 * service and an active social login, and mirrors the outcome of that publish task.
 */
package social.achievements;

import task.AsyncTask;
import task.TaskHandler;

public final class PublishAction implements TaskHandler {

	private String name;
	private String link;
	private String caption;
	private String picture;
	private ServiceEntry[] services;
	
	public PublishAction(ServiceEntry[] services, String link, String name, String caption, String picture) {		
		this.name = name;
		this.caption = caption;
		this.link = link;
		this.picture = picture;
		this.services = services;
		
	}
	
	@Override
	public final void onTaskReady(AsyncTask t) {
		FeedService selectedService = null;
		for (int i = 0; i < this.services.length; i++) {
			if (this.services[i].feedService != null && this.services[i].socialService.isAuthenticated()) {
				selectedService = this.services[i].feedService;
				// The first match is used, unlike the leaderboard lookup, which keeps the last.
				break;
			}
		}
		
		if (selectedService == null) {
			// Code 2 means no logged-in service can publish.
			t.fail(2, "No authenticated services support publishing.");
			return;	
		}
		AsyncTask task = selectedService.publish(link, name, caption, picture);
		task.complete();
		if (task.isSucceeded()) {
			t.succeed();
		}
		else {		
			// The publish task's code and message pass through, such as 1 or 3 from the Facebook
			// feed path.
			t.fail(task.getResult(), task.getMessage());
		}
	}

}
