/*
 * Shows image addresses as a RecyclerView of pictures loaded with Picasso, one captura row per
 * string. Binding stores the address on the holder. The picture's click listener then opens
 * ImagenActivity through PeliculaActivity.currentActivity, with an empty title and the address
 * after every "w92" is replaced by "w500".
 */
package live.playerlts.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import live.playerlts.ImagenActivity;
import live.playerlts.PeliculaActivity;
import live.playerlts.R;

public final class CaptureAdapter extends RecyclerView.Adapter {
    private List<String> captures = new ArrayList();

    final class CaptureViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set on each bind and read by the click listener, so a tap follows the row's current
         * address after recycling.
         */
        String capture;
        ImageView image;

        public CaptureViewHolder(View v) {
            super(v);

            this.image = (ImageView) v.findViewById(R.id.captura);

            image.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    ImagenActivity.start(PeliculaActivity.currentActivity,"", capture.replace("w92","w500"));

                }
            });
        }

    }

    public CaptureAdapter(List<String> items) {
        this.captures = items;
    }
    @Override
    public int getItemCount() {
        // A null list yields zero rows instead of a NullPointerException.
        return this.captures == null ? 0 : this.captures.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CaptureViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.captura, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CaptureViewHolder viewHolder = (CaptureViewHolder) holder;
        viewHolder.capture = this.captures.get(position);
        // Picasso loads the address asynchronously into the reused ImageView, with no callback.
        Picasso.get().load(viewHolder.capture).into(viewHolder.image, null);
    }

}
