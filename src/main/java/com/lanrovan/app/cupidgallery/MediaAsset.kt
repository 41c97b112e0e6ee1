/*
 * Describes one image for both sides of the bridge: path, mime type, size, dimensions, orientation
 * and timestamp. It also holds a crop rectangle computed at construction and a rotation fixed at
 * 0. fromReadableMap reads the same keys that toMap writes, while toMap also adds uri, cropRect
 * and rotate, which are derived rather than read.
 */
package com.lanrovan.app.cupidgallery

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap

class MediaAsset(
  val path: String,
  val mimeType: String,
  val fileSize: Double,
  val width: Int,
  val height: Int,
  val orientation: Int,
  val timestamp: Double,
) {
  companion object {
    fun fromReadableMap(map: ReadableMap): MediaAsset {
      // Null strings fall back to placeholders, while numbers are read directly.
      val path = map.getString("path") ?: "INVALID_PATH"
      val mimeType = map.getString("mimeType") ?: "INVALID_MIME_TYPE"
      val fileSize = map.getDouble("fileSize")
      val width = map.getInt("width")
      val height = map.getInt("height")
      val orientation = map.getInt("orientation")
      val timestamp = map.getDouble("timestamp")
      return MediaAsset(
        path,
        mimeType,
        fileSize,
        width,
        height,
        orientation,
        timestamp
      )
    }
  }

  /**
   * Always equal to path, so toMap writes the same value under two keys.
   */
  val uri: String = path
  /**
   * computeCrop receives this during construction, before rotate below is initialised.
   */
  private val cropRect: CropRect = CropRatio.computeCrop(this)
  /**
   * rotate is always sent as 0. orientation is sent unchanged under its own key.
   */
  private val rotate: Int = 0

  fun toMap(): WritableMap {
    val map = Arguments.createMap()
    map.putString("path", path)
    map.putString("uri", uri)
    map.putString("mimeType", mimeType)
    map.putDouble("fileSize", fileSize)
    map.putInt("width", width)
    map.putInt("height", height)
    map.putMap("cropRect", cropRect.toReadableMap())
    map.putInt("rotate", rotate)
    map.putInt("orientation", orientation)
    map.putDouble("timestamp", timestamp)
    return map
  }
}
