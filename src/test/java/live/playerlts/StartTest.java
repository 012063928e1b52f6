package live.playerlts;

import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        assertTrue(TestHost.idleUntil(() -> ((TextView) activity.findViewById(R.id.textView1)).getText().toString().startsWith("Bienvenido. Agrega")));

        ExpandableListView drawer = activity.findViewById(R.id.navigationmenu);
        String[] groups = {"Listas M3U", "Temas", "Configuración", "Facebook", "Privacidad"};
        assertEquals(groups.length, drawer.getExpandableListAdapter().getGroupCount());
        for (int i = 0; i < groups.length; i++) {
            assertEquals(groups[i], ((MenuGroup) drawer.getExpandableListAdapter().getGroup(i)).title);
        }

        activity.findViewById(R.id.button1).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ListasActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("agregar", false));
    }
}
