/*
 * Registers the library with React Native: one CupidGalleryModule bound to the application context
 * for the album query, and one CupidGalleryViewManager for the gallery view. Each call creates new
 * instances.
 */
package com.lanrovan.app.cupidgallery

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class CupidGalleryPackage : ReactPackage {
  override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> {
    return listOf(CupidGalleryModule(context))
  }

  override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> {
    return listOf(CupidGalleryViewManager())
  }
}
