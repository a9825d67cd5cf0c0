/*
 * Builds and remembers a single service group in which one CollisionResolver acts as both game
 * service and achievement service and also backs the publishing service, with no leaderboard
 * service. getServiceGroup returns null until createServiceGroup has run, and each create call
 * replaces the stored group.
 */
package app.achievement;

public final class ServiceRegistry
{
    private static ServiceGroup serviceGroup;
    
    public static ServiceGroup getServiceGroup()
    {    	
        return ServiceRegistry.serviceGroup;
    }
    
    public static ServiceGroup createServiceGroup()
    {
        CollisionResolver resolver = new CollisionResolver();
        ServiceRegistry.serviceGroup = new ServiceGroup();
        
        ServiceRegistry.serviceGroup.gameService = resolver;
        ServiceRegistry.serviceGroup.leaderboardService = null;
        ServiceRegistry.serviceGroup.publishingService =
            new PublishingServiceImpl(resolver);
        ServiceRegistry.serviceGroup.achievementService = resolver;
        
        return serviceGroup;
    }
}
