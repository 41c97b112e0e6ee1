/*
 * Holds one image and its crop state as exchanged with React Native maps. fromReadableMap builds
 * it from the incoming prop, and toMap and toCroppedAssetMap write it back for events. Width,
 * height and the crop rect are in full-resolution pixels. scaleCropRect lifts a rect from the
 * sampled bitmap into that space, and computeCropRect derives the centred default rect from width
 * and height.
 */
package com.lanrovan.app.cupidcrop

import android.graphics.Rect
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap

/**
 * Width and height are mutable because a first load with both at zero fills them in from the
 * bitmap; cropRect and rotate change as the user crops and rotates.
 */
class CropAsset(
  val path: String,
  private val uri: String,
  private val mimeType: String,
  private val fileSize: Double,
  var width: Int,
  var height: Int,
  val orientation: Int,
  var cropRect: CropRect,
  var rotate: Int,
  private val timestamp: Double,
) {
  companion object {
    fun fromReadableMap(readableMap: ReadableMap): CropAsset {
      val path = readableMap.getString("path") ?: "INVALID_PATH"
      val uri = readableMap.getString("uri") ?: "INVALID_URI"
      val mimeType = readableMap.getString("mimeType") ?: "INVALID_MIME_TYPE"
      val fileSize = readableMap.getDouble("fileSize")
      val width = readableMap.getInt("width")
      val height = readableMap.getInt("height")
      val orientation = readableMap.getInt("orientation")
      val cropRect = CropRect.fromReadableMap(readableMap.getMap("cropRect") as ReadableMap)
      val rotate = readableMap.getInt("rotate")
      val timestamp = readableMap.getDouble("timestamp")
      return CropAsset(
        path = path,
        uri = uri,
        mimeType = mimeType,
        fileSize = fileSize,
        width = width,
        height = height,
        orientation = orientation,
        cropRect = cropRect,
        rotate = rotate,
        timestamp = timestamp
      )
    }
  }

  /**
   * Multiplies every edge of a sampled-bitmap rect by sampleSize and returns it as x, y, width and
   * height; for example, rect (10, 20, 110, 220) with sampleSize 2 gives CropRect(20, 40, 200,
   * 400).
   */
  fun scaleCropRect(rect: Rect, sampleSize: Int): CropRect {
    val x = rect.left * sampleSize
    val y = rect.top * sampleSize
    val width = (rect.right - rect.left) * sampleSize
    val height = (rect.bottom - rect.top) * sampleSize
    return CropRect(x, y, width, height)
  }

  fun computeCropRect(
    aspectRatio: Double,
    orientation: Int = 0,
    rotate: Int = 0,
  ): Rect {
    // A quarter turn shows the image on its side, and the rect is fitted to the shown size.
    val turned = rotate % 180 != 0
    var orientedWidth: Int = if (turned) height else width
    var orientedHeight: Int = if (turned) width else height

    // centers the largest rect with the given aspect ratio (width / height) inside the image
    val fittedHeight = (orientedWidth / aspectRatio).toInt()
    var left = 0
    val top: Int
    if (fittedHeight <= orientedHeight) {
      top = (orientedHeight - fittedHeight) / 2
      orientedHeight = fittedHeight
    } else {
      val fittedWidth = (orientedHeight * aspectRatio).toInt()
      left = (orientedWidth - fittedWidth) / 2
      orientedWidth = fittedWidth
      top = 0
    }
    return Rect(left, top, orientedWidth + left, orientedHeight + top)
  }

  fun toCroppedAssetMap(): WritableMap {
    return Arguments.createMap().also { map ->
      map.putMap("croppedAsset", this.toMap())
    }
  }

  fun toMap(): WritableMap {
    return Arguments.createMap().also { map ->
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
    }
  }
}
