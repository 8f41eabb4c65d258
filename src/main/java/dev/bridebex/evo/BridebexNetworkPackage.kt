package dev.bridebex.evo

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers [BridebexNetworkModule] with the React Native app.
 */
class BridebexNetworkPackage : ReactPackage {
    /**
     * JS reaches this module by its getName() value, "BridebexNetwork".
     */
    override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
        listOf(BridebexNetworkModule(context))

    /**
     * This package adds no native views.
     */
    override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
