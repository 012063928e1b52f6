package live.playerlts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

import live.playerlts.adapter.CaptureAdapter;
import live.playerlts.model.Enlace;

/**
 * One movie: its poster and score, then the server's details (pelicula/<id>): synopsis, posters and
 * links in PeliculaInfoFragment, the cast in CastFragment and the captures in a row.
 */
public class PeliculaActivity extends AppCompatActivity {

    public static Activity currentActivity;
    public static SharedPreferences prefs;
    public static String imdbId;

    public static void start(Context context, String id, String title, String poster, String score) {
        Intent intent = new Intent(context, PeliculaActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("titulo", title);
        intent.putExtra("poster", poster);
        intent.putExtra("puntuacion", score);
        context.startActivity(intent);
    }

    /**
     * A relative TMDB path gets the TMDB image base in front; "" and absolute URLs stay as they are.
     */
    static String imageUrl(String path) {
        return path.isEmpty() || path.startsWith("http") ? path : "https://image.tmdb.org/t/p/" + path;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentActivity = this;
        prefs = getSharedPreferences("pref", MODE_PRIVATE);
        setContentView(R.layout.activity_pelicula);

        final String title = getIntent().getStringExtra("titulo");
        final String poster = getIntent().getStringExtra("poster");
        setTitle(title);
        Picasso.get().load(poster).into((ImageView) findViewById(R.id.poster));
        ((TextView) findViewById(R.id.puntuacion)).setText(getIntent().getStringExtra("puntuacion"));
        final RecyclerView capturas = findViewById(R.id.capturas);
        capturas.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        new NetUtils.HttpFetchTask("pelicula/" + getIntent().getStringExtra("id"), new NetUtils.HttpFetchTask.ResponseListener() {
            @Override
            public void onResult(int status, String body) {
                try {
                    // [synopsis, tmdbId, [poster1, poster2, poster3], [[url, quality, language], ...], [captures]]
                    JSONArray details = new JSONArray(body);
                    imdbId = details.getString(1);
                    JSONArray jPosters = details.getJSONArray(2);
                    String[] posters = new String[jPosters.length()];
                    for (int i = 0; i < posters.length; i++) {
                        posters[i] = imageUrl(jPosters.getString(i));
                    }
                    JSONArray jLinks = details.getJSONArray(3);
                    ArrayList<Enlace> enlaces = new ArrayList<>();
                    for (int i = 0; i < jLinks.length(); i++) {
                        JSONArray link = jLinks.getJSONArray(i);
                        enlaces.add(new Enlace(link.getString(0), link.getString(1), link.getString(2)));
                    }
                    JSONArray jCaptures = details.getJSONArray(4);
                    ArrayList<String> captures = new ArrayList<>();
                    for (int i = 0; i < jCaptures.length(); i++) {
                        captures.add(imageUrl(jCaptures.getString(i)));
                    }

                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.info, PeliculaInfoFragment.newInstance(title, poster, details.getString(0), enlaces, posters))
                            .replace(R.id.reparto, new CastFragment())
                            .commit();
                    capturas.setAdapter(new CaptureAdapter(captures));
                } catch (JSONException e) {
                    Toast.makeText(PeliculaActivity.this, R.string.carga_error, Toast.LENGTH_LONG).show();
                }
            }
        }).execute();
    }
}
