/*
 * Exposes DocumentScannerModule to React Native as this package's only native module. It adds no
 * view managers.
 */
package dev.bridebex.evo.scanner

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Registers [DocumentScannerModule] with React Native. */
class DocumentScannerPackage : ReactPackage {
    /**
     * A new module is created for each context passed in.
     */
    override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
        listOf(DocumentScannerModule(context))

    override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
