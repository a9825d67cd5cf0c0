/*
 * One-shot timer task scheduled one second after playback completes. It moves the end report onto
 * the UI thread through EndWaitRunnable, and only logs an exception if posting fails.
 */
package com.elmelia.client.android;

import java.util.TimerTask;

final class EndWaitTask extends TimerTask{

	final AdPlayer adPlayer;
	
	EndWaitTask(AdPlayer player)
	{
		this.adPlayer = player;
	}
	@Override
    public final void run() {
        try {
            adPlayer.activity.runOnUiThread(new EndWaitRunnable(this));
        } catch (Exception e) {
            AdLog.Logger.info(this, "caught expception:" + e.toString());
        }
    }
};
