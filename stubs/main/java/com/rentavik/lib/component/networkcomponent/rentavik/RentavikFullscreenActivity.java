package com.rentavik.lib.component.networkcomponent.rentavik;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.VideoView;

/**
 * Stand-in for the ad SDK's fullscreen ad activity (an ad service, not rebuilt): shows the script
 * ad's page, or plays the video and closes at its end. Closing lets the next fullscreen ad launch.
 */
public class RentavikFullscreenActivity extends Activity
{
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getIntent().getIntExtra("imlementationIdKey", 0) == VideoFullscreen.IMPLEMENTATION_ID) {
            final VideoView video = new VideoView(this);
            video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(final MediaPlayer player)
                {
                    finish();
                }
            });
            video.setVideoPath(getIntent().getStringExtra("videoUrl"));
            setContentView(video);
            video.start();
        }
        else {
            final WebView page = new WebView(this);
            final String url = getIntent().getStringExtra("url");
            if (url == null) {
                page.loadDataWithBaseURL(null, getIntent().getStringExtra("content"), "text/html", "utf-8", null);
            }
            else {
                page.loadUrl(url);
            }
            setContentView(page);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        ScriptFullscreen.sIsShowing = false;
        VideoFullscreen.sIsShowingVideoNow = false;
        RentavikScriptAdaptor.sScriptAdaptor = null;
    }
}
