// Stand-in for the React Native runtime: creates the bridge's maps and arrays.
package com.facebook.react.bridge

object Arguments {
  @JvmStatic fun createMap(): WritableMap = JavaOnlyMap()
  @JvmStatic fun createArray(): WritableArray = JavaOnlyArray()
}
