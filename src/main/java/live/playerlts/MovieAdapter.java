/*
 * Shows movie tiles in a RecyclerView and filters them by title. The list passed to the
 * constructor is the displayed list itself, so filter() edits it in place; in MoviesFragment that
 * list is the fragment's movies list. allMovies takes a copy of the full set on the first filter
 * call, and every later call rebuilds the shown list from that copy. Tapping a tile opens
 * PeliculaActivity for the movie last bound to that holder.
 */
package live.playerlts;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public final class MovieAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Stays empty until the first filter call and keeps that snapshot afterwards, so movies added
     * to the shown list later are not in it.
     */
    List<MovieItem> allMovies = new ArrayList();
    List<MovieItem> visibleMovies;

    public MovieAdapter(List<MovieItem> data) {
        this.visibleMovies = data;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;
        // The view mode is read when each holder is created, so each holder keeps the layout
        // chosen at that moment.
        if(ThemeHelper.viewMode == ThemeHelper.ViewMode.LIST) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pelicula_lista, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pelicula, parent, false);
        }
        return new ViewHolder(view);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        MovieItem selected = visibleMovies.get(position);
        ViewHolder holder = (ViewHolder) viewHolder;

        // The holder keeps the bound movie so that the click listener opens the movie shown now,
        // not the one the holder first displayed.
        holder.movie = selected;
        holder.posterUrl = selected.poster;
        holder.backgroundUrl = selected.background;
        holder.movieId = selected.id;

        holder.titleView.setText(selected.title);
        holder.titleView.setSelected(true);
        holder.yearView.setText(selected.date+ " "+ selected.year);
        // The score view exists only in some layouts, and "0" means the movie has no IMDb score, which
        // clears a score left from the movie this holder showed before.
        if(holder.scoreView != null) holder.scoreView.setText(selected.imdb.equals("0") ? "" : selected.imdb);

        Picasso.get().load(selected.poster).into(holder.posterView, null);
    }

    @Override
    public final int getItemCount() {
        return visibleMovies.size();
    }

    /**
     * Matches a case-insensitive substring of the title. "star" matches "Star Wars", and an empty
     * query matches every movie, which restores the full list.
     */
    public final void filter(String query) {

        // The snapshot has to be taken before clear() below. Without it the first filter would
        // empty the only copy of the movies.
        if (allMovies.size() == 0) allMovies.addAll(visibleMovies);
        visibleMovies.clear();
        query = query.toLowerCase();
        for (MovieItem item : allMovies) {
            if (item.title.toLowerCase().contains(query)) {
                visibleMovies.add(item);
            }
        }
        notifyDataSetChanged();
    }

    final class ViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        public ImageView posterView;
        public TextView yearView;
        public TextView scoreView;
        public String movieId;
        public String posterUrl;
        public String backgroundUrl;
        public MovieItem movie;

        public ViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.textView1);
            yearView = (TextView) itemView.findViewById(R.id.textView2);
            scoreView = (TextView) itemView.findViewById(R.id.textView3);
            posterView = (ImageView) itemView.findViewById(R.id.imageView1);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the movie stored by onBindViewHolder for this holder.
                    PeliculaActivity.start(v.getContext(), movie.id, movie.title, movie.poster, movie.score);
                }
            });
        }

    }
}
