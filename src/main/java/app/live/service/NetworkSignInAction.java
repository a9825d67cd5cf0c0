/*
 * Signs a network user in with the live server through one SOAP NetworkSignIn call. It posts the
 * network type, network id and name, and any existing account id to the parent's endpoint. On
 * success it stores the text of NetworkSignInResult as the task's text; on failure it passes the
 * transport's code and message through.
 */
package app.live.service;

import d.a.a.a.events.StringTask;
import d.a.a.a.events.Task;
import d.a.a.a.events.TaskCallback;
import app.soap3.SoapConstants;
import app.soap3.SoapTransport;
import app.xml3.XmlParser;

/** Performs a network signin action */
public final class NetworkSignInAction implements TaskCallback
{
  private LiveSoapService	parent;
  private int			networkId;
  private String		networkUserId;
  private String		networkUsername;
  private String		existingAccountId;

  public NetworkSignInAction( LiveSoapService parent, int networkId,
  String networkUserId, String networkUsername, String existingAccountId )
  {
	this.parent = parent;
	this.networkId = networkId;
	this.networkUserId = networkUserId;
	this.networkUsername = networkUsername;
	this.existingAccountId = existingAccountId;
  }

  @Override
  public final void onDone( Task task )
  {
	// The cast requires a StringTask, which is what signInNetwork creates.
	StringTask stringTask = (StringTask)task;	// cancellable task
	StringTask post;
	XmlParser	xml;
	String		xmlString;

	// generate xml representation of login request
	String soapEnvelope = LiveSoapService.soapHeader + 
			"<NetworkSignIn xmlns=\"http://live.example/live/\">";
	// LiveSoapService.signInNetwork always constructs this with 1, whatever network id its caller
	// passed.
	soapEnvelope += "<NetworkId>"+ this.networkId + "</NetworkId>";
	// User id and name pass through escapeXml, so markup characters in them cannot break the
	// envelope.
	soapEnvelope += "<NetworkUserId>"+ LiveSoapService.escapeXml(this.networkUserId) + "</NetworkUserId>";
	soapEnvelope += "<NetworkUsername>"+ LiveSoapService.escapeXml(this.networkUsername) + "</NetworkUsername>";
	soapEnvelope += "<ExistingOsaoId>"+ this.existingAccountId + "</ExistingOsaoId>";
	soapEnvelope += "</NetworkSignIn>";
	soapEnvelope += LiveSoapService.soapFooter;

	// perform request
	post = SoapTransport.postRequest( this.parent.endpoint, soapEnvelope,
			SoapConstants.soapContentType );
	post.cancel();

	// check if succeeded
	if ( !post.isSucceeded() )
	{
	  // Failure leaves the task's text unset; the login actions then keep the session unchanged.
	  stringTask.finishWithError( post.getCode(), post.getMessage() );
	}
	else
	{
	  // parse server response
	  xmlString = post.getText();
	  xml = new XmlParser( xmlString );
	  xml = XmlParser.findElement( xml, "NetworkSignInResult" );

	  // The login actions use this text as the new session user id when it is non-empty.
	  stringTask.setText( xml.getContent() );
	  stringTask.complete();
	}
  }
}
