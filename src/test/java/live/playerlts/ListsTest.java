/*
 * Tests saved M3U playlists from end to end. They add a list through the title/URL dialog, make it
 * the default and delete it, cover the server's protected main list, and open an m3u link from
 * outside. They also check the parsing rules of ListaFragment.parseM3u and the text shown when a
 * list cannot be read. Saved lists go through the DatabaseHelper singleton, and the main screen
 * shows a list through the static MainActivity.channelAdapter, which listShown polls. editTexts,
 * boxesDialog and fillDialog find the dialog by its text boxes, so they still work when another
 * dialog is shown over it.
 */
package live.playerlts;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import live.playerlts.db.DatabaseHelper;
import live.playerlts.model.Lista;
import live.playerlts.model.MediaItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    static final String M3U = "http://m3u-host.example/lista.m3u";

    @Before
    public void setUp() {
        TestHost.start();
    }

    /**
     * Walks the tree depth first and appends each EditText in child order to found, then returns
     * that same list. An EditText's own children are not searched, and a plain View adds nothing.
     * fillDialog relies on this order to treat the first box as the title and the second as the
     * URL.
     */
    static List<EditText> editTexts(View view, List<EditText> found) {
        if (view instanceof EditText) {
            found.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                editTexts(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /**
     * The shown dialog with text boxes (a server message may show over it).
     */
    static AlertDialog boxesDialog() {
        // Takes the first recorded dialog that is still showing and holds a text box. It returns
        // null when none does, which the outside-link test uses to prove that no title was asked.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && !editTexts(dialog.getWindow().getDecorView(), new ArrayList<EditText>()).isEmpty()) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /**
     * Fills the shown title/URL dialog and presses Ok.
     */
    static void fillDialog(String title, String url) {
        // With no such dialog showing, boxesDialog gives null and this line throws.
        AlertDialog dialog = boxesDialog();
        List<EditText> boxes = editTexts(dialog.getWindow().getDecorView(), new ArrayList<EditText>());
        boxes.get(0).setText(title);
        boxes.get(1).setText(url);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs any work the Ok click posted before the caller checks the outcome.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Waits until the static adapter exists and holds exactly rows items. Header rows count as
     * items.
     */
    static ChannelAdapter listShown(MainActivity activity, int rows) throws Exception {
        assertTrue(TestHost.idleUntil(() -> MainActivity.channelAdapter != null && MainActivity.channelAdapter.items.size() == rows));
        return MainActivity.channelAdapter;
    }

    @Test
    public void addAListThenPlayAChannelOfIt() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.button1).performClick();
        Intent request = shadowOf(activity).getNextStartedActivity();
        ListasActivity lists = Robolectric.buildActivity(ListasActivity.class, request).setup().get();
        // Saving must finish ListasActivity with result code 100 and store exactly one list.
        fillDialog("Mi lista", M3U);
        assertTrue(lists.isFinishing());
        assertEquals(100, shadowOf(lists).getResultCode());
        assertEquals(1, DatabaseHelper.getInstance(activity).getLists().size());

        // The result is handed back to MainActivity by hand, because each activity here is built
        // separately.
        shadowOf(activity).receiveResult(request, 100, shadowOf(lists).getResultIntent());
        ChannelAdapter channels = listShown(activity, 8);
        assertEquals("Mi lista", activity.getSupportActionBar().getTitle());
        // Row 0 is the group header, so the first channel sits at adapter position 1.
        assertEquals("Noticias", ((HeaderItem) channels.items.get(0)).title);
        RecyclerView rv = activity.findViewById(R.id.rvLista);
        assertTrue(TestHost.idleUntil(() -> rv.findViewHolderForAdapterPosition(1) != null));
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://m3u-host.example/live/noticias.m3u8", player.getStringExtra("url"));
        assertEquals("Noticias 24", player.getStringExtra("nombre"));

        PlayerActivity playing = PlayerTest.play(player);
        playing.toggleChannels();
        RecyclerView panel = playing.findViewById(R.id.rv);
        assertTrue(TestHost.idleUntil(() -> panel.findViewHolderForAdapterPosition(3) != null));
        // A favourite is toggled once from the player's channel panel and once from the main list.
        // Both must be stored under the id of the list carried in the "lista" extra of the result
        // intent.
        panel.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.btnFavoritos).performClick();
        rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btnFavoritos).performClick();
        assertEquals(Arrays.asList("Deportes M3U", "Noticias 24"), DatabaseHelper.getInstance(activity).getFavoriteIds(((Lista) shadowOf(lists).getResultIntent().getParcelableExtra("lista")).id));
    }

    @Test
    public void defaultListOpensAtStartAndCanBeDeleted() throws Exception {
        // A list and one favourite are written straight to the database, so ListasActivity shows
        // that list as its only row.
        Lista saved = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).addList("Mi lista", M3U);
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).addFavorite(saved.id, "Musica Hits");
        ListasActivity lists = Robolectric.buildActivity(ListasActivity.class).setup().get();
        RecyclerView rv = lists.findViewById(R.id.rvListas);
        assertTrue(TestHost.idleUntil(() -> rv.findViewHolderForAdapterPosition(0) != null));
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.radioButton).performClick();
        assertTrue(DatabaseHelper.getInstance(lists).getLists().get(0).isDefault);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clicking the radio button made the list the default, so a fresh MainActivity opens it at
        // start. It shows 9 rows instead of 8: the extra row is the Favoritos header, with the
        // favourite moved under it.
        ChannelAdapter channels = listShown(activity, 9);
        assertEquals("Favoritos", ((HeaderItem) channels.items.get(0)).title);
        assertEquals("Musica Hits", ((MediaItem) channels.items.get(1)).imageUrl);
        assertEquals(saved.id, channels.listId);

        // A long press as a finger gives it: down, held past the long-press time, up.
        View row = rv.findViewHolderForAdapterPosition(0).itemView;
        // MotionEvent.obtain takes (downTime, eventTime, action, x, y, metaState). One second of
        // looper time between down and up lets the long-press callback the view posted fire.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The long press must open the options dialog, not behave as the tap that finishes with a
        // result.
        assertFalse(lists.isFinishing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Delete (the negative button) is enabled for a saved list. The main-list test expects it
        // disabled.
        assertTrue(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Delete must remove the list from both the database and the shown adapter.
        assertTrue(DatabaseHelper.getInstance(lists).getLists().isEmpty());
        assertEquals(0, rv.getAdapter().getItemCount());
    }

    @Test
    public void mainListIsProtectedAndTappingReturnsIt() throws Exception {
        // These "pref" entries make ListasActivity put the server's main list at row 0, ahead of
        // the saved list "Otra".
        RuntimeEnvironment.getApplication().getSharedPreferences("pref", 0).edit().putBoolean("ok", true)
                .putBoolean("listaPrincipal", true).putString("url", "http://m3u-main.example/lista.m3u").commit();
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).addList("Otra", M3U);
        ListasActivity lists = Robolectric.buildActivity(ListasActivity.class).setup().get();
        RecyclerView rv = lists.findViewById(R.id.rvListas);
        assertTrue(TestHost.idleUntil(() -> rv.findViewHolderForAdapterPosition(1) != null));
        assertEquals("Lista principal", ((TextView) rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textView1)).getText().toString());
        rv.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        // The main list cannot be deleted. Pressing the positive button instead must check its
        // radio button and uncheck the saved list's.
        assertFalse(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(((android.widget.RadioButton) rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.radioButton)).isChecked());
        assertFalse(((android.widget.RadioButton) rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.radioButton)).isChecked());

        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Tapping the main list returns a Lista whose id is "0".
        assertEquals("0", ((Lista) shadowOf(lists).getResultIntent().getParcelableExtra("lista")).id);
    }

    @Test
    public void m3uLinkFromOutsideAsksTitleThenShowsTheList() throws Exception {
        // An ACTION_VIEW intent with the playlist URI makes MainActivity open the title dialog
        // with the URL already in the second box.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(M3U));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, view).setup().get();
        assertEquals(M3U, editTexts(boxesDialog().getWindow().getDecorView(), new ArrayList<EditText>()).get(1).getText().toString());
        fillDialog("Externa", M3U);
        Lista saved = DatabaseHelper.getInstance(activity).getLists().get(0);
        assertEquals("Externa", saved.name);
        assertEquals(saved.id, listShown(activity, 8).listId);
        assertEquals("Externa", activity.getSupportActionBar().getTitle());

        // A link to the server's main list unlocks it and shows TV.
        assertTrue(TestHost.idleUntil(() -> ThemeHelper.prefs.contains("url")));
        String main = ThemeHelper.prefs.getString("url", "");
        assertEquals("http://m3u-main.example/lista.m3u", main);
        MainActivity unlocked = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(main))).setup().get();
        // Opening the main list's own link asks no title, sets "ok" and shows the "TV" title.
        assertEquals(null, boxesDialog());
        assertTrue(ThemeHelper.prefs.getBoolean("ok", false));
        assertEquals("TV", unlocked.getSupportActionBar().getTitle());
    }

    @Test
    public void m3uRules() {
        // Traced: group-title keeps its quoted comma ("A, B") and the title keeps its own comma
        // ("Uno, el primero"). The blank line and #EXTVLCOPT line are skipped. "Tres" is a
        // favourite, so it moves to the top under a Favoritos header, while header C still
        // follows. The result is 6 items, against 5 with no favourites.
        String body = "#EXTM3U\n#EXTINF:-1 tvg-logo=\"http://l/a.png\" group-title=\"A, B\",Uno, el primero\nhttp://h/1\n\n"
                + "#EXTINF:-1 group-title=\"A, B\",Dos\nhttp://h/2\n#EXTINF:-1 tvg-logo=\"\" group-title=\"C\",Tres\n#EXTVLCOPT:x\nhttp://h/3\n";
        List<Object> items = ListaFragment.parseM3u(body, Arrays.asList("Tres"));
        assertEquals(6, items.size());
        assertEquals("Favoritos", ((HeaderItem) items.get(0)).title);
        MediaItem favourite = (MediaItem) items.get(1);
        assertEquals("Tres", favourite.imageUrl);
        assertEquals("http://h/3", favourite.name);
        assertTrue(favourite.favorite);
        assertEquals("A, B", ((HeaderItem) items.get(2)).title);
        assertEquals("Uno, el primero", ((MediaItem) items.get(3)).imageUrl);
        assertEquals("http://l/a.png", ((MediaItem) items.get(3)).backdropUrl);
        assertEquals("http://h/2", ((MediaItem) items.get(4)).name);
        assertEquals("C", ((HeaderItem) items.get(5)).title);
        // A body that is not M3U yields an empty list.
        assertTrue(ListaFragment.parseM3u("<html>no</html>", new ArrayList<String>()).isEmpty());

        // The tvg-logo quote is never closed, yet "Dos" is still read as the fourth item and its
        // backdropUrl is empty.
        List<Object> unclosed = ListaFragment.parseM3u("#EXTINF:-1 group-title=\"A\",Uno\nhttp://h/1\n#EXTINF:-1 tvg-logo=\"http://l/b.png,Dos\nhttp://h/2\n", new ArrayList<String>());
        assertEquals(4, unclosed.size());
        assertEquals("Dos", ((MediaItem) unclosed.get(3)).imageUrl);
        assertEquals("", ((MediaItem) unclosed.get(3)).backdropUrl);
    }

    @Test
    public void unreadableListSaysSo() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The list's URL cannot be read. The error view may not exist until loading fails, so the
        // wait checks both that it exists and that it is visible.
        activity.showLista(new Lista("9", "Rota", "http://m3u-host.example/falta.m3u", false));
        assertTrue(TestHost.idleUntil(() -> activity.findViewById(R.id.textErrorLista) != null
                && activity.findViewById(R.id.textErrorLista).getVisibility() == View.VISIBLE));
        TextView error = activity.findViewById(R.id.textErrorLista);
        assertEquals("No se pudo leer la lista", error.getText().toString());
    }
}
