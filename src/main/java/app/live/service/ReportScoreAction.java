/*
 * Sends one score for one leaderboard to the live server as a SOAP ReportScore call. The call is
 * posted to the parent's endpoint; a transport failure passes its code and message to the
 * PlainTask. Otherwise the task completes after ReportScoreResult is read from the reply.
 */
package app.live.service;

import d.a.a.a.events.PlainTask;
import d.a.a.a.events.StringTask;
import d.a.a.a.events.Task;
import d.a.a.a.events.TaskCallback;
import app.soap3.SoapConstants;
import app.soap3.SoapTransport;
import app.xml3.XmlParser;

/** Reports new personal best to server */
public final class ReportScoreAction implements TaskCallback
{
  private LiveSoapService	parent;
  private String			userId;
  private int			score;
  private int			leaderboardId;

  public ReportScoreAction( LiveSoapService parent, String userId,
                                         int score, int leaderboardId )
  {
	this.parent = parent;
	this.userId = userId;
	this.score = score;
	this.leaderboardId = leaderboardId;
  }

  @Override
  public final void onDone( Task task )
  {
	// The cast requires a PlainTask, which is what LiveSoapService.reportScore creates.
	PlainTask	plainTask = (PlainTask)task;	// cancellable task
	StringTask	post;
	XmlParser	xml;
	String		xmlString;
				
	// hard coded soap envelope
	String soapEnvelope = LiveSoapService.soapHeader + 
			"<ReportScore xmlns=\"http://live.example/live/\">";
	soapEnvelope += "<OsaoUserId>"+ this.userId + "</OsaoUserId>";
	// The score is written as a decimal int, for example 1500 becomes <myScore>1500</myScore>.
	soapEnvelope += "<myScore>"+ this.score + "</myScore>";
	soapEnvelope += "<LeaderboardId>"+ this.leaderboardId + "</LeaderboardId>";
	soapEnvelope += "</ReportScore>";
	soapEnvelope += LiveSoapService.soapFooter;

	// perform request
	post = SoapTransport.postRequest( this.parent.endpoint, soapEnvelope,
			SoapConstants.soapContentType );
	post.cancel();

	// check if succeeded
	if (!post.isSucceeded())
	{
	  plainTask.finishWithError( post.getCode(), post.getMessage() );
	}
	else
	{
	  // parse server response
      xmlString = post.getText();
      xml = new XmlParser(xmlString);
	  xml = XmlParser.findElement( xml, "ReportScoreResult" );

	  // The value is only parsed, not kept: non-numeric content throws NumberFormatException
	  // before complete() is reached.
	  Integer.parseInt(xml.getContent());
	  plainTask.complete();
	}
  }
}
