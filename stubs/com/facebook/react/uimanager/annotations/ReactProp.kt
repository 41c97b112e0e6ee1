// Stand-in for React Native's @ReactProp (com.facebook.react.uimanager.annotations); see README.md.
package com.facebook.react.uimanager.annotations

/** Marks a view manager's setter for the JS prop of the given name. */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactProp(val name: String)
