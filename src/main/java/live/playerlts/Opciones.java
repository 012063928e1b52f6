package live.playerlts;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * The settings the app reads: list order, stream quality, parental filter, notifications and the
 * code, saved in the "pref" preferences at once. Leaving after a change returns result 2.
 */
public final class Opciones extends AppCompatActivity {

    private boolean changed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (ThemeHelper.prefs == null) {
            ThemeHelper.prefs = getSharedPreferences("pref", MODE_PRIVATE);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opciones);
        setTitle(R.string.opciones_titulo);

        bindSpinner(R.id.spinnerOrden, "ordenLista", "1");
        bindSpinner(R.id.spinnerCalidad, "calidad", "2");
        bindCheck(R.id.checkParental, "parental");
        bindCheck(R.id.checkNotificaciones, "notificaciones_general");

        EditText codigo = findViewById(R.id.editCodigo);
        codigo.setText(ThemeHelper.prefs.getString("codigo", ""));
        codigo.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // An empty code is left unset, so that each reader's default applies.
                if (s.length() == 0) {
                    ThemeHelper.prefs.edit().remove("codigo").apply();
                } else {
                    ThemeHelper.prefs.edit().putString("codigo", s.toString()).apply();
                }
                changed = true;
            }
        });
    }

    /** Position 0, 1, 2 is the value "1", "2", "3". */
    private void bindSpinner(int id, final String key, final String def) {
        Spinner spinner = findViewById(id);
        spinner.setSelection(Integer.parseInt(ThemeHelper.prefs.getString(key, def)) - 1);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
                String value = String.valueOf(position + 1);
                if (!value.equals(ThemeHelper.prefs.getString(key, def))) {
                    ThemeHelper.prefs.edit().putString(key, value).apply();
                    changed = true;
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void bindCheck(int id, final String key) {
        CheckBox box = findViewById(id);
        box.setChecked(ThemeHelper.prefs.getBoolean(key, false));
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                ThemeHelper.prefs.edit().putBoolean(key, checked).apply();
                changed = true;
                if (key.equals("notificaciones_general")) {
                    if (checked) {
                        FirebaseMessaging.getInstance().subscribeToTopic("general");
                    } else {
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("general");
                    }
                }
            }
        });
    }

    @Override
    public void finish() {
        setResult(changed ? 2 : 0);
        super.finish();
    }
}
