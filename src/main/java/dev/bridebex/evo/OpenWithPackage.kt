package dev.bridebex.evo

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers [OpenWithModule] with the React Native app.
 */
class OpenWithPackage : ReactPackage {
    /**
     * JS reaches this module as "BridebexOpenWith". Each context gets its own instance with its
     * own pending state.
     */
    override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
        listOf(OpenWithModule(context))

    override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
