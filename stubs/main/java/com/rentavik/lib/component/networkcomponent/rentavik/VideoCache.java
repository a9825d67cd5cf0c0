package com.rentavik.lib.component.networkcomponent.rentavik;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Stand-in for the ad SDK's video cache (an ad service, not rebuilt): downloads ad videos into the
 * app's cache folder, one file per URL.
 */
final class VideoCache
{
    private static VideoCache sInstance;

    private final File mDir;

    private VideoCache(final File dir)
    {
        mDir = dir;
    }

    static void initCache(final Context context)
    {
        sInstance = new VideoCache(new File(context.getCacheDir(), "rentavikVideo"));
    }

    static VideoCache getInstance()
    {
        return sInstance;
    }

    /** The cached file's path for the URL, or null while the video is not cached. */
    String hasFileInCache(final String url)
    {
        final File file = fileFor(url);
        return file.exists() ? file.getAbsolutePath() : null;
    }

    /** Downloads the video on a background thread. */
    void cacheVideo(final String url)
    {
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                mDir.mkdirs();
                final File part = new File(mDir, fileFor(url).getName() + ".part");
                try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(part)) {
                    final byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                }
                catch (final IOException e) {
                    Log.e("VideoCache", "Cannot cache " + url, e);
                    part.delete();
                    return;
                }
                part.renameTo(fileFor(url));
            }
        }, "VideoCache").start();
    }

    private File fileFor(final String url)
    {
        return new File(mDir, Integer.toHexString(url.hashCode()));
    }
}
