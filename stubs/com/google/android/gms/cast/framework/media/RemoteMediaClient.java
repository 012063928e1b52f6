// Stand-in for the Google Cast SDK's remote media client (play-services-cast-framework), which works
// only through Google Play services on a phone: the stand-in receiver takes a load when its URL answers 2xx.
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class RemoteMediaClient {

    public interface MediaChannelResult extends Result {
    }

    private MediaInfo mediaInfo;
    private boolean playing;

    /** The receiver opens the content URL on a background thread; the result comes on the main thread. */
    public PendingResult<MediaChannelResult> load(final MediaInfo info) {
        final LoadResult result = new LoadResult();
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code = 2100; // CastStatusCodes.FAILED
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(info.getContentId()).openConnection();
                    if (connection.getResponseCode() / 100 == 2) {
                        connection.getInputStream().read(new byte[1024]);
                        code = 0;
                    }
                    connection.disconnect();
                } catch (IOException e) {
                    // the receiver could not open it: the load fails
                }
                final Status status = new Status(code);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (status.isSuccess()) {
                            mediaInfo = info;
                            playing = true;
                        }
                        result.deliver(status);
                    }
                });
            }
        }).start();
        return result;
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void play() {
        playing = true;
    }

    public void pause() {
        playing = false;
    }

    public void stop() {
        playing = false;
        mediaInfo = null;
    }

    /** A load's pending result, which is also the result once the receiver has answered. */
    private static class LoadResult extends PendingResult<MediaChannelResult> implements MediaChannelResult {

        private Status status;
        private ResultCallback<? super MediaChannelResult> callback;

        @Override
        public void setResultCallback(ResultCallback<? super MediaChannelResult> callback) {
            this.callback = callback;
            if (status != null) {
                callback.onResult(this);
            }
        }

        @Override
        public Status getStatus() {
            return status;
        }

        void deliver(Status status) {
            this.status = status;
            if (callback != null) {
                callback.onResult(this);
            }
        }
    }
}
