package com.elmelia.client.android;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;

/**
 * Stand-in for the video-ad SDK's AdController (an ad service, not rebuilt): it asks no ad server.
 * The SDK hands it the activity, the ad type and the one ad; it gives the AdPlayer that ad and
 * closes the activity when the ad is skipped, ends or is missing.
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

    Activity activity;
    AdType adType;
    private AdControllerListener listener;
    AdData.AdContent ad;

    void setListener(AdControllerListener listener) {
        this.listener = listener;
    }

    AdData.AdContent getAd() {
        return ad;
    }

    // events: 1 skipped, 2 clicked, 3 ended, 4 started, 5 no ad
    void handleEvent(int event) {
        if (event == 1 || event == 3 || event == 5) {
            listener.release();
            activity.finish();
        }
    }

    void hideDialog(int id) {
        activity.removeDialog(id);
    }
}
