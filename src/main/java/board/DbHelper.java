package board;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens a board database by name or path: kind 1 is the text history, kind 0 the saved projects.
 */
public class DbHelper extends SQLiteOpenHelper {
    public final int kind;

    public DbHelper(Context context, String path, int kind) {
        // onCreate runs only when the database is new and version stays 1, so a schema change
        // below does not reach existing databases.
        super(context, path, null, 1);
        this.kind = kind;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (kind == 1) {
            db.execSQL("create table text(text1 text, text2 text, count integer, time DEFAULT (datetime('now','localtime')))");
        } else {
            // name is the primary key, so two projects cannot share a name.
            db.execSQL("create table project(name text PRIMARY KEY, contents text, ext text)");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
