/*
 * Shows a list of actors in a RecyclerView, one inflated actor row per item with the name, the
 * character and a photo loaded by Picasso. onBindViewHolder stores the bound Actor on the holder.
 * The photo's click listener reads that field at tap time, so a tap acts on whichever actor the
 * row currently shows. Tapping the photo opens ImagenActivity from
 * PeliculaActivity.currentActivity, so that static field must hold an activity while this list is
 * shown.
 */
package live.playerlts.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import live.playerlts.ImagenActivity;
import live.playerlts.PeliculaActivity;
import live.playerlts.R;
import live.playerlts.model.Actor;

public final class ActorAdapter extends RecyclerView.Adapter {
    /**
     * The constructor replaces this initial empty list with the caller's list, which is held by
     * reference.
     */
    private List<Actor> actors = new ArrayList();

    final class ActorViewHolder extends RecyclerView.ViewHolder {
        Actor actor;
        TextView name;
        TextView character;
        ImageView photo;

        public ActorViewHolder(View v) {
            super(v);

            this.name = (TextView) v.findViewById(R.id.nombre);
            this.character = (TextView) v.findViewById(R.id.personaje);
            this.photo = (ImageView) v.findViewById(R.id.foto);

            photo.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View v) {
                    // Every "w92" in the photo address is replaced by "w500", and the result is
                    // handed over together with the actor name.
                    ImagenActivity.start(PeliculaActivity.currentActivity,actor.name, actor.photoUrl.replace("w92","w500") );
                }
            });

        }


    }

    public ActorAdapter(List<Actor> items) {
        this.actors = items;
    }
    @Override
    public int getItemCount() {
        // A null list counts as zero rows rather than throwing.
        return this.actors == null ? 0 : this.actors.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ActorViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.actor, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ActorViewHolder viewHolder = (ActorViewHolder) holder;
        viewHolder.actor = this.actors.get(position);
        viewHolder.name.setText(viewHolder.actor.name);
        viewHolder.character.setText(viewHolder.actor.character);
        Picasso.get().load(viewHolder.actor.photoUrl).into(viewHolder.photo, null);
    }

}
