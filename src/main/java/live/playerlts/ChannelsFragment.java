/*
 * Builds the channel grid for one genre. It reads the favorites of list "0", sizes the grid from
 * the screen's metrics, and requests a server path assembled from the genre and stored
 * preferences. loadChannels then parses the JSON reply into HeaderItem and MediaItem entries. The
 * channels list is shared with a ChannelAdapter, so parsing fills the adapter directly and the
 * span lookup sees the same rows. After the first load, it can also open the channel named by the
 * launch extra "msg_1".
 */
package live.playerlts;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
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

import live.playerlts.db.DatabaseHelper;
import live.playerlts.model.MediaItem;

import org.json.JSONArray;

public final class ChannelsFragment extends Fragment {
    /**
     * Genre id from the arguments; empty means all channels, which then follow the categorias
     * preference.
     */
    private String genre;
    private ArrayList<String> favoriteIds;
    private ChannelAdapter adapter;
    /**
     * The same list object the adapter shows and filters.
     */
    private List<Object> channels;
    private String order;
    /**
     * True when list "0" has any favorite; it decides whether a Favoritos header is added for
     * order "2".
     */
    private boolean hasFavorites = false;

    /**
     * The genre travels in the arguments under "genero", so it survives recreation of the
     * fragment.
     */
    public static ChannelsFragment newInstance(String genre) {
        ChannelsFragment fragment = new ChannelsFragment();
        Bundle args = new Bundle();
        args.putString("genero", genre);
        fragment.setArguments(args);
        return fragment;
    }

    public ChannelsFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.genre = getArguments().getString("genero");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_canales, container, false);

        // When offline, the screen shows a dialog whose Ok closes the activity, and it returns the
        // bare view without fetching.
        if (NetUtils.isOffline()) {
            new AlertDialog.Builder(getActivity())
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            getActivity().finish();

                        }
                    })
                    .setTitle("Es necesario tener conexi\u00f3n a internet")
                    .create()
                    .show();
            return view;
        }

        DatabaseHelper db = DatabaseHelper.getInstance(getActivity());
        favoriteIds = db.getFavoriteIds("0");
        if (favoriteIds.size() > 0) {
            hasFavorites = true;
        }

        final ProgressBar bar = (ProgressBar) view.findViewById(R.id.progressBar);

        bar.getIndeterminateDrawable().setColorFilter(Color.parseColor(MainActivity.accentColor), PorterDuff.Mode.SRC_IN);

        final RecyclerView mRecyclerView = (RecyclerView) view.findViewById(R.id.rv);
        mRecyclerView.setHasFixedSize(true);

        WindowManager wm = (WindowManager) MainActivity.context.getSystemService(Context.WINDOW_SERVICE);


        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;

        // The diagonal in inches comes from pixels over density. For example, 1080x1920 at 480 dpi
        // gives 2.25 and 4.0, so sqrt(5.0625 + 16) is about 4.59.
        int densityDpi = metrics.densityDpi;
        double wi = (double) widthPixels / (double) densityDpi;
        double hi = (double) heightPixels / (double) densityDpi;
        double x = Math.pow(wi, 2);
        double y = Math.pow(hi, 2);
        double screenInches = Math.sqrt(x + y);

        int orientation = getActivity().getResources().getConfiguration().orientation;
        int columNumber;
        // LIST view gives 1 column in portrait and 3 otherwise. Otherwise, a width under 351 px
        // gives 3, a diagonal over 7 inches gives 3 in portrait and 5 otherwise, and anything else
        // gives 3, or 4 in landscape. The 4.59-inch phone above gets 3 or 4.
        if (ThemeHelper.viewMode == ThemeHelper.ViewMode.LIST) {
            columNumber = 3;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                columNumber = 1;
            }

        } else if (widthPixels < 351) {
            columNumber = 3;
        } else if (screenInches > 7) {
            columNumber = 3;
            if (orientation != Configuration.ORIENTATION_PORTRAIT) {
                columNumber = 5;
            }
        } else {
            columNumber = 3;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                columNumber = 4;
            }
        }
        GridLayoutManager mLayoutManager = new GridLayoutManager(MainActivity.context, columNumber);
        mRecyclerView.setLayoutManager(mLayoutManager);

        channels = new ArrayList<>();

        adapter = new ChannelAdapter(channels);

        mRecyclerView.setAdapter(adapter);

        final int spanCount = columNumber;
        ((GridLayoutManager) mRecyclerView.getLayoutManager()).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Headers take the whole row and channels one cell, so a header always starts a
                // new row.
                return ((channels.get(position) instanceof HeaderItem) ? spanCount : 1);
            }
        });


        // The path is tv/<genre, categorias or 0>/<order>, then /<codigo> when non-empty, then /1
        // with parental on. Example: empty genre, categorias "3-5", order "2", codigo "0" and
        // parental on give tv/3-5/2/0/1.
        String url;
        if (!this.genre.isEmpty()) {
            url = "tv/" + this.genre;

        } else {
            // categorias is the dash-joined id list written by GroupAdapter's checkboxes.
            String cats = ThemeHelper.prefs.getString("categorias", "");
            if (cats.equals("")) {
                url = "tv/0";
            } else {
                url = "tv/" + cats;
            }

        }
        order = ThemeHelper.prefs.getString("ordenLista", "1");
        url = url + "/" + order;
        String filtro = ThemeHelper.prefs.getString("codigo", "0");
        if (!filtro.isEmpty()) {
            url = url + "/" + filtro;
        }
        if (ThemeHelper.prefs.getBoolean("parental", false)) {
            url = url + "/1";
        }

        // The response code is not checked here; loadChannels parses whatever body arrives.
        NetUtils.HttpFetchTask httpFetcher = new NetUtils.HttpFetchTask(url, new NetUtils.HttpFetchTask.ResponseListener() {
            @Override
            public void onResult(int responseCode, String channelList) {
                loadChannels(channelList);

                bar.setVisibility(View.GONE);
                // msgType 1 is reset at once so the launch extra "msg_1" opens its channel
                // only on the first load.
                if (MainActivity.msgType == 1) {
                    MainActivity.msgType = 0;

                    // A screen the user has already left has no activity, and its message is dropped.
                    Activity activity = getActivity();
                    Bundle extras = null;
                    if (activity != null) extras = activity.getIntent().getExtras();
                    if (extras != null && extras.containsKey("msg_1")) {
                        // A missing id or "0" opens nothing.
                        String id = extras.getString("msg_1", "0");
                        if (!id.equals("0")) {
                            for (Object item : channels) {
                                if (item instanceof MediaItem) {
                                    MediaItem channel = (MediaItem) item;

                                    if (channel.id.equals(id)) {

                                        // Only the first channel with a matching id is launched.
                                        PlayerActivity.launch(getActivity(), channel.id, channel.name, channel.imageUrl, channel.backdropUrl, channel.headers, adapter.indexOfChannel(channel.id));
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });

        httpFetcher.execute();


        mRecyclerView.setFocusable(true);
        mRecyclerView.requestFocus();


        // The analytics screen name is "TV", or "TV " plus the genre's category name.
        if (this.genre.isEmpty()) {
            FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), "TV", null /* class override */);
        } else {
            FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), "TV " + MainActivity.categoryNames.get(this.genre), null /* class override */);
        }
        return view;

    }

    /**
     * Appends parsed channels to the shared list and refreshes the adapter. With order "2", each
     * run of equal genre ids gets a header, so the reply is expected to be grouped by genre.
     * Favorites are inserted at count rather than appended.
     */
    private void loadChannels(String channelList) {

        int count = 0;
        // The Favoritos header appears only with order "2" and at least one favorite; count is
        // then 1, which places favorites just below it.
        if (hasFavorites) {
            if (order.equals("2")) {
                channels.add(new HeaderItem("Favoritos"));
                count = 1;
            }
        }
        String lastGenre = "";
        try {

            JSONArray chs = new JSONArray(channelList);
            for (int i = 0; i < chs.length(); i++) {
                // Each entry is an array of at least 8 strings: id, title, logo, stream,
                // description, headers, next, genre id.
                JSONArray c = chs.getJSONArray(i);

                String streamId = c.getString(0);
                String title = c.getString(1);
                String logo = c.getString(2);
                String streamUrl = c.getString(3);
                String description = c.getString(4);
                String headers = c.getString(5);
                String next = c.getString(6);
                String genreId = c.getString(7);

                if (description.equals("")) {
                    description = "Informaci\u00f3n no disponible";
                }


                if (logo.equals("")) {
                    logo = "http://puu.sh/maUKo/8e150a92a0.png";
                }
                // Relative stream names are resolved under rootUrl's stream path; relative logos
                // are resolved under a fixed image host.
                if (!streamUrl.startsWith("http")) {
                    streamUrl = NetUtils.rootUrl + "stream/" + streamUrl;
                }
                if (!logo.startsWith("http")) {
                    logo = "http://puu.sh/" + logo;
                }
                if (order.equals("2")) {
                    // A header is added whenever the genre id differs from the previous entry's,
                    // so a genre split across the reply gets two headers.
                    if (!genreId.equals(lastGenre)) {
                        channels.add(new HeaderItem(MainActivity.categoryNames.get(genreId)));
                        lastGenre = genreId;
                    }
                }

                if (favoriteIds.contains(streamId)) {
                    // Favorites go to the top of the list, in order of arrival
                    int index;
                    // count++ keeps favorites in arrival order. With the header present, the first
                    // favorite goes to index 1 and the next to 2, pushing the genre rows down.
                    if (hasFavorites) {
                        index = count++;
                    } else {
                        index = channels.size();
                    }
                    channels.add(index, new MediaItem(streamId, streamUrl, title, logo, description, headers, next, (byte) 0));
                } else {
                    channels.add(new MediaItem(streamId, streamUrl, title, logo, description, headers, next));
                }
            }
            adapter.notifyDataSetChanged();
            // Only the all-genres screen publishes its adapter to MainActivity.channelAdapter.
            if (this.genre.equals("")) {
                MainActivity.channelAdapter = adapter;
            }
        } catch (Exception e) {
            // The channels read before the error still show, and the user is told the rest failed.
            adapter.notifyDataSetChanged();
            Toast.makeText(MainActivity.context, R.string.carga_error, Toast.LENGTH_LONG).show();
        }
    }


}
