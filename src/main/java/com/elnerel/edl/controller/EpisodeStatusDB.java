/*
 * Stores one downloaded flag per episode id in a single SQLite table and answers lookups on it.
 * Writes go through an existence check that chooses between update and insert. Reads return false
 * for ids with no row. Each query method opens the database through the helper, and most close it
 * again before returning.
 */
package com.elnerel.edl.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Singleton SQLite helper that maps each episode id to a downloaded flag. Its calls are
 * synchronized, since each closes the database that another thread may be using.
 */
public class EpisodeStatusDB extends SQLiteOpenHelper {

    private static EpisodeStatusDB mEpisodeStatusDB;

    private static final String DATABASE_NAME = "podcastsDB";
    private static final int DATABASE_VERSION = 1;
    private static final String EPISODES_TABLE = "episodeTable";

    private static final String EPISODE_ID = "mId";
    private static final String EPISODE_DOWNLOADED = "isDownloaded";

    /**
     * The id is the primary key, so each episode has at most one row. The flag defaults to 0,
     * meaning not downloaded.
     */
    private static final String CREATE_TABLE_EPISODES = "CREATE TABLE "+EPISODES_TABLE+"("+EPISODE_ID+" TEXT PRIMARY KEY, "+EPISODE_DOWNLOADED+" BOOL NOT NULL DEFAULT 0 )";

    private EpisodeStatusDB(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static EpisodeStatusDB getEpisodeStatusDB(Context appContext)
    {
        if(mEpisodeStatusDB==null)
        {
            // Built on the application context, so one instance serves the whole process.
            mEpisodeStatusDB = new EpisodeStatusDB(appContext.getApplicationContext());
        }
        return mEpisodeStatusDB;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_EPISODES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        // A version change drops the table, discarding every stored flag, and recreates it empty.
        db.execSQL("DROP TABLE IF EXISTS "+ EPISODES_TABLE);
        onCreate(db);

    }

    public void closeDB() {
        // Fetching the readable database opens it if it was closed, only for it to be closed
        // again.
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        if(sqLiteDatabase != null && sqLiteDatabase.isOpen())
        {
            sqLiteDatabase.close();

        }
    }

    /**
     * The nested calls to isInDB and updateEpisodeDownloadStat re-enter this object's monitor,
     * which Java allows. This means the check and the write run under one lock.
     */
    public synchronized void saveEpisodeDownloadStat(String id, boolean isDownloaded)
    {
        if(this.isInDB(id))
        {
            updateEpisodeDownloadStat(id, isDownloaded);
        }
        else
        {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(EPISODE_ID, id);
            // ContentValues takes the boolean, and SQLite keeps it as 1 or 0.
            cv.put(EPISODE_DOWNLOADED, isDownloaded);
            db.insert(EPISODES_TABLE, null, cv);
            db.close();
        }
    }

    public synchronized void updateEpisodeDownloadStat(String id, boolean isDownloaded)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        String where = EPISODE_ID + "=?";
        cv.put(EPISODE_DOWNLOADED, isDownloaded);
        // An id with no row matches nothing, so this changes zero rows and inserts none.
        db.update(EPISODES_TABLE, cv, where, new String[]{String.valueOf(id)});
        db.close();
    }

    public synchronized boolean isDownloaded(String id)
    {
        boolean result = false;
        // The existence check keeps moveToFirst off an empty cursor. An id without a row reads as
        // false.
        if(isInDB(id))
        {
            SQLiteDatabase db = this.getReadableDatabase();
            String query = "SELECT " +EPISODE_DOWNLOADED +" FROM "+EPISODES_TABLE +" WHERE "+
                    EPISODE_ID+"=?";
            Cursor cur = db.rawQuery(query, new String[]{String.valueOf(id)});
            if(cur != null)
            {
                cur.moveToFirst();
                result = getBool(cur.getInt(cur.getColumnIndex(EPISODE_DOWNLOADED)));
                cur.close();
            }
            db.close();
        }
        return result;
    }



    public synchronized boolean isInDB(String fieldValue)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "Select * from " +EPISODES_TABLE +" where "+EPISODE_ID+ "=?";
        Cursor cur = db.rawQuery(query, new String[]{String.valueOf(fieldValue)});
        // Any matching row counts, and the primary key keeps that to at most one.
        boolean found = cur.getCount()==0?false:true;
        cur.close();
        return found;
    }

    /**
     * Maps the stored integer back to a boolean: 0 is false, and any other value, such as 1, is
     * true.
     */
    public boolean getBool(int x) {
        return (x == 0 ? false : true);
    }

}
