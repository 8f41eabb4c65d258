/*
 * Registers SafeImageDownloadModule as a React Native native module and adds no view managers.
 */
package dev.bridebex.evo

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class SafeImageDownloadPackage : ReactPackage {
  /**
   * Each call builds a new module with its own executors and client.
   */
  override fun createNativeModules(
    context: ReactApplicationContext,
  ): List<NativeModule> = listOf(SafeImageDownloadModule(context))

  override fun createViewManagers(
    context: ReactApplicationContext,
  ): List<ViewManager<*, *>> = emptyList()
}
