package com.rentavik.lib.component;

import android.view.View;

/**
 * Stand-in for the ad SDK's adaptor interface (an ad service, not rebuilt): what the SDK asks of
 * each ad network's adaptor, and the listener that an adaptor reports to.
 */
public interface IRentavikAdaptor
{
    enum RentavikAdType
    {
        BANNER_AD_TYPE, INTERSTITIAL_AD_TYPE
    }

    enum AdaptorAction
    {
        PRECACHE_INTERSTITIAL("precacheInterstitial");

        private final String mCode;

        AdaptorAction(final String code)
        {
            mCode = code;
        }

        public String getCode()
        {
            return mCode;
        }
    }

    /** Told by an adaptor whether its ad loaded and when it was clicked. */
    interface AdaptorListener
    {
        void didLoad(String networkName, boolean isInterstitial);

        void failedToLoad(String networkName, boolean isInterstitial, String message);

        void adWasClicked(String networkName, boolean isInterstitial);
    }

    boolean supports(String action);

    View getNewAd();

    View precacheAd();

    void precacheInterstitialAd();

    void showPrecachedInterstitialAd();

    void resume();

    void destroy();

    RentavikAdType getAdType();

    String getNetworkName();
}
