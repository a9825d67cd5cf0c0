/*
 * Combines a listener that publishes a description, image URL, title and summary through the first
 * authenticated group with a publishing service, and a pair of static methods that write and read
 * a save blob. The blob is little-endian: a 4-byte earned mask, a 4-byte reported mask, one byte
 * each for shared flags, local flags and vibration, then four length-prefixed byte sections for
 * TileMap.flags and tileBits[0] to tileBits[2]. writeSaveData and readSaveData must keep this
 * field order in step, since neither stores any marker of its own.
 */
package app.achievement;

import app.jobs.CompletionListener;
import app.jobs.Job;
import app.storage3.Storage;
import e.a.a.a.timing.Vibration;
import game.progress2.AchievementSet;
import game.progress2.FlagBits;
import game.progress2.TileMap;

public final class PublishScoreTask
    implements CompletionListener
{
    private ServiceGroup[] services;
    private String description;
    private String imageUrl;
    private String title;
    private String summary;
    
    public PublishScoreTask()
    {
    }
    
    public PublishScoreTask(ServiceGroup[] services, String description,
        String imageUrl, String title, String summary)
    {
        this.description = description;
        this.imageUrl = imageUrl;
        this.title = title;
        this.summary = summary;
        this.services = services;
    }
    
	/**
	 * The buffer size is built from the section lengths, with a null section adding no payload.
	 * With flags of length 3, the flags payload sits at bytes 15 to 17 and the tileBits[0] length
	 * prefix starts at byte 18.
	 */
	public static void writeSaveData() {    	
    	int size = 0;
        if(TileMap.flags == null)
        {
        	size = 2 + 27;
        }
        else
        {
        	size = 2 + TileMap.flags.length + 27;
        }
        
        if(TileMap.tileBits[0] == null)
        {
        	size += 2;
        }
        else
        {
        	size += 2 + TileMap.tileBits[0].length;
        }
        if(TileMap.tileBits[1] == null)
        {
        	size += 2;
        }
        else
        {
        	size += 2 + TileMap.tileBits[1].length;
        }
        if(TileMap.tileBits[2] == null)
        {
        	size += 2;
        }
        else
        {
        	size += 2 + TileMap.tileBits[2].length;
        }
        
        byte[] data = new byte[size];
        
        // Each int is stored low byte first: an earnedMask of 0x00000102 gives data[0] = 0x02,
        // data[1] = 0x01 and zeros in data[2] and data[3].
        data[0] = (byte)(AchievementSet.earnedMask & 0xFF);
        data[1] = (byte)((AchievementSet.earnedMask >> 0x8) & 0xFF);
        data[2] = (byte)((AchievementSet.earnedMask >> 0x10) & 0xFF);
        data[3] = (byte)((AchievementSet.earnedMask >> 0x18) & 0xFF);
        
        data[4] = (byte)(AchievementSet.reportedMask & 0xFF);
        data[5] = (byte)((AchievementSet.reportedMask >> 0x8) & 0xFF);
        data[6] = (byte)((AchievementSet.reportedMask >> 0x10) & 0xFF);
        data[7] = (byte)((AchievementSet.reportedMask >> 0x18) & 0xFF);
        
        data[8] = FlagBits.sharedFlags;
        data[9] = FlagBits.localFlags;
        // Vibration is stored as 1 for on and 0 for off.
        data[10] = (byte)(Vibration.vibrationEnabled ? 0x01 : 0x00);
        // A null flags array is written as length 0 with no payload; readSaveData turns length 0
        // back into null, so an empty array also comes back as null.
        int len = TileMap.flags == null ? 0 : TileMap.flags.length;
        data[11] = (byte)(len & 0xFF);
        data[12] = (byte)((len >> 0x8) & 0xFF);
        data[13] = (byte)((len >> 0x10) & 0xFF);
        data[14] = (byte)((len >> 0x18) & 0xFF);
        for(int i=0; i<len; i++)
        	data[i+15] = TileMap.flags[i];
        
        // i is the write position: each section writes its prefix with i++ and its payload at i+j,
        // so i+=len must run before the next prefix or it would overwrite the payload.
        int i = 15 + len;
        len = TileMap.tileBits[0] == null ? 0 : TileMap.tileBits[0].length;
        data[i++] = (byte)(len & 0xFF);
        data[i++] = (byte)((len >> 0x8) & 0xFF);
        data[i++] = (byte)((len >> 0x10) & 0xFF);
        data[i++] = (byte)((len >> 0x18) & 0xFF);
        for(int j=0; j<len; j++)
        	data[i+j] = TileMap.tileBits[0][j];
        
        i+=len;
        len = TileMap.tileBits[1] == null ? 0 : TileMap.tileBits[1].length;
        data[i++] = (byte)(len & 0xFF);
        data[i++] = (byte)((len >> 0x8) & 0xFF);
        data[i++] = (byte)((len >> 0x10) & 0xFF);
        data[i++] = (byte)((len >> 0x18) & 0xFF);
        for(int j=0; j<len; j++)
        	data[i+j] = TileMap.tileBits[1][j];
        
        
        i+=len;
        len = TileMap.tileBits[2] == null ? 0 : TileMap.tileBits[2].length;
        data[i++] = (byte)(len & 0xFF);
        data[i++] = (byte)((len >> 0x8) & 0xFF);
        data[i++] = (byte)((len >> 0x10) & 0xFF);
        data[i++] = (byte)((len >> 0x18) & 0xFF);
        for(int j=0; j<len; j++)
        	data[i+j] = TileMap.tileBits[2][j];
        	
        Storage.save(data);
    }
    
    /**
     * Returns false when Storage has nothing saved or when decoding throws, for example
     * ArrayIndexOutOfBoundsException on a truncated blob; fields assigned before the failure keep
     * their new values.
     */
    public static boolean readSaveData () {
    	byte[] rawData = null;
    	
    	rawData = Storage.load();
    	
    	if (rawData  == null) return false;

    	try {
	        int index = 0;
	        
	        // Each shifted byte is masked so sign extension of a negative byte cannot spill into
	        // higher bits; the low byte is masked for the same reason.
	        AchievementSet.earnedMask = ((0x000000FF & rawData[index++])) |
	        ((rawData[index++] << 0x08) & 0x0000FF00) |
	        ((rawData[index++] << 0x10) & 0x00FF0000) |
	        ((rawData[index++] << 0x18) & 0xFF000000);
	        
	        AchievementSet.reportedMask = ((0x000000FF & rawData[index++])) |
	        ((rawData[index++] << 0x08) & 0x0000FF00) |
	        ((rawData[index++] << 0x10) & 0x00FF0000) |
	        ((rawData[index++] << 0x18) & 0xFF000000);
	        
	        FlagBits.sharedFlags = rawData[index++];
	        FlagBits.localFlags = rawData[index++];
	        // Any stored value other than 1 reads as vibration off.
	        Vibration.vibrationEnabled = rawData[index++] == 0x01;
	        
	        
	        
	        int len = ((0x000000FF & rawData[index++])) |
	        ((rawData[index++] << 0x08) & 0x0000FF00) |
	        ((rawData[index++] << 0x10) & 0x00FF0000) |
	        ((rawData[index++] << 0x18) & 0xFF000000);
	        // index is 15 here, the offset where writeSaveData put the flags payload.
	        TileMap.flags = null;
	        if(len > 0)
	        {
	        	TileMap.flags = new byte[len];
	        	for(int i=0; i<len; i++)
	        	{
	        		TileMap.flags[i] = rawData[i+15];
	        	}
	        	index = 15 + len;
	        }
	        
	        len = ((0x000000FF & rawData[index++])) |
			((rawData[index++] << 0x08) & 0x0000FF00) |
	        ((rawData[index++] << 0x10) & 0x00FF0000) |
	        ((rawData[index++] << 0x18) & 0xFF000000);
	        // Each tile section is set to null first, so a zero length leaves it null instead of
	        // holding data from an earlier load.
	        TileMap.tileBits[0] = null;
	        if(len > 0)
	        {
	        	TileMap.tileBits[0] = new byte[len];
	        	for(int i=0; i<len; i++)
	        	{
	        		TileMap.tileBits[0][i] = rawData[index+i];
	        	}
	        	index += len;
	        }
	        
	        len = ((0x000000FF & rawData[index++])) |
				((rawData[index++] << 0x08) & 0x0000FF00) |
	            ((rawData[index++] << 0x10) & 0x00FF0000) |
	            ((rawData[index++] << 0x18) & 0xFF000000);
	        TileMap.tileBits[1] = null;
	        if(len > 0)
	        {
	        	TileMap.tileBits[1] = new byte[len];
	        	for(int i=0; i<len; i++)
	        	{
	        		TileMap.tileBits[1][i] = rawData[index+i];
	        	}
	        	index += len;
	        }
	        
	        // The last section does not advance index, since nothing is read after it.
	        len = ((0x000000FF & rawData[index++])) |
	        ((rawData[index++] << 0x08) & 0x0000FF00) |
	                            ((rawData[index++] << 0x10) & 0x00FF0000) |
	                            ((rawData[index++] << 0x18) & 0xFF000000);
	        TileMap.tileBits[2] = null;
	        if(len > 0)
	        {
	        	TileMap.tileBits[2] = new byte[len];
	        	for(int i=0; i<len; i++)
	        	{
	        		TileMap.tileBits[2][i] = rawData[index+i];
	        	}
	        }
    	}
    	catch (Exception e) {
    		return false;
    	}
    	return true;
    }
    
    /**
     * Uses the first group that has both a publishing service and an authenticated game service;
     * fails with code 2 when none qualifies, otherwise passes on the publish job's result.
     */
    @Override
    public final void onComplete(Job job)
    {
        PublishingService publisher = null;
        for (int i = 0; i < services.length; i++) {
            if (services[i].publishingService != null) {
                if (services[i].gameService.isAuthenticated()) {
                    publisher = services[i].publishingService;
                    break;
                }
            }
        }
        if (publisher == null) {
            job.fail(2,
                "No authenticated services support publishing.");
            return;
        }
        
        Job publishJob = publisher.publish(description, imageUrl, title, summary);
        publishJob.finish();
        if (publishJob.isSucceeded())
            job.succeed();
        else
            job.fail(publishJob.getErrorCode(), publishJob.getErrorMessage());
    }
}
