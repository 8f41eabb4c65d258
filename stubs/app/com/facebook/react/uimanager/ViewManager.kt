// Stand-in for the React Native runtime: native views (no package here provides any).
package com.facebook.react.uimanager

abstract class ViewManager<T, C>
