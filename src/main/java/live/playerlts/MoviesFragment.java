/*
 * Shows a grid of movies for one genre, or all movies when the genre is empty. onCreateView sizes
 * the grid from the screen, binds an empty list to a MovieAdapter and requests "peliculas" or
 * "peliculas/<genre>". The callback parses the reply into that list. When the status was 200 and
 * parsing succeeded, it writes the raw body to the private file "cache02" and records the time.
 * The all-genres screen also publishes its adapter in MainActivity.movieAdapter, and it can open a
 * movie named by a pending notification.
 */
package live.playerlts;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;


import org.json.JSONArray;
import org.json.JSONException;

public final class MoviesFragment extends Fragment {

    List<MovieItem> movies;
    MovieAdapter adapter;
    private String genre;

    /**
     * The genre goes into the argument bundle so it survives when the fragment is re-created, and
     * onCreate reads it back from there.
     */
    public static MoviesFragment newInstance(String genero) {
        MoviesFragment fragment = new MoviesFragment();
        Bundle args = new Bundle();
        args.putString("genero", genero);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            genre = getArguments().getString("genero");
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_peliculas, container, false);
        final ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        // Tints the spinner with the accent color. Color.parseColor throws if
        // MainActivity.accentColor is not a valid color string.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor(MainActivity.accentColor), PorterDuff.Mode.SRC_IN);
        RecyclerView rv = rootView.findViewById(R.id.rv);
        GridLayoutManager mLayoutManager;
        rv.setHasFixedSize(true);
        final WindowManager wm = (WindowManager) MainActivity.context.getSystemService(Context.WINDOW_SERVICE);
        final DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        final int widthPixels = metrics.widthPixels;
        final int heightPixels = metrics.heightPixels;
        final double metricsX = metrics.densityDpi;
        // Gives the diagonal in inches from pixels over dpi. For example, 1080 by 1920 at 480 dpi
        // gives sides of 2.25 and 4, about 4.6 inches.
        double screenInches = Math.sqrt(Math.pow(widthPixels / metricsX, 2) + Math.pow(heightPixels / metricsX, 2));
        final int orientationMode = getActivity().getResources().getConfiguration().orientation;
        // Column count depends on view mode, screen width, diagonal size and orientation
        int spanCount = ThemeHelper.viewMode == ThemeHelper.ViewMode.LIST ? (orientationMode == Configuration.ORIENTATION_PORTRAIT ? 1 : 3) : widthPixels < 351 ? 3 : (screenInches > 7 ? (orientationMode == Configuration.ORIENTATION_PORTRAIT ? 4 : 6) : (orientationMode == Configuration.ORIENTATION_LANDSCAPE ? 4 : 3));
        // For the 4.6-inch phone above in grid mode, the width of 1080 is not below 351 and the
        // diagonal is not over 7, so portrait gives 3 columns and landscape gives 4. A 10-inch
        // screen gives 4 in portrait and 6 in landscape, and list mode gives 1 or 3.
        mLayoutManager = new GridLayoutManager(MainActivity.context, spanCount);
        rv.setLayoutManager(mLayoutManager);
        this.movies = new ArrayList();
        this.adapter = new MovieAdapter(this.movies);
        rv.setAdapter(this.adapter);
        // An empty genre requests "peliculas" and any other requests "peliculas/" plus the genre.
        // genre must have been set from the arguments by this point.
        final NetUtils.HttpFetchTask requestMovies = new NetUtils.HttpFetchTask(genre.equals("") ? "peliculas" : ("peliculas/" + genre), new NetUtils.HttpFetchTask.ResponseListener() {
            @Override
            public void onResult(int responseCode, String result) {
                // Parsing runs first, so the spinner hides whether or not the data was usable.
                boolean parsed = parseMovies(result);
                progressBar.setVisibility(View.GONE);
                // The raw response is cached only when it came with status 200 and parsed. The
                // timestamp is stored in seconds, not milliseconds.
                if (responseCode != 200 || !parsed) return;
                try {
                    // MODE_PRIVATE replaces whatever the file held before.
                    FileOutputStream out = MainActivity.context.openFileOutput("cache02", Context.MODE_PRIVATE);
                    try {
                        out.write(result.getBytes());
                    } finally {
                        out.close();
                    }
                    ThemeHelper.prefs.edit().putLong("lastCacheMovies", System.currentTimeMillis() / 1000).apply();
                } catch (Exception ignored) {
                }
            }
        });
        requestMovies.execute();
        rv.setFocusable(true);
        rv.requestFocus();

        // Reports this screen to Firebase Analytics under the name "Peliculas".
        FirebaseAnalytics.getInstance(getContext()).setCurrentScreen(getActivity(), "Peliculas", null);

        return rootView;
    }

    /**
     * Reads a JSON array whose entries are arrays holding id, title, poster, year, date, IMDb
     * score and an integer score, in that order. Returns true only when every entry parsed. On an
     * error, the entries read so far stay in the list.
     */
    private boolean parseMovies(String response) {
        try {
            JSONArray jMovies = new JSONArray(response);
            for (int i = 0; i < jMovies.length(); i++) {

                JSONArray jMovie = jMovies.getJSONArray(i);
                String id = jMovie.getString(0);
                String title = jMovie.getString(1);
                String poster = jMovie.getString(2);
                // This response carries no background, so it is always empty.
                String background = "";
                String year = jMovie.getString(3);
                String date = jMovie.getString(4);
                String imdb = jMovie.getString(5);
                // Position 6 must be numeric; it is stored as text.
                String score = String.valueOf(jMovie.getInt(6));

                if (poster.equals("")) {
                    poster = "http://puu.sh/maUKo/8e150a92a0.png";
                } else if (!poster.startsWith("http")) {
                    poster = "https://image.tmdb.org/t/p/" + poster;
                }

                // MovieItem takes score before imdb, which is the reverse of the array order.
                movies.add(new MovieItem(id, title, poster, background, year, date, score, imdb));
            }

            adapter.notifyDataSetChanged();
            // Only the all-genres screen registers its adapter, so MainActivity.movieAdapter
            // refers to the full list.
            if (genre.equals("")) {
                MainActivity.movieAdapter = adapter;
            }

            // msgType is reset before the lookup, so the pending notification is handled once even
            // when no movie matches.
            if (MainActivity.msgType == 2) {
                MainActivity.msgType = 0;

                // A screen the user has already left has no activity, and its message is dropped.
                Bundle extras = getActivity() == null ? null : getActivity().getIntent().getExtras();
                if (extras != null) {
                    // "0" means no movie id. Otherwise the first movie with that id is opened.
                    String notificationId = extras.getString("msg_2", "0");
                    if (!notificationId.equals("0")) {
                        for (MovieItem movie : movies) {
                            if (movie.id.equals(notificationId)) {
                                PeliculaActivity.start(getActivity(), movie.id, movie.title, movie.poster, movie.score);
                                break;
                            }
                        }
                    }
                }
            }
            return true;
        } catch (JSONException e) {
            // The movies read before the error still show, and the user is told the rest failed.
            adapter.notifyDataSetChanged();
            Toast.makeText(MainActivity.context, R.string.carga_error, Toast.LENGTH_LONG).show();
            return false;
        }
    }
}
