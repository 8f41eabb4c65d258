/*
 * Reports the device's current network transport to JS as a string label. getNetworkType gets the
 * system ConnectivityManager, reads the active network and its capabilities, and turns them into
 * one label that it resolves through the promise.
 */
package dev.bridebex.evo

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Exposes the active network transport to JS: `wifi`, `cellular`, `offline`
 * or `unknown`. Returns `unknown` rather than rejecting when connectivity
 * can't be read, e.g. because of a missing permission.
 */
class BridebexNetworkModule(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {

    override fun getName(): String = "BridebexNetwork"

    @ReactMethod
    fun getNetworkType(promise: Promise) {
        var found = "unknown"
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val network = cm?.activeNetwork
            if (cm == null) {
                found = "unknown"
            } else if (network == null) {
                // A manager with no active network is the only case reported as "offline".
                found = "offline"
            } else {
                val caps = cm.getNetworkCapabilities(network)
                // Wi-Fi is checked first, so a network with both Wi-Fi and cellular transports
                // resolves "wifi". Other transports, such as ethernet, fall through to "unknown".
                found = when {
                    caps == null -> "unknown"
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                    else -> "unknown"
                }
            }
        } catch (e: SecurityException) {
            found = "unknown"
        }
        // Resolving once after the try lets each branch just set found.
        promise.resolve(found)
    }
}
