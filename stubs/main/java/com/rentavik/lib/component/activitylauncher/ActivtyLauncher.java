package com.rentavik.lib.component.activitylauncher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for the ad SDK's activity launcher (an ad service, not rebuilt): starts the fullscreen
 * ad that its source describes, and tells the source when no activity takes it.
 */
public final class ActivtyLauncher
{
    private final IActivityLauncherSource mSource;

    private final Context mContext;

    private String mTag = "ActivtyLauncher";

    public ActivtyLauncher(final IActivityLauncherSource source, final Context context)
    {
        mSource = source;
        mContext = context;
    }

    public ActivtyLauncher setTag(final String tag)
    {
        mTag = tag;
        return this;
    }

    public void launchActivity()
    {
        if (!mSource.isAllowedToLaunch()) {
            Log.w(mTag, "A fullscreen ad is already showing");
            return;
        }
        final Intent intent = mSource.getIntent();
        if (!(mContext instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        mSource.beforeLaunch();
        try {
            mContext.startActivity(intent);
        }
        catch (final ActivityNotFoundException e) {
            Log.e(mTag, "No activity for " + intent.getComponent().getClassName());
            mSource.onActivityNotFound(intent.getComponent().getClassName());
        }
    }
}
