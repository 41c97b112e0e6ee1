/*
 * Callbacks the gallery fires: a tapped asset, the start, move and end of a pan above the grid,
 * and a pull-down from its top.
 */
package events

import com.lanrovan.app.cupidgallery.MediaAsset
import com.lanrovan.app.cupidgallery.PanEventData

/**
 * The gallery's events, as CupidGalleryView sends them to JS; the adapter reports taps through it.
 */
interface EventEmitter {
  fun selectAsset(asset: MediaAsset)

  fun externalPanResponderStart(data: PanEventData)

  fun externalPanResponderMove(data: PanEventData)

  fun externalPanResponderEnd(data: PanEventData)

  fun pullToDown()
}
