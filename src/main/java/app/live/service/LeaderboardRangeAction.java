/*
 * Fetches a slice of one leaderboard from the live server. When its ObjectTask runs, it writes the
 * user, board, bounds and friends flag into a GetLeaderboardInRange SOAP envelope and posts it to
 * the parent's endpoint. On success the entries parsed from GetLeaderboardInRangeResult become the
 * task's data; a transport failure passes its code and message through.
 */
package app.live.service;

import d.a.a.a.events.ObjectTask;
import d.a.a.a.events.StringTask;
import d.a.a.a.events.Task;
import d.a.a.a.events.TaskCallback;
import app.achievement.Achievement;
import app.soap3.SoapConstants;
import app.soap3.SoapTransport;
import app.xml3.XmlParser;

public final class LeaderboardRangeAction implements TaskCallback
{	
	private LiveSoapService	parent;	
	private String			userId;	
	private int				leaderboardId;	
	private int				range;	
	/**
	 * Start and end are server-side positions; ScoreSubmitAction passes offset+1 and
	 * offset+count+1 here.
	 */
	private int				start;	
	private int				end;	
	private int				friendsOnly;	// 0 or 1	

	public LeaderboardRangeAction( LiveSoapService parent, String userId, int leaderboardId, int range,	int start, int end, int friendsOnly )
	{
		this.parent = parent;
		this.userId = userId;
		this.leaderboardId = leaderboardId;
		this.range = 0;
		this.start = start;
		this.end = end;
		this.friendsOnly = friendsOnly;
	}

	@Override	
	public final void onDone( Task task )	
	{		
		// The cast requires this to run as an ObjectTask's callback, as getLeaderboardRange sets
		// it up.
		ObjectTask	get	= (ObjectTask)task;	// cancellable task
		StringTask	post;
		XmlParser	xml;
		String		xmlString;

		// hard coded soap envelope
		String soapEnvelope = LiveSoapService.soapHeader + 
				"<GetLeaderboardInRange xmlns=\"http://live.example/live/\">";
		soapEnvelope += "<OsaoUserId>"+ this.userId + "</OsaoUserId>";
		soapEnvelope += "<LeaderboardId>"+ this.leaderboardId + "</LeaderboardId>";
		soapEnvelope += "<Range>"+ this.range + "</Range>";
		soapEnvelope += "<Start>"+ this.start + "</Start>";
		soapEnvelope += "<End>"+ this.end + "</End>";
		// The integer itself is written, so callers convert a boolean to 0 or 1 first, as
		// ScoreSubmitAction does.
		soapEnvelope += "<friendsOnly>"+ this.friendsOnly + "</friendsOnly>";
		soapEnvelope += "</GetLeaderboardInRange>";
		soapEnvelope += LiveSoapService.soapFooter;

		// perform request
		post = SoapTransport.postRequest( this.parent.endpoint, soapEnvelope,
				SoapConstants.soapContentType );
		post.cancel();

		// check if succeeded
		if ( !post.isSucceeded() )
		{
			get.finishWithError( post.getCode(), post.getMessage() );
		}
		else
		{
			// parse server response
			xmlString = post.getText();
			xml = new XmlParser( xmlString );
			xml = XmlParser.findElement( xml, "GetLeaderboardInRangeResult" );
			
			// Achievement.parseEntries builds the data from the result element's child, and
			// ScoreSubmitAction casts it back to a LeaderboardEntry array.
			get.setData( Achievement.parseEntries(xml.getChild()) );
			get.complete();
		}
	}
}
