/*
 * Robolectric tests that start MainActivity, Opciones and ListasActivity with intents, drawer
 * clicks, keys and dialog buttons. They then check the next started intent, the "pref"
 * SharedPreferences, the dialogs shown, DatabaseHelper rows and FirebaseMessaging topics. start
 * builds MainActivity and returns only once the "urls" key has been saved. dialogTitled finds a
 * showing dialog by its title text. click presses a dialog button and then drains the main looper,
 * so the work that press posts runs before the assertions that follow.
 */
package live.playerlts;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import live.playerlts.db.DatabaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Before
    public void setUp() {
        // Runs before every test, so each test begins from TestHost.start.
        TestHost.start();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("pref", 0);
    }

    static MainActivity start(Intent intent) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Later assertions read prefs and dialogs, so this waits until "urls" is present rather
        // than for a fixed time.
        TestHost.idleUntil(() -> prefs().contains("urls"));
        return activity;
    }

    /**
     * Returns the first showing dialog whose appcompat alertTitle text equals title, or null when
     * none matches.
     */
    static AlertDialog dialogTitled(String title) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView view = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
            if (dialog.isShowing() && view != null && view.getText().toString().equals(title)) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs the handlers posted by the click, such as starting an
        // activity or finishing.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void serverMessageInItsVersionRangeShowsOnceWithItsLink() throws Exception {
        MainActivity activity = start(new Intent());
        // The saved set holds both list URLs; a HashSet is compared, so their order does not
        // matter.
        assertEquals(new HashSet<>(Arrays.asList("http://m3u-main.example/lista.m3u", "m3u-main.example/principal.m3u")), prefs().getStringSet("urls", null));
        AlertDialog message = dialogTitled("Bienvenido");
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // The shown message's id is stored. The second start below finds id 2 already saved and
        // shows no dialog titled "Bienvenido".
        assertEquals(2, prefs().getInt("mensaje_id", 0));
        click(message, DialogInterface.BUTTON_POSITIVE);
        assertEquals("http://app-host.example/novedades.html", shadowOf(activity).getNextStartedActivity().getDataString());

        // Clears the record of shown dialogs so dialogTitled sees only those from the next start.
        ShadowDialog.reset();
        start(new Intent());
        assertNull("shown once", dialogTitled("Bienvenido"));
    }

    @Test
    public void newerVersionAsksToUpdateAndKeepsNoApkWithoutTheAppsSignature() throws Exception {
        // The config served differs from the file on disk only in its version value, raised from
        // 2.1 to 2.2.
        TestHost.serve("config.tsv", Files.readString(Paths.get("stubs/server/data/config.tsv")).replace("version\t2.1", "version\t2.2"));

        MainActivity activity = start(new Intent());
        AlertDialog update = null;
        // Keeps the last dialog that is still showing, which is taken to be the update prompt.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            update = dialog.isShowing() ? (AlertDialog) dialog : update;
        }
        assertEquals("Necesita actualizar la aplicación para seguir usándola",
                ((TextView) update.findViewById(android.R.id.message)).getText().toString());
        click(update, DialogInterface.BUTTON_POSITIVE);
        // The download target is named from the new version, "tmp" + "2.2" + ".apk". After the
        // positive click and 1500 ms of idling, no such file exists and no activity has been
        // started.
        File apk = new File(activity.getFilesDir(), "tmp2.2.apk");
        TestHost.idleFor(1500);
        assertFalse("the stand-in's apk has no signature", apk.exists());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The negative button of the same update dialog closes the app.
        click(update, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void themeFromTheDrawerRestartsWithItsStyleAndAccent() throws Exception {
        MainActivity activity = start(new Intent());
        ExpandableListView drawer = activity.findViewById(R.id.navigationmenu);
        // With only group 1 expanded and group 0 collapsed, the flat rows are group 0 at 0, group
        // 1 at 1, then its children at 2 and 3. So position 3 is group 1's second child, theme
        // "1".
        drawer.expandGroup(1);
        drawer.performItemClick(drawer, 3, 0);
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals("1", restart.getStringExtra("tema"));
        assertTrue(activity.isFinishing());

        MainActivity themed = start(restart);
        assertEquals("1", prefs().getString("tema", ""));
        // The restart intent's "tema" extra is saved to prefs and selects the Verde style with
        // accent #66bb6a.
        assertEquals(R.style.Verde, (int) shadowOf(themed).callGetThemeResId());
        assertEquals("#66bb6a", MainActivity.accentColor);
        // accents[i] is the colour applyTheme must store in the static MainActivity.accentColor
        // for theme index i, from 0 to 11.
        String[] accents = {"#2b90d9", "#66bb6a", "#ff9800", "#42a5f5", "#26c6da", "#ec407a", "#26a69a", "#a1887f", "#ab47bc", "#fdd835", "#ef5350", "#9e9e9e"};
        for (int i = 0; i < accents.length; i++) {
            ThemeHelper.applyTheme(String.valueOf(i), Robolectric.setupActivity(ListasActivity.class));
            assertEquals(accents[i], MainActivity.accentColor);
        }
    }

    @Test
    public void settingsAreKeptAndAChangeRestartsTheApp() throws Exception {
        MainActivity activity = start(new Intent());
        ExpandableListView drawer = activity.findViewById(R.id.navigationmenu);
        // With every group collapsed, flat position 2 is group 2's header, which opens Opciones;
        // the Menu key opens it too.
        drawer.performItemClick(drawer, 2, 0);
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Opciones.class.getName(), request.getComponent().getClassName());
        activity.onKeyUp(KeyEvent.KEYCODE_MENU, null);
        assertEquals(Opciones.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        Opciones unchanged = Robolectric.buildActivity(Opciones.class).setup().get();
        unchanged.finish();
        // Closing Opciones with nothing changed gives result code 0, while a change gives 2.
        assertEquals(0, shadowOf(unchanged).getResultCode());

        Opciones settings = Robolectric.buildActivity(Opciones.class).setup().get();
        ((CheckBox) settings.findViewById(R.id.checkParental)).setChecked(true);
        ((CheckBox) settings.findViewById(R.id.checkNotificaciones)).setChecked(true);
        ((TextView) settings.findViewById(R.id.editCodigo)).setText("7");
        settings.finish();
        assertEquals(2, shadowOf(settings).getResultCode());
        assertTrue(prefs().getBoolean("parental", false));
        assertTrue(prefs().getBoolean("notificaciones_general", false));
        assertEquals("7", prefs().getString("codigo", ""));
        ((TextView) settings.findViewById(R.id.editCodigo)).setText("");
        assertFalse("an erased code leaves ChannelsFragment's default", prefs().contains("codigo"));
        // Checking notificaciones_general subscribes to the "general" topic.
        assertTrue(topics().contains("general"));

        // Delivering result 2 to MainActivity starts a new MainActivity and finishes the current
        // one.
        shadowOf(activity).receiveResult(request, 2, null);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @SuppressWarnings("unchecked")
    static Set<String> topics() throws Exception {
        // Reads FirebaseMessaging's private "topics" field by reflection to see the subscribed
        // topic names.
        Field topics = FirebaseMessaging.class.getDeclaredField("topics");
        topics.setAccessible(true);
        return (Set<String>) topics.get(FirebaseMessaging.getInstance());
    }

    @Test
    public void notificationExtrasOpenTheirChannelMovieSeriesOrMessage() throws Exception {
        // Preset before the launches so each start runs with ok, listaPrincipal and mensaje_id
        // already stored.
        prefs().edit().putBoolean("ok", true).putBoolean("listaPrincipal", true).putInt("mensaje_id", 9).commit();
        // The extra's key picks the kind of item and its value the id. msg_1 opens a channel's
        // player (extra "nombre"), msg_2 a movie ("titulo"), msg_3 a series ("nombre"), and msg_4
        // shows a dialog built from title, msg, btn, url, btn2 and url2. Waiting for msgType to
        // return to 0 waits until the launch message has been handled.
        MainActivity tv = start(new Intent().putExtra("msg_1", "6"));
        assertTrue(TestHost.idleUntil(() -> MainActivity.msgType == 0));
        Intent player = shadowOf(tv).getNextStartedActivity();
        assertEquals("Telediario Mundial", player.getStringExtra("nombre"));

        MainActivity movies = start(new Intent().putExtra("msg_2", "3"));
        assertTrue(TestHost.idleUntil(() -> MainActivity.msgType == 0));
        assertEquals("La Casa del Lago", shadowOf(movies).getNextStartedActivity().getStringExtra("titulo"));

        MainActivity series = start(new Intent().putExtra("msg_3", "2"));
        assertTrue(TestHost.idleUntil(() -> MainActivity.msgType == 0));
        assertEquals("Ciudad Oscura", shadowOf(series).getNextStartedActivity().getStringExtra("nombre"));

        MainActivity message = start(new Intent().putExtra("msg_4", "1").putExtra("title", "Aviso").putExtra("msg", "Texto")
                .putExtra("btn", "Uno").putExtra("url", "http://app-host.example/uno").putExtra("btn2", "Dos").putExtra("url2", "http://app-host.example/dos"));
        AlertDialog dialog = dialogTitled("Aviso");
        assertEquals("Uno", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The negative button carries btn2, so it opens url2.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("http://app-host.example/dos", shadowOf(message).getNextStartedActivity().getDataString());
    }

    @Test
    public void launchMessageOfAScreenLeftBeforeItsListArrivesIsDropped() throws Exception {
        prefs().edit().putBoolean("ok", true).putBoolean("listaPrincipal", true).putInt("mensaje_id", 9).commit();
        // extra, its id, the key that leaves for another screen
        String[][] launches = {{"msg_1", "6", "184"}, {"msg_2", "3", "183"}, {"msg_3", "2", "183"}};
        for (String[] launch : launches) {
            List<Runnable> held = new ArrayList<>();
            // AsyncTasks are held in a list instead of running, so the key press below switches
            // screens before the item's list has loaded.
            ShadowPausedAsyncTask.overrideExecutor(held::add);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra(launch[0], launch[1])).setup().get();
            activity.onKeyUp(Integer.parseInt(launch[2]), null);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // The normal executor is restored before the held tasks run, so tasks they start are
            // not held too.
            ShadowPausedAsyncTask.overrideExecutor(null);
            held.forEach(Runnable::run);
            assertTrue(launch[0], TestHost.idleUntil(() -> MainActivity.msgType == 0));
            // Once the screen has been left, the held launch neither starts an activity nor shows
            // a toast.
            assertNull(launch[0], shadowOf(activity).getNextStartedActivity());
            assertNull(launch[0], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void privacyFacebookBackAndRemoteKeys() throws Exception {
        MainActivity activity = TvTest.startUnlocked();
        TvTest.channelsLoaded(8);
        ExpandableListView drawer = activity.findViewById(R.id.navigationmenu);
        // Waits until the drawer has its 8 groups; the last two are taken to be the privacy entry
        // (7) and the social page link (6).
        assertTrue(TestHost.idleUntil(() -> drawer.getExpandableListAdapter().getGroupCount() == 8));
        // getPackedPositionForGroup and getFlatListPosition turn a group index into its flat row,
        // whatever groups are expanded.
        drawer.performItemClick(drawer, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(7)), 0);
        assertTrue(TestHost.idleUntil(() -> dialogTitled("Política de privacidad") != null));
        assertTrue(((TextView) dialogTitled("Política de privacidad").findViewById(android.R.id.message)).getText().toString().contains("no recoge datos"));

        drawer.performItemClick(drawer, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(6)), 0);
        assertEquals("https://www.facebook.com/000000000000000/", shadowOf(activity).getNextStartedActivity().getDataString());

        // Key 184 switches to Peliculas, and Back returns to TV rather than leaving the app. Keys
        // 185 and 183 switch to Series and back to TV.
        activity.onKeyUp(184, null);
        assertEquals("Peliculas", activity.getSupportActionBar().getTitle());
        activity.onBackPressed();
        assertEquals("TV", activity.getSupportActionBar().getTitle());
        activity.onKeyUp(185, null);
        assertEquals("Series", activity.getSupportActionBar().getTitle());
        activity.onKeyUp(183, null);
        assertEquals("TV", activity.getSupportActionBar().getTitle());

        // On the TV screen the first Back does not finish the activity, and the second one does.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void legacyFavouritesAndListsMoveIntoTheDatabaseOnce() throws Exception {
        // Legacy prefs hold favourites as a set of stream ids and lists as "name|url" strings; an
        // empty entry is included.
        prefs().edit().putStringSet("favoritos", new HashSet<>(Arrays.asList("3")))
                .putStringSet("listas", new HashSet<>(Arrays.asList("Vieja|http://m3u-host.example/lista.m3u", ""))).commit();
        MainActivity activity = start(new Intent());
        DatabaseHelper db = DatabaseHelper.getInstance(activity);
        // Legacy favourites move to the main list, id "0", and the "favoritos" pref key is
        // removed.
        assertEquals(Arrays.asList("3"), db.getFavoriteIds("0"));
        assertEquals("http://m3u-host.example/lista.m3u", db.getLists().get(0).url);
        assertFalse(prefs().contains("favoritos"));
        start(new Intent());
        // After a second start there is still one row. The empty legacy entry added no list, and
        // the move ran only once.
        assertEquals(1, db.getLists().size());
    }
}
