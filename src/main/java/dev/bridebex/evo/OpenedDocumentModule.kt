package dev.bridebex.evo

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Lets JS ask "did we just open this file?" — consuming the marker via
 * [take] rather than reading it, so one marker answers once.
 */
class OpenedDocumentModule(context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {

    override fun getName(): String = "BridebexOpenedDocument"

    @ReactMethod
    fun take(name: String, promise: Promise) {
        // Resolves true once per marker. A repeat call for the same name resolves false unless the
        // name is marked again.
        promise.resolve(OpenedDocument.take(name))
    }
}
