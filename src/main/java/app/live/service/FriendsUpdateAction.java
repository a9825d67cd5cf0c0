/*
 * Uploads a user's friend list to the live server as one SOAP NetworkFriendsUpdate call. When the
 * ReadyTask runs, it wraps the friend elements in LiveSoapService's shared header and footer and
 * posts the envelope to the parent's endpoint. A transport failure ends the task with the
 * transport's code and message; otherwise the reply is searched for NetworkFriendsUpdateResult and
 * the task completes.
 */
package app.live.service;

import app.xml3.XmlParser;
import app.util.IntArrayParser;
import d.a.a.a.events.ReadyTask;
import d.a.a.a.events.StringTask;
import d.a.a.a.events.Task;
import d.a.a.a.events.TaskCallback;
import app.live.sdk.core.network.FriendInfo;
import app.soap3.SoapConstants;
import app.soap3.SoapTransport;

/** Sends an update friends action to LiveServer */
public final class FriendsUpdateAction implements TaskCallback {
  /**
   * Supplies the endpoint the envelope is posted to.
   */
  private LiveSoapService parent;
  private String userId;
  private FriendInfo[] friends;
  
  public FriendsUpdateAction(LiveSoapService parent, String userId,
		  FriendInfo[] friends) {
	this.parent = parent;
	this.userId = userId;
	this.friends = friends;
  }
  
  @Override
  public final void onDone(Task task)
  {
	// The cast requires this callback to be attached to a ReadyTask, which is how
	// LiveSoapService.updateFriends builds it.
	ReadyTask update = (ReadyTask)task;

	StringTask post;
	XmlParser xml;
	String xmlString;

	// hard coded soap envelope
	String soapEnvelope = LiveSoapService.soapHeader + 
			"<NetworkFriendsUpdate xmlns=\"http://live.example/live/\">";
	soapEnvelope += "<OsaoUserId>"+ this.userId + "</OsaoUserId>";
	soapEnvelope += "<friends>";
	  
	// Adds one NetworkFriends element per array entry in array order; an empty array still yields
	// an empty friends element.
	for ( int i = 0; i < this.friends.length; i++ )
	{
	  // add network friend to envelope
	  soapEnvelope += "<NetworkFriends>";
	  // Names and network ids pass through escapeXml, so a name like A&B is sent as A&amp;B; the
	  // id type is appended as returned.
	  soapEnvelope += "<UserName>" + LiveSoapService.escapeXml(this.friends[i].getUserName()) + "</UserName>";
	  soapEnvelope += "<NetworkId>" + LiveSoapService.escapeXml(this.friends[i].getNetworkId()) + "</NetworkId>";
	  soapEnvelope += "<NetworkIdType>" + this.friends[i].getNetworkIdType() + "</NetworkIdType>";
	  soapEnvelope += "</NetworkFriends>";
	} 
	  
	soapEnvelope += "</friends>";
	soapEnvelope += "</NetworkFriendsUpdate>";
	soapEnvelope += LiveSoapService.soapFooter;

	// perform request
	post = SoapTransport.postRequest( this.parent.endpoint, soapEnvelope,
			SoapConstants.soapContentType );
	post.cancel();

	// check if succeeded
	if ( !post.isSucceeded() )
	{
	  // No reply parsing happens on failure; the transport's code and message go straight to the
	  // caller's task.
	  update.finishWithError( post.getCode(), post.getMessage() );
	}
	else
	{
	  // parse server response
	  xmlString = post.getText();
	  xml = new XmlParser( xmlString );
	  xml = XmlParser.findElement( xml, "NetworkFriendsUpdateResult" );

	  IntArrayParser.parseIntArray( xml.getChild() );
	  update.complete();
	}
  }
}
