/*
 * Shows what the current cast session is playing and lets the user pause, resume or stop it.
 * onCreate takes the session's RemoteMediaClient, or closes the screen when there is no session or
 * no loaded media. It then fills the title and the first image from the media metadata. The
 * play/pause button acts on the client and relabels itself from the client's playing state. Stop
 * ends playback and closes the screen.
 */
package live.playerlts.cast;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.squareup.picasso.Picasso;

import live.playerlts.R;

/**
 * What the cast receiver is playing (title and image), with play/pause and stop. With no session or
 * nothing loaded there is nothing to control, and the screen closes.
 */
public class ExpandedControlsActivity extends AppCompatActivity {

    /**
     * Set once in onCreate before any listener is attached; both click handlers and showPlayState
     * read it.
     */
    private RemoteMediaClient remoteMediaClient;
    private Button playPauseButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CastSession castSession = CastContext.getSharedInstance(this).getSessionManager().getCurrentCastSession();
        // Checked before setContentView, so a screen that closes at once never inflates its
        // layout.
        if (castSession == null || castSession.getRemoteMediaClient().getMediaInfo() == null) {
            finish();
            return;
        }
        remoteMediaClient = castSession.getRemoteMediaClient();
        setContentView(R.layout.activity_expanded_controls);

        MediaMetadata metadata = remoteMediaClient.getMediaInfo().getMetadata();
        ((TextView) findViewById(R.id.castTitle)).setText(metadata.getString(MediaMetadata.KEY_TITLE));
        // Only the first image is loaded; with no images the view keeps what the layout gives it.
        if (!metadata.getImages().isEmpty()) {
            Picasso.get().load(metadata.getImages().get(0).getUrl()).into((ImageView) findViewById(R.id.castImage));
        }

        playPauseButton = (Button) findViewById(R.id.castPlayPause);
        showPlayState();
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (remoteMediaClient.isPlaying()) {
                    remoteMediaClient.pause();
                } else {
                    remoteMediaClient.play();
                }
                // The label is recomputed from isPlaying right after the request is sent.
                showPlayState();
            }
        });
        findViewById(R.id.castStop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stopping ends the remote media, and the screen closes with it because nothing is
                // left to control.
                remoteMediaClient.stop();
                finish();
            }
        });
    }

    /**
     * Playing media shows "Pausa" because the button would pause it; anything else shows
     * "Reproducir".
     */
    private void showPlayState() {
        playPauseButton.setText(remoteMediaClient.isPlaying() ? "Pausa" : "Reproducir");
    }
}
