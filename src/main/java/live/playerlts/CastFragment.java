/*
 * Lists a movie's cast. onCreateView binds an empty actor list to the RecyclerView, then requests
 * the TMDB credits endpoint and fills that same list when the response arrives. The movie id comes
 * from PeliculaActivity.imdbId and the key from the "imdb" preference, and both are read when the
 * view is created.
 */
package live.playerlts;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import live.playerlts.adapter.ActorAdapter;
import live.playerlts.model.Actor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CastFragment extends Fragment {

    /**
     * Kept as a field so the response callback can notify it after the actors are added.
     */
    private ActorAdapter castAdapter;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pelicula_reparto, container, false);

        RecyclerView rv = view.findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv.setHasFixedSize(true);

        // The adapter holds this same list, so the callback only has to add items and notify.
        final List<Actor> actors = new ArrayList();
        castAdapter = new ActorAdapter(actors);
        rv.setAdapter(castAdapter);

        // The URL asks for Spanish text. The response code is not checked, so a body that is not
        // JSON goes to the JSONException branch.
        NetUtils.HttpFetchTask creditRequest = new NetUtils.HttpFetchTask("https://api.themoviedb.org/3/movie/"+ PeliculaActivity.imdbId+"/credits?language=es&api_key="+ PeliculaActivity.prefs.getString("imdb",""), new NetUtils.HttpFetchTask.ResponseListener() {
            @Override
            public void onResult(int responseCode, String result) {
                try {
                    JSONObject response = new JSONObject(result);
                    JSONArray cast = response.getJSONArray("cast");
                    for (int i = 0; i < cast.length(); i++) {
                        JSONObject castObj = cast.getJSONObject(i);

                        String nombre = castObj.getString("name");
                        // A role such as "Narrator (voice)" becomes "Narrator (Voz)".
                        String personaje = castObj.getString("character").replace("(voice)", "(Voz)");
                        String profileImg = "https://image.tmdb.org/t/p/w92"+castObj.getString("profile_path");
                        actors.add(new Actor(nombre, personaje, profileImg));
                    }

                    // The adapter is notified once, after the whole array is parsed.
                    castAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    // The cast read before the error still shows, and the user is told the rest failed.
                    castAdapter.notifyDataSetChanged();
                    Toast.makeText(rv.getContext(), R.string.carga_error, Toast.LENGTH_LONG).show();
                }
            }
        });
        // Started after the adapter is set, so the parsed actors land in the list the RecyclerView
        // shows.
        creditRequest.execute();

        return view;
    }
}
