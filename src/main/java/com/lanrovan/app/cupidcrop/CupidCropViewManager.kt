/*
 * Exposes CupidCropView to React Native under REACT_CLASS. The asset prop feeds loadAsset, three
 * numbered commands drive reset and rotation, and two native event names are mapped to JS callback
 * props.
 */
package com.lanrovan.app.cupidcrop

import android.util.Log
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class CupidCropViewManager : SimpleViewManager<CupidCropView>() {

  companion object {
    const val REACT_CLASS = "CupidCropViewManager"

    const val COMMAND_RESET = 1
    const val COMMAND_ROTATE_CLOCKWISE = 2
    const val COMMAND_ROTATE_COUNTER_CLOCKWISE = 3
  }

  override fun getName() = REACT_CLASS

  override fun getCommandsMap() = mapOf(
    "reset" to COMMAND_RESET,
    "rotateClockwise" to COMMAND_ROTATE_CLOCKWISE,
    "rotateCounterClockwise" to COMMAND_ROTATE_COUNTER_CLOCKWISE
  )

  override fun receiveCommand(view: CupidCropView, commandId: String?, args: ReadableArray?) {
    super.receiveCommand(view, commandId, args)

    // commandId is read as a number from getCommandsMap; a null id or an unknown number is only
    // logged.
    when (commandId?.toInt()) {
      COMMAND_RESET -> {
        view.resetCrop()
      }
      COMMAND_ROTATE_CLOCKWISE -> {
        view.rotateClockwise()
      }
      COMMAND_ROTATE_COUNTER_CLOCKWISE -> {
        view.rotateCounterClockwise()
      }
      else -> Log.e(REACT_CLASS, "등록되지 않은 명령")
    }
  }

  /**
   * The keys must equal the names CupidCropView passes to sendEvent; the bubbled names become the
   * JS props onCropAsset and onChangeResettable.
   */
  override fun getExportedCustomBubblingEventTypeConstants(): MutableMap<String, Any> {
    return (super.getExportedCustomBubblingEventTypeConstants() ?: mutableMapOf()).also {
      it["topCropAsset"] = MapBuilder.of(
        "phasedRegistrationNames", mapOf("bubbled" to "onCropAsset")
      )
      it["topChangeResettable"] = MapBuilder.of(
        "phasedRegistrationNames", mapOf("bubbled" to "onChangeResettable")
      )
    }
  }

  /**
   * The ThemedReactContext passed here is what lets CupidCropView cast its context to ReactContext
   * when sending events.
   */
  override fun createViewInstance(reactContext: ThemedReactContext) = CupidCropView(reactContext)

  @ReactProp(name = "asset")
  fun setAsset(view: CupidCropView, asset: ReadableMap) {
    view.loadAsset(asset)
  }
}
