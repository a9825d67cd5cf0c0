package com.rentavik.lib.component.networkcomponent.rentavik;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the ad SDK's video player configuration (an ad service, not rebuilt): keeps each
 * video's player parameters under its URL for the fullscreen player.
 */
final class RentavikVideoPlayerConfiguration
{
    private static final Map<String, VideoPlayerParams> sParams = new HashMap<>();

    static void setVideoPlayerParams(final String url, final VideoPlayerParams params)
    {
        sParams.put(url, params);
    }
}
