/*
 * Opens the easy_browser.db database at schema version 3 and, on first creation, builds the one
 * bookmark table with an index on each of its title, url, last, expire and update columns.
 */
package com.lordania.web_browser;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// DatabaseHelperクラス
public class DatabaseHelper extends SQLiteOpenHelper {
    public DatabaseHelper(Context context) {
        super(context,"easy_browser.db",null,3);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // last and expire hold digit strings from the activity's date formats, and an expire of 0
        // means the bookmark never lapses; favicon is the one nullable column.
        db.execSQL("create table if not exists `bookmark` (`_id` integer primary key autoincrement, `title` text not null, `url` text not null, `last` integer not null, `expire` integer not null, `update` integer not null, `favicon` blob)");
        db.execSQL("create index if not exists `index_title` on `bookmark`(`title`)");
        db.execSQL("create index if not exists `index_url` on `bookmark`(`url`)");
        db.execSQL("create index if not exists `index_last` on `bookmark`(`last`)");
        db.execSQL("create index if not exists `index_expire` on `bookmark`(`expire`)");
        db.execSQL("create index if not exists `index_update` on `bookmark`(`update`)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
