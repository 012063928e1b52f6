/*
 * Covers TV content after unlocking with the main list. startUnlocked and addMainList drive
 * MainActivity and ListasActivity to add the server's known list, channelsLoaded waits on the
 * static MainActivity.channelAdapter, and titles flattens its rows for comparison. Tests set
 * preferences, favourites or TestHost's served data before starting the activity. Most reloads
 * first set channelAdapter to null, so the wait only matches a newly built adapter. PlayerTest and
 * SeriesTest reuse these helpers.
 */
package live.playerlts;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.support.v4.view.MenuItemCompat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import live.playerlts.db.DatabaseHelper;
import live.playerlts.model.Lista;
import live.playerlts.model.MediaItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TvTest {

    @Before
    public void setUp() {
        TestHost.start();
    }

    /**
     * Starts the app and adds, in the lists screen, a list with one of the server's known URLs.
     */
    static MainActivity startUnlocked() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The "urls" preference appears only once the server has answered, and adding the list
        // depends on that answer.
        assertTrue(TestHost.idleUntil(() -> ThemeHelper.prefs.contains("urls")));
        activity.findViewById(R.id.button1).performClick();
        // The next started activity is the add-mode lists screen that button1 opens.
        addMainList(activity, shadowOf(activity).getNextStartedActivity());
        return activity;
    }

    /**
     * Adds the server's main list in the lists screen that the request opens, and hands its result back.
     */
    static void addMainList(MainActivity activity, Intent request) {
        ListasActivity lists = Robolectric.buildActivity(ListasActivity.class, request).setup().get();
        ListsTest.fillDialog("Principal", "http://m3u-main.example/lista.m3u");
        // Result code 100 with the lists screen's result intent is delivered back to MainActivity
        // as the answer to that request.
        shadowOf(activity).receiveResult(request, 100, shadowOf(lists).getResultIntent());
    }

    static List<String> titles(ChannelAdapter adapter) {
        List<String> titles = new ArrayList<>();
        for (Object item : adapter.items) {
            // Each MediaItem contributes its imageUrl field, and each heading contributes its
            // title prefixed with "#", so headings stand out in the expected lists.
            titles.add(item instanceof MediaItem ? ((MediaItem) item).imageUrl : "#" + ((HeaderItem) item).title);
        }
        return titles;
    }

    static ChannelAdapter channelsLoaded(int count) throws Exception {
        // The wait needs exactly count items. The returned adapter is whatever the static field
        // holds at that moment and may be replaced by a later reload.
        assertTrue(TestHost.idleUntil(() -> MainActivity.channelAdapter != null && MainActivity.channelAdapter.items.size() == count));
        return MainActivity.channelAdapter;
    }

    @Test
    public void knownUrlUnlocksServerContent() throws Exception {
        MainActivity activity = startUnlocked();
        assertTrue(ThemeHelper.prefs.getBoolean("ok", false));
        assertTrue(ThemeHelper.prefs.getBoolean("listaPrincipal", false));
        ExpandableListView drawer = activity.findViewById(R.id.navigationmenu);
        // The drawer grows to eight groups only after the unlocked content arrives.
        assertTrue(TestHost.idleUntil(() -> drawer.getExpandableListAdapter().getGroupCount() == 8));
        assertEquals("TV", ((MenuGroup) drawer.getExpandableListAdapter().getGroup(0)).title);
        assertEquals("Series", ((MenuGroup) drawer.getExpandableListAdapter().getGroup(2)).title);
        assertEquals("Todos", ((Source) drawer.getExpandableListAdapter().getChild(0, 0)).name);
        // Child 5 of the TV group is Adultos, the box
        // categoryBoxesSaveTheirListAndCollapseReloadsTv unchecks.
        assertEquals("Adultos", ((Source) drawer.getExpandableListAdapter().getChild(0, 5)).name);
        assertEquals("token=a1b2c3d4", NetUtils.authQuery);
        assertEquals(View.GONE, activity.findViewById(R.id.fab).getVisibility());
        assertEquals("TV", activity.getSupportActionBar().getTitle());
        ChannelAdapter adapter = channelsLoaded(8);
        assertEquals("Accion Plus", titles(adapter).get(0));
        // The main list unlocks content but is not stored in the lists table.
        assertTrue(DatabaseHelper.getInstance(activity).getLists().isEmpty());
        // One holder is bound for row 1 and then reused for row 0. Row 0 must show the big image
        // again, so binding has to reset that view's visibility in both directions.
        RecyclerView.ViewHolder row = adapter.createViewHolder(activity.findViewById(R.id.rv), 1);
        adapter.bindViewHolder(row, 1);
        adapter.bindViewHolder(row, 0);
        assertEquals("a recycled row shows the big image again at the top", View.VISIBLE, row.itemView.findViewById(R.id.big_image).getVisibility());
    }

    @Test
    public void failedChannelListSaysSo() throws Exception {
        // canales.tsv is removed from a copy of the data folder, so the channel list request
        // fails.
        TestHost.serve("canales.tsv", null);
        startUnlocked();
        assertTrue(TestHost.idleUntil(() -> "No se pudo cargar el contenido".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void genreOrderPutsFavouritesFirstThenGroupsAndDrawerGenreListsOne() throws Exception {
        // "ordenLista" 2 groups channels by genre, and parental mode is turned on before the app
        // starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("pref", 0).edit()
                .putString("ordenLista", "2").putBoolean("parental", true).commit();
        // The favourite for list "0" is stored before start, so the first load already has it.
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).addFavorite("0", "2");
        MainActivity activity = startUnlocked();
        // The expected 12 rows are five headings and seven channels. The favourite sits under
        // Favoritos and does not appear again in its genre.
        assertEquals(List.of("#Favoritos", "Deportes Uno", "#Noticias", "Noticias 24", "Telediario Mundial", "#Deportes", "Futbol Total",
                "#Infantil", "Canal Infantil", "#Cine", "Accion Plus", "Cine Clasico"), titles(channelsLoaded(12)));

        ExpandableListView drawer = activity.findViewById(R.id.navigationmenu);
        assertTrue(TestHost.idleUntil(() -> drawer.getExpandableListAdapter().getChildrenCount(0) == 6));
        drawer.expandGroup(0);
        // In the expanded list, flat position 0 is the group row and the children follow it, so
        // position 3 is the third child.
        drawer.performItemClick(drawer, 3, 0);
        assertEquals("TV Deportes", activity.getSupportActionBar().getTitle());
        MainActivity.channelAdapter = null;
        // The genre view is a new fragment, so the test waits for its own list to hold four rows.
        assertTrue(TestHost.idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView() != null
                && ((RecyclerView) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(R.id.rv)).getAdapter().getItemCount() == 4));
    }

    @Test
    public void categoryBoxesSaveTheirListAndCollapseReloadsTv() throws Exception {
        MainActivity activity = startUnlocked();
        channelsLoaded(8);
        ExpandableListView drawer = activity.findViewById(R.id.navigationmenu);
        GroupAdapter groups = (GroupAdapter) drawer.getExpandableListAdapter();
        CheckBox adult = groups.getChildView(0, 5, false, null, drawer).findViewById(R.id.checkBox);
        adult.setChecked(false);
        // Worked values: with box 5 off the saved string is "1-2-3-4". With every box on it is
        // empty. With boxes 2 and 5 off it is "1-3-4".
        assertEquals("1-2-3-4", ThemeHelper.prefs.getString("categorias", null));
        adult.setChecked(true);
        assertEquals("", ThemeHelper.prefs.getString("categorias", null));
        ((CheckBox) groups.getChildView(0, 2, false, null, drawer).findViewById(R.id.checkBox)).setChecked(false);
        ((CheckBox) groups.getChildView(0, 5, false, null, drawer).findViewById(R.id.checkBox)).setChecked(false);
        assertEquals("1-3-4", ThemeHelper.prefs.getString("categorias", null));

        MainActivity.channelAdapter = null;
        drawer.expandGroup(0);
        // Collapsing the TV group reloads channels with the saved categories, leaving five
        // channels.
        drawer.collapseGroup(0);
        assertEquals(List.of("Accion Plus", "Canal Infantil", "Cine Clasico", "Noticias 24", "Telediario Mundial"), titles(channelsLoaded(5)));
    }

    @Test
    public void viewButtonSwitchesListAndTable() throws Exception {
        MainActivity activity = startUnlocked();
        channelsLoaded(8);
        // An M3U list, then the main list added again: one set of the server's groups, and the view
        // button redraws TV.
        ExpandableListView drawer = activity.findViewById(R.id.navigationmenu);
        assertTrue(TestHost.idleUntil(() -> drawer.getExpandableListAdapter().getGroupCount() == 8));
        // Opening an M3U list and then adding the main list again must not add a second set of
        // server groups.
        activity.showLista(new Lista("9", "Otra", ListsTest.M3U, false));
        addMainList(activity, new Intent(activity, ListasActivity.class).putExtra("agregar", true));
        // Nothing on screen signals when this settles, so the looper just runs for half a second.
        TestHost.idleFor(500);
        assertEquals(8, drawer.getExpandableListAdapter().getGroupCount());
        ThemeHelper.ViewMode before = ThemeHelper.viewMode;
        shadowOf(activity).clickMenuItem(R.id.action_vista);
        assertTrue(ThemeHelper.viewMode != before);
        // The view button flips the mode and saves "lista" or "tabla", whichever is now active.
        assertEquals(ThemeHelper.viewMode == ThemeHelper.ViewMode.LIST ? "lista" : "tabla", ThemeHelper.prefs.getString("modo", ""));
        assertEquals("TV", activity.getSupportActionBar().getTitle());
        MainActivity.channelAdapter = null;
        // The redraw builds a new adapter, which this wait sees because the old one was cleared.
        channelsLoaded(8);
    }

    @Test
    public void searchFiltersByNameAndEmptyQueryRestores() throws Exception {
        MainActivity activity = startUnlocked();
        ChannelAdapter adapter = channelsLoaded(8);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.action_search));
        // The match ignores case: "NOTI" finds "Noticias 24".
        search.setQuery("NOTI", true);
        assertEquals(List.of("Noticias 24"), titles(adapter));
        search.setQuery("", false);
        assertEquals(8, adapter.items.size());
        // An empty query restores all eight rows and clears the filtering flag.
        assertFalse(adapter.filtering);
    }

    @Test
    public void heartTogglesFavouriteAndItComesFirstNextTime() throws Exception {
        MainActivity activity = startUnlocked();
        ChannelAdapter adapter = channelsLoaded(8);
        RecyclerView rv = activity.findViewById(R.id.rv);
        // Row 3 must be laid out before its views can be clicked.
        assertTrue(TestHost.idleUntil(() -> rv.findViewHolderForAdapterPosition(3) != null));
        View row = rv.findViewHolderForAdapterPosition(3).itemView;
        MediaItem channel = (MediaItem) adapter.items.get(3);
        row.findViewById(R.id.btnFavoritos).performClick();
        assertTrue(channel.favorite);
        // The favourite is stored under list "0" by channel id.
        assertEquals(List.of(channel.id), DatabaseHelper.getInstance(activity).getFavoriteIds("0"));
        // A long click toggles the favourite off, both on the item and in the table.
        row.performLongClick();
        assertFalse(channel.favorite);
        assertTrue(DatabaseHelper.getInstance(activity).getFavoriteIds("0").isEmpty());
        // A second long click turns it back on, so the reload below starts with it as a favourite.
        row.performLongClick();

        MainActivity.channelAdapter = null;
        activity.showChannels();
        ChannelAdapter reloaded = channelsLoaded(8);
        // After the reload the favourite channel comes first and is marked as a favourite.
        assertEquals(channel.imageUrl, titles(reloaded).get(0));
        assertTrue(((MediaItem) reloaded.items.get(0)).favorite);
    }
}
