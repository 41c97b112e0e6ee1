/*
 * Answers the JavaScript call getAlbums with a list of image albums built from the MediaStore
 * images table. queryAlbums runs the query on the IO dispatcher and turns each bucket into an
 * Album, taking its asset from one row through getAlbumFromCursor. It then returns to the main
 * dispatcher to serialise the list and resolve the promise. Before Android Q the database groups
 * the rows by bucket and counts them; from Q on, every image row is read and the counting is done
 * in a map.
 */
package com.lanrovan.app.cupidgallery

import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CupidGalleryModule(val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  companion object {
    const val TAG = "CupidGalleryModule"
    const val REACT_CLASS = "CupidGalleryModule"
  }

  /**
   * Reads the cursor's current row. The count column exists only before Q, because queryAlbums
   * adds it to the projection there; on later versions each album starts at 1.
   */
  private fun getAlbumFromCursor(cursor: Cursor): Album {
    val mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE))
    val path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA))
    val uri = Uri.parse("file://${path}").toString()
    val fileSize = cursor.getDouble(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE))
    val orientation = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION))
    val width = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH))
    val height = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT))
    val timestamp = cursor.getDouble(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED))
    val asset =
      MediaAsset(
        uri,
        mimeType,
        fileSize,
        width,
        height,
        orientation,
        timestamp
      )
    // The bucket id is read as an int and stored as a string. The title falls back to unknown when
    // it is null.
    val albumId = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID))
    val albumTitle = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)) ?: "unknown"
    val count = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      cursor.getInt(cursor.getColumnIndexOrThrow("count"))
    } else {
      1
    }
    return Album(
      albumId.toString(),
      albumTitle,
      count,
      asset
    )
  }

  override fun getName(): String = REACT_CLASS

  @ReactMethod
  fun getAlbums(promise: Promise) {
    // The returned Job is dropped, so the result reaches JavaScript only through the promise.
    queryAlbums(promise)
  }

  /**
   * The list is filled inside withContext on IO, and the code after that block runs on Main.
   */
  fun queryAlbums(promise: Promise): Job = CoroutineScope(Dispatchers.Main).launch {
    val albums: ArrayList<Album> = arrayListOf()
    withContext(Dispatchers.IO) {
      val externalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
      val cols = mutableListOf<String>(
        MediaStore.Images.Media.MIME_TYPE,
        MediaStore.Images.Media.DATA,
        MediaStore.Images.Media.SIZE,
        MediaStore.Images.Media.WIDTH,
        MediaStore.Images.Media.HEIGHT,
        MediaStore.Images.Media.ORIENTATION,
        MediaStore.Images.Media.BUCKET_ID,
        MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
        MediaStore.Images.Media.DATE_ADDED,
        MediaStore.Images.Media.DISPLAY_NAME,
      )
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        // The alias count is the column name that getAlbumFromCursor reads.
        cols.add("count(*) as count")
      }
      // Before Q the selection smuggles in a GROUP BY so each bucket comes back as one row with its count
      val cursor =
        context.contentResolver.query(
          externalUri,
          cols.toTypedArray(),
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) null else " 1) GROUP BY (bucket_id",
          null,
          if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.Images.Media._ID + " DESC"
          else "count DESC, _id DESC"
        )
      // A null cursor leaves the list empty, so the promise resolves with an empty array.
      if (cursor != null) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          // Rows arrive newest _ID first, so the first row of each bucket supplies the album's
          // asset and each later row only raises its count. For example, a bucket with rows _ID 9,
          // 5 and 2 becomes one album with the asset of row 9 and a count of 3.
          val albumMap = HashMap<String, Album>()
          while (cursor.moveToNext()) {
            val albumId =
              cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID))
            if (albumMap.containsKey(albumId)) {
              albumMap[albumId]?.incrementCount()
              continue
            }
            val album = getAlbumFromCursor(cursor)
            albumMap[albumId] = album
          }
          // HashMap iteration order is not defined, which is why the list is sorted by count
          // afterwards.
          for (kv in albumMap) {
            albums.add(kv.value)
          }

          if (albums.size > 1) {
              albums.sortWith(AlbumCountComparator())
          }
        } else {
          // Here each row is already one bucket, ordered by count and then _id, so rows are added
          // in the order they arrive.
          while (cursor.moveToNext()) {
            val album = getAlbumFromCursor(cursor)
            albums.add(album)
          }
        }
        cursor.close()
      }
    }
    // This runs after withContext returns, on the main dispatcher.
    val arr = Arguments.createArray()
    for (album in albums) {
      arr.pushMap(album.toMap())
    }
    promise.resolve(arr)
  }
}
