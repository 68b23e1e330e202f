/*
 * Keeps browsing history and bookmarks in one SQLite table, tbl_hisbook, where bookmark is 0 for
 * history and 1 for a bookmark. The key (url, bookmark) allows the same URL once in each role. A
 * single shared instance serves all callers. addHistory skips a URL already stored with the same
 * flag, getHistory and clearHistory touch only the 0 rows, and removeHistory deletes a URL under
 * both flags. A version change drops and recreates the table, losing every row.
 */
package am.video.alldownloader.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import am.video.alldownloader.model.Option;

import java.util.ArrayList;

public class HistoryDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "HisBook.db";
    private static final int DATABASE_VERSION = 1;
    private static HistoryDatabase sInstance;

    private HistoryDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so only one instance is ever built. Only the first Context passed is used, and
     * later ones are ignored.
     */
    public static synchronized HistoryDatabase getInstance(Context c) {
        if (sInstance == null)
            sInstance = new HistoryDatabase(c);

        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String query = "CREATE TABLE IF NOT EXISTS tbl_hisbook (" +
                "title TEXT, " +
                "url TEXT NOT NULL, " +
                "bookmark INTEGER NOT NULL, " +
                "PRIMARY KEY (url, bookmark)" +
                ");";

        db.execSQL(query);
    }

    public ArrayList<Option> getHistory() {
        // With SELECT *, column 0 is title and column 1 is url, following the order in CREATE
        // TABLE.
        String query = "SELECT * FROM tbl_hisbook WHERE bookmark=0";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cur = db.rawQuery(query, null);
        ArrayList<Option> hisBookList = new ArrayList<>();

        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            String title = cur.getString(0);
            String url = cur.getString(1);
            hisBookList.add(new Option(title, url, 0));
            cur.moveToNext();
        }

        cur.close();
        return hisBookList;
    }

    /**
     * Returns -1 when the URL already exists with the same flag. Otherwise it returns the value
     * from insert, which is also -1 if the insert fails.
     */
    public long addHistory(Option history) {
        String query = "SELECT * ";
        if (history.isBookmark())
            query += " FROM tbl_hisbook WHERE url=? and bookmark='1'";
        else
            query += " FROM tbl_hisbook WHERE url=? and bookmark='0'";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(history.getUrl())});

        if (cursor.getCount() > 0) {//already Existed
            cursor.close();
            return -1;
        }
        cursor.close();
        db = this.getWritableDatabase();
        // Saving history
        ContentValues values = new ContentValues();
        values.put("title", history.getName());
        values.put("url", history.getUrl());
        if (history.isBookmark())
            values.put("bookmark", 1);
        else
            values.put("bookmark", 0);

        return db.insert("tbl_hisbook", null, values);
    }

    public boolean removeHistory(Option history) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Matches on url alone, so it removes both the history row and the bookmark row for that
        // address.
        return db.delete("tbl_hisbook", "url=?", new String[]{history.getUrl()}) > 0;
    }

    public int clearHistory() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes only history rows, keeps bookmarks, and returns the number of rows removed.
        return db.delete("tbl_hisbook", "bookmark=?", new String[]{"0"});
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS tbl_hisbook");
        onCreate(db);
    }
}
