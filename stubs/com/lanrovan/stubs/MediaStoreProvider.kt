// Stand-in for the device's MediaStore provider (content://media), which no provider answers under
// Robolectric: a plain ContentProvider over a real SQLite table of files with the columns that the
// gallery reads. As on a device, the images and video URIs hold their own media type and the file
// URI holds both. Tests and the example register it for the authority "media"; see README.md.
package com.lanrovan.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri
import android.provider.MediaStore.Files.FileColumns

class MediaStoreProvider : ContentProvider() {
  private lateinit var db: SQLiteDatabase

  /** content://media/external/images/… or /video/…; null for the file URI. */
  private fun mediaType(uri: Uri) =
    mapOf("images" to FileColumns.MEDIA_TYPE_IMAGE, "video" to FileColumns.MEDIA_TYPE_VIDEO)[uri.pathSegments[1]]

  override fun onCreate(): Boolean {
    db = SQLiteDatabase.create(null)
    db.execSQL(
      "CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, mime_type TEXT, " +
        "media_type INTEGER, _size INTEGER, width INTEGER, height INTEGER, orientation INTEGER, " +
        "bucket_id INTEGER, bucket_display_name TEXT, date_added INTEGER, _display_name TEXT)"
    )
    return true
  }

  override fun query(
    uri: Uri,
    projection: Array<String>?,
    selection: String?,
    selectionArgs: Array<String>?,
    sortOrder: String?,
  ): Cursor = SQLiteQueryBuilder().apply {
    tables = "files"
    // Only the second path segment is read, so an item URI, like the one insert returns, lists
    // every row of that type, where MediaStore gives only that row.
    mediaType(uri)?.let { appendWhere("media_type = $it") }
  }.query(db, projection, selection, selectionArgs, null, null, sortOrder)

  override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(
    uri, db.insertOrThrow("files", null, ContentValues(values).apply { put("media_type", mediaType(uri)) })
  )

  override fun getType(uri: Uri): String? = null

  /**
   * Neither this nor delete changes any row, unlike MediaStore.
   */
  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
}
