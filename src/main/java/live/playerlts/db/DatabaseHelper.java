/*
 * Keeps one SQLite helper per application context and opens the writable database as soon as it is
 * built. The public database field is shared by every method here. The listas table holds the
 * user's M3U lists, with an autoincrement id and a default flag, and favoritos holds stream ids
 * grouped by list id. Lists are read, added or made the default, and favourites are added and read
 * per list.
 */
package live.playerlts.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import live.playerlts.model.Lista;

/**
 * Favourites per list (favoritos) and the user's M3U lists (listas).
 */
public final class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Shared instance, replaced only when getInstance sees another application context.
     */
    private static DatabaseHelper instance;
    private final Context context;
    public final SQLiteDatabase database;

    public static synchronized DatabaseHelper getInstance(Context context) {
        // The comparison is by object identity, so a different application context object gets a
        // fresh helper and database handle.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        super(context, "playerlts.db", null, 1);
        this.context = context;
        // Opening here runs onCreate on first use, so both tables exist before any method touches
        // database.
        this.database = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // With no key or constraint, adding the same list and stream pair twice stores two rows,
        // and getFavoriteIds then returns that id twice.
        db.execSQL("CREATE TABLE favoritos (lista_id TEXT, stream_id TEXT)");
        // Ids come from AUTOINCREMENT, starting at 1, and a new row is not the default
        // (predeterminada 0).
        db.execSQL("CREATE TABLE listas (lista_id INTEGER PRIMARY KEY AUTOINCREMENT, nombre TEXT, url TEXT, predeterminada INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public ArrayList<Lista> getLists() {
        ArrayList<Lista> lists = new ArrayList<>();
        Cursor cursor = database.rawQuery("SELECT lista_id, nombre, url, predeterminada FROM listas", null);
        while (cursor.moveToNext()) {
            // The integer id is read back as text, and only predeterminada equal to 1 counts as
            // the default.
            lists.add(new Lista(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3) == 1));
        }
        cursor.close();
        return lists;
    }

    public Lista addList(String name, String url) {
        ContentValues values = new ContentValues();
        values.put("nombre", name);
        values.put("url", url);
        // insert returns the new row id, or -1 when the insert fails, which then becomes the
        // Lista's id "-1".
        long id = database.insert("listas", null, values);
        return new Lista(String.valueOf(id), name, url, false);
    }

    /**
     * Only the list with this id stays the default; the main list's id "0" leaves none of the saved
     * lists as default.
     */
    public void setPrimaryList(String id) {
        // One ContentValues serves both updates; the second put overwrites the value 0 with 1. The
        // first update clears every row, and the second marks only the matching id.
        ContentValues values = new ContentValues();
        values.put("predeterminada", 0);
        database.update("listas", values, null, null);
        values.put("predeterminada", 1);
        database.update("listas", values, "lista_id=?", new String[]{id});
    }

    public ArrayList<String> getFavoriteIds(String listId) {
        ArrayList<String> ids = new ArrayList<>();
        // listId is compared as text against the TEXT lista_id column, so the main list's
        // favourites are stored and found under "0".
        Cursor cursor = database.rawQuery("SELECT stream_id FROM favoritos WHERE lista_id=?", new String[]{listId});
        while (cursor.moveToNext()) {
            ids.add(cursor.getString(0));
        }
        cursor.close();
        return ids;
    }

    public void addFavorite(String listId, String streamId) {
        ContentValues values = new ContentValues();
        values.put("lista_id", listId);
        values.put("stream_id", streamId);
        database.insert("favoritos", null, values);
    }
}
