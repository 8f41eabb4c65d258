/*
 * Stand-in for the system's companion device manager and its device chooser, as a Robolectric
 * shadow (registered in robolectric.properties) over Robolectric's own, which only records what
 * the app asks. An association request is matched, by its LE filters (the scan filter and the
 * name pattern), against what the radio hears: the stand-in card's advertisement once `!card` has
 * switched it on. A match hands the chooser to onAssociationPending; no match answers onFailure.
 * The user picking the device in the chooser (the start's `!result -1` for it) associates it
 * (onAssociationCreated), and the chooser's result carries the device's scan result and the
 * association, as the system's chooser does. When an associated device whose presence the app
 * observes comes in range (`!card`), the app's CompanionDeviceService is bound and told
 * onDeviceAppeared.
 */
package dev.bridebex.evo.host

import android.app.Activity
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.le.ScanResult
import android.companion.AssociatedDevice
import android.companion.AssociationRequest
import android.companion.BluetoothLeDeviceFilter
import android.companion.CompanionDeviceManager
import android.companion.CompanionDeviceService
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.AssociationInfoBuilder
import org.robolectric.shadows.ShadowCompanionDeviceManager

@Implements(CompanionDeviceManager::class)
class StandInCompanion : ShadowCompanionDeviceManager() {
  private val observed = HashSet<String>()
  private var bound: ServiceController<out Service>? = null

  private class Choice(val found: ScanResult, val callback: CompanionDeviceManager.Callback)

  companion object {
    private val CHOOSER = Intent().setClassName("com.android.companiondevicemanager", "com.android.companiondevicemanager.CompanionDeviceActivity")
    private var choice: Choice? = null
    private var nextId = 0

    /** The chooser's result when the user answers it ([request] is the intent it was started with). */
    fun picked(request: Intent, resultCode: Int): Intent? {
      val c = choice?.takeIf { request.filterEquals(CHOOSER) } ?: return null
      choice = null
      if (resultCode != Activity.RESULT_OK) return null
      val app = RuntimeEnvironment.getApplication()
      val info = AssociationInfoBuilder.newBuilder().setId(++nextId).setPackageName(app.packageName)
        .setDeviceMacAddress(c.found.device.address).setDisplayName(c.found.scanRecord?.deviceName)
        .setAssociatedDevice(AssociatedDevice(c.found)).setApprovedMs(System.currentTimeMillis()).build()
      Shadow.extract<StandInCompanion>(app.getSystemService(CompanionDeviceManager::class.java)).addAssociation(info)
      c.callback.onAssociationCreated(info)
      return Intent().putExtra(CompanionDeviceManager.EXTRA_ASSOCIATION, info).putExtra(CompanionDeviceManager.EXTRA_DEVICE, c.found)
    }

    /** `!card`: the device at [address] is in range; an app that observes it (associated) hears so. */
    fun appeared(context: Context, address: String) {
      val manager = context.getSystemService(CompanionDeviceManager::class.java)!!
      val me = Shadow.extract<StandInCompanion>(manager)
      if (address.uppercase() !in me.observed) return
      val info = manager.myAssociations.firstOrNull { it.deviceMacAddress.toString().equals(address, true) } ?: return
      val service = me.bound ?: run {
        val found = context.packageManager.queryIntentServices(
          Intent(CompanionDeviceService.SERVICE_INTERFACE).setPackage(context.packageName), 0,
        ).firstOrNull() ?: return
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildService(Class.forName(found.serviceInfo.name) as Class<Service>).create().bind().also { me.bound = it }
      }
      (service.get() as CompanionDeviceService).onDeviceAppeared(info)
    }
  }

  @Implementation
  override fun associate(request: AssociationRequest, callback: CompanionDeviceManager.Callback, handler: Handler?) {
    super.associate(request, callback, handler)
    val found = StandInCard.current?.advertisement()?.takeIf { scan ->
      request.deviceFilters.filterIsInstance<BluetoothLeDeviceFilter>().any {
        it.scanFilter.matches(scan) && it.namePattern?.matcher(scan.scanRecord?.deviceName.orEmpty())?.matches() != false
      }
    }
    (handler ?: Handler(Looper.getMainLooper())).post {
      if (found == null) return@post callback.onFailure("no device found")
      choice = Choice(found, callback)
      val app = RuntimeEnvironment.getApplication()
      callback.onAssociationPending(PendingIntent.getActivity(app, 0, CHOOSER, PendingIntent.FLAG_IMMUTABLE).intentSender)
    }
  }

  @Implementation
  override fun startObservingDevicePresence(deviceAddress: String) {
    super.startObservingDevicePresence(deviceAddress)
    observed += deviceAddress.uppercase()
  }

  @Implementation
  fun stopObservingDevicePresence(deviceAddress: String) {
    observed -= deviceAddress.uppercase()
  }
}
