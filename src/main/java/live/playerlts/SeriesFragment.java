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

import java.util.ArrayList;
import java.util.List;

import live.playerlts.adapter.MediaAdapter;
import live.playerlts.model.MediaItem;

import org.json.JSONArray;

public final class SeriesFragment extends Fragment {

    public static SeriesFragment newInstance() {
        return new SeriesFragment();
    }

    private List<MediaItem> series;
    private MediaAdapter adapter;

    public SeriesFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_series, container, false);

        final ProgressBar progressBar = view.findViewById(R.id.progressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor(MainActivity.accentColor), PorterDuff.Mode.SRC_IN);


        RecyclerView rv = view.findViewById(R.id.rv);
        rv.setHasFixedSize(true);
        WindowManager wm = (WindowManager) MainActivity.context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        double dpi = dm.densityDpi;
        double x = Math.pow(dm.widthPixels / dpi, 2);
        double y = Math.pow(dm.heightPixels / dpi, 2);
        double screenInches = Math.sqrt(x + y);
        int rotation = getActivity().getResources().getConfiguration().orientation;
        int columns = 4;

        if (ThemeHelper.viewMode == ThemeHelper.ViewMode.LIST) {
            columns = 3;
            if (rotation == Configuration.ORIENTATION_PORTRAIT) {
                columns = 1;
            }
        } else if (dm.widthPixels >= 351) {
            if (screenInches > 7) {
                if (rotation != Configuration.ORIENTATION_PORTRAIT) {
                    columns = 6;
                }
            } else if (rotation != Configuration.ORIENTATION_LANDSCAPE) {
                columns = 3;
            }
        } else {
            columns = 3;
        }

        rv.setLayoutManager(new GridLayoutManager(MainActivity.context, columns));

        series = new ArrayList<>();
        adapter = new MediaAdapter(series);

        rv.setAdapter(adapter);

        NetUtils.HttpFetchTask httpFetchTask = new NetUtils.HttpFetchTask("series", new NetUtils.HttpFetchTask.ResponseListener() {
            @Override
            public void onResult(int responseCode, String responseBody) {
                try {
                    JSONArray arrays = new JSONArray(responseBody);
                    for (int i = 0; i < arrays.length(); i++) {
                        JSONArray array = arrays.getJSONArray(i);
                        String id = array.getString(0);
                        String name = array.getString(1);
                        String imageUrl = array.getString(3);
                        String image = array.getString(4);

                        if (!imageUrl.startsWith("http"))
                            imageUrl = "https://image.tmdb.org/t/p/" + imageUrl;
                        if (!image.startsWith("http"))
                            image = "https://image.tmdb.org/t/p/" + image;

                        series.add(new MediaItem(
                                id,
                                name,
                                array.getString(2),
                                imageUrl,
                                image,
                                "10"
                        ));
                    }
                    adapter.notifyDataSetChanged();
                    MainActivity.mediaAdapter = adapter;
                    // open the series passed in the launch intent, if any
                    if (MainActivity.msgType == 3) {
                        MainActivity.msgType = 0;
                        // A screen the user has already left has no activity, and its message is dropped.
                        final Bundle extras = getActivity() == null ? null : getActivity().getIntent().getExtras();
                        if (extras != null) {
                            String seriesId = extras.getString("msg_3", "0");
                            if (!seriesId.equals("0")) {
                                for (MediaItem item : series) {
                                    if (item.id.equals(seriesId)) {
                                        SerieActivity.start(getActivity(), item.id, item.name, item.imageUrl, item.backdropUrl);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // The series read before the error still show, and the user is told the rest failed.
                    adapter.notifyDataSetChanged();
                    Toast.makeText(MainActivity.context, R.string.carga_error, Toast.LENGTH_LONG).show();
                } finally {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        httpFetchTask.execute();

        rv.setFocusable(true);
        rv.requestFocus();

        FirebaseAnalytics.getInstance(getContext()).setCurrentScreen(getActivity(), "Series", null);

        return view;
    }

}
