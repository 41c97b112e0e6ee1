/*
 * Stores a crop rectangle as an origin plus a size. It converts to and from React Native maps, and
 * to an Android Rect whose right and bottom are origin plus size.
 */
package com.lanrovan.app.cupidcrop

import android.graphics.Rect
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap

class CropRect(
  private val x: Int,
  private val y: Int,
  private val width: Int,
  private val height: Int,
) {
  companion object {
    fun fromReadableMap(readableMap: ReadableMap): CropRect {
      val x = readableMap.getInt("x")
      val y = readableMap.getInt("y")
      val width = readableMap.getInt("width")
      val height = readableMap.getInt("height")
      return CropRect(x, y, width, height)
    }
  }

  fun toReadableMap(): ReadableMap {
    return Arguments.createMap().also { map ->
      map.putInt("x", x)
      map.putInt("y", y)
      map.putInt("width", width)
      map.putInt("height", height)
    }
  }

  /**
   * Example: CropRect(875, 0, 2250, 3000) becomes Rect(875, 0, 3125, 3000).
   */
  fun toRect(): Rect {
    return Rect().also { rect ->
      rect.left = this.x
      rect.top = this.y
      rect.right = this.x + this.width
      rect.bottom = this.y + this.height
    }
  }
}
