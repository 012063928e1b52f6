/*
 * Wraps one IjkMediaPlayer in a FrameLayout and exposes it as a
 * MediaController.MediaPlayerControl. setVideoSource stores the uri, headers and format options,
 * then openVideo builds a fresh player, attaches the render view's surface and starts async
 * preparation. The player's callbacks update currentState and targetState, toggle the media
 * controller, and then forward to the listeners the owner set. seekTo and start asked for before
 * preparation are kept, in seekWhenPrepared and targetState, and replayed from onPrepared. Set the
 * render view and controller before opening a source, because the surface is attached only inside
 * openVideo.
 */
package live.playerlts.media;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;

import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Plays one source through an IjkMediaPlayer, shown on its AspectRenderView child. currentState follows the
 * player and targetState is the state asked for (as in android.widget.VideoView): start, pause and seekTo
 * act on the player once it is prepared, and before that are kept and applied when it is.
 */
public class IjkVideoView extends FrameLayout implements MediaController.MediaPlayerControl {
    /**
     * isInPlaybackState treats ERROR, IDLE and PREPARING as not ready. PREPARED, PLAYING, PAUSED
     * and PLAYBACK_COMPLETED all let calls reach the player.
     */
    public static final int STATE_ERROR = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_PLAYBACK_COMPLETED = 5;

    /**
     * Null until the first openVideo, and replaced by a new player on each later open.
     */
    public IMediaPlayer mediaPlayer;
    public int currentState = STATE_IDLE;
    public int targetState = STATE_IDLE;
    public Context context;
    private Uri uri;
    private Map<String, String> headers;
    private Map<String, String> rtmpOptions;
    /**
     * Read only inside openVideo, so a change takes effect on the next open.
     */
    private boolean streaming;
    /**
     * 0 means no seek is pending, so seekTo(0) before preparation leaves nothing to replay.
     */
    private int seekWhenPrepared;
    private AspectRenderView renderView;
    private ActionBarMediaController mediaController;
    private IMediaPlayer.OnPreparedListener onPreparedListener;
    private IMediaPlayer.OnInfoListener onInfoListener;
    private IMediaPlayer.OnErrorListener onErrorListener;
    private IMediaPlayer.OnCompletionListener onCompletionListener;

    /**
     * Delegates with no attributes so both constructors store the context.
     */
    public IjkVideoView(Context context) {
        this(context, null);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
        onInfoListener = listener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    /** Live streams: the player does not limit its buffer (ijkplayer's "infbuf" option). */
    public void setStreaming(boolean streaming) {
        this.streaming = streaming;
    }

    /**
     * Any earlier render view is removed first, so the frame holds at most one. WRAP_CONTENT with
     * centering lets AspectRenderView size itself inside the frame.
     */
    public void setRenderView(AspectRenderView view) {
        if (renderView != null) removeView(renderView);
        renderView = view;
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * The controller is anchored to the parent view when there is one, else to this view. It stays
     * disabled until onPrepared enables it.
     */
    public void setMediaController(ActionBarMediaController controller) {
        if (mediaController != null) mediaController.hide();
        mediaController = controller;
        controller.setMediaPlayer(this);
        controller.setAnchorView(getParent() instanceof View ? (View) getParent() : this);
        controller.setEnabled(isInPlaybackState());
    }

    /**
     * Does nothing while idle, preparing or failed, so the controls cannot appear before there is
     * anything to seek.
     */
    public void toggleMediaControllerVisibility() {
        if (mediaController == null || !isInPlaybackState()) return;
        if (mediaController.isShowing()) {
            mediaController.hide();
        } else {
            mediaController.show();
        }
    }

    /** Opens uri with the request headers; rtmpOptions (may be null) become the player's format options. */
    public void setVideoSource(Uri uri, Map<String, String> headers, Map<String, String> rtmpOptions) {
        this.uri = uri;
        this.headers = headers;
        this.rtmpOptions = rtmpOptions;
        seekWhenPrepared = 0;
        openVideo();
    }

    /** Releases any player and opens the current source in a new one. */
    public void openVideo() {
        if (uri == null) return;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        IjkMediaPlayer player = new IjkMediaPlayer();
        // Each option becomes a format-category option and is applied before the data source is
        // set.
        if (rtmpOptions != null) {
            for (Map.Entry<String, String> option : rtmpOptions.entrySet()) {
                player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, option.getKey(), option.getValue());
            }
        }
        if (streaming) player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "infbuf", "1");
        // currentState becomes PREPARED first, so the seekTo and start below pass
        // isInPlaybackState and act on the player. The owner's listener runs before the replayed
        // seek and start.
        player.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                currentState = STATE_PREPARED;
                if (mediaController != null) mediaController.setEnabled(true);
                if (onPreparedListener != null) onPreparedListener.onPrepared(mp);
                // In the PREPARED state this seek goes straight to the player and clears
                // seekWhenPrepared.
                if (seekWhenPrepared != 0) seekTo(seekWhenPrepared);
                if (targetState == STATE_PLAYING) start();
            }
        });
        player.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                // Reports the info as unhandled when no listener is set.
                return onInfoListener != null && onInfoListener.onInfo(mp, what, extra);
            }
        });
        // Both states become ERROR, so a pending start is not replayed and the controller toggle
        // stays off.
        player.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                currentState = STATE_ERROR;
                targetState = STATE_ERROR;
                if (mediaController != null) mediaController.hide();
                return onErrorListener != null && onErrorListener.onError(mp, what, extra);
            }
        });
        // Both states become PLAYBACK_COMPLETED, which still counts as a playback state, so
        // start() can play again.
        player.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                currentState = STATE_PLAYBACK_COMPLETED;
                targetState = STATE_PLAYBACK_COMPLETED;
                if (mediaController != null) mediaController.hide();
                if (onCompletionListener != null) onCompletionListener.onCompletion(mp);
            }
        });
        player.setDataSource(context, uri, headers);
        // Without a render view no surface is attached to the player.
        if (renderView != null) player.setDisplay(renderView.getHolder());
        player.prepareAsync();
        mediaPlayer = player;
        currentState = STATE_PREPARING;
    }

    /**
     * True only when a player exists and has passed preparation.
     */
    private boolean isInPlaybackState() {
        return mediaPlayer != null && currentState != STATE_ERROR && currentState != STATE_IDLE && currentState != STATE_PREPARING;
    }

    /**
     * targetState is recorded even when not ready. For example, start() while PREPARING sets
     * targetState to PLAYING, and onPrepared then calls start() again.
     */
    @Override
    public void start() {
        if (isInPlaybackState()) {
            mediaPlayer.start();
            currentState = STATE_PLAYING;
        }
        targetState = STATE_PLAYING;
    }

    /**
     * targetState becomes PAUSED either way, so a pause before preparation cancels an earlier
     * start.
     */
    @Override
    public void pause() {
        if (isInPlaybackState() && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            currentState = STATE_PAUSED;
        }
        targetState = STATE_PAUSED;
    }

    /**
     * Before preparation the position is only kept; onPrepared replays it.
     */
    @Override
    public void seekTo(int msec) {
        if (isInPlaybackState()) {
            mediaPlayer.seekTo(msec);
            seekWhenPrepared = 0;
        } else {
            seekWhenPrepared = msec;
        }
    }

    /**
     * Reports -1 when not ready; the player's long milliseconds are narrowed to int.
     */
    @Override
    public int getDuration() {
        return isInPlaybackState() ? (int) mediaPlayer.getDuration() : -1;
    }

    @Override
    public int getCurrentPosition() {
        return isInPlaybackState() ? (int) mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public boolean isPlaying() {
        return isInPlaybackState() && mediaPlayer.isPlaying();
    }

    /**
     * Always 0, so the controller's seek bar never shows a buffered range.
     */
    @Override
    public int getBufferPercentage() {
        return 0;
    }

    /**
     * canPause and both seek checks always answer true, so the controller always offers pause and
     * seeking.
     */
    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    /**
     * Always 0; no audio session id is reported.
     */
    @Override
    public int getAudioSessionId() {
        return 0;
    }
}
