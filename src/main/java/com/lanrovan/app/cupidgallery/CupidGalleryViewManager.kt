/*
 * Makes CupidGalleryView available to JavaScript under that name. It forwards the album, mediaType
 * and selectedAssets props to the view. It also declares the bubbling events the view may send,
 * mapping each native top-prefixed name to the on-prefixed handler prop in JavaScript.
 */
package com.lanrovan.app.cupidgallery

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class CupidGalleryViewManager : SimpleViewManager<CupidGalleryView>() {
  override fun getName(): String =  REACT_CLASS

  override fun createViewInstance(themedReactContext: ThemedReactContext): CupidGalleryView {
        return CupidGalleryView(themedReactContext)
  }

  override fun getExportedCustomBubblingEventTypeConstants(): MutableMap<String, Any>? {
    // Starts from the parent's event map when one exists, so that map's entries are kept and these
    // five are added on top.
    return (super.getExportedCustomBubblingEventTypeConstants() ?: mutableMapOf()).apply {
      put(
        "topSelectAsset",
        MapBuilder.of(
          "phasedRegistrationNames",
          mapOf("bubbled" to "onSelectAsset")
        )
      )
      put(
        "topExternalPanResponderStart",
        MapBuilder.of(
          "phasedRegistrationNames",
          mapOf("bubbled" to "onExternalPanResponderStart")
        )
      )
      put(
        "topExternalPanResponderMove",
        MapBuilder.of(
          "phasedRegistrationNames",
          mapOf("bubbled" to "onExternalPanResponderMove")
        )
      )
      put(
        "topExternalPanResponderEnd",
        MapBuilder.of(
          "phasedRegistrationNames",
          mapOf("bubbled" to "onExternalPanResponderEnd")
        )
      )
      // For example, a native topPullToDown event is delivered to the component's onPullToDown
      // prop.
      put(
        "topPullToDown",
        MapBuilder.of(
          "phasedRegistrationNames",
          mapOf("bubbled" to "onPullToDown")
        )
      )
    }
  }

  @ReactProp(name = "album")
  fun setAlbum(view: CupidGalleryView, album: ReadableMap?) {
    // album is null when the prop is cleared, and it is passed on unchanged.
    view.setAlbum(album)
  }

  @ReactProp(name = "mediaType")
  fun setMediaType(view: CupidGalleryView, mediaType: String) {
    view.setMediaType(mediaType)
  }

  @ReactProp(name = "selectedAssets")
  fun setSelectedAssets(view: CupidGalleryView, selectedAssets: ReadableArray) {
    // The JavaScript prop selectedAssets is handed to the view's method that takes the array as
    // asset paths.
    view.setSelectedAssetPaths(selectedAssets)
  }

  companion object {
    const val REACT_CLASS = "CupidGalleryView"
  }
}
