/*
 * Shows media items as a RecyclerView of titles, descriptions and Picasso-loaded posters, in a
 * list or a poster layout chosen by ThemeHelper.viewMode. Tapping a row opens SerieActivity with
 * the item's id, poster, backdrop and name, and with tipo 2. filter narrows items in place by a
 * lower-cased substring match on the name. It draws from allItems, which holds the full set once
 * the first filter call has copied it.
 */
package live.playerlts.adapter;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import live.playerlts.R;
import live.playerlts.SerieActivity;
import live.playerlts.ThemeHelper;
import live.playerlts.model.MediaItem;

public final class MediaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public List<MediaItem> allItems = new ArrayList();
    /**
     * The caller's list, used directly: filter clears and refills this same object, so the
     * caller's list changes too.
     */
    public List<MediaItem> items;

     final class MediaViewHolder extends RecyclerView.ViewHolder {
        public MediaItem item;

        public TextView title;
        public TextView subtitle;
        public ImageView poster;

        public MediaViewHolder(View v) {
            super(v);
            this.title = (TextView) v.findViewById(R.id.textView1);
            this.subtitle = (TextView) v.findViewById(R.id.textView2);
            this.poster = (ImageView) v.findViewById(R.id.imageView1);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(v.getContext(), SerieActivity.class);
                    intent.putExtra("id", item.id);
                    intent.putExtra("poster", item.imageUrl);
                    intent.putExtra("backdrop", item.backdropUrl);
                    intent.putExtra("nombre", item.name);
                    intent.putExtra("tipo", 2);
                    v.getContext().startActivity(intent);
                }
            });
        }


    }

    public MediaAdapter(List<MediaItem> items) {
        this.items = items;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // The mode is read when each holder is created, so switching it affects only views created
        // afterwards.
        if(ThemeHelper.viewMode == ThemeHelper.ViewMode.LIST)
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.lista_simple, parent, false);
        else
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.pelicula, parent, false);
        return new MediaViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MediaItem item = items.get(position);
        MediaViewHolder viewHolder = (MediaViewHolder) holder;
        viewHolder.item = item;

        viewHolder.title.setText(item.name);
        viewHolder.title.setSelected(true);
        // subtitle is null when the inflated layout has no textView2, and then no description is
        // shown.
        if ( viewHolder.subtitle != null){
            viewHolder.subtitle.setText(item.description);
        }
        Picasso.get().load(item.imageUrl).into(viewHolder.poster,null);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void filter(String text){
        // the full list is copied once, on the first search
        if (allItems.size() == 0)
        allItems.addAll(items);
        // allItems already holds a copy, so clearing items loses nothing; an empty text matches
        // every name, which restores the full list.
        items.clear();
        text=text.toLowerCase();
        for (MediaItem item :allItems){
            String name= item.name.toLowerCase();
            if (name.contains(text))
                items.add(item);

        }
        notifyDataSetChanged();


    }




}
