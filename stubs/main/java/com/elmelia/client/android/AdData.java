package com.elmelia.client.android;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the video-ad SDK's ad data (an ad service, not rebuilt): one ad as its server
 * describes it, a local video file or a URL, and the tracking URLs of each event.
 */
final class AdData {

    static final class AdContent {
        String fileName;
        String url;
        Map<AdLog.TrackingEvent, List<String>> trackingUrls;
    }
}
