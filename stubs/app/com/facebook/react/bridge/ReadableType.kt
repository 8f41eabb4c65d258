// Stand-in for the React Native runtime (not available on a desktop JVM): the bridge's value types.
package com.facebook.react.bridge

enum class ReadableType { Null, Boolean, Number, String, Map, Array }
