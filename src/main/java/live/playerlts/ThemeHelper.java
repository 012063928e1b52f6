package live.playerlts;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.TypedValue;

/**
 * The app's settings: the "pref" preferences, the list or table view mode (saved as "modo"), which
 * section's items are shown, and the theme.
 */
public final class ThemeHelper {

    public enum ViewMode { LIST, TABLE }

    /**
     * The section on screen: channels (valueOne), movies (valueTwo) or series (valueThree).
     */
    public enum ItemStyle { valueOne, valueTwo, valueThree }

    public static SharedPreferences prefs;
    public static ViewMode viewMode = ViewMode.LIST;
    public static ItemStyle defaultMode = ItemStyle.valueOne;

    /**
     * In the drawer's order: Principal, Verde, Naranja, Azul, Turquesa, Rosa, Teal, Cafe, Morado,
     * Amarillo, Rojo, Negro.
     */
    private static final int[] themes = {R.style.Principal, R.style.Verde, R.style.Naranja, R.style.Azul,
            R.style.Turquesa, R.style.Rosa, R.style.Teal, R.style.Cafe, R.style.Morado, R.style.Amarillo,
            R.style.Rojo, R.style.Negro};

    public static void setViewMode(ViewMode mode) {
        viewMode = mode;
        prefs.edit().putString("modo", mode == ViewMode.LIST ? "lista" : "tabla").apply();
    }

    /**
     * Sets the theme with that index and takes its accent colour as MainActivity.accentColor.
     */
    public static void applyTheme(String theme, Activity activity) {
        activity.setTheme(themes[Integer.parseInt(theme)]);
        TypedValue accent = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.colorAccent, accent, true);
        MainActivity.accentColor = String.format("#%06x", accent.data & 0xffffff);
    }
}
