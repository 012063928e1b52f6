/*
 * Feeds a RecyclerView with a mixed list in which MediaItem entries become channel cells and every
 * other entry is treated as a HeaderItem category row. Binding copies a channel into its
 * ChannelHolder. The holder's click listener either starts local playback or, when a cast session
 * exists, hands the stream to castChannel. filter rebuilds items from a snapshot kept in
 * backupItems, and indexOfChannel maps a channel id back to its place in that snapshot, so
 * positions passed on are those of the full list even while filtering. The items list is held by
 * reference, so the caller's list and the adapter's list change together.
 */
package live.playerlts;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.images.WebImage;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import live.playerlts.cast.ExpandedControlsActivity;
import live.playerlts.db.DatabaseHelper;
import live.playerlts.model.MediaItem;

public final class ChannelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {
    private final Activity activity;
    /**
     * When true, cells use the canal_lista layout, the first row keeps its big image hidden, and a
     * click also finishes the activity given to the constructor.
     */
    boolean listMode;
    /**
     * Shown list, held by reference: filter clears and refills the caller's own list object.
     */
    List<Object> items;
    /**
     * Snapshot of the full list, filled only by the first filter call; until then it is empty, so
     * indexOfChannel returns 0 for every id.
     */
    List<Object> backupItems = new ArrayList<>();
    private boolean showFavorites = true;
    /**
     * Set by filter and not cleared in this class; while true, clicks take their position from
     * backupItems instead of the holder.
     */
    boolean filtering = false;
    /**
     * Favorite list id: "0" stores favorites under channel.id, any other value stores them under
     * channel.imageUrl.
     */
    String listId = "0";
    /**
     * Refreshed from the session manager on each cell click; castChannel reads it, so it has to be
     * set before that call.
     */
    CastSession castSession;

    public ChannelAdapter(Activity activity, List<Object> items) {
        this.listMode = false;
        this.items = items;
        this.activity = activity;

    }

    /**
     * Without an activity, a list-mode click plays the channel but closes nothing.
     */
    public ChannelAdapter(List<Object> items) {
        this.listMode = false;
        this.items = items;
        activity = null;
    }


    @Override
    public int getItemViewType(int position) {
        // Type 1 marks a channel cell; type 2 covers every other entry, which onBindViewHolder
        // casts to HeaderItem.
        if (items.get(position) instanceof MediaItem) return 1;
        return 2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == 1) {

            View view;
            // List mode takes precedence over the global view mode; after that, LIST gives the
            // large cell and any other mode the compact one.
            if (listMode) {
                view = LayoutInflater.from(MainActivity.context).inflate(R.layout.canal_lista, parent, false);
            } else if (ThemeHelper.viewMode == ThemeHelper.ViewMode.LIST) {
                view = LayoutInflater.from(MainActivity.context).inflate(R.layout.canal_big, parent, false);
            } else {
                view = LayoutInflater.from(MainActivity.context).inflate(R.layout.canal, parent, false);
            }
            return new ChannelHolder(view);
        } else {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.categoria, parent, false);
            return new CategoryHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        if (holder.getItemViewType() == 1) {

            final ChannelHolder ch = (ChannelHolder) holder;
            final MediaItem channel = (MediaItem) items.get(position);

            // Positions after the first hide the big image; a recycled holder shows it again for the first
            // row, except in the list mode's layout, which keeps it hidden.
            if (position > 0) {
                ch.bigImageView.setVisibility(View.GONE);
            } else if (!listMode) {
                ch.bigImageView.setVisibility(View.VISIBLE);
            }
            // The holder keeps the bound channel and position because its listeners are created
            // once in the constructor and read these fields at click time.
            ch.position = position;
            ch.channel = channel;
            ch.logoUrl = channel.backdropUrl;
            // The holder takes the stream from name and the logo from backdropUrl, and the title
            // shown below comes from imageUrl; the click and cast code read the same fields.
            ch.streamUrl = channel.name;
            ch.streamId = channel.id;

            ch.nameView.setText(channel.imageUrl);

            ch.detailView.setText(channel.description);

            // An empty rating hides the next-up line; otherwise it reads, for example, "Siguiente:
            // News".
            if (channel.rating.equals("")) {
                ch.nextView.setVisibility(View.GONE);

            } else {
                ch.nextView.setVisibility(View.VISIBLE);
                ch.nextView.setText("Siguiente: " + channel.rating);
            }


            if (showFavorites) {
                if (ch.favButton != null) {
                    if (channel.favorite) {
                        ch.favButton.setImageResource(R.drawable.ic_favorite_orange_36dp);
                    } else {
                        ch.favButton.setImageResource(R.drawable.ic_favorite_black_36dp);
                    }
                    ch.favButton.setVisibility(View.VISIBLE);
                }
            } else {
                ch.favButton.setVisibility(View.GONE);
            }

            // A TextView with marquee ellipsizing only scrolls its text while selected.
            ch.detailView.setSelected(true);
            ch.nextView.setSelected(true);
            // Images load only when a logo URL is present; the big image always loads the same
            // fixed picture.
            if (!channel.backdropUrl.isEmpty()) {
                Picasso.get().load(channel.backdropUrl).into(ch.logoView, null);
                Picasso.get().load("https://puu.sh/ASgLe/c1bd7d04b9.jpg").into(ch.bigImageView, null);
            }
        } else {
            final HeaderItem header = (HeaderItem) items.get(position);
            final CategoryHolder sh = (CategoryHolder) holder;
            sh.titleView.setText(header.title);
        }


    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    final class CategoryHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public CategoryHolder(View v) {
            super(v);
            titleView = (TextView) v.findViewById(R.id.textView1);
        }
    }

    final class ChannelHolder extends RecyclerView.ViewHolder {

        public ImageView logoView;
        public TextView nameView;
        public TextView detailView;
        public TextView nextView;
        public String streamUrl;
        public String logoUrl;
        public MediaItem channel;
        public String streamId;
        public int position;
        public ImageView favButton;
        public ImageView bigImageView;

        public ChannelHolder(View v) {
            super(v);

            nameView = (TextView) v.findViewById(R.id.textView1);
            detailView = (TextView) v.findViewById(R.id.textView2);
            nextView = (TextView) v.findViewById(R.id.textView3);
            logoView = (ImageView) v.findViewById(R.id.imageView1);
            favButton = (ImageView) v.findViewById(R.id.btnFavoritos);
            bigImageView = (ImageView) v.findViewById(R.id.big_image);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The holder position counts rows of the filtered list, so it is replaced by
                    // the channel's index in the full snapshot, headers included; an id that is
                    // not found gives 0.
                    if (filtering) {
                        position = indexOfChannel(channel.id);
                    }

                    // With no cast session the channel plays locally; with one, it is sent to the
                    // receiver instead.
                    castSession = MainActivity.sessionManager.getCurrentCastSession();
                    if (castSession == null) {
                        PlayerActivity.launch(view.getContext(), channel.id, channel.name, channel.imageUrl, channel.backdropUrl, channel.headers, position);

                        // In list mode the hosting activity is closed after playback is launched.
                        if (listMode && activity != null) {
                            activity.finish();
                        }
                    } else {
                        String stream = channel.name;
                        // Streams on the API host get the auth query appended as "?" plus
                        // authQuery; other streams are sent unchanged.
                        if (stream.contains(NetUtils.apiHost)) {
                            stream = channel.name + "?" + NetUtils.authQuery;
                        }

                        // Attempt 0 leaves castChannel room for one retry.
                        castChannel(channel, stream, 0);
                    }
                }
            });

            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // A long press acts as a tap on the favorite button; with no button, the event
                    // is not consumed.
                    if (favButton != null) {
                        favButton.performClick();
                        return true;
                    }
                    return false;
                }
            });

            if (favButton != null) {
                favButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Passing false lets each animation keep its own interpolator. The set is
                        // a full turn about the centre over 750 ms, held at its end, together with
                        // a 1.2x grow over 500 ms.
                        AnimationSet set = new AnimationSet(false);

                        Animation rotate = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        rotate.setDuration(750);
                        rotate.setFillAfter(true);
                        Animation scale = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        scale.setDuration(500);
                        set.addAnimation(rotate);
                        set.addAnimation(scale);
                        favButton.startAnimation(set);

                        DatabaseHelper db = DatabaseHelper.getInstance(MainActivity.context);

                        // The favorite flag is flipped in memory and on screen
                        // before the database write.
                        if (channel.favorite) {
                            channel.favorite = false;
                            favButton.setImageResource(R.drawable.ic_favorite_black_36dp);
                            String lista_id = listId;

                            // The removal key has to match the one addFavorite stored: channel id
                            // for list "0", imageUrl for other lists.
                            String stream_id = listId.equals("0") ? channel.id : channel.imageUrl;

                            // Deletes the row that matches both the list id and the stream id in
                            // the favoritos table.
                            db.database.delete("favoritos", "lista_id=? and stream_id=?", new String[]{lista_id, stream_id});
                        } else {
                            channel.favorite = true;
                            favButton.setImageResource(R.drawable.ic_favorite_orange_36dp);

                            String stream_id = listId.equals("0") ? channel.id : channel.imageUrl;
                            db.addFavorite(listId,stream_id);
                        }
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Facebook");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Botones");

                        // Each toggle, in either direction, logs one select-content event.
                        FirebaseAnalytics.getInstance(v.getContext()).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                    }
                });
            }
        }
    }

    /**
     * Sends a channel to the cast receiver as a live HLS stream and, on success, opens the
     * expanded controls. castSession has to be set first. The progress dialog is dismissed on
     * every path. A failed load at attempt 0 retries once at attempt 1; a failure at attempt 1
     * only closes the dialog.
     */
    public void castChannel(final MediaItem channel, String stream, final int attempt) {

        final ProgressDialog progress = ProgressDialog.show(MainActivity.context, "Cast",
                "Enviando...", true);
        progress.setCancelable(true);
        // The receiver shows imageUrl as the title and backdropUrl as the image.
        MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_TV_SHOW);
        movieMetadata.putString(MediaMetadata.KEY_TITLE, channel.imageUrl);
        movieMetadata.addImage(new WebImage(Uri.parse(channel.backdropUrl)));

        MediaInfo mediaInfo = new MediaInfo.Builder(stream).setStreamType(MediaInfo.STREAM_TYPE_LIVE).setContentType("application/x-mpegURL").setMetadata(movieMetadata).build();


        final RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
        // With no media client nothing can be loaded, so the dialog is closed and nothing is sent.
        if (remoteMediaClient == null) {
            progress.dismiss();
            return;
        }

        PendingResult<RemoteMediaClient.MediaChannelResult> result = remoteMediaClient.load(mediaInfo);
        result.setResultCallback(new ResultCallback<RemoteMediaClient.MediaChannelResult>() {
            @Override
            public void onResult(RemoteMediaClient.MediaChannelResult mediaChannelResult) {
                progress.dismiss();
                if (mediaChannelResult.getStatus().isSuccess()) {
                    MainActivity.context.startActivity(new Intent(MainActivity.context, ExpandedControlsActivity.class));
                } else if (attempt == 0) {
                    // Retry once on failure
                    if (channel.name.contains(NetUtils.apiHost)) {
                        // The retry rebuilds the URL from channel.name instead of reusing stream,
                        // so it carries the auth query whenever the host matches.
                        castChannel(channel, channel.name + "?" + NetUtils.authQuery, 1);
                    } else {
                        castChannel(channel, channel.name, 1);
                    }
                }
            }
        });

    }

    /**
     * Rebuilds items from the snapshot, keeping channels whose imageUrl contains the text,
     * ignoring case. Headers are always dropped, and empty text keeps every channel. Example:
     * "fox" keeps a channel titled "FOX Sports" and drops "Canal 13".
     */
    public void filter(String text) {

        // The snapshot is taken only while empty, so each later call filters the full list rather
        // than the previous result.
        if (backupItems.size() == 0) {
            backupItems.addAll(items);
        }
        filtering = true;
        items.clear();
        text = text.toLowerCase();
        for (Object item : backupItems) {
            if (item instanceof MediaItem) {
                if (((MediaItem) item).imageUrl.toLowerCase().contains(text)) {
                    items.add(item);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Linear search of the snapshot. It returns the index with headers counted, or 0 when the id
     * is missing or no filter has run yet.
     */
    public int indexOfChannel(String id) {
        for (int i = 0; i < backupItems.size(); i++) {
            if ((backupItems.get(i) instanceof MediaItem) && ((MediaItem) backupItems.get(i)).id.equals(id)) {
                return i;
            }
        }
        return 0;
    }
}
