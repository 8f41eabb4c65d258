/*
 * Registers DocumentPreviewModule with React Native, contributing one native module and no view
 * managers.
 */
package dev.bridebex.evo

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class DocumentPreviewPackage : ReactPackage {
    /**
     * Each call builds a new module bound to the given context.
     */
    override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
        listOf(DocumentPreviewModule(context))

    override fun createViewManagers(context: ReactApplicationContext) =
        emptyList<ViewManager<*, *>>()
}
