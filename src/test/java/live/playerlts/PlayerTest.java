/*
 * Drives PlayerActivity under Robolectric against the local server that TestHost starts. A channel
 * is opened in one of two ways: by clicking a row in MainActivity, or from an intent built by
 * launchIntent. play then waits out the preparing state before any check. The tests read the
 * player's private headerMap and streamUrl fields through reflection. Answers from the server
 * arrive as posted main-looper tasks, so the tests wait for them with TestHost.idleUntil.
 */
package live.playerlts;

import android.support.v7.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

import live.playerlts.media.IjkVideoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    @Before
    public void setUp() {
        // Static app state is cleared before every test, but the server, the proxy settings and
        // the https handler are set up only once per JVM.
        TestHost.start();
    }

    /**
     * setup() runs create, start and resume. The wait then lasts until the video view leaves
     * STATE_PREPARING, for at most ten seconds. Its result is not checked, so each caller asserts
     * the state it expects.
     */
    static PlayerActivity play(Intent intent) throws Exception {
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        TestHost.idleUntil(() -> player.videoView.currentState != IjkVideoView.STATE_PREPARING);
        return player;
    }

    /**
     * The "position" extra is always 0 and "imagen" is always empty. The tests pass type 1 for
     * channels and type 2 for a single video or rtmp URL.
     */
    static Intent launchIntent(String id, String url, String name, String headers, int type) {
        return new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("id", id).putExtra("url", url)
                .putExtra("nombre", name).putExtra("imagen", "").putExtra("headers", headers).putExtra("position", 0).putExtra("tipo", type);
    }

    @SuppressWarnings("unchecked")
    static Map<String, String> headers(PlayerActivity player) throws Exception {
        // headerMap is private, so it is read through reflection. The map the player holds is
        // returned, not a copy built here.
        Field field = PlayerActivity.class.getDeclaredField("headerMap");
        field.setAccessible(true);
        return (Map<String, String>) field.get(player);
    }

    @Test
    public void channelClickPlaysItsStreamWithInfoEpgAndChannelList() throws Exception {
        MainActivity activity = TvTest.startUnlocked();
        ChannelAdapter adapter = TvTest.channelsLoaded(8);
        // The filter narrows the visible rows. The position extra checked below is still 6, the
        // channel's index in the full list of eight.
        adapter.filter("noticias");
        RecyclerView rv = activity.findViewById(R.id.rv);
        assertTrue(TestHost.idleUntil(() -> rv.findViewHolderForAdapterPosition(0) != null));
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(NetUtils.rootUrl + "stream/canal1.m3u8", intent.getStringExtra("url"));
        assertEquals("index in the unfiltered list", 6, intent.getIntExtra("position", 0));

        PlayerActivity player = play(intent);
        assertEquals(IjkVideoView.STATE_PLAYING, player.videoView.currentState);
        assertEquals(View.INVISIBLE, player.loadingLayout.getVisibility());
        // The Token header carries the whole auth query "token=a1b2c3d4", not only the part after
        // "=".
        assertEquals("token=a1b2c3d4", headers(player).get("Token"));
        TextView program = player.findViewById(R.id.canal_programa);
        // The guide answer is posted later than the playing state, so the test waits for the
        // program title.
        assertTrue(TestHost.idleUntil(() -> program.getText().toString().equals("Informativo Central")));
        String synopsis = ((TextView) player.findViewById(R.id.canal_sinopsis)).getText().toString();
        // The long synopsis must come back cut to between 350 and 370 characters, ending in "...",
        // with no space just before the dots.
        assertTrue(synopsis.endsWith("...") && synopsis.length() > 350 && synopsis.length() < 370 && synopsis.charAt(synopsis.length() - 4) != ' ');

        player.toggleEpg();
        ListView epg = player.findViewById(R.id.listaEpg);
        assertTrue(TestHost.idleUntil(() -> epg.getVisibility() == View.VISIBLE && epg.getAdapter().getCount() > 0));
        // With the guide open, back only hides the guide and leaves the activity running.
        player.onBackPressed();
        assertEquals(View.INVISIBLE, player.findViewById(R.id.layoutEpg).getVisibility());
        assertFalse(player.isFinishing());

        // The green key opens the channel panel with the same eight channels. The first back hides
        // it, and the second back, with no panel open, finishes the player.
        player.onKeyDown(KeyEvent.KEYCODE_PROG_GREEN, null);
        RecyclerView channels = player.findViewById(R.id.rv);
        assertEquals(View.VISIBLE, player.findViewById(R.id.rlCanales).getVisibility());
        assertEquals(8, channels.getAdapter().getItemCount());
        player.onBackPressed();
        assertEquals(View.INVISIBLE, player.findViewById(R.id.rlCanales).getVisibility());
        player.onBackPressed();
        assertTrue(player.isFinishing());
    }

    @Test
    public void missingStreamRetriesTwiceThenOffersRetry() throws Exception {
        PlayerActivity player = play(launchIntent("7", NetUtils.rootUrl + "stream/canal7.m3u8", "Futbol Total", "", 1));
        assertTrue(TestHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null));
        // Three errors means the first attempt plus two retries, all before the dialog appears.
        assertEquals(3, player.errorCount);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Reintentar", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // After Reintentar, a new dialog appears only once the count has climbed to 3 again. So
        // the count starts over; it does not reach 6.
        assertTrue("the retries run again, then the dialog", TestHost.idleUntil(() -> ShadowDialog.getLatestDialog() != dialog));
        assertEquals(3, player.errorCount);
    }

    @Test
    public void headersComeFromTokenUserAgentAndIntent() throws Exception {
        // The intent headers are two lines joined by CRLF, each split at its colon.
        PlayerActivity movie = play(launchIntent("0", "http://video-host.example/v/movie4.mp4", "Risas", "Referer:http://app-host.example/\r\nX-A: b", 2));
        Map<String, String> headers = headers(movie);
        assertTrue(headers.get("User-Agent").startsWith("Mozilla/5.0"));
        // A video from a host other than the app's server gets a browser User-Agent but no Token.
        assertNull(headers.get("Token"));
        assertEquals("http://app-host.example/", headers.get("Referer"));
        // The text after the colon is kept as is, leading space included.
        assertEquals(" b", headers.get("X-A"));
        assertEquals(IjkVideoView.STATE_PLAYING, movie.videoView.currentState);

        PlayerActivity channel = play(launchIntent("4", "http://m3u-host.example/live/cine.m3u8", "Cine Clasico", "", 1));
        // A type-1 URL on an outside host gets no headers at all, not even a User-Agent.
        assertTrue(headers(channel).isEmpty());
    }

    @Test
    public void qualityJoinsTheTokenQueryAndRtmpOptionsAreSplit() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("pref", 0).edit().putString("calidad", "3").commit();
        // The auth query is set directly here rather than by unlocking with the main list.
        NetUtils.authQuery = "token=x";
        PlayerActivity channel = play(launchIntent("1", NetUtils.rootUrl + "stream/canal1.m3u8", "Noticias 24", "", 1));
        assertEquals(IjkVideoView.STATE_PLAYING, channel.videoView.currentState);
        Field url = PlayerActivity.class.getDeclaredField("streamUrl");
        url.setAccessible(true);
        // Worked example: rootUrl + "stream/canal1.m3u8" + "?token=x" + "&calidad=3", where the
        // quality comes from the "calidad" preference set above.
        assertEquals(NetUtils.rootUrl + "stream/canal1.m3u8?token=x&calidad=3", url.get(channel));

        // The rtmp string is a base URL followed by space-separated "<name>value" options, plus a
        // trailing name=value pair.
        PlayerActivity rtmp = play(launchIntent("0", "rtmp://media.example/live <playpath>canal <swfUrl>http://media.example/p.swf x <pageUrl>http://media.example/ live=1", "Rtmp", "", 2));
        // streamUrl keeps only the text before the first space.
        assertEquals("rtmp://media.example/live", url.get(rtmp));
        assertEquals("canal", rtmp.rtmpParams.get("rtmp_playpath"));
        // The stray "x" after the swfUrl value does not become part of it.
        assertEquals("http://media.example/p.swf", rtmp.rtmpParams.get("rtmp_swfurl"));
        assertEquals("http://media.example/", rtmp.rtmpParams.get("rtmp_pageurl"));
        // "live=1" is stored under the key rtmp_live with the value "1".
        assertEquals("1", rtmp.rtmpParams.get("rtmp_live"));
    }

    @Test
    public void mediaKeysPauseAndPlay() throws Exception {
        PlayerActivity player = play(launchIntent("1", NetUtils.rootUrl + "stream/canal1.m3u8", "Noticias 24", "", 1));
        assertTrue(player.videoView.isPlaying());
        // The play/pause key toggles playback, the pause key only pauses, and the on-screen button
        // resumes.
        player.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, null);
        assertFalse(player.videoView.isPlaying());
        player.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, null);
        assertTrue(player.videoView.isPlaying());
        player.onKeyDown(KeyEvent.KEYCODE_MEDIA_PAUSE, null);
        assertFalse(player.videoView.isPlaying());
        player.findViewById(R.id.btnPlayPause).performClick();
        assertTrue(player.videoView.isPlaying());
        // The interstitial object exists even though every ad load reports no fill.
        assertNotNull(player.interstitialAd);
    }

    @Test
    public void channelWithoutGuideShowsTheEmptyGuide() throws Exception {
        PlayerActivity player = play(launchIntent("3", NetUtils.rootUrl + "stream/canal3.m3u8", "Canal Infantil", "", 1));
        player.findViewById(R.id.btnEPG).performClick();
        ViewGroup epg = player.findViewById(R.id.layoutEpg);
        // Canal 3 has no guide entries. The first child of the guide layout, the empty-guide view,
        // becomes visible, while the second child stays GONE and the list stays hidden.
        assertTrue(TestHost.idleUntil(() -> epg.getChildAt(0).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, epg.getChildAt(1).getVisibility());
        assertEquals(View.INVISIBLE, player.findViewById(R.id.listaEpg).getVisibility());
    }
}
