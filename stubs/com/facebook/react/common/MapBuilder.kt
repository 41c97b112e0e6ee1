// Stand-in for React Native's MapBuilder (com.facebook.react.common); see README.md.
package com.facebook.react.common

object MapBuilder {
  fun <K, V> of(key: K, value: V): MutableMap<K, V> = hashMapOf(key to value)
}
