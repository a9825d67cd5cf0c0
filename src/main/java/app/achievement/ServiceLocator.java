/*
 * Builds the service group: a SOAP client for the remote service, plus one shared Session. That
 * Session serves as the game service and is passed to the achievement, publishing and leaderboard
 * services. Each call to create replaces both static fields with new instances.
 */
package app.achievement;

import app.leaderboard.service.FacebookRequester;
import app.leaderboard.service.Session;
import app.leaderboard.service.SessionProvider;
import app.leaderboard.service.SoapClient;
import app.soap3.SoapTransport;

public final class ServiceLocator {
	
	private static ServiceGroup service;
	public static SoapClient server;
	
	  public static ServiceGroup create() { 
		  
		  server = new SoapClient("http://service.example/live/v5.asmx");
		  
		  Session session = new Session();
		  
		  service = new ServiceGroup();
		  service.gameService = session;
		  service.achievementService = new SessionProvider(session);
		    
		  ServiceRegistry.createServiceGroup();
	      service.publishingService = new SoapTransport(session);
	      service.leaderboardService = new FacebookRequester(session);
	      
	  	  return service;
	  	}

}
