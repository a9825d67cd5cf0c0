/*
 * Ad adaptor that shows an HTML or script creative, either as a banner WebView or as a fullscreen
 * activity. checkParameters must run first: it fills mUrl, mScriptContent and mDataToPost from the
 * response and sets mIsFullscreen, which later picks the banner or interstitial path. getNewAd and
 * precacheInterstitialAd post delayed messages to a Handler. For a banner, the Handler loads the
 * markup or posts to the URL; for an interstitial, it launches the activity through
 * ActivtyLauncher. This adaptor supplies getIntent, isAllowedToLaunch and beforeLaunch to that
 * launcher. sScriptAdaptor and ScriptFullscreen.sIsShowing are static state that marks the
 * interstitial on show.
 */
package com.rentavik.lib.component.networkcomponent.rentavik;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rentavik.lib.component.IRentavikAdaptor;
import com.rentavik.lib.component.activitylauncher.ActivtyLauncher;
import com.rentavik.lib.network.beans.CreativeDataType;
import com.rentavik.lib.network.beans.ResponseBean;
import com.rentavik.lib.util.Utils;

import java.util.Map;

final class RentavikScriptAdaptor extends AbstractRentavikAdaptor
{

    static final String NETWORK_NAME = "rentavikScript";

    static final int ACTION_HANDLE_AD = 0;

    static final int ACTION_HANDLE_INTERSTITIAL = 1;

    static final int ACTION_HANDLE_INTERSTITIAL_PRECACHE = 2;

    /**
     * removeDefaultMargins replaces the ? with the creative; String.replace swaps every ?, and
     * this wrapper holds just one.
     */
    private static final String HTML_WRAPPER = "<html><head><style>html, body {padding: 0; margin: 0; border: 0; " + "text-align: center; background-color: #000000;}</style>" + "</head><body>?</body></html>";

    String mUrl;

    /**
     * Markup loaded into the WebView when mUrl is null; getIntent clears it after handing it to
     * the fullscreen activity.
     */
    String mScriptContent;

    /**
     * Same response data as mScriptContent, but never wrapped, so it can be posted to mUrl as it
     * came.
     */
    String mDataToPost;

    boolean mIsFullscreen;

    WebView mWebView;

    private Handler mHandler;

    /**
     * Set to 1800 when the response gives none; passed on to the fullscreen activity.
     */
    private Integer mInterstitialShowtime;

    private ActivtyLauncher mActivityLauncher;

    /**
     * Set in beforeLaunch and cleared in onActivityNotFound.
     */
    static RentavikScriptAdaptor sScriptAdaptor;

    RentavikScriptAdaptor(final Context context, final String placementId)
    {
        super(context, placementId);
        mTag = "RentavikScriptAdaptor" + placementId;
        // A Handler built without a Looper argument is bound to the thread that builds the
        // adaptor, so messages are handled there; msg.arg1 chooses the action.
        mHandler = new Handler() {
            @Override
            public void handleMessage(final Message msg)
            {
                switch (msg.arg1) {
                case ACTION_HANDLE_AD:
                    // With no URL the creative is inline markup; otherwise the data is posted to
                    // the URL. Either way mWebView must already exist, which getNewAd makes sure
                    // of on the banner path.
                    if (mUrl == null) {
                        mWebView.loadDataWithBaseURL(null, mScriptContent,
                                                     "text/html", "utf-8",
                                                     null);
                    }
                    else {
                        postRequest(mUrl, mDataToPost);
                    }
                    break;
                case ACTION_HANDLE_INTERSTITIAL:
                    launchActivity();
                    break;
                case ACTION_HANDLE_INTERSTITIAL_PRECACHE:
                    // An interstitial precache succeeds only for fullscreen creatives; a banner
                    // creative reports a failed load with an empty message.
                    if (mIsFullscreen) {
                        getAdaptorListener().didLoad(NETWORK_NAME, true);
                    }
                    else {
                        getAdaptorListener().failedToLoad(NETWORK_NAME,
                                                          true,
                                                          "");
                    }
                    break;
                }
            }

            private void postRequest(final String url, final String dataToPost)
            {
                // The body bytes are null when there is no data; API levels below 5 fall back to a
                // GET with the data appended as a query string.
                final byte[] paramsBytes = dataToPost != null ? Utils.getParamsBytes(dataToPost) : null;
                if (Build.VERSION.SDK_INT >= 5) {
                    mWebView.postUrl(url, paramsBytes);
                }
                else {
                    mWebView.loadUrl(url + "?" + dataToPost);
                }
            }
        };
    }

    @Override
    protected void checkParameters(final Map<String, ?> attributes) throws IllegalArgumentException
    {
        super.checkParameters(attributes);
        final ResponseBean.ResponseData responseData = getResponseData();
        final Integer isInterstitial = responseData.getIsInterstital();
        // A response flag of 1 marks an interstitial; failing that, an offer flag of 1 in the full
        // response does too. configureByDataType can still force fullscreen for an offer wall.
        mIsFullscreen = isInterstitial != null && isInterstitial == 1;
        if (!mIsFullscreen) {
            final Integer offer = getFullResponse().getOffer();
            mIsFullscreen = offer != null && offer == 1;
        }
        mUrl = responseData.getUrl();
        // Both fields take the same data. With a URL it is the post body; without one it is the
        // markup, which must be non-null and is wrapped unless it already has an html tag.
        mScriptContent = responseData.getData();
        mDataToPost = responseData.getData();
        if (mUrl == null) {
            checkNotNull(mScriptContent, "Script content is null");
            mScriptContent = removeDefaultMargins(mScriptContent);
        }
        configureByDataType();
        mInterstitialShowtime = responseData.getInterstitialShowtime();
        if (mInterstitialShowtime == null) {
            final int defaultInetrstitialShowTime = 1800;
            mInterstitialShowtime = defaultInetrstitialShowTime;
        }
    }

    private void configureByDataType() {
        final CreativeDataType currentType = Utils.getDataTypeByCode(getResponseData().getDataType());
        if (currentType == CreativeDataType.OfferWall) {
            mIsFullscreen = true;
        }
    }

    @Override
    public void resume()
    {
        // Reloads the inline markup into the banner; this is skipped once getIntent has cleared
        // the content.
        if (mWebView != null && mScriptContent != null) {
            mWebView.loadDataWithBaseURL(null, mScriptContent, "text/html",
                                         "utf-8", null);
        }
    }

    /**
     * Wraps content that is not a full html page into a page without default margins.
     *
     * @param content - html content
     * @return content, if content 'is full html'; or content surrounded by
     *         HTML_WRAPPER
     */
    private static String removeDefaultMargins(final String content)
    {
        // Content with an opening html tag is left as is; anything else, such as '<div>ad</div>',
        // becomes the wrapper with that fragment where the ? was.
        return content.indexOf("<html") == -1 && content.indexOf("<HTML") == -1 ? HTML_WRAPPER.replace("?", content) : content;
    }

    @Override
    public View getNewAd()
    {
        final Message msg = mHandler.obtainMessage();
        // A fullscreen creative returns no view and launches the activity 100 ms later. A banner
        // returns a new WebView at once and fills it on the handler 100 ms later.
        if (mIsFullscreen) {
            msg.arg1 = ACTION_HANDLE_INTERSTITIAL;
            mHandler.sendMessageDelayed(msg, 100L);
            return null;
        }
        else {
            mWebView = createComponent();
            msg.arg1 = ACTION_HANDLE_AD;
            mHandler.sendMessageDelayed(msg, 100L);
            return mWebView;
        }
    }

    void launchActivity()
    {
        if (mActivityLauncher == null) {
            mActivityLauncher = new ActivtyLauncher(this, getContext()).setTag(mTag);
        }
        mActivityLauncher.launchActivity();
    }

    @Override
    public View precacheAd()
    {
        // Delegates to getNewAd, so it has the same effects, including launching the activity for
        // a fullscreen creative.
        return getNewAd();
    }

    @Override
    public void precacheInterstitialAd()
    {
        final Message msg = mHandler.obtainMessage();
        msg.arg1 = ACTION_HANDLE_INTERSTITIAL_PRECACHE;
        mHandler.sendMessageDelayed(msg, 100L);
    }

    @Override
    public void showPrecachedInterstitialAd()
    {
        launchActivity();
    }

    @Override
    public void destroy()
    {
        super.destroy();
        if (mHandler != null) {
            // Pending delayed messages are dropped so the handler does not touch the destroyed
            // WebView.
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mWebView != null) {
            mWebView.destroy();
        }
        mWebView = null;
        mHandler = null;
        mActivityLauncher = null;
    }

    @Override
    public IRentavikAdaptor.RentavikAdType getAdType()
    {
        return mIsFullscreen ? IRentavikAdaptor.RentavikAdType.INTERSTITIAL_AD_TYPE : IRentavikAdaptor.RentavikAdType.BANNER_AD_TYPE;
    }

    @Override
    public String getNetworkName()
    {
        return NETWORK_NAME;
    }

    @Override
    protected String getOverridenLocationUrl()
    {
        return mUrl;
    }

    @Override
    public boolean supports(final String action)
    {
        return true;
    }

    private WebView createComponent()
    {
        final WebView wvForScript = new WebView(getContext());
        wvForScript.setClickable(true);
        wvForScript.setWebViewClient(new WebClient());
        wvForScript.setBackgroundColor(Color.TRANSPARENT);
        final WebSettings webSettings = wvForScript.getSettings();
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);

        final ViewGroup.LayoutParams params = getLayoutParamsResolver().resolveParameters();
        // Width comes from the resolved layout parameters, while height always wraps the content.
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        wvForScript.setLayoutParams(params);

        return wvForScript;
    }

    private class WebClient extends WebViewClient
    {

        /**
         * False until a page finishes loading, so earlier URL loads are not reported as clicks.
         * After one click it is reset, and because every navigation is blocked, no further click
         * is reported until another page finishes.
         */
        private boolean mShouldHandleClick;

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url)
        {
            if (mShouldHandleClick) {
                mShouldHandleClick = false;
                // The clicked URL replaces mUrl, so getOverridenLocationUrl returns it from then
                // on.
                mUrl = url;
                getAdaptorListener().adWasClicked(NETWORK_NAME, false);
            }
            // Returning true keeps every navigation out of this WebView.
            return true;
        }

        @Override
        public void onPageFinished(final WebView view, final String url)
        {
            mShouldHandleClick = true;
            getAdaptorListener().didLoad(NETWORK_NAME, false);
        }

        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl)
        {
            final String message = "Failed to load " + failingUrl + " because of " + description;
            LOG.logError(mTag, message);
            getAdaptorListener().failedToLoad(NETWORK_NAME, false, message);
        }

    }

    @Override
    public Intent getIntent()
    {
        // The extras carry the content, URL, post data and show time, under the key strings
        // exactly as written here.
        final Intent intent = new Intent(getContext().getApplicationContext(), RentavikFullscreenActivity.class);
        intent.putExtra("imlementationIdKey",
                        ScriptFullscreen.IMPLEMENTATION_ID);
        intent.putExtra("content", mScriptContent);
        intent.putExtra("url", mUrl);
        intent.putExtra("dataToPost",
                        mDataToPost);
        intent.putExtra("interstitialShowtime",
                        mInterstitialShowtime);
        // The content is handed over only once; clearing it also stops resume from reloading it.
        mScriptContent = null;

        return intent;
    }

    @Override
    public boolean isAllowedToLaunch()
    {
        // Only one script fullscreen can show at a time, tracked by the static flag that
        // beforeLaunch sets.
        return !ScriptFullscreen.sIsShowing;
    }

    @Override
    public void onActivityNotFound(final String fullscreenActivity)
    {
        // Undoes what beforeLaunch set when the activity cannot be started.
        ScriptFullscreen.sIsShowing = false;
        sScriptAdaptor = null;
    }

    @Override
    public void beforeLaunch()
    {
        sScriptAdaptor = this;
        ScriptFullscreen.sIsShowing = true;
    }
}
