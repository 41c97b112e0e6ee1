// Stand-in for React Native's RCTEventEmitter (com.facebook.react.uimanager.events): the JS module
// that receives view events. The host hands one to ReactApplicationContext; see README.md.
package com.facebook.react.uimanager.events

import com.facebook.react.bridge.WritableMap

interface RCTEventEmitter {
  fun receiveEvent(targetTag: Int, eventName: String, event: WritableMap?)
}
