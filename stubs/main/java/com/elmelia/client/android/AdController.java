package com.elmelia.client.android;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;

/**
 * Stand-in for the video-ad SDK's AdController (an ad service, not rebuilt): it asks no ad server
 * and holds the one ad it is given, builds the AdPlayer that shows that ad full screen in its
 * activity, and closes the activity when the ad is skipped, ends or is missing.
 */
final class AdController {

    /** What the SDK's ad activity hands on to the player. */
    interface AdControllerListener {
        void resume();

        void pause();

        boolean onKeyDown(int keyCode, KeyEvent event);

        void release();

        Dialog onCreateDialog(int id);
    }

    final Activity activity;
    final AdType adType;
    AdControllerListener listener;
    // the last event the player reported: 1 skipped, 2 clicked, 3 ended, 4 started, 5 no ad
    int lastEvent;
    private final AdData.AdContent ad;

    AdController(Activity activity, AdType adType, AdData.AdContent ad) {
        this.activity = activity;
        this.adType = adType;
        this.ad = ad;
    }

    void setListener(AdControllerListener listener) {
        this.listener = listener;
    }

    AdData.AdContent getAd() {
        return ad;
    }

    /** Shows the ad full screen in the activity. */
    void show() {
        AdPlayer player = new AdPlayer(activity, this);
        activity.setContentView(player.getView());
        player.loadAd();
    }

    void handleEvent(int event) {
        lastEvent = event;
        if (event == 1 || event == 3 || event == 5) {
            listener.release();
            activity.finish();
        }
    }

    void hideDialog(int id) {
        activity.removeDialog(id);
    }
}
