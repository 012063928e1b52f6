/*
 * Plays a live channel, a movie or a series episode passed in by intent extras through an
 * IjkVideoView, with overlays for channel info, a channel list and a program guide. launch packs
 * the extras; onCreate reads them, adds the auth query and request headers, wires the player
 * listeners, then calls setupViews and prepareSource, which ends in startPlayback. The error
 * listener retries twice before offering a dialog, and the completion listener reopens a live
 * stream instead of closing. streamType is set once from the extras and picks the behavior
 * everywhere; playState mirrors play or pause for the remote keys, and Handlers hide the info bar,
 * guide panel and system bars after fixed delays.
 */
package live.playerlts;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import live.playerlts.adapter.EpgAdapter;
import live.playerlts.media.ActionBarMediaController;
import live.playerlts.media.AspectRenderView;
import live.playerlts.media.IjkVideoView;
import live.playerlts.model.EpgEntry;

import org.json.JSONArray;
import org.json.JSONException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class PlayerActivity extends AppCompatActivity {
    /**
     * Set to the newest instance in onCreate and cleared in onDestroy only while it still points
     * at the instance being destroyed, so a newer player's value is kept.
     */
    public static Context appContext;
    InterstitialAd interstitialAd;
    RelativeLayout loadingLayout;
    RecyclerView channelList;
    IjkVideoView videoView;
    AspectRenderView renderView;
    private boolean adEnabled;
    private RelativeLayout infoLayout;
    private RelativeLayout channelsLayout;
    private RelativeLayout epgLayout;
    private ImageView epgButton;
    private ImageView channelsButton;
    private TextView channelNameView;
    private TextView shareView;
    private TextView programView;
    private TextView favoriteView;
    private TextView synopsisView;
    private ImageView logoView;
    private ProgressBar progressBar;
    private ImageView aspectButton;
    private ImageView playPauseButton;
    /**
     * Request headers sent with every setVideoSource call. onCreate may put Token or User-Agent
     * here first; setupViews then adds the lines of the headers extra, which replace any entry
     * with the same key.
     */
    private HashMap<String, String> headerMap = new HashMap<>();
    private final Handler uiHideHandler = new Handler();
    /**
     * Reapplies the immersive flags. It is posted three seconds after each touch release, so
     * system bars that a touch brought back are hidden again.
     */
    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hideSystemUi();
        }
    };
    private Handler screenHandler = new Handler();
    private Runnable screenTracker;
    private Handler hideInfoHandler = new Handler();
    private Runnable hideInfoRunnable;
    private Handler epgHandler = new Handler();
    private Runnable hideEpgRunnable;
    private String streamId;
    private String streamUrl;
    private String channelName;
    private String imageUrl;
    private String headers;
    /**
     * Becomes true once the auth query has been appended to streamUrl. It then gates the Token
     * header and the quality parameter added in prepareSource.
     */
    private boolean tokenAdded = false;
    /**
     * Stays null unless prepareSource finds inline rtmp options in the URL, and is handed to the
     * view as it is.
     */
    Map<String, String> rtmpParams = null;
    /**
     * Counts consecutive playback errors. A successful prepare and the dialog's retry button both
     * reset it to zero.
     */
    int errorCount = 0;
    private ChannelAdapter channelAdapter;
    /**
     * Row of the current channel in the channel list, read from the position extra and used to
     * scroll the list when it is first opened.
     */
    private int listPosition;
    int streamType;
    /**
     * Values of the tipo extra. A missing extra counts as typeChannel.
     */
    private final int typeChannel = 1;
    private final int typeMovie = 2;
    private final int typeSeries = 3;
    /**
     * 1 means playing and 2 means paused, as set by startPlayback, the play/pause button and the
     * media keys. The play/pause key toggles on this value, not on isPlaying.
     */
    private int playState;
    /**
     * Stays empty until a guide response arrives with status 200 and parses. While it is not
     * empty, toggleEpg does not fetch again.
     */
    private String epgCache = "";

    /**
     * The extra keys written here must match the ones onCreate reads. The position extra is used
     * to scroll the channel list, and the tipo extra is one of the type constants.
     */
    public static void launch(Context context, String id, String url, String name, String image, String headers, int position, int type) {
        Intent intent = new Intent(context, PlayerActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("url", url);
        intent.putExtra("nombre", name);
        intent.putExtra("imagen", image);
        intent.putExtra("headers", headers);
        intent.putExtra("position", position);
        intent.putExtra("tipo", type);
        context.startActivity(intent);
    }

    /**
     * Launches with type 1, which is typeChannel.
     */
    public static void launch(Context context, String id, String url, String name, String image, String headers, int position) {
        launch(context, id, url, name, image, headers, position, 1);
    }

    /**
     * The order of steps matters: the views are looked up before anything touches them, and the
     * header map is filled before setupViews. prepareSource runs last, so the first setVideoSource
     * already gets every header and rtmp option.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        appContext = this;
        videoView = findViewById(R.id.videoView);
        loadingLayout = findViewById(R.id.rl_loading);
        infoLayout = findViewById(R.id.rl_info);
        channelNameView = findViewById(R.id.canal_nombre);
        shareView = findViewById(R.id.compartir);
        programView = findViewById(R.id.canal_programa);
        synopsisView = findViewById(R.id.canal_sinopsis);
        favoriteView = findViewById(R.id.fb);
        logoView = findViewById(R.id.canal_logo);
        progressBar = findViewById(R.id.progress_bar);
        aspectButton = findViewById(R.id.aspectRatio);
        epgButton = findViewById(R.id.btnEPG);
        channelsButton = findViewById(R.id.btnCanales);
        playPauseButton = findViewById(R.id.btnPlayPause);
        channelsLayout = findViewById(R.id.rlCanales);
        epgLayout = findViewById(R.id.layoutEpg);
        channelList = findViewById(R.id.rv);
        // The native player libraries must be loaded before any IjkMediaPlayer is created by the
        // view.
        IjkMediaPlayer.loadLibrariesOnce(null);
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
        AdRequest adRequest = new AdRequest.Builder().build();
        // The interstitial is shown as soon as it finishes loading, on top of the player.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdLoaded() {
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }
            }
        });
        interstitialAd.loadAd(adRequest);
        streamId = getIntent().getStringExtra("id");
        streamUrl = getIntent().getStringExtra("url");
        channelName = getIntent().getStringExtra("nombre");
        imageUrl = getIntent().getStringExtra("imagen");
        headers = getIntent().getStringExtra("headers");
        // getExtras is read directly, so the activity must be started with extras, as both launch
        // methods do.
        streamType = getIntent().getExtras().getInt("tipo", typeChannel);
        listPosition = getIntent().getExtras().getInt("position", 0);
        // Only URLs that contain apiHost get the auth query, joined with a question mark. For
        // example, a URL containing apiHost becomes that URL, a question mark, and authQuery.
        if (!tokenAdded && streamUrl.contains(NetUtils.apiHost)) {
            streamUrl = streamUrl + "?" + NetUtils.authQuery;
            tokenAdded = true;
        }
        // A channel that got the auth query also sends it as a Token header. A non-channel stream
        // that did not get it is sent with a random User-Agent. Every other case adds no header
        // here.
        if (streamType == typeChannel) {
            if (tokenAdded) {
                headerMap.put("Token", NetUtils.authQuery);
            }
        } else if (!tokenAdded) {
            headerMap.put("User-Agent", NetUtils.randomUserAgent());
        }
        videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer) {
                // A successful prepare clears the error count, so the retry limit applies only to
                // errors that come back to back.
                errorCount = 0;
                iMediaPlayer.start();
                loadingLayout.setVisibility(View.INVISIBLE);
            }
        });
        videoView.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
                switch (what) {
                    // The loading overlay follows the buffering start and end info codes.
                    case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                        loadingLayout.setVisibility(View.VISIBLE);
                        break;
                    case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                        loadingLayout.setVisibility(View.INVISIBLE);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
                // The check reads the count before incrementing it. Errors seen at counts 0 and 1
                // trigger retries; the third error in a row sees 2 and opens the dialog.
                if (errorCount++ < 2) {
                    if (streamType == typeChannel) {
                        // Live channels rebuild the source through startPlayback after 1250 ms,
                        // using the URL, headers and rtmp options that were already prepared.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startPlayback();
                            }
                        }, 1250);
                    } else {
                        // Movies and series reopen in place. The failed player's position is
                        // passed to seekTo before openVideo, and lastPosition is cleared once it
                        // has been used.
                        lastPosition = iMediaPlayer.getCurrentPosition();
                        if (lastPosition > 0) {
                            videoView.seekTo((int) lastPosition);
                            lastPosition = 0;
                        }
                        videoView.openVideo();
                    }
                } else {
                    String tipo = streamType == typeChannel ? "canal" : "video";
                    AlertDialog alertDialog = new AlertDialog.Builder(PlayerActivity.this)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    finish();
                                }
                            })
                            .setNeutralButton("Reintentar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Retry clears the count first, so the new attempt again gets
                                    // two automatic retries before the dialog comes back.
                                    errorCount = 0;
                                    startPlayback();
                                    dialogInterface.dismiss();
                                }
                            })
                            .setTitle("Lo sentimos este " + tipo + " no esta disponible, intente mas tarde").create();
                    // Back also finishes the activity and is swallowed; other keys reach the dialog, so
                    // a remote can move between its buttons and press them.
                    alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                finish();
                                dialog.dismiss();
                            }
                            return keyCode == KeyEvent.KEYCODE_BACK;
                        }
                    });
                    alertDialog.show();
                }
                return false;
            }
        });
        videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer iMediaPlayer) {
                // For a live channel, reaching the end is treated as a break: the loading overlay
                // comes back and the stream is reopened. Movies and series close the player
                // instead.
                if (streamType == typeChannel) {
                    loadingLayout.setVisibility(View.VISIBLE);
                    videoView.openVideo();
                } else {
                    finish();
                }
            }
        });
        setupViews();
        prepareSource();
    }

    /**
     * Reads the quality preference, splits inline rtmp options out of the URL, then starts
     * playback. It runs once; retries start playback of the URL it prepared.
     */
    final void prepareSource() {
        // Quality 2 is the default and adds nothing. Any other value is appended with an
        // ampersand, which follows the question mark added in onCreate, because only URLs that got
        // the token reach this branch. Example: url?authQuery becomes url?authQuery&calidad=1.
        SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
        String calidad = pref.getString("calidad", "2");
        if (tokenAdded && streamType == typeChannel && !calidad.equals("2")) {
            streamUrl = streamUrl + "&calidad=" + calidad;
        }
        // Split an rtmp URL with inline playpath/swfUrl/pageUrl/live parts into player options
        Matcher matcher = Pattern.compile("rtmp([^\\s<>]*)\\s*<playpath>([^\\s<>]*)\\s*<swfUrl>([^\\s<>]*).*<pageUrl>([^\\s<>]*)\\s*live=(\\d)").matcher(streamUrl);
        if (matcher.find()) {
            rtmpParams = new HashMap<>();
            rtmpParams.put("rtmp_playpath", matcher.group(2));
            rtmpParams.put("rtmp_swfurl", matcher.group(3));
            rtmpParams.put("rtmp_live", matcher.group(5));
            rtmpParams.put("rtmp_pageurl", matcher.group(4));
            // The URL keeps only the rtmp address, and the split-off parts travel as player
            // options. Because prepareSource runs once, this rewrite happens only once.
            streamUrl = "rtmp" + matcher.group(1);
        }
        startPlayback();
    }

    /**
     * Called by prepareSource, by the delayed retry for channels and by the dialog's retry button.
     * Each call hands the current streamUrl, headerMap and rtmpParams to the view and marks the
     * state as playing.
     */
    final void startPlayback() {
        if (streamType == typeChannel) {
            videoView.setStreaming(true);
        }
        videoView.setVideoSource(Uri.parse(streamUrl), headerMap, rtmpParams);
        playState = 1;
    }

    private void setupViews() {
        // The ad preference defaults to true when it has never been stored.
        SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
        adEnabled = pref.getBoolean("ad", true);
        // The controller is attached only to non-channel streams, so its Escape or Back handling
        // applies only there. Returning false lets the key event continue after finish is called.
        ActionBarMediaController actionBar = new ActionBarMediaController(this);
        actionBar.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ESCAPE || keyCode == KeyEvent.KEYCODE_BACK) {
                    finish();
                }
                return false;
            }
        });
        renderView = new AspectRenderView(this);
        renderView.setAspectRatio(AspectRenderView.RATIO_FIT_PARENT);
        // The headers extra is split into lines at each CRLF, and each line is cut at its first
        // colon. The value keeps everything after that colon, including a leading space: "Referer:
        // x" is stored as key "Referer" with value " x". A line with no colon makes substring
        // throw.
        if (headers != null && !headers.equals("")) {
            String[] splits = headers.split("\r\n");
            for (String header : splits) {
                int separator = header.indexOf(":");
                String key = header.substring(0, separator);
                String val = header.substring(separator + 1);
                headerMap.put(key, val);
            }
        }
        videoView.setRenderView(renderView);
        if (streamType != typeChannel) {
            videoView.setMediaController(actionBar);
        }
        // If accentColor is a six-digit #RRGGBB string, inserting B3 after the hash turns it into
        // an ARGB color with a fixed alpha, which parseColor accepts, so the panel is partly
        // see-through.
        infoLayout.getChildAt(0).setBackgroundColor(Color.parseColor(MainActivity.accentColor.replace("#", "#B3")));
        if (streamType == typeChannel) {
            infoLayout.getChildAt(1).setBackgroundColor(Color.parseColor(MainActivity.accentColor.replace("#", "#B3")));
        } else {
            infoLayout.getChildAt(1).setVisibility(View.INVISIBLE);
            // For non-channel streams the favorite label loses its first nine characters.
            favoriteView.setText(favoriteView.getText().toString().substring(9));
        }
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor(MainActivity.accentColor), PorterDuff.Mode.SRC_IN);
        // The logo is skipped for series and when the image URL is empty. imageUrl must not be
        // null, because isEmpty is called on it.
        if (streamType != typeSeries && !imageUrl.isEmpty()) {
            Picasso.get().load(imageUrl).into(logoView, null);
        }
        setTitle(channelName);
        channelNameView.setText(channelName);
        if (streamType == typeChannel) {
            // Channel id 0 also sends the channel name, URL-encoded, as the c parameter. If
            // encoding throws, the plain path is used.
            String streamParam = "stream_info/" + streamId;
            if (streamId.equals("0")) {
                try {
                    streamParam = "stream_info/" + streamId + "?c=" + URLEncoder.encode(channelName, "UTF-8");
                } catch (Exception e) {
                }
            }
            new NetUtils.HttpFetchTask(streamParam, new NetUtils.HttpFetchTask.ResponseListener() {
                @Override
                public void onResult(int status, String body) {
                    try {
                        // The body must be a JSON array holding the program title and then the
                        // synopsis. A synopsis longer than 350 characters is cut at the first
                        // space at or after index 350, and "..." is added. For example, 400
                        // characters with a space at 352 keep the first 352. Text with no such
                        // space stays whole. The info bar is shown for channels only when this
                        // parsing succeeds.
                        JSONArray streamData = new JSONArray(body);
                        String programTitle = streamData.getString(0);
                        String synopsisText = streamData.getString(1);
                        if (programTitle.equals("")) programTitle = "Información no disponible";
                        if (synopsisText.length() > 350) {
                            int cutoff = synopsisText.indexOf(" ", 350);
                            if (cutoff >= 0) {
                                synopsisText = synopsisText.substring(0, cutoff) + "...";
                            }
                        }
                        programView.setText(programTitle);
                        synopsisView.setText(synopsisText);
                        showInfoBar();
                    } catch (Exception e) {
                    }
                }
            }).execute();
        } else {
            // Non-channel streams have nothing to fetch, so the bar is shown at once.
            showInfoBar();
            if (streamType == typeSeries) {
                logoView.getLayoutParams().width = 20;
            }
        }
        // Each touch release restarts the three-second timer for hiding the system bars. Returning
        // false lets the touch continue to the views.
        videoView.getRootView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    uiHideHandler.removeCallbacks(mHideRunnable);
                    uiHideHandler.postDelayed(mHideRunnable, 3000);
                }
                return false;
            }
        });
        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // The tag holds the aspect state: 1 means the next click selects 4:3, and 2 means it
        // selects 16:9. The view starts at fit-parent, and clicks then alternate 4:3, 16:9, 4:3
        // and so on; they never return to fit-parent.
        aspectButton.setTag(1);
        aspectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int aspectTag = (int) aspectButton.getTag();
                if (aspectTag == 1) {
                    renderView.setAspectRatio(AspectRenderView.RATIO_4_3);
                    aspectButton.setImageResource(R.drawable.btn_aspect_43);
                    aspectButton.setTag(2);
                } else {
                    renderView.setAspectRatio(AspectRenderView.RATIO_16_9);
                    aspectButton.setImageResource(R.drawable.btn_aspect_169);
                    aspectButton.setTag(1);
                }
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, "AspectRatio");
                params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Botones");
                FirebaseAnalytics.getInstance(PlayerActivity.this).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
            }
        });
        // The channel list, guide and play/pause controls are wired only for live channels; for
        // other types those buttons are hidden.
        if (streamType == typeChannel) {
            videoView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    toggleChannels();
                    return true;
                }
            });
            channelsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleChannels();
                }
            });
            epgButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleEpg();
                }
            });
            playPauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button decides from isPlaying, then updates playState so the remote's
                    // play/pause key toggles from the matching state.
                    if (videoView.isPlaying()) {
                        videoView.pause();
                        playState = 2;
                        playPauseButton.setImageResource(R.drawable.ic_play_circle_outline_white_24dp);
                    } else {
                        videoView.start();
                        playState = 1;
                        playPauseButton.setImageResource(R.drawable.ic_pause_circle_outline_white_24dp);
                    }
                }
            });
        } else {
            epgButton.setVisibility(View.INVISIBLE);
            channelsButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * One runnable is reused, so removeCallbacks cancels any pending hide and the bar stays up for
     * five seconds after the latest call. Each call installs the video click listener again; a
     * click shows the bar, restarts the timer and, for non-channel streams, toggles the media
     * controller.
     */
    private void showInfoBar() {
        infoLayout.setVisibility(View.VISIBLE);
        if (hideInfoRunnable == null) {
            hideInfoRunnable = new Runnable() {
                @Override
                public void run() {
                    infoLayout.setVisibility(View.INVISIBLE);
                }
            };
        }
        hideInfoHandler.removeCallbacks(hideInfoRunnable);
        hideInfoHandler.postDelayed(hideInfoRunnable, 5000);
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideInfoHandler.removeCallbacks(hideInfoRunnable);
                hideInfoHandler.postDelayed(hideInfoRunnable, 5000);
                infoLayout.setVisibility(View.VISIBLE);
                if (streamType != typeChannel) {
                    videoView.toggleMediaControllerVisibility();
                }
            }
        });
    }

    /**
     * Sticky immersive mode lets a swipe show the bars for a short time, after which the system
     * hides them again. Called from onResume and from the delayed runnable.
     */
    private void hideSystemUi() {
        int uiFlags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LOW_PROFILE;
        getWindow().getDecorView().setSystemUiVisibility(uiFlags);
    }

    /**
     * Every key handled here returns true, even when the stream type makes it do nothing, such as
     * fast forward on a channel. Those keys therefore never reach the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (playState == 1) {
                    playState = 2;
                    videoView.pause();
                } else {
                    playState = 1;
                    videoView.start();
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                videoView.start();
                playState = 1;
                return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                videoView.pause();
                playState = 2;
                return true;
            case KeyEvent.KEYCODE_PROG_GREEN:
                if (streamType == typeChannel) {
                    toggleChannels();
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                if (streamType != typeChannel) {
                    int duration = videoView.getDuration();
                    int position = videoView.getCurrentPosition();
                    // Seeking forward by 10 seconds happens only when the target is still before
                    // the end. Example: at 50000 ms of 55000, the target of 60000 is not below
                    // 55000, so nothing happens.
                    if (position + 10000 < duration) {
                        videoView.seekTo(position + 10000);
                    }
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                if (streamType != typeChannel) {
                    int position = videoView.getCurrentPosition();
                    // Rewinding by 10 seconds stops at the start: from 7000 ms it seeks to 0.
                    if (position - 10000 > 0) {
                        videoView.seekTo(position - 10000);
                    } else {
                        videoView.seekTo(0);
                    }
                }
                return true;
            case KeyEvent.KEYCODE_GUIDE:
            case KeyEvent.KEYCODE_PROG_RED:
                toggleEpg();
                return true;
            case KeyEvent.KEYCODE_INFO:
                showInfoBar();
                return true;
            case KeyEvent.KEYCODE_TV:
            case KeyEvent.KEYCODE_TV_CONTENTS_MENU:
                // The TV and contents-menu keys go back to MainActivity and close the player.
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Holds a playback position only within the error listener, between reading it and passing it
     * to seekTo.
     */
    long lastPosition = 0;

    @Override
    protected void onResume() {
        super.onResume();
        videoView.start();
        hideSystemUi();
        if (streamType == typeSeries) {
            FirebaseAnalytics.getInstance(this).setCurrentScreen(this, "Serie " + channelName, null);
        } else if (streamType == typeMovie) {
            FirebaseAnalytics.getInstance(this).setCurrentScreen(this, "Pelicula " + channelName, null);
        } else {
            FirebaseAnalytics.getInstance(this).setCurrentScreen(this, "TV " + channelName, null);
        }
        screenTracker = new Runnable() {
            @Override
            public void run() {
                if (streamType == typeSeries) {
                    FirebaseAnalytics.getInstance(PlayerActivity.this).setCurrentScreen(PlayerActivity.this, "Serie " + channelName, null);
                } else if (streamType == typeMovie) {
                    FirebaseAnalytics.getInstance(PlayerActivity.this).setCurrentScreen(PlayerActivity.this, "Pelicula " + channelName, null);
                } else {
                    FirebaseAnalytics.getInstance(PlayerActivity.this).setCurrentScreen(PlayerActivity.this, "TV " + channelName, null);
                }
                screenHandler.postDelayed(this, 300000);
            }
        };
        screenHandler.post(screenTracker);
    }

    @Override
    protected void onPause() {
        // Removing the tracker stops the five-minute screen reports while the player is not in
        // front.
        videoView.pause();
        screenHandler.removeCallbacks(screenTracker);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Release the player and give up audio focus
        // The player is stopped, released and nulled so that nothing reuses it after destroy, and
        // audio focus is given up with it.
        if (videoView.mediaPlayer != null) {
            videoView.mediaPlayer.stop();
            videoView.mediaPlayer.release();
            videoView.mediaPlayer = null;
            // Both the current and target states are reset to idle, so the view's state matches
            // the released player.
            videoView.currentState = IjkVideoView.STATE_IDLE;
            videoView.targetState = IjkVideoView.STATE_IDLE;
            ((AudioManager) videoView.context.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(null);
        }
        // The native profiling end call runs whether or not a player existed.
        IjkMediaPlayer.native_profileEnd();
        if (appContext == this) appContext = null;
        super.onDestroy();
    }

    /**
     * While the channel list or the guide is visible, Back hides both and stays in the player.
     * Otherwise the default Back closes it. The toggles use GONE and this uses INVISIBLE, and
     * neither counts as VISIBLE.
     */
    @Override
    public void onBackPressed() {
        if (channelsLayout.getVisibility() == View.VISIBLE || epgLayout.getVisibility() == View.VISIBLE) {
            channelsLayout.setVisibility(View.INVISIBLE);
            epgLayout.setVisibility(View.INVISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The adapter is built on the first opening from MainActivity's channel adapter, which must
     * exist by then. It uses backupItems when that list is not empty, otherwise items, copies
     * listId, and scrolls to listPosition with a 10-pixel offset. Opening hides the info bar and
     * logs the event; closing logs nothing.
     */
    public final void toggleChannels() {
        if (channelsLayout.getVisibility() == View.VISIBLE) {
            channelsLayout.setVisibility(View.GONE);
        } else {
            if (channelAdapter == null) {
                ChannelAdapter mainAdapter = MainActivity.channelAdapter;
                channelAdapter = new ChannelAdapter(this, mainAdapter.backupItems.size() > 0 ? mainAdapter.backupItems : mainAdapter.items);
                channelAdapter.listMode = true;
                channelAdapter.listId = mainAdapter.listId;
                channelList.setHasFixedSize(true);
                channelList.setLayoutManager(new LinearLayoutManager(this));
                channelList.setAdapter(channelAdapter);
                LinearLayoutManager layoutManager = (LinearLayoutManager) channelList.getLayoutManager();
                layoutManager.scrollToPositionWithOffset(listPosition, 10);
            }
            channelsLayout.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.GONE);
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Lista Canales");
            params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Botones");
            FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
        }
    }

    /**
     * Opening restarts a 12.5-second timer that hides the panel, through a single reused runnable,
     * and hides the info bar. Only opening logs the event.
     */
    public final void toggleEpg() {
        if (epgLayout.getVisibility() == View.VISIBLE) {
            epgLayout.setVisibility(View.GONE);
        } else {
            if (hideEpgRunnable == null) {
                hideEpgRunnable = new Runnable() {
                    @Override
                    public void run() {
                        epgLayout.setVisibility(View.INVISIBLE);
                    }
                };
            }
            epgHandler.removeCallbacks(hideEpgRunnable);
            epgHandler.postDelayed(hideEpgRunnable, 12500);
            epgLayout.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.GONE);
            // The EPG is fetched only while nothing is cached. The body is cached only when it
            // came with status 200 and parsed, so a failed fetch is retried on the next open.
            if (epgCache.isEmpty()) {
                // Each fetch attempt gets a new list and adapter bound to the ListView. Results
                // are added to this list and shown with notifyDataSetChanged.
                final ListView lvEpg = findViewById(R.id.listaEpg);
                final List<EpgEntry> items = new ArrayList<>();
                final EpgAdapter epgAdapter = new EpgAdapter(this, items);
                lvEpg.setAdapter(epgAdapter);
                new NetUtils.HttpFetchTask(NetUtils.baseUrl + "epg/" + streamId, new NetUtils.HttpFetchTask.ResponseListener() {
                    @Override
                    public void onResult(int status, String body) {
                        // On failure, or a body that does not parse, child 1 is hidden and child 0
                        // is shown, the same as for an empty list.
                        if (status != 200) {
                            epgLayout.getChildAt(1).setVisibility(View.GONE);
                            epgLayout.getChildAt(0).setVisibility(View.VISIBLE);
                            return;
                        }
                        try {
                            JSONArray epgData = new JSONArray(body);
                            for (int idx = 0; idx < epgData.length(); idx++) {
                                JSONArray entry = epgData.getJSONArray(idx);
                                // Each guide entry must be an array whose first two items are
                                // strings.
                                EpgEntry item = new EpgEntry(entry.getString(0), entry.getString(1));
                                items.add(item);
                            }
                            // An empty array is also cached, because its body is not an empty
                            // string, so an empty guide is not fetched again.
                            epgCache = body;
                            epgLayout.getChildAt(1).setVisibility(View.GONE);
                            if (items.size() == 0) {
                                epgLayout.getChildAt(0).setVisibility(View.VISIBLE);
                            } else {
                                lvEpg.setVisibility(View.VISIBLE);
                            }
                            epgAdapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            epgLayout.getChildAt(1).setVisibility(View.GONE);
                            epgLayout.getChildAt(0).setVisibility(View.VISIBLE);
                        }
                    }
                }).execute();
            }
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "EPG");
            params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Botones");
            FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
        }
    }
}
