package dev.bridebex.evo

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers [OpenedDocumentModule] with the React Native app.
 */
class OpenedDocumentPackage : ReactPackage {
    /**
     * JS reaches this module as "BridebexOpenedDocument". Markers live in the OpenedDocument
     * singleton, not in the module.
     */
    override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
        listOf(OpenedDocumentModule(context))

    override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
