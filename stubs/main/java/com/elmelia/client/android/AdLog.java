package com.elmelia.client.android;

import android.app.Activity;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the video-ad SDK's AdLog (an ad service, not rebuilt): its settings, logger,
 * tracking events and the helpers that open an ad's file and build tracking URLs.
 */
final class AdLog {

    /** Seconds before an ad may be skipped; the SDK's server would set it. */
    static final AtomicInteger skipAfterSeconds = new AtomicInteger(5);

    /** Tracking events: video started, skipped, clicked, ended. */
    enum TrackingEvent {
        tvi, tsk, tcl, tae
    }

    static final class Logger {
        private static final String TAG = "AdLog";

        static void verbose(Object source, String message) {
            Log.v(TAG, source.getClass().getName() + ": " + message);
        }

        static void debug(Object source, String message) {
            Log.d(TAG, source.getClass().getName() + ": " + message);
        }

        static void info(Object source, String message) {
            Log.i(TAG, source.getClass().getName() + ": " + message);
        }

        static void error(Object source, String message) {
            Log.e(TAG, source.getClass().getName() + ": " + message);
        }
    }

    /** Opens an ad's video, kept in the app's files folder. */
    static FileInputStream openAdFile(Activity activity, String fileName) throws FileNotFoundException {
        return activity.openFileInput(fileName);
    }

    static String formatSeconds(int seconds) {
        return String.valueOf(seconds);
    }

    /** Puts the playback time where a tracking URL holds [SEEKTIME]. */
    static String insertSeekTime(String url, String time) {
        return url.replace("[SEEKTIME]", time);
    }

    static String prepareUrl(String url) {
        return url.trim().replace(" ", "%20");
    }
}
