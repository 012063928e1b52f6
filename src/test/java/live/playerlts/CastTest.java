/*
 * Drives casting through the app in Robolectric and checks what reaches the receiver. Each test
 * opens a cast session with startCasting, picks a channel, a movie link or an episode, and reads
 * what the current session's RemoteMediaClient was loaded with. receiver() needs a session, so
 * startCasting must run first. The other helpers drive the main looper through TestHost until a
 * condition holds. sendingDialogs counts the ProgressDialogs shown, which is how the number of
 * load attempts is seen.
 */
package live.playerlts;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import live.playerlts.cast.ExpandedControlsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CastTest {

    @Before
    public void setUp() {
        TestHost.start();
    }

    /**
     * Reads the client from the shared CastContext on every call rather than keeping one, so it
     * reflects the latest load. With no current session, getCurrentCastSession() gives null and
     * the chain throws NullPointerException.
     */
    static RemoteMediaClient receiver() {
        return CastContext.getSharedInstance(RuntimeEnvironment.getApplication()).getSessionManager().getCurrentCastSession().getRemoteMediaClient();
    }

    /**
     * The one-element array lets the lambda keep the intent it took. getNextStartedActivity
     * removes the intent from the shadow's queue, so the value must be stored when it is first
     * seen.
     */
    static Intent expandedControlsOpened(Activity activity) throws Exception {
        final Intent[] opened = {null};
        TestHost.idleUntil(() -> (opened[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return opened[0];
    }

    /**
     * ShadowDialog keeps every dialog shown during the test, dismissed ones included, so this
     * counts all ProgressDialogs shown so far. Dialogs of other types add zero.
     */
    static int sendingDialogs() {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            count += dialog instanceof ProgressDialog ? 1 : 0;
        }
        return count;
    }

    /**
     * Unlocks the main screen and waits for its 8-row channel list. It then fires the toolbar's
     * media-route item. The null check first proves that the session later read by receiver() came
     * from this action.
     */
    static MainActivity startCasting() throws Exception {
        MainActivity activity = TvTest.startUnlocked();
        TvTest.channelsLoaded(8);
        assertNull(MainActivity.sessionManager.getCurrentCastSession());
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.media_route_menu_item, 0);
        return activity;
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, so the row is
     * scrolled into range before it is clicked.
     */
    static void tapChannel(MainActivity activity, int position) throws Exception {
        RecyclerView rv = activity.findViewById(R.id.rv);
        // The scroll is asked again while waiting: a layout that runs first can drop a pending one.
        assertTrue(TestHost.idleUntil(() -> {
            rv.scrollToPosition(position);
            return rv.findViewHolderForAdapterPosition(position) != null;
        }));
        // The holder is looked up again because the lambda only reports a boolean.
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void channelGoesToTheReceiverWithTheAuthQueryAndControlsOpen() throws Exception {
        // Row 6 must reach the receiver as NetUtils.rootUrl plus the stream path with the token
        // query appended, and must start the expanded controls activity.
        MainActivity activity = startCasting();
        tapChannel(activity, 6);
        Intent controls = expandedControlsOpened(activity);
        assertEquals(ExpandedControlsActivity.class.getName(), controls.getComponent().getClassName());
        assertEquals(NetUtils.rootUrl + "stream/canal1.m3u8?token=a1b2c3d4", receiver().getMediaInfo().getContentId());

        // The controls screen is built from the very intent that was started, so it gets the same
        // extras.
        ExpandedControlsActivity screen = Robolectric.buildActivity(ExpandedControlsActivity.class, controls).setup().get();
        assertEquals("Noticias 24", ((TextView) screen.findViewById(R.id.castTitle)).getText().toString());
        // One press on a playing stream pauses the receiver and switches the button label to the
        // play text.
        screen.findViewById(R.id.castPlayPause).performClick();
        assertFalse(receiver().isPlaying());
        assertEquals("Reproducir", ((Button) screen.findViewById(R.id.castPlayPause)).getText().toString());
        // Stop must finish the controls screen.
        screen.findViewById(R.id.castStop).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void failedLoadIsRetriedOnce() throws Exception {
        MainActivity activity = startCasting();
        // Row 5 is the channel whose load fails. After 1500 ms of looper time there must be
        // exactly two ProgressDialogs, the first try and one retry, and no controls activity may
        // have started.
        tapChannel(activity, 5);
        TestHost.idleFor(1500);
        assertEquals("first load and one retry", 2, sendingDialogs());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void moviePlayAndEpisodeTapSendTheResolvedLink() throws Exception {
        MainActivity activity = startCasting();
        // Movie "1" has a single link, so Play casts it at once. The receiver must get the
        // resolved file URL, not the page link, along with the movie title as metadata.
        PeliculaActivity movie = MoviesTest.openMovie("1", "El Viaje");
        movie.findViewById(R.id.btnPlay).performClick();
        expandedControlsOpened(movie);
        assertEquals("http://video-host.example/v/movie1.mp4", receiver().getMediaInfo().getContentId());
        assertEquals("El Viaje", receiver().getMediaInfo().getMetadata().getString(MediaMetadata.KEY_TITLE));

        PeliculaActivity several = MoviesTest.openMovie("2", "Noche de Tormenta");
        several.findViewById(R.id.btnPlay).performClick();
        // Movie "2" has several links, so Play starts the chooser instead. The chooser is built
        // from that captured intent, and its row 1 is picked.
        EnlacesActivity chooser = Robolectric.buildActivity(EnlacesActivity.class, shadowOf(several).getNextStartedActivity()).setup().get();
        ((android.widget.ListView) chooser.findViewById(R.id.lista)).performItemClick(null, 1, 0);
        expandedControlsOpened(chooser);
        assertEquals("http://video-host.example/v/movie2g.mp4", receiver().getMediaInfo().getContentId());

        Intent intent = new Intent(activity, SerieActivity.class).putExtra("id", "1").putExtra("nombre", "Hermanos")
                .putExtra("poster", "http://img-host.example/p.jpg").putExtra("backdrop", "http://img-host.example/b.jpg");
        SerieActivity serie = Robolectric.buildActivity(SerieActivity.class, intent).setup().get();
        ExpandableListView seasons = serie.findViewById(R.id.listEpisodios);
        // The seasons adapter is set only after loading, so the test waits for it to exist and to
        // hold two groups.
        assertTrue(TestHost.idleUntil(() -> seasons.getExpandableListAdapter() != null && seasons.getExpandableListAdapter().getGroupCount() == 2));
        // getChildView builds the row for season 0, episode index 1 directly, without expanding
        // the group in the list. Clicking it sends that episode's resolved link to the receiver.
        seasons.getExpandableListAdapter().getChildView(0, 1, false, null, seasons).performClick();
        expandedControlsOpened(serie);
        assertEquals("http://video-host.example/v/s1e2.mp4", receiver().getMediaInfo().getContentId());
    }
}
