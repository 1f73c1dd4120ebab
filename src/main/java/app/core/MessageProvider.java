/*
 * Maps content URIs under the com.alvatro.cyfr authority to the five tables that DatabaseHelper
 * creates. The static block registers the patterns when the class loads. getTableName turns a
 * match code back into a table name and returns null for a URI that matches no pattern.
 */
package app.core;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class MessageProvider extends BaseContentProvider
{
  static
  {
    // Message, responses and wishlist accept both the table path and a numeric row path under the
    // same code; conversation and translation accept only the table path.
    uriMatcher.addURI ("com.alvatro.cyfr", "message", 0);
    uriMatcher.addURI ("com.alvatro.cyfr", "message/#", 0);
    uriMatcher.addURI ("com.alvatro.cyfr", "conversation", 1);
    uriMatcher.addURI ("com.alvatro.cyfr", "translation", 2);
    uriMatcher.addURI ("com.alvatro.cyfr", "responses", 3);
    uriMatcher.addURI ("com.alvatro.cyfr", "responses/#", 3);
    uriMatcher.addURI ("com.alvatro.cyfr", "wishlist", 4);
    uriMatcher.addURI ("com.alvatro.cyfr", "wishlist/#", 4);
  }

  @Override
  public boolean onCreate ()
  {
    // Until this runs, getDatabase returns null.
    databaseHelper = new DatabaseHelper (getContext ());
    return super.onCreate ();
  }

  public final SQLiteDatabase getDatabase ()
  {
    // getWritableDatabase opens the database and runs onCreate or onUpgrade the first time it is
    // called.
    SQLiteDatabase db = databaseHelper == null ? null : databaseHelper.getWritableDatabase();

    return db;
  }

  @Override
  protected final String getTableName (Uri uri)
  {
    String type = null;

    switch (uriMatcher.match (uri))
    {
      case 0:
        type = "message";
        break;
      case 1:
        type = "conversation";
        break;
      case 2:
        type = "translation";
        break;
      case 3:
        type = "responses";
        break;
      case 4:
        type = "wishlist";
        break;
    }

    return type;
  }
}
