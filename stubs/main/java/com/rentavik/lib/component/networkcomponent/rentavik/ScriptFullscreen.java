package com.rentavik.lib.component.networkcomponent.rentavik;

/**
 * Stand-in for the ad SDK's fullscreen script ad (an ad service, not rebuilt): its id in the
 * launch intent and whether one is showing.
 */
final class ScriptFullscreen
{
    static final int IMPLEMENTATION_ID = 1;

    static boolean sIsShowing;
}
