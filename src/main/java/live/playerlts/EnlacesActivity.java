package live.playerlts;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import live.playerlts.adapter.LinkAdapter;
import live.playerlts.model.Enlace;

/**
 * A movie's links to pick from: with "tipo" 1 the chosen link plays (or goes to the receiver) as a
 * single link does, with 2 it is resolved, its video URL copied and opened.
 */
public class EnlacesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enlaces);
        final ArrayList<Enlace> enlaces = getIntent().getParcelableArrayListExtra("enlaces");
        final String nombre = getIntent().getStringExtra("nombre");
        final String imagen = getIntent().getStringExtra("imagen");
        final int tipo = getIntent().getIntExtra("tipo", 1);
        setTitle(nombre);

        ListView lista = findViewById(R.id.lista);
        lista.setAdapter(new LinkAdapter(enlaces));
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String url = enlaces.get(position).url;
                if (tipo == 1) {
                    PeliculaInfoFragment.play(EnlacesActivity.this, url, nombre, imagen);
                    return;
                }
                new VideoUrlResolver(Uri.parse(url), new VideoUrlResolver.ResolveListener() {
                    @Override
                    public void onVideoFound(final Uri uri) {
                        new AlertDialog.Builder(EnlacesActivity.this)
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(nombre, uri.toString()));
                                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                                    }
                                }).setTitle(R.string.link_copiado)
                                .create().show();
                    }

                    @Override
                    public void onFailure() {
                        new AlertDialog.Builder(EnlacesActivity.this)
                                .setPositiveButton("Ok", null)
                                .setTitle(R.string.link_copiado_error)
                                .create().show();
                    }
                });
            }
        });
    }
}
