// Stand-in for React Native's view managers (com.facebook.react.uimanager). Only the members that the
// app's files call or override are here; see README.md.
package com.facebook.react.uimanager

import android.content.Context
import android.view.View
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableArray

interface ReactShadowNode<T : ReactShadowNode<T>>

/** Makes one kind of native view for JS; props reach the manager's @ReactProp setters. */
abstract class ViewManager<T : View, C : ReactShadowNode<*>> {
  abstract fun getName(): String

  abstract fun createViewInstance(reactContext: ThemedReactContext): T

  /** JS event names by native event name; null when the manager adds none. */
  open fun getExportedCustomBubblingEventTypeConstants(): MutableMap<String, Any>? = null

  /** Command ids by JS command name. */
  open fun getCommandsMap(): Map<String, Int>? = null

  open fun receiveCommand(view: T, commandId: String?, args: ReadableArray?) {}
}

abstract class SimpleViewManager<T : View> : ViewManager<T, Nothing>()

/** The context that views are made in; JS modules come from the app's context. */
class ThemedReactContext(
  private val reactApplicationContext: ReactApplicationContext,
  base: Context,
) : ReactContext(base) {
  override fun <T> getJSModule(moduleInterface: Class<T>): T =
    reactApplicationContext.getJSModule(moduleInterface)
}
