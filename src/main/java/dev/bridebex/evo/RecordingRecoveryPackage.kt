/*
 * Registers one RecordingRecoveryModule, built on the given React context, as this package's only
 * native module, and supplies no view managers, so the package adds no UI components.
 */
package dev.bridebex.evo

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class RecordingRecoveryPackage : ReactPackage {
  override fun createNativeModules(
      context: ReactApplicationContext
  ): List<NativeModule> = listOf(RecordingRecoveryModule(context))

  override fun createViewManagers(
      context: ReactApplicationContext
  ): List<ViewManager<*, *>> = emptyList()
}
