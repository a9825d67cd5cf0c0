package com.rentavik.lib.component.networkcomponent.rentavik;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import com.rentavik.lib.component.IRentavikAdaptor;
import com.rentavik.lib.component.activitylauncher.IActivityLauncherSource;
import com.rentavik.lib.network.beans.ResponseBean;

import java.util.Map;

/**
 * Stand-in for the ad SDK's base adaptor (an ad service, not rebuilt): makes the adaptor for a
 * network, holds the ad-server response and the listener that the adaptor reports to, and the
 * helpers the adaptors use.
 */
public abstract class AbstractRentavikAdaptor implements IRentavikAdaptor, IActivityLauncherSource
{
    /** The attribute that holds the ResponseBean. */
    public static final String RESPONSE = "response";

    static final Logger LOG = new Logger();

    protected String mTag;

    private final Context mContext;

    private ResponseBean mFullResponse;

    private IRentavikAdaptor.AdaptorListener mAdaptorListener;

    AbstractRentavikAdaptor(final Context context, final String placementId)
    {
        mContext = context;
        mTag = placementId;
    }

    /**
     * Makes the adaptor for the network ("rentavikScript" or "rentavikVideo") and hands it the
     * response in the attributes and the listener.
     */
    public static IRentavikAdaptor create(final String networkName, final Context context, final String placementId,
                                          final Map<String, ?> attributes, final IRentavikAdaptor.AdaptorListener listener)
    {
        final AbstractRentavikAdaptor adaptor = networkName.equals("rentavikVideo")
            ? new RentavikVideoAdaptor(context, placementId)
            : new RentavikScriptAdaptor(context, placementId);
        adaptor.mAdaptorListener = listener;
        adaptor.checkParameters(attributes);
        return adaptor;
    }

    protected void checkParameters(final Map<String, ?> attributes) throws IllegalArgumentException
    {
        mFullResponse = (ResponseBean) attributes.get(RESPONSE);
        checkNotNull(mFullResponse, "Response is null");
        checkNotNull(mFullResponse.getResponseData(), "Response data is null");
    }

    protected void checkNotNull(final Object value, final String message) throws IllegalArgumentException
    {
        if (value == null) {
            throw new IllegalArgumentException(message);
        }
    }

    protected ResponseBean getFullResponse()
    {
        return mFullResponse;
    }

    protected ResponseBean.ResponseData getResponseData()
    {
        return mFullResponse.getResponseData();
    }

    protected IRentavikAdaptor.AdaptorListener getAdaptorListener()
    {
        return mAdaptorListener;
    }

    protected Context getContext()
    {
        return mContext;
    }

    protected LayoutParamsResolver getLayoutParamsResolver()
    {
        return new LayoutParamsResolver();
    }

    /** The URL a click leads to, when the adaptor knows one. */
    protected String getOverridenLocationUrl()
    {
        return null;
    }

    @Override
    public void resume()
    {
    }

    @Override
    public void destroy()
    {
    }

    /** Gives an inline ad the width of its container. */
    static final class LayoutParamsResolver
    {
        ViewGroup.LayoutParams resolveParameters()
        {
            return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                              ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    static final class Logger
    {
        void logError(final String tag, final String message)
        {
            Log.e(tag, message);
        }
    }
}
