package live.playerlts;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import live.playerlts.db.DatabaseHelper;
import live.playerlts.model.Lista;
import live.playerlts.model.MediaItem;

/**
 * The channels of one M3U list, with a header each time the group changes and the list's favourites
 * first.
 */
public final class ListaFragment extends Fragment {

    public static ListaFragment newInstance(Lista lista) {
        ListaFragment fragment = new ListaFragment();
        Bundle args = new Bundle();
        args.putParcelable("lista", lista);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lista, container, false);
        final Lista lista = getArguments().getParcelable("lista");

        final ProgressBar bar = (ProgressBar) view.findViewById(R.id.progressLista);
        bar.getIndeterminateDrawable().setColorFilter(Color.parseColor(MainActivity.accentColor), PorterDuff.Mode.SRC_IN);
        final View errorView = view.findViewById(R.id.textErrorLista);

        final int columns = ThemeHelper.viewMode == ThemeHelper.ViewMode.LIST
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 1 : 3;
        RecyclerView rv = (RecyclerView) view.findViewById(R.id.rvLista);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columns);
        rv.setLayoutManager(layoutManager);

        final List<Object> items = new ArrayList<>();
        final ChannelAdapter adapter = new ChannelAdapter(getActivity(), items);
        adapter.listId = lista.id;
        rv.setAdapter(adapter);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return items.get(position) instanceof HeaderItem ? columns : 1;
            }
        });

        final ArrayList<String> favorites = DatabaseHelper.getInstance(getActivity()).getFavoriteIds(lista.id);
        new NetUtils.HttpFetchTask(lista.url, new NetUtils.HttpFetchTask.ResponseListener() {
            @Override
            public void onResult(int status, String body) {
                bar.setVisibility(View.GONE);
                List<Object> channels = parseM3u(body, favorites);
                if (status != 200 || channels.isEmpty()) {
                    errorView.setVisibility(View.VISIBLE);
                    return;
                }
                items.addAll(channels);
                adapter.notifyDataSetChanged();
                MainActivity.channelAdapter = adapter;
            }
        }).execute();
        return view;
    }

    /**
     * Reads "#EXTINF:-1 tvg-logo="..." group-title="...",Name" lines, each followed by its stream URL
     * line. Favourites (keyed by name) go first, in arrival order, under a "Favoritos" header.
     */
    static List<Object> parseM3u(String body, List<String> favoriteKeys) {
        List<Object> items = new ArrayList<>();
        String info = null;
        String lastGroup = "";
        int count = 0;
        for (String line : body.split("\n")) {
            line = line.trim();
            if (line.startsWith("#EXTINF")) {
                info = line;
            } else if (info != null && !line.isEmpty() && !line.startsWith("#")) {
                // The name follows the first comma after the last quoted attribute.
                String title = info.substring(info.indexOf(',', info.lastIndexOf('"') + 1) + 1).trim();
                String logo = attribute(info, "tvg-logo");
                String group = attribute(info, "group-title");
                info = null;
                if (!group.equals(lastGroup)) {
                    items.add(new HeaderItem(group));
                    lastGroup = group;
                }
                if (favoriteKeys.contains(title)) {
                    if (count == 0) {
                        items.add(count++, new HeaderItem("Favoritos"));
                    }
                    items.add(count++, new MediaItem("0", line, title, logo, "Informaci\u00f3n no disponible", "", "", (byte) 0));
                } else {
                    items.add(new MediaItem("0", line, title, logo, "Informaci\u00f3n no disponible", "", ""));
                }
            }
        }
        return items;
    }

    private static String attribute(String line, String name) {
        int start = line.indexOf(name + "=\"");
        if (start < 0) {
            return "";
        }
        start += name.length() + 2;
        int end = line.indexOf('"', start);
        return end < 0 ? "" : line.substring(start, end);
    }
}
