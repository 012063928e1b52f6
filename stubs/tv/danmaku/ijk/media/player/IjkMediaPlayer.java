// Stand-in for ijkplayer's IjkMediaPlayer (a native ffmpeg player, not served here). It decodes and draws
// nothing; the libraries, options and display are accepted and ignored. What it does:
// - prepareAsync opens the source with HttpURLConnection on a background thread, sending the headers given
//   to setDataSource, and reads up to 64 KB of the body. Then, on the main thread: onPrepared for a 2xx
//   answer; else onError(MEDIA_ERROR_UNKNOWN, the HTTP status), or onError(MEDIA_ERROR_UNKNOWN,
//   MEDIA_ERROR_IO) when it cannot be read, or onError(MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_UNSUPPORTED) for a
//   source that is not http(s) (rtmp://...).
// - Duration: a body with a line "#EXT-X-ENDLIST" lasts the sum of its "#EXTINF:<seconds>," entries; a body
//   whose first line is "duration=<ms>" lasts that long; anything else is live (duration 0, no completion).
// - After start() the position follows SystemClock.uptimeMillis; a finite source reports onCompletion when
//   the position reaches the duration. seekTo moves the position, reports onInfo(MEDIA_INFO_BUFFERING_START),
//   opens the source again and reports onInfo(MEDIA_INFO_BUFFERING_END), or the error, when it answers.
// - After release() nothing more is reported.
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class IjkMediaPlayer implements IMediaPlayer {
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_PLAYER = 4;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Uri uri;
    private Map<String, String> headers;
    private OnPreparedListener onPrepared;
    private OnInfoListener onInfo;
    private OnErrorListener onError;
    private OnCompletionListener onCompletion;
    private volatile boolean released;
    private boolean playing;
    private long duration, position, startedAt;
    private final Runnable complete = new Runnable() {
        @Override
        public void run() {
            position = duration;
            playing = false;
            if (onCompletion != null) onCompletion.onCompletion(IjkMediaPlayer.this);
        }
    };

    public static void loadLibrariesOnce(Object libLoader) {
    }

    public static void native_profileEnd() {
    }

    public void setOption(int category, String name, String value) {
    }

    public void setDisplay(SurfaceHolder holder) {
    }

    public void setDataSource(Context context, Uri uri, Map<String, String> headers) {
        this.uri = uri;
        this.headers = headers;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPrepared = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        onInfo = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onError = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletion = listener;
    }

    public void prepareAsync() {
        load(false);
    }

    private void load(final boolean seeking) {
        new Thread() {
            @Override
            public void run() {
                final int extra = open();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (released) return;
                        if (extra != 0) {
                            pause();
                            if (onError != null) onError.onError(IjkMediaPlayer.this, MEDIA_ERROR_UNKNOWN, extra);
                        } else if (seeking) {
                            if (onInfo != null) onInfo.onInfo(IjkMediaPlayer.this, MEDIA_INFO_BUFFERING_END, 0);
                        } else if (onPrepared != null) {
                            onPrepared.onPrepared(IjkMediaPlayer.this);
                        }
                    }
                });
            }
        }.start();
    }

    // 0 when the source answered 2xx (the duration is then set), else the error's extra code.
    private int open() {
        String scheme = uri.getScheme();
        if (!"http".equals(scheme) && !"https".equals(scheme)) return MEDIA_ERROR_UNSUPPORTED;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            int status = connection.getResponseCode();
            if (status / 100 != 2) return status;
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; out.size() < 65536 && (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            in.close();
            String body = out.toString("UTF-8");
            long ms = 0;
            if (body.contains("#EXT-X-ENDLIST")) {
                Matcher m = Pattern.compile("#EXTINF:([0-9.]+)").matcher(body);
                while (m.find()) ms += (long) (Double.parseDouble(m.group(1)) * 1000);
            } else {
                Matcher m = Pattern.compile("\\Aduration=(\\d+)").matcher(body);
                if (m.find()) ms = Long.parseLong(m.group(1));
            }
            duration = ms;
            return 0;
        } catch (IOException e) {
            return MEDIA_ERROR_IO;
        }
    }

    public void start() {
        if (playing) return;
        playing = true;
        startedAt = SystemClock.uptimeMillis();
        if (duration > 0) handler.postDelayed(complete, duration - position);
    }

    public void pause() {
        position = getCurrentPosition();
        playing = false;
        handler.removeCallbacks(complete);
    }

    public void stop() {
        pause();
    }

    public void release() {
        released = true;
        playing = false;
        handler.removeCallbacksAndMessages(null);
    }

    public void seekTo(long msec) {
        boolean wasPlaying = playing;
        pause();
        position = msec;
        if (wasPlaying) start();
        if (onInfo != null) onInfo.onInfo(this, MEDIA_INFO_BUFFERING_START, 0);
        load(true);
    }

    public long getDuration() {
        return duration;
    }

    public long getCurrentPosition() {
        long p = playing ? position + SystemClock.uptimeMillis() - startedAt : position;
        return duration > 0 ? Math.min(p, duration) : p;
    }

    public boolean isPlaying() {
        return playing;
    }
}
