package com.rentavik.lib.component.networkcomponent.rentavik;

/**
 * Stand-in for the ad SDK's fullscreen video ad (an ad service, not rebuilt): its id in the launch
 * intent and whether one is showing.
 */
final class VideoFullscreen
{
    static final int IMPLEMENTATION_ID = 2;

    static boolean sIsShowingVideoNow;
}
