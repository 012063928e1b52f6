/*
 * Walks the series path: MainActivity's third tab, a search, SerieActivity's season list, and an
 * episode click that starts the player. It then checks SerieActivity.parseSeasons on its own.
 * Series items live in the static MainActivity.mediaAdapter, which TestHost.start clears before
 * each test, so the waits here see only this test's adapter.
 */
package live.playerlts;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.support.v4.view.MenuItemCompat;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import live.playerlts.model.Category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SeriesTest {

    @Before
    public void setUp() {
        TestHost.start();
    }

    @Test
    public void seriesGridSearchSeasonsAndEpisodePlays() throws Exception {
        MainActivity activity = TvTest.startUnlocked();
        // The wait for TV's eight channels finishes before the tab switch, so the TV load is done
        // when the series load starts.
        TvTest.channelsLoaded(8);
        activity.findViewById(R.id.tab3).performClick();
        assertTrue(TestHost.idleUntil(() -> MainActivity.mediaAdapter != null && MainActivity.mediaAdapter.items.size() == 2));
        // Image paths come back as full TMDB URLs at width w185. Backdrops use w780, as checked
        // further down.
        assertEquals("https://image.tmdb.org/t/p/w185/hermanos.jpg", MainActivity.mediaAdapter.items.get(1).imageUrl);
        assertEquals("Series", activity.getSupportActionBar().getTitle());

        SearchView search = (SearchView) MenuItemCompat.getActionView(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search));
        // Submitting "oscura" filters at once down to one series. The empty query, even
        // unsubmitted, brings back both.
        search.setQuery("oscura", true);
        assertEquals(1, MainActivity.mediaAdapter.items.size());
        search.setQuery("", false);
        assertEquals(2, MainActivity.mediaAdapter.items.size());

        RecyclerView rv = activity.findViewById(R.id.rv);
        assertTrue(TestHost.idleUntil(() -> rv.findViewHolderForAdapterPosition(1) != null));
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://image.tmdb.org/t/p/w780/hermanos_fondo.jpg", intent.getStringExtra("backdrop"));
        // The started SerieActivity shows the clicked series' name as its title.
        SerieActivity serie = Robolectric.buildActivity(SerieActivity.class, intent).setup().get();
        assertEquals("Hermanos", serie.getTitle().toString());
        ExpandableListView seasons = serie.findViewById(R.id.listEpisodios);
        // Seasons load after the activity is set up, so the test waits for the two groups.
        assertTrue(TestHost.idleUntil(() -> seasons.getExpandableListAdapter() != null && seasons.getExpandableListAdapter().getGroupCount() == 2));
        // A group view is built directly with no view to recycle, so a fresh row is inflated and
        // bound.
        View season = seasons.getExpandableListAdapter().getGroupView(0, false, null, seasons);
        assertEquals("Temporada 1", ((TextView) season.findViewById(R.id.textView1)).getText().toString());
        // The episode count is shown in parentheses, here for the two episodes of season 1.
        assertEquals("(2 Episodios)", ((TextView) season.findViewById(R.id.textView2)).getText().toString());

        View episode = seasons.getExpandableListAdapter().getChildView(0, 0, false, null, seasons);
        assertEquals("Capitulo 1", ((TextView) episode.findViewById(R.id.textView1)).getText().toString());
        // Clicking the episode row itself starts the player. Episodes are sent with type 3, unlike
        // the 1 and 2 used in PlayerTest.
        episode.performClick();
        Intent player = shadowOf(serie).getNextStartedActivity();
        assertEquals("http://video-host.example/v/s1e1.mp4", player.getStringExtra("url"));
        assertEquals(3, player.getIntExtra("tipo", 0));
    }

    @Test
    public void seasonsParse() throws Exception {
        // The input is an array of seasons, each [name, episodes], and each episode is [number,
        // title, url]. An empty episode array gives an empty list rather than a missing one.
        List<Category> seasons = SerieActivity.parseSeasons("[[\"T1\",[[\"1\",\"Uno\",\"http://h/1\"],[\"2\",\"Dos\",\"http://h/2\"]]],[\"T2\",[]]]");
        assertEquals(2, seasons.size());
        assertEquals("T1", seasons.get(0).name);
        assertEquals("http://h/2", seasons.get(0).episodes.get(1).url);
        assertEquals("Dos", seasons.get(0).episodes.get(1).title);
        assertEquals(0, seasons.get(1).episodes.size());
    }
}
