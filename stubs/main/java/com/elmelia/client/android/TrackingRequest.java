package com.elmelia.client.android;

import android.util.Log;

/**
 * Stand-in for the video-ad SDK's tracking request (an ad service, not rebuilt): no ad server is
 * called; each tracking URL is logged.
 */
final class TrackingRequest {

    void send(String[] urls) {
        for (String url : urls) {
            Log.i("AdLog", "tracking " + url);
        }
    }
}
