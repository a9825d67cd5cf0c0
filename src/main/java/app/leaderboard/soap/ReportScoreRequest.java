package app.leaderboard.soap;

import app.net.HttpPostRequest;
import app.net.SoapConstants;
import app.task.ImageTask;
import app.task.StringTask;
import app.task.Task;
import app.task.TaskCallback;
import a.a.a.a.xml.XmlParser;

/**
 * SOAP Worker class for sending a single highscore to the server as a SOAP message.
 *
 */
public final class ReportScoreRequest implements TaskCallback {
	private SoapRequestFactory factory;
	private int leaderboardId;
	private int score;
	private String userId;

	public ReportScoreRequest() { }

	public ReportScoreRequest(SoapRequestFactory factory, String userId, int score, int leaderboardId) {
		this.factory = factory;
		this.userId = userId;
		this.score = score;
		this.leaderboardId = leaderboardId;
	}

	@Override
	public final void onComplete(Task task) {
		// The cast assumes this listener is attached to an ImageTask, as createReportScoreRequest
		// does; any other Task type throws ClassCastException.
		final ImageTask scoreTask = (ImageTask) task;
		final StringBuilder builder = new StringBuilder(SoapRequestFactory.soapHeader);
		builder.append("<ReportScore xmlns=\"http://leaderboards.example/live/\">");
		builder.append("<OsaoUserId>");
		// Only the user id is escaped, because score and leaderboardId are ints. A null id passes
		// through escapeXml and is appended as the text "null".
		builder.append(escapeXml(this.userId));
		builder.append("</OsaoUserId>");
		builder.append("<myScore>");
		builder.append(this.score);
		builder.append("</myScore>");
		builder.append("<LeaderboardId>");
		builder.append(this.leaderboardId);
		builder.append("</LeaderboardId>");
		builder.append("</ReportScore>");
		builder.append(SoapRequestFactory.soapFooter);
		// The result is read right after dispatch, so this relies on dispatch having finished the
		// post when it returns.
		final StringTask post = HttpPostRequest.create(this.factory.serviceUrl, builder.toString(), SoapConstants.CONTENT_TYPE_SOAP);
		post.dispatch();
		if (!post.isSucceeded()) {
			scoreTask.fail(post.getResultCode(), post.getMessage());
		} else {
			final String text = post.getText();

			// The result is parsed only to make sure it is a number; the value itself is not used.
			Integer.parseInt(XmlParser.find(new XmlParser(text), "ReportScoreResult").getContent());

			// A non-numeric ReportScoreResult throws out of this method before this line, so the
			// task is never marked succeeded in that case.
			scoreTask.markSucceeded();
		}
	}

	/** Escapes the characters that would otherwise change the structure of the SOAP message. */
	private static String escapeXml(String text) {
		if (text == null)
			return null;
		// The & must be replaced first; otherwise the & in the entities added by the later
		// replacements would be escaped again.
		return text.replace("&", "&amp;")
			.replace("<", "&lt;")
			.replace(">", "&gt;")
			.replace("\"", "&quot;")
			.replace("'", "&apos;");
	}
}
