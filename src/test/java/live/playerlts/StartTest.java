/*
 * Checks MainActivity's first launch, before any list is added. It covers the welcome message, the
 * five-group drawer, the button that opens ListasActivity in add mode, and the no-network dialog
 * whose OK button finishes the activity.
 */
package live.playerlts;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        TestHost.start();
    }

    @Test
    public void startShowsDrawerAndFirstMessage() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The welcome text is set after a posted answer, so the test waits for it instead of
        // reading it at once.
        assertTrue(TestHost.idleUntil(() -> ((TextView) activity.findViewById(R.id.textView1)).getText().toString().startsWith("Bienvenido. Agrega")));

        ExpandableListView drawer = activity.findViewById(R.id.navigationmenu);
        String[] groups = {"Listas M3U", "Temas", "Configuración", "Facebook", "Privacidad"};
        // Before unlocking, the drawer has these five groups; TvTest shows eight once server
        // content is unlocked.
        assertEquals(groups.length, drawer.getExpandableListAdapter().getGroupCount());
        for (int i = 0; i < groups.length; i++) {
            assertEquals(groups[i], ((MenuGroup) drawer.getExpandableListAdapter().getGroup(i)).title);
        }

        activity.findViewById(R.id.button1).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ListasActivity.class.getName(), next.getComponent().getClassName());
        // This is the same add-mode request that TvTest.addMainList fills in to unlock content.
        assertTrue(next.getBooleanExtra("agregar", false));
    }

    @Test
    public void offlineStartSaysSoAndOkCloses() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app sees itself offline. It is set before the activity is
        // built, so setup already meets the dialog.
        shadowOf(manager).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Es necesario tener conexión a internet",
                ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the looper lets the posted dialog and finish work complete before the check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
