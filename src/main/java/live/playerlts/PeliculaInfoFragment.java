/*
 * Shows a movie's synopsis, three posters and Play and Download buttons, all filled from the
 * arguments stored by newInstance. A button acts at once through play() or download() when there
 * is exactly one link. With any other count it passes the links to EnlacesActivity with tipo 1 for
 * play or 2 for download. download() and, during a cast session, play() resolve the link through
 * VideoUrlResolver before using it.
 */
package live.playerlts;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import live.playerlts.cast.ExpandedControlsActivity;
import live.playerlts.model.Enlace;

public final class PeliculaInfoFragment extends Fragment {

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pelicula_info, container, false);

        final ImageView poster1 = view.findViewById(R.id.poster1);
        final ImageView poster2 = view.findViewById(R.id.poster2);
        final ImageView poster3 = view.findViewById(R.id.poster3);
        Button btnPlay = view.findViewById(R.id.btnPlay);
        Button btnDescargar = view.findViewById(R.id.btnDescargar);

        TextView sinopsis = view.findViewById(R.id.sinopsis);
        sinopsis.setText(getArguments().getString("sinopsis"));

        // Index 0 goes to the middle view poster2, index 1 to poster1 and index 2 to poster3, and
        // the click handlers below use the same mapping. An empty string leaves its view without
        // an image.
        final String[] posters = getArguments().getStringArray("posters");
        if (posters.length > 0) {
            if(!posters[0].isEmpty()) Picasso.get().load(posters[0]).into(poster2, null);
            if(!posters[1].isEmpty()) Picasso.get().load(posters[1]).into(poster1, null);
            if(!posters[2].isEmpty()) Picasso.get().load(posters[2]).into(poster3, null);
        }

        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The links are read from the arguments at tap time. An empty list also goes to
                // EnlacesActivity, because only a size of exactly one plays directly.
                final ArrayList<Enlace> enlaces = getArguments().getParcelableArrayList("enlaces");

                if (enlaces.size() == 1) {
                    play(v.getContext(), enlaces.get(0).url, getArguments().getString("nombre"), getArguments().getString("imagen"));
                } else {
                    // The intent is built on PeliculaActivity.currentActivity rather than on this
                    // fragment's context.
                    Intent peliculaIntent = new Intent(PeliculaActivity.currentActivity, EnlacesActivity.class);
                    peliculaIntent.putExtra("enlaces", enlaces);
                    peliculaIntent.putExtra("nombre", getArguments().getString("nombre"));
                    peliculaIntent.putExtra("imagen", getArguments().getString("imagen"));
                    // tipo 1 marks the choice as play; the download button sends 2.
                    peliculaIntent.putExtra("tipo", 1);
                    startActivity(peliculaIntent);
                }
            }
        });

        btnDescargar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ArrayList<Enlace> enlaces = getArguments().getParcelableArrayList("enlaces");

                if (enlaces.size() == 1) {
                    // A single link is resolved and offered for copying straight away.
                    download(v.getContext(), enlaces.get(0).url, getArguments().getString("nombre"));
                } else {
                    Intent peliculaIntent = new Intent(PeliculaActivity.currentActivity, EnlacesActivity.class);
                    peliculaIntent.putExtra("enlaces", enlaces);
                    peliculaIntent.putExtra("nombre", getArguments().getString("nombre"));
                    peliculaIntent.putExtra("imagen", getArguments().getString("imagen"));
                    peliculaIntent.putExtra("tipo", 2);
                    startActivity(peliculaIntent);
                }
            }
        });

        poster1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the larger image by swapping the size token, so ".../w185/a.jpg" becomes
                // ".../w500/a.jpg". A URL without "w185" opens unchanged.
                ImagenActivity.start(PeliculaActivity.currentActivity, getArguments().getString("nombre"), posters[1].replace("w185", "w500"));
            }
        });

        poster2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImagenActivity.start(PeliculaActivity.currentActivity, getArguments().getString("nombre"), posters[0].replace("w185", "w500"));
            }
        });

        poster3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImagenActivity.start(PeliculaActivity.currentActivity, getArguments().getString("nombre"), posters[2].replace("w185", "w500"));
            }
        });

        return view;
    }

    /**
     * Plays one link: in the player, or resolved and sent to the receiver while a cast session is on.
     */
    static void play(final Context context, final String url, final String nombre, final String imagen) {
        // The session is read once, at call time, and the same one is used when the link resolves
        // later.
        final CastSession castSession = CastContext.getSharedInstance(context).getSessionManager().getCurrentCastSession();

        if(castSession == null) {
            // Without a cast session, the raw link goes to the local player without being
            // resolved.
            PlayerActivity.launch(context, "0", url, nombre, imagen, "", 0, 2);
        } else {
            // Cancelable, so the user can close it while the link resolves.
            final ProgressDialog loading = ProgressDialog.show(context, "Cast", "Enviando...",true);
            loading.setCancelable(true);
            // The receiver gets the resolved video URL, not the original link, and always as
            // buffered MP4.
            new VideoUrlResolver(Uri.parse(url), new VideoUrlResolver.ResolveListener() {
                @Override
                public void onVideoFound(Uri uri) {
                    // The movie media type gives the receiver a title and a poster to
                    // display.
                    MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
                    metadata.putString(MediaMetadata.KEY_TITLE, nombre);
                    metadata.addImage(new WebImage(Uri.parse(imagen)));
                    MediaInfo mediaInfo =
                            new MediaInfo.Builder(uri.toString())
                                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                                    .setContentType("video/mp4")
                                    .setMetadata(metadata)
                                    .build();

                    RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
                    // If there is no media client, the dialog closes and nothing else happens.
                    if (remoteMediaClient == null) {
                        loading.dismiss();
                        return;
                    }
                    remoteMediaClient.load(mediaInfo).setResultCallback(new ResultCallback<RemoteMediaClient.MediaChannelResult>() {
                        @Override
                        public void onResult(RemoteMediaClient.MediaChannelResult mediaChannelResult) {
                            loading.dismiss();
                            Status status = mediaChannelResult.getStatus();
                            // If the load fails, only the dialog closes. If it succeeds, the
                            // expanded controls screen opens.
                            if (status.isSuccess()) {
                                Intent intent = new Intent(context, ExpandedControlsActivity.class);
                                context.startActivity(intent);
                            }
                        }
                    });
                }

                // A link that cannot be resolved closes the progress dialog and shows link_error.
                @Override
                public void onFailure() {
                    loading.dismiss();
                    new AlertDialog.Builder(context)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).setTitle(context.getString(R.string.link_error))
                            .create().show();
                }
            });

        }
    }

    /**
     * Resolves one link, then copies its video URL and opens it.
     */
    static void download(final Context context, String url, final String nombre) {
        // Nothing is copied until the user presses Ok. Closing the dialog any other way skips both
        // the copy and the opening.
        new VideoUrlResolver(Uri.parse(url), new VideoUrlResolver.ResolveListener() {
            @Override
            public void onVideoFound(final Uri uri) {
                new AlertDialog.Builder(context)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(nombre, uri.toString()));
                            // ACTION_VIEW passes the URL to whatever app handles it. If no app
                            // does, startActivity throws ActivityNotFoundException.
                            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        }
                    }).setTitle(context.getString(R.string.link_copiado))
                    .create().show();
            }

            @Override
            public void onFailure() {
                new AlertDialog.Builder(context)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setTitle(context.getString(R.string.link_copiado_error))
                    .create().show();
            }
        });
    }

    /**
     * Stores every value in the argument bundle, so a fragment rebuilt by the system keeps the
     * same data. onCreateView and the click handlers read the values back under the same keys.
     */
    public static PeliculaInfoFragment newInstance(String nombre, String imagen, String sinopsis, ArrayList<Enlace> enlaces, String[] posters) {
        Bundle args = new Bundle();
        args.putString("nombre", nombre);
        args.putString("imagen", imagen);
        args.putString("sinopsis", sinopsis);
        args.putParcelableArrayList("enlaces", enlaces);
        args.putStringArray("posters", posters);
        PeliculaInfoFragment infoFragment = new PeliculaInfoFragment();
        infoFragment.setArguments(args);
        return infoFragment;
    }

}
