/*
 * Tests the movie side of the app in Robolectric: the grid and its search, the movie screen's
 * details, Play and Download, the link chooser, error toasts, and VideoUrlResolver against each
 * host page. Results are read from captured started intents, and each next activity is built from
 * the intent the previous one started. openMovie builds a movie screen straight from its extras.
 * copiedAfterOk accepts the shown dialog and reads the clipboard. resolve runs one resolver until
 * its callback arrives and then reports what it got.
 */
package live.playerlts;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.support.v4.view.MenuItemCompat;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MoviesTest {

    @Before
    public void setUp() {
        TestHost.start();
    }

    /**
     * Builds a movie screen from the same extras the grid passes, then waits until the synopsis
     * view can be found.
     */
    static PeliculaActivity openMovie(String id, String title) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PeliculaActivity.class).putExtra("id", id)
                .putExtra("titulo", title).putExtra("poster", "http://img-host.example/p.jpg").putExtra("puntuacion", "7");
        PeliculaActivity movie = Robolectric.buildActivity(PeliculaActivity.class, intent).setup().get();
        assertTrue(TestHost.idleUntil(() -> movie.findViewById(R.id.sinopsis) != null));
        return movie;
    }

    /**
     * Presses the positive button of the showing dialog, then gives 100 ms of looper time for the
     * link to be resolved and copied before the first clip item is read. If nothing was copied,
     * getPrimaryClip() returns null and this throws.
     */
    static String copiedAfterOk() throws Exception {
        assertTrue(TestHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idleFor(100);
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void moviesGridSearchAndMovieScreen() throws Exception {
        MainActivity activity = TvTest.startUnlocked();
        TvTest.channelsLoaded(8);
        activity.findViewById(R.id.tab2).performClick();
        // Opening tab 2 loads the movies. visibleMovies is the filtered list the grid shows, and
        // four entries are expected.
        assertTrue(TestHost.idleUntil(() -> MainActivity.movieAdapter != null && MainActivity.movieAdapter.visibleMovies.size() == 4));
        MovieAdapter movies = MainActivity.movieAdapter;
        assertEquals("Noche de Tormenta", movies.visibleMovies.get(0).title);
        assertEquals("https://image.tmdb.org/t/p/w185/elviaje.jpg", movies.visibleMovies.get(2).poster);
        assertEquals("http://puu.sh/maUKo/8e150a92a0.png", movies.visibleMovies.get(3).poster);

        SearchView search = (SearchView) MenuItemCompat.getActionView(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search));
        // Submitting "casa" leaves one movie. Clearing the query without submitting restores all
        // four.
        search.setQuery("casa", true);
        assertEquals(1, movies.visibleMovies.size());
        search.setQuery("", false);
        assertEquals(4, movies.visibleMovies.size());

        RecyclerView rv = activity.findViewById(R.id.rv);
        // The same holder is bound to position 0 and then to position 3. This checks that a movie
        // with no score clears the text left by the earlier bind.
        RecyclerView.ViewHolder row = movies.createViewHolder(rv, 0);
        movies.bindViewHolder(row, 0);
        movies.bindViewHolder(row, 3);
        assertEquals("La Casa del Lago has no score", "", ((TextView) row.itemView.findViewById(R.id.textView3)).getText().toString());
        assertTrue(TestHost.idleUntil(() -> rv.findViewHolderForAdapterPosition(0) != null));
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        PeliculaActivity movie = Robolectric.buildActivity(PeliculaActivity.class, intent).setup().get();
        TextView synopsis = movie.findViewById(R.id.sinopsis);
        assertTrue(TestHost.idleUntil(() -> movie.findViewById(R.id.sinopsis) != null));
        assertEquals("Una familia queda atrapada en su casa durante una tormenta.", ((TextView) movie.findViewById(R.id.sinopsis)).getText().toString());
        assertEquals("1002", PeliculaActivity.imdbId);
        assertEquals(1, ((RecyclerView) movie.findViewById(R.id.capturas)).getAdapter().getItemCount());
        RecyclerView cast = movie.findViewById(R.id.reparto).findViewById(R.id.rv);
        // The cast list fills later than the rest of the screen, so the test waits for its single
        // entry.
        assertTrue("TMDB's credits", TestHost.idleUntil(() -> cast.getAdapter().getItemCount() == 1));

        movie.findViewById(R.id.btnPlay).performClick();
        Intent links = shadowOf(movie).getNextStartedActivity();
        assertEquals(EnlacesActivity.class.getName(), links.getComponent().getClassName());
        // With three links, Play starts the chooser with tipo 1. Picking index 2 passes that page
        // link unresolved to the player with tipo 2.
        assertEquals(1, links.getIntExtra("tipo", 0));
        EnlacesActivity chooser = Robolectric.buildActivity(EnlacesActivity.class, links).setup().get();
        ListView list = chooser.findViewById(R.id.lista);
        assertEquals(3, list.getAdapter().getCount());
        list.performItemClick(null, 2, 0);
        Intent player = shadowOf(chooser).getNextStartedActivity();
        assertEquals("http://www.raptu.com/e/m2", player.getStringExtra("url"));
        assertEquals(2, player.getIntExtra("tipo", 0));
    }

    @Test
    public void oneLinkPlaysAtOnceDownloadCopiesResolvedUrlAndPosterOpensLarge() throws Exception {
        PeliculaActivity movie = openMovie("1", "El Viaje");
        movie.findViewById(R.id.btnPlay).performClick();
        // With a single link, Play goes straight to PlayerActivity with the page link, not the
        // resolved file.
        Intent player = shadowOf(movie).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("http://rapidvideo.com/e/m1", player.getStringExtra("url"));

        movie.findViewById(R.id.btnDescargar).performClick();
        // Download does resolve the link. It copies the file URL and then starts an ACTION_VIEW
        // intent.
        assertEquals("http://video-host.example/v/movie1.mp4", copiedAfterOk());
        assertEquals(Intent.ACTION_VIEW, shadowOf(movie).getNextStartedActivity().getAction());

        movie.findViewById(R.id.poster1).performClick();
        Intent image = shadowOf(movie).getNextStartedActivity();
        // Tapping the poster opens a different, larger image URL than the w185 one the grid uses.
        assertEquals("https://image.tmdb.org/t/p/w500/elviaje2.jpg", image.getStringExtra("url"));
    }

    @Test
    public void downloadWithSeveralLinksChoosesResolvesAndCopies() throws Exception {
        PeliculaActivity movie = openMovie("2", "Noche de Tormenta");
        movie.findViewById(R.id.btnDescargar).performClick();
        Intent intent = shadowOf(movie).getNextStartedActivity();
        // Download with several links also opens the chooser, but with tipo 2, and resolves the
        // picked row before copying.
        assertEquals(2, intent.getIntExtra("tipo", 0));
        EnlacesActivity chooser = Robolectric.buildActivity(EnlacesActivity.class, intent).setup().get();
        ((ListView) chooser.findViewById(R.id.lista)).performItemClick(null, 1, 0);
        assertEquals("packed script unpacked by the server", "http://video-host.example/v/movie2g.mp4", copiedAfterOk());
        assertEquals(Intent.ACTION_VIEW, shadowOf(chooser).getNextStartedActivity().getAction());
    }

    @Test
    public void failedAnswersSaySoAndAreNotCached() throws Exception {
        openMovie("3", "La Casa del Lago");
        // The toast appears once the movie's details fail to load.
        assertTrue("TMDB has no credits for it", TestHost.idleUntil(() -> "No se pudo cargar el contenido".equals(ShadowToast.getTextOfLatestToast())));

        // The reset clears the earlier toast, so the next wait only passes on a new one.
        ShadowToast.reset();
        // The movie list file is served as null, so its load fails. A toast must appear and no
        // "cache02" file may be written.
        TestHost.serve("peliculas.tsv", null);
        MainActivity activity = TvTest.startUnlocked();
        TvTest.channelsLoaded(8);
        activity.findViewById(R.id.tab2).performClick();
        assertTrue(TestHost.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null));
        assertFalse(new File(activity.getFilesDir(), "cache02").exists());
    }

    /**
     * Returns the URI found, "failure", or "twice" if a second callback of either kind arrives.
     * The constructor starts the work by itself. The extra 200 ms after the first callback gives a
     * second one time to show up.
     */
    static String resolve(String url) throws Exception {
        final String[] found = {null};
        new VideoUrlResolver(Uri.parse(url), new VideoUrlResolver.ResolveListener() {
            public void onVideoFound(Uri uri) {
                found[0] = found[0] == null ? uri.toString() : "twice";
            }

            public void onFailure() {
                found[0] = found[0] == null ? "failure" : "twice";
            }
        });
        TestHost.idleUntil(() -> found[0] != null);
        TestHost.idleFor(200);
        return found[0];
    }

    @Test
    public void resolverFindsTheVideoOfEachHost() throws Exception {
        // Each host page maps to the direct file it yields. A plain file URL resolves to itself,
        // and ids the host does not have give "failure". HashMap order is unspecified, so each
        // case has to hold on its own.
        Map<String, String> expected = new HashMap<>();
        expected.put("http://streamango.com/embed/m2", "https://video-host.example/v/d/movie2.mp4");
        expected.put("http://rapidvideo.com/e/m1", "http://video-host.example/v/movie1.mp4");
        expected.put("http://streamin.to/embed-m3.html", "http://video-host.example/v/movie3.mp4");
        expected.put("http://gamovideo.com/embed-m2.html", "http://video-host.example/v/movie2g.mp4");
        expected.put("http://www.raptu.com/e/m2", "http://video-host.example/v/movie2r.mp4");
        expected.put("http://video-host.example/v/movie4.mp4", "http://video-host.example/v/movie4.mp4");
        expected.put("http://rapidvideo.com/e/missing", "failure");
        expected.put("http://streamin.to/missing.html", "failure");
        expected.put("http://gamovideo.com/embed-m9.html", "failure");
        for (Map.Entry<String, String> entry : expected.entrySet()) {
            assertEquals(entry.getKey(), entry.getValue(), resolve(entry.getKey()));
        }
    }
}
