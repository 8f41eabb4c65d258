// Stand-in for the React Native runtime: a native method's answer to a JavaScript call.
package com.facebook.react.bridge

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String?, message: String?)
  fun reject(code: String?, message: String?, throwable: Throwable?)
  fun reject(code: String?, throwable: Throwable?)
  fun reject(throwable: Throwable)
}
