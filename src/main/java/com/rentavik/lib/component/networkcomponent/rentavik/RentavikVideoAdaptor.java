/*
 * Adaptor for fullscreen video interstitials. checkParameters requires a non-empty video URL in
 * the response. supports and getNewAd swap that URL for a cached file path when VideoCache has
 * one; when it has none, supports starts caching and declines an interstitial precache. Playback
 * goes through ActivtyLauncher with this adaptor as its source. beforeLaunch raises
 * VideoFullscreen.sIsShowingVideoNow and registers player parameters under the URL, getIntent
 * builds the fullscreen intent, and onActivityNotFound clears the flag.
 */
package com.rentavik.lib.component.networkcomponent.rentavik;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.rentavik.lib.component.IRentavikAdaptor;
import com.rentavik.lib.component.activitylauncher.ActivtyLauncher;
import com.rentavik.lib.component.activitylauncher.IActivityLauncherSource;
import com.rentavik.lib.network.beans.ResponseBean;
import com.rentavik.lib.service.SdCardWatchingService;

import java.lang.ref.WeakReference;
import java.util.Map;

final class RentavikVideoAdaptor extends AbstractRentavikAdaptor
{

    private static final String NETWORK_NAME = "rentavikVideo";

    String mVideoUrl;

    /**
     * Whether the current play call is a precached one; beforeLaunch reads it later.
     */
    private boolean mPlayFromCache;

    private VideoCache mVideoCache;

    /**
     * Also starts SD card watching and sets up the shared video cache before taking its instance.
     */
    RentavikVideoAdaptor(final Context context, final String tag)
    {
        super(context, tag);

        mTag = tag + " VideoAdaptor";
        SdCardWatchingService.startWatching(context);
        VideoCache.initCache(context);
        mVideoCache = VideoCache.getInstance();
    }

    @Override
    protected void checkParameters(final Map<String, ?> attributes) throws IllegalArgumentException
    {
        super.checkParameters(attributes);
        mVideoUrl = getResponseData().getVideoUrl();
        if (mVideoUrl == null || mVideoUrl.length() == 0) {
            throw new IllegalArgumentException("video url can not be null");
        }

    }

    @Override
    public View precacheAd()
    {
        // not implemented for banner
        return null;
    }

    @Override
    public IRentavikAdaptor.RentavikAdType getAdType()
    {
        return IRentavikAdaptor.RentavikAdType.INTERSTITIAL_AD_TYPE;
    }

    @Override
    public String getNetworkName()
    {
        return NETWORK_NAME;
    }

    @Override
    public View getNewAd()
    {
        boolean isFromCache = false;
        // A cached copy replaces mVideoUrl with its local path, so later calls use the file.
        final String path = mVideoCache.hasFileInCache(mVideoUrl);
        if (path != null) {
            mVideoUrl = path;
            isFromCache = true;
        }

        play(isFromCache);
        return null;
    }

    @Override
    public void precacheInterstitialAd()
    {
        // Reports success at once, because supports has already declined this action until the
        // video is cached.
        getAdaptorListener().didLoad(NETWORK_NAME, true);
    }

    @Override
    public void showPrecachedInterstitialAd()
    {
        // Plays the video as prepared, since a precache is accepted only once the video is cached.
        play(true);
    }

    private void play(final boolean isPrecached)
    {
        mPlayFromCache = isPrecached;
        showActivity(getContext(), mTag, this);
    }

    private VideoPlayerParams createParametersObject(final boolean isPrecached)
    {
        VideoPlayerParams params = new VideoPlayerParams();
        // Held weakly so the parameters kept by the player configuration do not keep this adaptor
        // alive.
        params.mComponent = new WeakReference<>(this);
        params.mVideoURL = mVideoUrl;
        params.mIsPrepared = isPrecached;

        final ResponseBean.ResponseData data = getResponseData();
        params.mMiddleVideoCallback = data.getValidCbmArray();
        params.mEndVideoCallback = data.getValidCbeArray();
        return params;
    }

    @Override
    public Intent getIntent()
    {
        final Intent intent = new Intent(getContext().getApplicationContext(), RentavikFullscreenActivity.class);
        intent.putExtra("imlementationIdKey",
                        VideoFullscreen.IMPLEMENTATION_ID);
        intent.putExtra("videoUrl", mVideoUrl);
        // Uses the same extras and flags as the static showActivity.
        intent.putExtra("hideCloseAfter", 5 * 1000);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY).addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        return intent;
    }

    @Override
    public boolean isAllowedToLaunch()
    {
        // Only one video fullscreen may show at a time.
        return !VideoFullscreen.sIsShowingVideoNow;
    }

    @Override
    public void beforeLaunch()
    {
        VideoFullscreen.sIsShowingVideoNow = true;
        final VideoPlayerParams params = createParametersObject(mPlayFromCache);
        RentavikVideoPlayerConfiguration.setVideoPlayerParams(mVideoUrl,
                                                             params);
    }

    @Override
    public void onActivityNotFound(final String fullscreenActivity)
    {
        VideoFullscreen.sIsShowingVideoNow = false;
    }

    /**
     * Launches directly from an Activity, setting the showing flag and player parameters itself.
     * On ActivityNotFoundException it clears the flag, logs and returns false; it returns true
     * only once startActivity has returned.
     */
    static boolean showActivity(final Activity activity,
                                final String url,
                                final VideoPlayerParams parameters,
                                final String tag)
    {
        boolean isSuccessfull = false;
        try {
            VideoFullscreen.sIsShowingVideoNow = true;
            RentavikVideoPlayerConfiguration.setVideoPlayerParams(url, parameters);
            final Intent intent = new Intent(activity.getApplicationContext(), RentavikFullscreenActivity.class);
            intent.putExtra("imlementationIdKey",
                            VideoFullscreen.IMPLEMENTATION_ID);
            intent.putExtra("videoUrl", url);
            intent.putExtra("hideCloseAfter", 5 * 1000);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY).addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            activity.startActivity(intent);
            isSuccessfull = true;
        }
        catch (final ActivityNotFoundException e) {
            VideoFullscreen.sIsShowingVideoNow = false;
            LOG.logError(tag,
                         "Cannot load Rentavik video player."
                             + " Did you add com.rentavik.lib.component.networkcomponent.rentavik.RentavikFullscreenActivity"
                             + " activity to your manifest file?");
        }
        return isSuccessfull;
    }

    static void showActivity(final Context activity, final String url, final IActivityLauncherSource source)
    {
        // The url argument serves only as the launcher's tag; play passes mTag here.
        new ActivtyLauncher(source, activity).setTag(url).launchActivity();
    }

    @Override
    public boolean supports(final String action)
    {
        // With no cached file, an interstitial precache starts a download and is declined, while
        // every other action is accepted. A cached file replaces mVideoUrl with its local path.
        final String path = mVideoCache.hasFileInCache(mVideoUrl);
        if (path == null) {
            if (action.equals(IRentavikAdaptor.AdaptorAction.PRECACHE_INTERSTITIAL.getCode())) {
                // Do not show interstitial without prefetch
                mVideoCache.cacheVideo(mVideoUrl);
                return false;
            }
        }
        else {
            mVideoUrl = path;
            // load from cache
        }

        return true;
    }

}
