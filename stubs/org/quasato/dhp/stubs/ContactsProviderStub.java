// Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric
// lacks: data rows kept in a SQLite table; query applies the selection for real, insert adds a row.
package org.quasato.dhp.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class ContactsProviderStub extends ContentProvider {
  private SQLiteDatabase database;

  @Override
  public boolean onCreate() {
    database = SQLiteDatabase.create(null);
    database.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT,"
        + " data1, data2, data3, data4, data5, data6)");
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    // Ignores the uri and always reads the data table; the real provider routes queries by URI.
    return database.query("data", projection, selection, selectionArgs, null, null, sortOrder);
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return ContentUris.withAppendedId(uri, database.insert("data", null, values));
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    // Removes nothing, unlike the real provider, which deletes matching rows.
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }
}
