package com.rentavik.lib.component.networkcomponent.rentavik;

import com.rentavik.lib.component.IRentavikAdaptor;

import java.lang.ref.WeakReference;

/**
 * Stand-in for the ad SDK's video player parameters (an ad service, not rebuilt): what the
 * fullscreen video player is told about one video.
 */
final class VideoPlayerParams
{
    WeakReference<IRentavikAdaptor> mComponent;

    String mVideoURL;

    // true when the video is already in the cache
    boolean mIsPrepared;

    String[] mMiddleVideoCallback;

    String[] mEndVideoCallback;
}
