// Stand-in for React Native's bridge (com.facebook.react.bridge): modules, contexts, promises and the
// maps and arrays that cross to JS. Only the members that the app's files call or override are here;
// maps and arrays are plain Java collections that keep what is put. See README.md.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.uimanager.events.RCTEventEmitter

interface NativeModule {
  fun getName(): String
}

/**
 * The constructor's context is not kept here, unlike React Native's class, which returns it from
 * getReactApplicationContext.
 */
abstract class ReactContextBaseJavaModule(reactContext: ReactApplicationContext) : NativeModule

/** Marks a module method that JS may call. */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod

/**
 * Only resolve is declared here; React Native's Promise also has reject.
 */
interface Promise {
  fun resolve(value: Any?)
}

open class ReactContext(base: Context) : ContextWrapper(base) {
  /** The JS module of the given interface; here JS is reached only through RCTEventEmitter. */
  open fun <T> getJSModule(moduleInterface: Class<T>): T =
    throw IllegalStateException("no JS module ${moduleInterface.name}")
}

/** The app's context, with the emitter through which the host receives events from views. */
class ReactApplicationContext(base: Context, private val eventEmitter: RCTEventEmitter) :
  ReactContext(base) {
  /**
   * Whatever interface is asked for, the one emitter is cast to it, so asking for any other JS
   * module fails with a ClassCastException, where React Native returns that module.
   */
  override fun <T> getJSModule(moduleInterface: Class<T>): T = moduleInterface.cast(eventEmitter)
}

interface ReadableMap {
  fun hasKey(name: String): Boolean
  fun getString(name: String): String?
  fun getInt(name: String): Int
  fun getDouble(name: String): Double
  fun getMap(name: String): ReadableMap?
}

interface WritableMap : ReadableMap {
  fun putString(key: String, value: String?)
  fun putInt(key: String, value: Int)
  fun putDouble(key: String, value: Double)
  fun putBoolean(key: String, value: Boolean)
  fun putMap(key: String, value: ReadableMap?)
}

interface ReadableArray {
  fun size(): Int
  fun getMap(index: Int): ReadableMap
}

interface WritableArray : ReadableArray {
  fun pushMap(map: ReadableMap?)
}

/** A map as JS sees it: numbers read back as any number type, as they do from JS. */
class JavaMap(private val map: MutableMap<String, Any?> = LinkedHashMap()) :
  WritableMap, Map<String, Any?> by map {
  override fun hasKey(name: String) = map.containsKey(name)
  override fun getString(name: String) = map[name] as String?
  override fun getInt(name: String) = (map[name] as Number).toInt()
  override fun getDouble(name: String) = (map[name] as Number).toDouble()
  override fun getMap(name: String) = map[name] as ReadableMap?
  override fun putString(key: String, value: String?) { map[key] = value }
  override fun putInt(key: String, value: Int) { map[key] = value }
  override fun putDouble(key: String, value: Double) { map[key] = value }
  override fun putBoolean(key: String, value: Boolean) { map[key] = value }
  override fun putMap(key: String, value: ReadableMap?) { map[key] = value }
  override fun toString() = map.toString()
}

class JavaArray(private val values: MutableList<Any?> = ArrayList()) : WritableArray {
  override fun size() = values.size
  override fun getMap(index: Int) = values[index] as ReadableMap
  override fun pushMap(map: ReadableMap?) { values.add(map) }
  override fun toString() = values.toString()
}

object Arguments {
  fun createMap(): WritableMap = JavaMap()
  fun createArray(): WritableArray = JavaArray()
}
