/*
 * Presents episodes grouped by category in an ExpandableListView. Each group row shows a category
 * name and its episode count, and each child row shows one episode title. Tapping an episode plays
 * it locally in PlayerActivity, or, when a cast session is active, resolves its playable address,
 * loads it on the receiver with the poster as artwork, and opens ExpandedControlsActivity if
 * loading succeeds. Group and child positions index straight into groups and into each Category's
 * episodes, so those lists must match what the list view was last told.
 */
package live.playerlts.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.images.WebImage;

import java.util.List;

import live.playerlts.PlayerActivity;
import live.playerlts.R;
import live.playerlts.VideoUrlResolver;
import live.playerlts.cast.ExpandedControlsActivity;
import live.playerlts.model.Category;
import live.playerlts.model.Episode;

public final class EpisodeExpandableAdapter extends BaseExpandableListAdapter {
    private LayoutInflater inflater;
    /**
     * Poster address used as the cast artwork for every episode shown by this adapter.
     */
    private String posterUrl;
    /**
     * Public and read directly by position, so any change to it must be followed by
     * notifyDataSetChanged to keep counts and rows in agreement.
     */
    public List<Category> groups;

    private Context context;

    public EpisodeExpandableAdapter(Context context, List<Category> categories, String poster) {
        this.context = context;
        this.groups = categories;
        this.posterUrl = poster;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public final boolean hasStableIds() {
        return false;
    }

    public final int getGroupCount() {
        return this.groups.size();
    }

    public final int getChildrenCount(int groupPosition) {
        // The count comes from the category's episodes list, so a category with no episodes
        // expands to nothing.
        return this.groups.get(groupPosition).episodes.size();
    }

    public final Object getGroup(int groupPosition) {
        // No object is returned here; rows read groups directly in getGroupView and getChildView.
        return null;
    }

    public final Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    public final long getGroupId(int groupPosition) {
        return 0;
    }

    public final long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    public final boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children report not selectable, yet each child row gets its own click listener in
        // getChildView, and that listener handles taps.
        return false;
    }

    public final View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // The episode is looked up before any view reuse and captured as final, so the listener
        // plays the episode this row shows now.
        final Episode episode = this.groups.get(groupPosition).episodes.get(childPosition);
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.episodio, null);
        }
        TextView nombre = (TextView) convertView.findViewById(R.id.textView1);

        nombre.setText(episode.title);
        // A new listener is set on every call, replacing the one left from the row's previous
        // episode when the view is recycled.
        convertView.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // The cast session is read at tap time, not at bind time, so connecting or
                // disconnecting a device changes what the next tap does.
                final CastSession castSession = CastContext.getSharedInstance(context).getSessionManager().getCurrentCastSession();
                if (castSession == null) {
                    // With no cast session, the episode id, address and title go to
                    // PlayerActivity.launch for local playback.
                    PlayerActivity.launch(v.getContext(), episode.id, episode.url, episode.title, "", "", 0, 3);
                } else {
                    final ProgressDialog progressDialog= ProgressDialog.show(context, "Cast", "Enviando...", true);
                    // The dialog stays until a load result arrives or resolving fails. Being cancelable
                    // lets the user close it if no result comes back.
                    progressDialog.setCancelable(true);

                    // resolve the playable video address before sending it to the cast device
                    new VideoUrlResolver(Uri.parse(episode.url), new VideoUrlResolver.ResolveListener() {
                        @Override
                        public void onVideoFound(Uri uri) {
                            MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
                            movieMetadata.putString(MediaMetadata.KEY_TITLE, episode.title);
                            movieMetadata.addImage(new WebImage(Uri.parse(posterUrl)));

                            // The resolved address is sent as a buffered MP4 stream with the title
                            // and poster metadata.
                            MediaInfo mediaInfo = new MediaInfo.Builder(uri.toString())
                                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                                    .setContentType("video/mp4")
                                    .setMetadata(movieMetadata).build();

                            RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
                            // With no remote client, the dialog is closed and nothing is sent.
                            if (remoteMediaClient == null) {
                                progressDialog.dismiss();
                                return;
                            }
                            remoteMediaClient.load(mediaInfo).setResultCallback(new ResultCallback<RemoteMediaClient.MediaChannelResult>() {
                                @Override
                                public void onResult(RemoteMediaClient.MediaChannelResult mediaChannelResult) {

                                    // The dialog closes on any result, but only a successful load
                                    // opens the expanded cast controls.
                                    progressDialog.dismiss();
                                    if (mediaChannelResult.getStatus().isSuccess()) {
                                        context.startActivity(new Intent(context, ExpandedControlsActivity.class));

                                    }
                                }
                            });
                        }

                        @Override
                        public void onFailure() {
                            // A resolution failure closes the dialog and shows the link error
                            // message.
                            progressDialog.dismiss();
                            new AlertDialog.Builder(context).setTitle(R.string.link_error).setPositiveButton("Ok", null).show();
                        }
                    });
                }
            }
        });
        return convertView;
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.categoria, null);
        }
        TextView categorieName = (TextView) convertView.findViewById(R.id.textView1);
        TextView chapterCount = (TextView) convertView.findViewById(R.id.textView2);
        Category group = this.groups.get(groupPosition);


        categorieName.setText(group.name);
        // The count text is rebuilt on each bind; for example, a category with 12 episodes shows
        // "(12 Episodios)".
        chapterCount.setText("(" + group.episodes.size() + " Episodios)");
        chapterCount.setVisibility(View.VISIBLE);

        return convertView;
    }
}
