package live.playerlts;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;

import live.playerlts.adapter.ListAdapter;
import live.playerlts.db.DatabaseHelper;
import live.playerlts.model.Lista;

/**
 * The saved M3U lists, the main list first once it is set. Result 100 carries the chosen or new list
 * in "lista"; Back and Cancel return nothing.
 */
public final class ListasActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (ThemeHelper.prefs == null) {
            ThemeHelper.prefs = getSharedPreferences("pref", MODE_PRIVATE);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listas);
        setTitle(R.string.listas_titulo);

        ArrayList<Lista> lists = DatabaseHelper.getInstance(this).getLists();
        // The main list is the default only when it was chosen and no saved list is.
        if (ThemeHelper.prefs.getBoolean("ok", false)) {
            boolean isDefault = ThemeHelper.prefs.getBoolean("listaPrincipal", false);
            for (Lista lista : lists) {
                if (lista.isDefault) {
                    isDefault = false;
                }
            }
            lists.add(0, new Lista("0", "Lista principal", ThemeHelper.prefs.getString("url", ""), isDefault));
        }

        RecyclerView rv = (RecyclerView) findViewById(R.id.rvListas);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(new ListAdapter(lists, this));

        if (getIntent().getBooleanExtra("noPredeterminada", false)) {
            findViewById(R.id.textNoPredeterminada).setVisibility(View.VISIBLE);
        }

        findViewById(R.id.fabAgregar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddDialog();
            }
        });

        if (getIntent().getBooleanExtra("agregar", false)) {
            showAddDialog();
        }
    }

    /**
     * Ok saves the list, unless its URL is one of the server's known URLs (the main list), and returns
     * it with "guardar" true. Cancel closes the screen too when it was opened only to add a list.
     */
    private void showAddDialog() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        final EditText titleBox = new EditText(this);
        titleBox.setHint("T\u00edtulo");
        layout.addView(titleBox);

        final EditText urlBox = new EditText(this);
        urlBox.setHint("URL");
        urlBox.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        layout.addView(urlBox);

        new AlertDialog.Builder(this).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String url = urlBox.getText().toString();
                Lista lista = MainActivity.isKnownUrl(url) ? new Lista("", titleBox.getText().toString(), url, false)
                        : DatabaseHelper.getInstance(ListasActivity.this).addList(titleBox.getText().toString(), url);
                Intent intent = getIntent();
                intent.putExtra("lista", lista);
                intent.putExtra("guardar", true);
                setResult(100, intent);
                finish();
            }
        }).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (getIntent().getBooleanExtra("agregar", false)) {
                    finish();
                }
            }
        }).setTitle("Ingresa los datos").setView(layout).create().show();
    }
}
