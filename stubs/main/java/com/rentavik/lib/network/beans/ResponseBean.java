package com.rentavik.lib.network.beans;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ad SDK's ad-server response (an ad service, not rebuilt): the fields of one ad
 * that the adaptors read. No server fills it; whoever makes the response sets the fields.
 */
public class ResponseBean
{
    public Integer offer;

    public ResponseData responseData;

    public Integer getOffer()
    {
        return offer;
    }

    public ResponseData getResponseData()
    {
        return responseData;
    }

    public static class ResponseData
    {
        public Integer isInterstitial;

        public String url;

        public String data;

        public Integer dataType;

        public Integer interstitialShowtime;

        public String videoUrl;

        // URLs to call in the middle and at the end of a video
        public String[] cbm;

        public String[] cbe;

        public Integer getIsInterstital()
        {
            return isInterstitial;
        }

        public String getUrl()
        {
            return url;
        }

        public String getData()
        {
            return data;
        }

        public Integer getDataType()
        {
            return dataType;
        }

        public Integer getInterstitialShowtime()
        {
            return interstitialShowtime;
        }

        public String getVideoUrl()
        {
            return videoUrl;
        }

        public String[] getValidCbmArray()
        {
            return valid(cbm);
        }

        public String[] getValidCbeArray()
        {
            return valid(cbe);
        }

        // drops missing and empty URLs
        private static String[] valid(final String[] urls)
        {
            final List<String> valid = new ArrayList<>();
            if (urls != null) {
                for (final String url : urls) {
                    if (url != null && url.length() > 0) {
                        valid.add(url);
                    }
                }
            }
            return valid.toArray(new String[0]);
        }
    }
}
