package live.playerlts;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import live.playerlts.adapter.EpisodeExpandableAdapter;
import live.playerlts.model.Category;
import live.playerlts.model.Episode;

/**
 * A series: its backdrop and poster, and its seasons (serie/<id>) with their episodes.
 */
public final class SerieActivity extends AppCompatActivity {

    public static void start(Context context, String id, String name, String poster, String backdrop) {
        Intent intent = new Intent(context, SerieActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("poster", poster);
        intent.putExtra("backdrop", backdrop);
        intent.putExtra("nombre", name);
        intent.putExtra("tipo", 2);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_serie);
        Intent intent = getIntent();
        final String poster = intent.getStringExtra("poster");
        setTitle(intent.getStringExtra("nombre"));
        Picasso.get().load(intent.getStringExtra("backdrop")).into((ImageView) findViewById(R.id.imageBackdrop));
        Picasso.get().load(poster).into((ImageView) findViewById(R.id.imagePoster));

        final ProgressBar progressBar = findViewById(R.id.progressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor(MainActivity.accentColor), PorterDuff.Mode.SRC_IN);
        final ExpandableListView list = findViewById(R.id.listEpisodios);

        new NetUtils.HttpFetchTask("serie/" + intent.getStringExtra("id"), new NetUtils.HttpFetchTask.ResponseListener() {
            @Override
            public void onResult(int status, String body) {
                progressBar.setVisibility(View.GONE);
                try {
                    list.setAdapter(new EpisodeExpandableAdapter(SerieActivity.this, parseSeasons(body), poster));
                } catch (JSONException e) {
                    Toast.makeText(SerieActivity.this, R.string.carga_error, Toast.LENGTH_LONG).show();
                }
            }
        }).execute();
    }

    /**
     * [[seasonName, [[episodeId, title, url], ...]], ...] as seasons with their episodes.
     */
    public static List<Category> parseSeasons(String body) throws JSONException {
        List<Category> seasons = new ArrayList<>();
        JSONArray array = new JSONArray(body);
        for (int i = 0; i < array.length(); i++) {
            JSONArray season = array.getJSONArray(i);
            JSONArray items = season.getJSONArray(1);
            List<Episode> episodes = new ArrayList<>();
            for (int j = 0; j < items.length(); j++) {
                JSONArray e = items.getJSONArray(j);
                episodes.add(new Episode(e.getString(0), e.getString(1), e.getString(2)));
            }
            seasons.add(new Category(season.getString(0), episodes));
        }
        return seasons;
    }
}
