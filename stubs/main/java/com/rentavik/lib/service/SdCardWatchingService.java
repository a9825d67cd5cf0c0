package com.rentavik.lib.service;

import android.content.Context;

/**
 * Stand-in for the ad SDK's SD-card watching service (an ad service, not rebuilt). The SDK
 * watches the card that holds its video cache; the stand-in cache is in the app's own cache
 * folder, which no card removal touches, so nothing is watched.
 */
public final class SdCardWatchingService
{
    public static void startWatching(final Context context)
    {
    }
}
