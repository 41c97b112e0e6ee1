/*
 * Holds one photo album as it crosses the React Native bridge: an id, a title, an image count and
 * one MediaAsset that stands for the album. fromReadableMap and toMap use the same keys (id,
 * title, count, asset), so a map written by toMap reads back into an equal Album.
 */
package com.lanrovan.app.cupidgallery

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap

class Album(
  val albumId: String,
  private val title: String,
  count: Int,
  private val asset: MediaAsset
) {
  /**
   * Only incrementCount changes it after construction. The module starts each bucket at 1 on
   * Android Q and later and raises it for each further image.
   */
  var count: Int = count
    private set

  companion object {
    fun fromReadableMap(map: ReadableMap): Album  {
      // A map without an asset entry is rejected with an Error before any other key is read.
      if (!map.hasKey("asset")) {
        throw Error("Invalid Asset")
      }
      // Null strings fall back to placeholder texts rather than failing.
      val albumId = map.getString("id") ?: "INVALID_ID"
      val title = map.getString("title") ?: "INVALID_TITLE"
      val count = map.getInt("count")
      val assetReadable = map.getMap("asset") as ReadableMap
      val asset = MediaAsset.fromReadableMap(assetReadable)
      return Album(
        albumId,
        title,
        count,
        asset,
      )
    }
  }

  fun toMap(): WritableMap {
    val map = Arguments.createMap()
    map.putString("id", albumId)
    map.putString("title", title)
    map.putInt("count", count)
    map.putMap("asset", asset.toMap())
    return map
  }

  fun incrementCount() {
    count++
  }

  /**
   * count is part of equality, so two equal Albums stop being equal once one of them is
   * incremented.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is Album) return false

    if (albumId != other.albumId) return false
    if (title != other.title) return false
    if (count != other.count) return false
    if (asset != other.asset) return false

    return true
  }

  /**
   * count is mixed into the hash as well, so the hash changes after incrementCount.
   */
  override fun hashCode(): Int {
    var result = albumId.hashCode()
    result = 31 * result + title.hashCode()
    result = 31 * result + count
    result = 31 * result + asset.hashCode()
    return result
  }

  override fun toString(): String {
    return "Album(id=$albumId, title=$title, count=$count, asset=$asset)"
  }
}
