/*
 * Carries an integer crop rectangle and turns it into a bridge map with keys x, y, width and
 * height. MediaAsset.toMap nests that map under cropRect.
 */
package com.lanrovan.app.cupidgallery

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap

class CropRect(
  private val x: Int,
  private val y: Int,
  private val width: Int,
  private val height: Int
) {
  fun toReadableMap(): ReadableMap {
    val map = Arguments.createMap()
    map.putInt("x", x)
    map.putInt("y", y)
    map.putInt("width", width)
    map.putInt("height", height)
    return map
  }
}
