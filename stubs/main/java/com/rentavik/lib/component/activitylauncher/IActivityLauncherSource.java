package com.rentavik.lib.component.activitylauncher;

import android.content.Intent;

/**
 * Stand-in for the ad SDK's launcher source (an ad service, not rebuilt): what ActivtyLauncher
 * asks of the adaptor whose fullscreen ad it starts.
 */
public interface IActivityLauncherSource
{
    Intent getIntent();

    boolean isAllowedToLaunch();

    void beforeLaunch();

    void onActivityNotFound(String fullscreenActivity);
}
