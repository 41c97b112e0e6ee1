/*
 * Registers the crop UI with React Native as one view manager and no native modules, so it is
 * reached only as a view with commands and events.
 */
package com.lanrovan.app.cupidcrop

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager

class CupidCropPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext) =
    emptyList<NativeModule>()

  override fun createViewManagers(reactContext: ReactApplicationContext) =
    listOf<ViewManager<out View, out ReactShadowNode<*>>>(CupidCropViewManager())
}
