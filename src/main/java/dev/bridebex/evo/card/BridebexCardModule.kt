/*
 * Bridges the React Native side to the card logic: most bridge methods forward to CardController,
 * and results go back through promises or events. The init block assigns a controller emitter that
 * sends events through deliver, and registers the module as an activity listener. Scanning is done
 * through the Companion Device Manager. startScan builds the filter and launches the system
 * chooser; the pick comes back in onActivityResult, which resolves it with selectedDevice and
 * emits onScanResult. Kotlin maps are converted for the bridge by toMap.
 */
package dev.bridebex.evo.card

import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.companion.AssociationInfo
import android.companion.AssociationRequest
import android.companion.BluetoothLeDeviceFilter
import android.companion.CompanionDeviceManager
import android.content.Intent
import android.content.IntentSender
import android.os.Build
import android.os.ParcelUuid
import android.os.Parcelable
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.regex.Pattern

class BridebexCardModule(private val context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context),
  ActivityEventListener {

  /**
   * Built once from the application context; each write is handed the current activity instead.
   */
  private val tagWriter = CardTagWriter(context)
  /**
   * Set by every startScan and read later in onActivityResult as a fallback name, so the most
   * recent scan wins.
   */
  private var targetName: String? = null

  override fun getName() = "BridebexCard"

  /**
   * CardController is initialised before its emitter is assigned. The listener must be registered
   * here, or the association result never reaches onActivityResult.
   */
  init {
    CardController.init(context)
    // The lambda returns deliver's Boolean, so the controller can see when an event was dropped.
    CardController.emitter = { event, body -> deliver(event, body) }
    context.addActivityEventListener(this)
  }

  // RN 实例不可用时不发事件，返回 false。
  private fun deliver(event: String, body: Map<String, Any?>): Boolean {
    if (!context.hasActiveReactInstance()) return false
    context
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit("BridebexCard.$event", toMap(body))
    return true
  }

  // ---- 查询 / 同步 ----

  @ReactMethod(isBlockingSynchronousMethod = true)
  fun isSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

  @ReactMethod
  fun getState(promise: Promise) {
    promise.resolve(toMap(CardController.state()))
  }

  /**
   * Synchronous call that returns whatever string CardTrace.dump produces.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  fun diagnostics(): String = CardTrace.dump()

  @ReactMethod
  fun setOwner(owner: String?) {
    // An empty string reaches the controller as null, the same as passing no owner.
    CardController.setOwner(owner?.takeIf { it.isNotEmpty() })
  }

  @ReactMethod
  fun syncNow() = CardController.syncNow()

  @ReactMethod
  fun setEnabled(on: Boolean) = CardController.setEnabled(on)

  // ---- 固件安装（异步）----

  @ReactMethod
  fun installFirmware(
    path: String,
    fwVer: Double,
    hwRev: Int,
    sha256: String,
    signature: String,
    size: Double,
    promise: Promise,
  ) {
    // JS numbers arrive as Double, and toLong drops any fraction, so 3.0 becomes 3 and 2.7 becomes
    // 2. The promise resolves with installFirmware's return value right away.
    promise.resolve(
      CardController.installFirmware(path, fwVer.toLong(), hwRev, sha256, signature, size.toLong()),
    )
  }

  @ReactMethod
  fun cancelFirmware() = CardController.cancelFirmware()

  // ---- 引导 / 生命周期 ----

  @ReactMethod
  fun openBackgroundSettings() = CardController.openBackgroundSettings(reactApplicationContext.currentActivity)

  // ---- 卡片主动问话（JS 回答）----

  @ReactMethod
  fun askReply(askId: Int, kind: String, text: String?, code: Int) {
    CardController.askReply(askId, kind, text, code)
  }

  // ---- 扫描 / 配对关联 ----

  @ReactMethod
  fun startScan(name: String?) {
    // START is recorded before any check, so calls that bail out below still log a start.
    CardTrace.diagnostic(CardDiagnostic(CardDiagnosticStage.SCAN, CardDiagnosticOutcome.START))
    val activity = reactApplicationContext.currentActivity
    // Without an activity the chooser cannot be launched, so JS gets the current state with issue
    // "noActivity".
    if (activity == null) {
      CardTrace.diagnostic(
        CardDiagnostic(
          CardDiagnosticStage.SCAN,
          CardDiagnosticOutcome.FAIL,
          CardDiagnosticError.PERMISSION_DENIED,
        ),
      )
      emit("onState", CardController.state() + mapOf("issue" to "noActivity"))
      return
    }
    // Below API 26 the call only logs UNSUPPORTED and emits nothing to JS.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      CardTrace.diagnostic(
        CardDiagnostic(
          CardDiagnosticStage.SCAN,
          CardDiagnosticOutcome.FAIL,
          CardDiagnosticError.UNSUPPORTED,
        ),
      )
      return
    }
    // If the manager is missing, the call returns silently with no FAIL logged.
    val manager = activity.getSystemService(CompanionDeviceManager::class.java) ?: return
    // 只接受符合命名规则的指定卡名；否则按通用名称规则扫描
    targetName =
      if (name != null && NAME.matcher(name).matches()) name else null

    // With a target, the quoted name must match exactly. Otherwise NAME applies, so "Bridebex
    // 1A2F" passes but "Bridebex 1a2f" does not. The service UUID filter applies in both cases.
    val filter =
      BluetoothLeDeviceFilter.Builder()
        .setNamePattern(if (targetName != null) Pattern.compile(Pattern.quote(targetName!!)) else NAME)
        .setScanFilter(
          ScanFilter.Builder()
            .setServiceUuid(ParcelUuid.fromString("4d495241-0001-4c7e-9b1d-3a6f0c52e8d7"))
            .build(),
        )
        .build()

    // Single-device mode is used only when a valid target name was given.
    val request =
      AssociationRequest.Builder()
        .addDeviceFilter(filter)
        .setSingleDevice(targetName != null)
        .build()

    // The request code tags the chooser result so onActivityResult can pick it out.
    fun launch(sender: IntentSender) {
      activity.startIntentSenderForResult(sender, REQUEST_ASSOCIATE, null, 0, 0, 0)
    }

    // API 33 and above take the executor-based callback; older versions use the deprecated
    // overload with a null handler and onDeviceFound.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      manager.associate(
        request,
        activity.mainExecutor,
        object : CompanionDeviceManager.Callback() {
          override fun onAssociationPending(chooser: IntentSender) = launch(chooser)
          override fun onFailure(error: CharSequence?) {
            CardTrace.diagnostic(
              CardDiagnostic(
                CardDiagnosticStage.SCAN,
                CardDiagnosticOutcome.FAIL,
                CardDiagnosticError.GATT_FAILED,
              ),
            )
            // Association failures reach JS only as a state event with issue "scanFailed".
            emit("onState", CardController.state() + mapOf("issue" to "scanFailed"))
          }
          override fun onAssociationCreated(info: AssociationInfo) {
            // 选中的设备由 onActivityResult 处理。
          }
        },
      )
    } else {
      @Suppress("DEPRECATION")
      manager.associate(
        request,
        object : CompanionDeviceManager.Callback() {
          @Deprecated("安卓 13 以下走这一个")
          override fun onDeviceFound(chooser: IntentSender) = launch(chooser)
          override fun onFailure(error: CharSequence?) {
            CardTrace.diagnostic(
              CardDiagnostic(
                CardDiagnosticStage.SCAN,
                CardDiagnosticOutcome.FAIL,
                CardDiagnosticError.GATT_FAILED,
              ),
            )
            emit("onState", CardController.state() + mapOf("issue" to "scanFailed"))
          }
        },
        null,
      )
    }
  }

  // 关联面板选中的设备作为 onScanResult 发给 JS。
  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    // The module sees every activity result, so results with other request codes are ignored.
    if (requestCode != REQUEST_ASSOCIATE) return
    if (resultCode == Activity.RESULT_OK && data != null) {
      val device = selectedDevice(data)
      if (device == null) {
        CardTrace.diagnostic(
          CardDiagnostic(
            CardDiagnosticStage.SCAN,
            CardDiagnosticOutcome.FAIL,
            CardDiagnosticError.OTHER,
          ),
        )
        return
      }
      CardTrace.diagnostic(
        CardDiagnostic(CardDiagnosticStage.SCAN, CardDiagnosticOutcome.SUCCESS),
      )
      // Reading the name can throw, for example without Bluetooth permission; the fallbacks are
      // then targetName and then "Bridebex". rssi is always 0 here.
      val deviceName = runCatching { device.name }.getOrNull() ?: targetName ?: "Bridebex"
      emit("onScanResult", mapOf("id" to device.address, "name" to deviceName, "rssi" to 0))
    } else {
      // A cancelled chooser, or a result with no data, is only logged and emits no event.
      CardTrace.diagnostic(
        CardDiagnostic(
          CardDiagnosticStage.SCAN,
          CardDiagnosticOutcome.FAIL,
          CardDiagnosticError.CANCELLED,
        ),
      )
    }
  }

  /**
   * Required by ActivityEventListener; new intents are not used.
   */
  override fun onNewIntent(intent: Intent) = Unit

  /**
   * Tries EXTRA_DEVICE as a ScanResult or BluetoothDevice first. On API 33 and above it then falls
   * back to the AssociationInfo, using associatedDevice on 34+ or else the MAC address. Below 33,
   * with neither extra present, it returns null.
   */
  private fun selectedDevice(data: Intent): BluetoothDevice? {
    val extra = data.getParcelableExtra<Parcelable>(CompanionDeviceManager.EXTRA_DEVICE)
    when (extra) {
      is ScanResult -> return extra.device
      is BluetoothDevice -> return extra
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      val association =
        data.getParcelableExtra(
          CompanionDeviceManager.EXTRA_ASSOCIATION,
          AssociationInfo::class.java,
        )
          ?: return null
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        association.associatedDevice?.bleDevice?.device?.let { return it }
      }
      // getRemoteDevice accepts only uppercase hex addresses, hence uppercase().
      val mac = association.deviceMacAddress?.toString()?.uppercase() ?: return null
      val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
      return adapter?.getRemoteDevice(mac)
    }
    return null
  }

  // ---- 配对 / 连接 / 预置 ----

  @ReactMethod
  fun pair(deviceId: String, owner: String, libraryId: String, uiLang: Double, promise: Promise) {
    // Only uiLang values that truncate to 1 (1.0 to 1.99) become 1; any other value, such as 2.0
    // or 0.5, becomes 0. On failure the promise rejects with the throwable's message, or with
    // "error" if it has none.
    CardController.pair(
      deviceId,
      owner,
      libraryId,
      if (uiLang.toInt() == 1) 1 else 0,
    ) { r ->
      r.fold(
        onSuccess = { promise.resolve(toMap(it)) },
        onFailure = { promise.reject("CARD_PAIR_FAILED", it.message ?: "error") },
      )
    }
  }

  @ReactMethod
  fun remove(force: Boolean, localOnly: Boolean, promise: Promise) {
    // Resolves with whatever value the controller's callback supplies.
    CardController.remove(force, localOnly) { promise.resolve(it) }
  }

  // ---- 孤儿原料释放 ----

  @ReactMethod
  fun listOriginals(promise: Promise) {
    val arr = Arguments.createArray()
    for (id in CardController.store.originals()) arr.pushString(id)
    promise.resolve(arr)
  }

  @ReactMethod
  fun releaseOriginal(draftId: String, promise: Promise) {
    // Any exception from releaseOriginal rejects the promise; success resolves null.
    if (runCatching { CardController.store.releaseOriginal(draftId) }.isSuccess) promise.resolve(null)
    else promise.reject("CARD_RELEASE_FAILED", "error")
  }

  // ---- NFC 写链接（同步能力查询 + 异步写）----

  @ReactMethod(isBlockingSynchronousMethod = true)
  fun nfcState(): String = tagWriter.state()

  /**
   * Failures resolve with the string "error" instead of rejecting, which matches the writer's
   * string results.
   */
  @ReactMethod
  fun writeTag(url: String, prompt: String, done: String, promise: Promise) {
    val activity = reactApplicationContext.currentActivity
    if (activity == null) {
      promise.resolve("error")
      return
    }
    if (!url.startsWith("https://")) {
      promise.resolve("error")
      return
    }
    tagWriter.write(activity, url) { promise.resolve(it) }
  }

  @ReactMethod
  fun cancelTagWrite() = tagWriter.cancel()

  // ---- RN 事件发射需要的占位 ----

  @ReactMethod fun addListener(eventName: String) = Unit
  /**
   * These are no-ops the JS event emitter expects to call; stopScan also does nothing.
   */
  @ReactMethod fun removeListeners(count: Double) = Unit
  @ReactMethod fun stopScan() = Unit

  /**
   * Same as deliver, but the Boolean result is discarded.
   */
  internal fun emit(event: String, body: Map<String, Any?>) {
    deliver(event, body)
  }

  private companion object {
    /**
     * The whole name must match: "Bridebex ", a space, and four uppercase hex digits.
     */
    val NAME: Pattern = Pattern.compile("Bridebex [0-9A-F]{4}")
    const val REQUEST_ASSOCIATE = 0x4D52

    /**
     * Int is checked before Long, so only Long values are widened, e.g. 5L becomes 5.0. Nested
     * maps recurse with an unchecked key cast. Lists become string arrays, and any other type is
     * stored as toString().
     */
    fun toMap(map: Map<String, Any?>): WritableMap {
      val out = Arguments.createMap()
      for ((key, value) in map) {
        when (value) {
          null -> out.putNull(key)
          is String -> out.putString(key, value)
          is Boolean -> out.putBoolean(key, value)
          is Int -> out.putInt(key, value)
          is Long -> out.putDouble(key, value.toDouble())
          is Double -> out.putDouble(key, value)
          is Map<*, *> -> @Suppress("UNCHECKED_CAST") out.putMap(key, toMap(value as Map<String, Any?>))
          is List<*> -> out.putArray(key, toArray(value))
          else -> out.putString(key, value.toString())
        }
      }
      return out
    }

    /**
     * Every element is stringified, so listOf(1, null) becomes ["1", "null"].
     */
    fun toArray(list: List<*>): WritableArray {
      val array = Arguments.createArray()
      for (item in list) array.pushString(item.toString())
      return array
    }
  }
}
