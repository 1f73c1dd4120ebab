/*
 * Creates and migrates the SQLite database "cyfr.db" at schema version 6. onCreate runs onUpgrade
 * from version 0, so a new install goes through every step. Each later step k runs when oldVersion
 * is below k, or when newVersion equals k.
 */
package app.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alvatro.cyfr.R;

public final class DatabaseHelper extends SQLiteOpenHelper
{
  public DatabaseHelper (Context context) {super (context, "cyfr.db", null, 6);}

  /**
   * Old version 0 makes every guard below true, so a new install gets all tables and columns in
   * one pass.
   */
  @Override
  public final void onCreate (SQLiteDatabase sqLiteDatabase) {onUpgrade (sqLiteDatabase, 0, 6);}

  @Override
  public final void onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion)
  {
    // Runs only for a new install (oldVersion 0) or a target of 1. Example: an upgrade from 3 to 6
    // skips this block and steps 2 and 3, and runs steps 4, 5 and 6.
    if (!(oldVersion > 0 && newVersion != 1))
    {
      db.execSQL ("CREATE TABLE message (_id INTEGER PRIMARY KEY AUTOINCREMENT,timestamp INTEGER, chatfrom VARCHAR, chatto VARCHAR, payload VARCHAR, status INTEGER, UNIQUE (timestamp, chatfrom, chatto));");
      db.execSQL ("CREATE TABLE conversation (_id INTEGER PRIMARY KEY AUTOINCREMENT,chatfrom VARCHAR, chatto VARCHAR, last_updated INTEGER, last_message VARCHAR, status INTEGER, UNIQUE (chatfrom, chatto));");
      db.execSQL ("CREATE TABLE translation (_id INTEGER PRIMARY KEY AUTOINCREMENT,short VARCHAR, expanded VARCHAR, used_at INTEGER, used_count INTEGER DEFAULT 0, expand_count INTEGER DEFAULT 0, hash INTEGER, UNIQUE (short, expanded));");
      db.execSQL ("CREATE UNIQUE INDEX DictionaryItem_Shorthand_Idx ON translation(short, expanded);");
    }

    if (!(oldVersion >= 2 && newVersion != 2))
      db.execSQL ("ALTER TABLE conversation ADD COLUMN type VARCHAR DEFAULT 'chat';");

    if (!(oldVersion >= 3 && newVersion != 3))
      db.execSQL ("ALTER TABLE conversation ADD COLUMN display_name VARCHAR;");

    if (!(oldVersion >= 4 && newVersion != 4))
    {
      db.execSQL ("CREATE TABLE responses (_id INTEGER PRIMARY KEY AUTOINCREMENT,response VARCHAR, timestamp INTEGER, UNIQUE (response));");

      // Seeds the canned responses from a string array. Each text is bound as a parameter, while
      // the timestamp number is concatenated into the SQL. INSERT OR IGNORE with UNIQUE(response)
      // drops duplicates in the array.
      String[] responses = MainApplication.getAppResources ().getStringArray (R.array.responses);

      for (String str : responses)
        db.execSQL ("INSERT OR IGNORE INTO responses (response, timestamp) VALUES (?, " + (new UtcTime (this, "UTC")).toMillis (false) + ");", new Object[] {str});
    }

    if (!(oldVersion >= 5 && newVersion != 5))
      db.execSQL ("CREATE TABLE wishlist (_id INTEGER PRIMARY KEY AUTOINCREMENT,serverid VARCHAR UNIQUE, title VARCHAR, recipient VARCHAR, occasion VARCHAR, reminder INTEGER, onoff INTEGER DEFAULT 0);");

    // The members column is the last step; a version 7 would need another guarded block here and a
    // version bump in the constructor.
    if (!(oldVersion >= 6 && newVersion != 6))
      db.execSQL ("ALTER TABLE conversation ADD COLUMN members VARCHAR;");
  }
}
