package dev.bridebex.evo

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Listed by MainApplication beside ItemRemindersPackage. No file in this tree names a module or
 * view for it, so it brings none: the package is kept so the list builds as written.
 */
class MiraRemindersPackage : ReactPackage {
    override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> = emptyList()

    override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
