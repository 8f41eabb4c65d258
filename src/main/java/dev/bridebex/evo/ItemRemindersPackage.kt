/*
 * Registers the reminders native module with React Native, binding it to the context it is given.
 */
package dev.bridebex.evo

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Exposes ItemRemindersModule to JavaScript as BridebexReminders; it has no views.
 */
class ItemRemindersPackage : ReactPackage {
    /**
     * Each call builds a new ItemRemindersModule for the passed context.
     */
    override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
        listOf(ItemRemindersModule(context))

    override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
