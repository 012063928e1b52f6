package live.playerlts;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import live.playerlts.adapter.LinkAdapter;
import live.playerlts.model.Enlace;

/**
 * A movie's links to pick from: the chosen link is played with "tipo" 1 and downloaded with 2, as the
 * movie screen does with a single link.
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
                } else {
                    PeliculaInfoFragment.download(EnlacesActivity.this, url, nombre);
                }
            }
        });
    }
}
