/*
 * Runs a bound Bluetooth card. The enabled flag and active owner are stored in shared preferences.
 * While enabled, a loop on one worker thread connects over GATT to the owner's bonded card and
 * runs CardEngine sync sessions on each connection. Pairing and removal run as exclusive
 * operations on the same thread; they stop the loop and defer any rearm request until they finish.
 * Connection label, progress, battery, issue and firmware-update data live in volatile fields, the
 * CardEngineListener callbacks update them, and publish() sends the state() snapshot through the
 * emitter. init must run first, because app and store stay uninitialized until it does.
 */
package dev.bridebex.evo.card

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.companion.CompanionDeviceManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Base64
import dev.bridebex.evo.AppLocale
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.Executors

/**
 * カード機能の司令塔。CardEngine と BLE リンクを配線し、状態・進捗をイベント「onState」として返す。
 */
object CardController : CardEngineListener {
    /**
     * Host callback that takes an event name and a payload. While it is null, every event is
     * dropped. In cardQuestion, a false result or a null emitter counts as "not delivered".
     */
    var emitter: ((String, Map<String, Any?>) -> Boolean)? = null

    /**
     * Application context, set once by init. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var app: Context
    lateinit var store: CardFileStore
        private set
    /**
     * A single thread runs armLoop, pair and remove one at a time in submission order. A newly
     * queued task starts only after the running one returns, so cancelCurrent must make an old
     * loop exit.
     */
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "bridebex-card-engine") }

    private const val PREFS = "bridebex_card"
    private const val ENABLED_KEY = "enabled"
    private const val OWNER_KEY = "owner"

    /**
     * Mirrors ENABLED_KEY in preferences. It is restored in init and written in setEnabled.
     */
    @Volatile private var enabledState = false
    val enabled get() = enabledState

    /**
     * Labels set in this file are "idle", "waiting", "syncing", "connecting" and "pairingLost". A
     * session result that ends the loop is also stored here as is.
     */
    @Volatile private var connection: String = "idle"
    /**
     * Segments done and total for the current transfer. It is null when total is 0 or no session
     * is running.
     */
    @Volatile private var progress: Pair<Int, Int>? = null
    @Volatile private var battery: Pair<Int, Boolean>? = null
    @Volatile private var pendingOnCard: Int? = null
    @Volatile private var lastSyncedAt: Long? = null
    @Volatile private var issue: String? = null
    @Volatile private var cardFwVer: Long? = null
    @Volatile private var updatable: Boolean? = null
    /**
     * UI map for the firmware update: waiting, sending (with received and total), installed or
     * failed.
     */
    @Volatile private var update: Map<String, Any?>? = null
    /**
     * Image staged by installFirmware. It is handed to each sync session and cleared by
     * cardUpdateResult or cancelFirmware.
     */
    @Volatile private var firmware: CardFirmware? = null
    /**
     * Bumped by cancelCurrent. armLoop keeps the value it started with and stops once the two
     * differ. The same check keeps a stale loop from changing armed, operation or connection.
     */
    @Volatile private var generation = 0
    /**
     * Increases only when setOwner gets a different owner. remove() compares it to spot an owner
     * switch during its run.
     */
    @Volatile private var ownerEpoch = 0
    @Volatile private var operation = Operation.IDLE
    /**
     * Number of the newest pairing or removal. It is only touched under the lock, so
     * finishOperation can ignore a finish from an older operation.
     */
    private var operationId = 0
    /**
     * Records a rearm asked for while pairing or removing; finishOperation acts on it afterwards.
     */
    private var rearmWanted = false
    private enum class Operation { IDLE, SYNCING, PAIRING, REMOVING }
    @Volatile private var link: CardGattLink? = null
    /**
     * Engine of the running sync session only. askReply and cardQuestion send answers through it,
     * and engines made by pair and remove are not stored here.
     */
    @Volatile private var engine: CardEngine? = null
    @Volatile private var armed = false

    /**
     * Idempotent: the first context wins. It wires diagnostics, builds the store, restores owner
     * and enabled state and starts watching Bluetooth, but it does not arm the loop.
     */
    @Synchronized fun init(context: Context) {
        // The early return also keeps the receiver from being registered twice.
        if (::app.isInitialized) return
        CardTrace.diagnosticEmitter = ::cardDiagnostic
        app = context.applicationContext
        store = CardFileStore(
            app.filesDir,
            CardKeystore(app),
            CardAudioConverter(),
            { AppLocale.speaksChinese(app) },
        )
        // Restores the persisted state before any rearm can read record() or enabled.
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).let {
            store.activeOwner = it.getString(OWNER_KEY, null)
            enabledState = it.getBoolean(ENABLED_KEY, false)
        }
        watchBluetooth()
    }

    // Follows adapter on/off and bond changes of the bound card.
    private fun watchBluetooth() {
        // The receiver lives for the process and is never unregistered.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.action) {
                    BluetoothAdapter.ACTION_STATE_CHANGED ->
                        when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
                            // Intermediate states such as turning on or off match neither branch
                            // and are ignored.
                            BluetoothAdapter.STATE_OFF -> bluetoothOff()
                            BluetoothAdapter.STATE_ON -> rearm()
                        }
                    BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                        @Suppress("DEPRECATION")
                        val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                        // This reacts to any device's bond change; bondChanged filters for the
                        // bound card.
                        device?.address?.let { bondChanged(it) }
                    }
                }
            }
        }
        val filter = IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        }
        // If registration throws, the error is swallowed and adapter and bond changes are no
        // longer followed.
        try {
            // From Android 13, a receiver registered at runtime must declare an export flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) app.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
            else app.registerReceiver(receiver, filter)
        } catch (_: Throwable) {}
    }

    /**
     * A running pairing or removal is left alone. Otherwise the loop is cancelled, the state goes
     * back to idle, and the foreground service is stopped.
     */
    @Synchronized internal fun bluetoothOff() {
        if (operationRunning()) return
        cancelCurrent()
        armed = false
        operation = Operation.IDLE
        connection = "idle"
        progress = null
        CardSyncService.stop(app)
        publish()
    }

    @Synchronized internal fun bondChanged(address: String) {
        if (!enabled || operationRunning()) return
        // Any bond change of the bound card restarts the loop. If the bond is gone, armLoop finds
        // it on its first pass and reports pairingLost.
        if (record()?.deviceAddress.equals(address, ignoreCase = true)) rearm()
    }

    @Synchronized fun setEnabled(on: Boolean) {
        // The preference is written before the equality check, so it always matches the latest
        // request.
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(ENABLED_KEY, on).apply()
        if (on == enabledState) return
        enabledState = on
        // Companion presence observation follows the flag, but only when the binding has an
        // address.
        record()?.deviceAddress?.takeIf { it.isNotEmpty() }?.let { observePresence(it, on) }
        if (on) rearm()
        else {
            // During pairing or removal, disabling only drops a pending rearm. A later rearm still
            // stops at its enabled check.
            if (operationRunning()) { rearmWanted = false; return }
            cancelCurrent(); armed = false; operation = Operation.IDLE
            connection = "idle"; progress = null; CardSyncService.stop(app); publish()
        }
    }

    /**
     * Null when the device has no Bluetooth service.
     */
    private val adapter: BluetoothAdapter? get() =
        (app.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    /**
     * BLUETOOTH_CONNECT is only checked from Android 12; earlier versions count as granted.
     */
    private fun permitted(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            app.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * The app version code is clamped to 0..0xFFFF for CardEngine, and any failure gives 0. For
     * example, 70000 becomes 65535.
     */
    private val appBuild: Int get() = try {
        val info = app.packageManager.getPackageInfo(app.packageName, 0)
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong())
            .toInt().coerceIn(0, 0xFFFF)
    } catch (_: Throwable) { 0 }

    /**
     * The first binding record whose owner is the active owner. It is null when no owner is set.
     */
    fun record(): CardFileStore.BindingRecord? {
        val owner = store.activeOwner ?: return null
        return store.bindingRecords().firstOrNull { it.ownerUserId == owner }
    }

    @Synchronized fun setOwner(owner: String?) {
        // The epoch moves only on a real change, so setting the same owner again does not fail a
        // running removal.
        if (owner != store.activeOwner) ownerEpoch++
        store.activeOwner = owner
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(OWNER_KEY, owner).apply()
        issue = null
        // A running pairing or removal keeps its connection label.
        if (!operationRunning()) connection = "idle"
        rearm()
    }

    // 有効なのに武装していない、またはカード待ちの間は、直接接続から張り直す。
    @Synchronized fun ensureArmed() {
        if (!enabled) return
        // direct = true makes the first attempt a non-autoConnect connection with a 30 s limit.
        if (!armed || connection == "waiting") rearm(direct = true)
    }

    private fun operationRunning(): Boolean =
        operation == Operation.PAIRING || operation == Operation.REMOVING

    /**
     * Clears the issue, then restarts the loop, which cancels any session in progress.
     */
    fun syncNow() { issue = null; rearm() }

    /**
     * The generation is bumped before the link is closed. When the closed link makes waitReady
     * return, armLoop then sees the new value and exits.
     */
    private fun cancelCurrent() { generation++; link?.close(); link = null }

    /**
     * Deferred while pairing or removing. Otherwise it cancels the current loop and, if every
     * precondition holds, queues a new armLoop tied to the new generation.
     */
    @Synchronized fun rearm(direct: Boolean = false) {
        if (operationRunning()) { rearmWanted = true; return }
        cancelCurrent()
        val rec = record()
        val ad = adapter
        // Disabled, no binding, no address, no adapter, adapter off or no permission: the loop is
        // not started. The connection label is left as it was.
        if (!enabled || rec == null || rec.deviceAddress.isEmpty() || ad == null ||
            !ad.isEnabled || !permitted()) {
            armed = false
            operation = Operation.IDLE
            publish()
            return
        }
        // Taken after cancelCurrent, so it is the value the new loop must keep seeing.
        val gen = generation
        armed = true
        operation = Operation.SYNCING
        worker.execute { armLoop(rec.deviceAddress, gen, direct) }
    }

    /**
     * Stops the loop and marks the operation. The returned id must be passed to finishOperation.
     */
    @Synchronized private fun beginOperation(kind: Operation): Int {
        cancelCurrent()
        armed = false
        operation = kind
        return ++operationId
    }

    /**
     * Ends an operation and decides whether to rearm. For example, a pairing that fails
     * (rearmAfter false) still rearms if setOwner asked for it meanwhile. rearm is called after
     * the lock is released.
     */
    private fun finishOperation(id: Int, rearmAfter: Boolean) {
        val rearmNow = synchronized(this) {
            // A newer operation has started; only the rearm wish is kept, for that operation's
            // finish.
            if (id != operationId) { if (rearmAfter) rearmWanted = true; return }
            operation = Operation.IDLE
            val result = rearmAfter || rearmWanted
            rearmWanted = false
            result
        }
        if (rearmNow) rearm()
    }

    // 監視ループ：ボンド済みのカードへ GATT を張り、繋がるたびに同期セッションを回す。
    private fun armLoop(address: String, gen: Int, directFirst: Boolean) {
        // Only the first connection attempt can be direct; later rounds use autoConnect.
        var direct = directFirst
        // Consecutive security failures after reaching the card; SECURITY_STRIKES of them mean the bond is gone.
        var strikes = 0
        // Each pass is one connection attempt followed by one sync session. The loop ends when the
        // generation changes or the adapter goes away.
        while (gen == generation) {
            val ad = adapter ?: break
            val device = ad.getRemoteDevice(address) ?: break
            // A card that is no longer bonded cannot be reached by this loop, so it reports
            // pairingLost and stops.
            if (device.bondState != BluetoothDevice.BOND_BONDED) { pairingLost(gen); return }
            val l = CardGattLink(app, device, false)
            link = l
            connection = "waiting"; publish()
            l.open(autoConnect = !direct)
            var ok: Boolean
            if (direct) {
                // After a direct attempt, up to 30 s, later passes fall back to autoConnect waits.
                ok = l.waitReady(DIRECT_CONNECT_MS)
                direct = false
            } else {
                ok = false
                // Waits in 5 s slices, so a generation change or a dead link is noticed within
                // about 5 s.
                while (gen == generation && !ok && !l.dead) ok = l.waitReady(5_000L)
            }
            if (!ok) {
                val reason = l.failReason
                // Only failures after the card was reached count as strikes, and any other failure
                // resets the count. For example, strike, strike, plain drop, strike leaves strikes
                // at 1.
                val strike = l.connected && securityFailure(reason)
                // The link is closed on every failure before the next step is chosen.
                l.close()
                if (gen != generation) break
                // A reported bond loss ends the loop at once, without counting strikes.
                if (reason == "bond-lost") { pairingLost(gen); return }
                if (strike) strikes++ else strikes = 0
                if (strikes >= SECURITY_STRIKES) { pairingLost(gen); return }
                // A null GATT while the adapter is missing or off exits the loop. The STATE_ON
                // broadcast rearms it later.
                if (reason == "gatt-null" && run { val a = adapter; a == null || !a.isEnabled }) break
                // Pause between attempts, so a failing card is retried about every 2 s plus the
                // wait time.
                Thread.sleep(2_000)
                continue
            }
            // ready: run a sync session on this link
            connection = "syncing"; publish()
            val e = CardEngine(l, store, SystemCrypto, SystemClock, 2, appBuild, this)
            engine = e
            // A session started with no staged firmware gets null.
            val r = e.session(firmware)
            if (r == "done") cardDiagnostic(CardDiagnostic(CardDiagnosticStage.COMPLETE, CardDiagnosticOutcome.SUCCESS))
            // Cleared only if no newer engine has replaced it meanwhile.
            if (engine === e) engine = null
            l.close(); if (link === l) link = null
            progress = null
            CardSyncService.stop(app)
            if (r == "done") lastSyncedAt = System.currentTimeMillis()
            // "done", "disconnected" and "timeout" loop back to wait for the next connection.
            if (r !in setOf("done", "disconnected", "timeout")) {
                // any other result stops the loop until the next rearm
                connection = r
                // The guard keeps a stale loop from clearing armed or operation that a newer rearm
                // has set.
                synchronized(this) { if (gen == generation) { armed = false; if (operation == Operation.SYNCING) operation = Operation.IDLE } }
                publish()
                return
            }
            publish()
            // A full session shows the bond works, so the strike count starts again.
            strikes = 0
        }
        // Reached by break or a generation change; as above, only the current generation resets
        // the flags.
        synchronized(this) { if (gen == generation) { armed = false; if (operation == Operation.SYNCING) operation = Operation.IDLE } }
    }

    /** A link-setup failure after reaching the card; counts toward bond loss. */
    private fun securityFailure(reason: String?): Boolean = when (reason) {
        "sub-evt", "sub-data", "cccd" -> true
        else -> reason != null && Regex("^drop-(5|6|61)-").containsMatchIn(reason)
    }

    /**
     * Ends the loop with "pairingLost" unless a newer generation exists. The diagnostic is sent
     * before that check.
     */
    private fun pairingLost(gen: Int) {
        CardTrace.diagnostic(CardDiagnostic(CardDiagnosticStage.BOND, CardDiagnosticOutcome.FAIL, CardDiagnosticError.BOND_FAILED))
        synchronized(this) {
            if (gen != generation) return
            armed = false
            if (operation == Operation.SYNCING) operation = Operation.IDLE
            connection = "pairingLost"
        }
        progress = null
        CardSyncService.stop(app)
        publish()
    }

    /** アプリ内ペアリング。 */
    fun pair(address: String, owner: String, libraryId: String, uiLang: Int,
             done: (Result<Map<String, Any?>>) -> Unit) {
        // beginOperation stops the loop first. The worker then runs this pairing after the old
        // loop has returned.
        val id = beginOperation(Operation.PAIRING)
        CardTrace.reset("pair")
        connection = "connecting"; publish()
        worker.execute {
            val device = adapter?.getRemoteDevice(address)
            // Every exit path calls done exactly once and then finishOperation with the same id.
            if (device == null || !permitted()) {
                connection = "idle"; publish()
                done(Result.failure(CardFrameException("error")))
                finishOperation(id, rearmAfter = false); return@execute
            }
            // The bond state is read before connecting; it decides below whether a failure means a
            // new bond that dropped or an old bond gone stale.
            var bonded = device.bondState == BluetoothDevice.BOND_BONDED
            var link = CardGattLink(app, device)
            link.open(autoConnect = false)
            // The first connection may wait up to 90 s.
            var ok = link.waitReady(90_000L)
            // The card was not bonded before but is now, and the link dropped: reconnect a few times.
            var attempt = 0
            // Retries only if the card was not bonded at the start, is bonded now, and the link
            // failed with no reason or a "drop-" reason. That allows at most 2 retries, 800 ms
            // apart, 20 s each.
            while (!ok && !bonded && attempt < PAIR_RECONNECTS &&
                device.bondState == BluetoothDevice.BOND_BONDED &&
                (link.failReason == null || link.failReason!!.startsWith("drop-"))) {
                attempt++
                CardTrace.diagnostic(CardDiagnostic(CardDiagnosticStage.CONNECT, CardDiagnosticOutcome.RETRY, CardDiagnosticError.DEVICE_UNREACHABLE, retryCount = attempt))
                CardTrace.add("reconnect $attempt bond=${device.bondState}")
                link.close()
                Thread.sleep(PAIR_RECONNECT_GAP_MS)
                link = CardGattLink(app, device)
                link.open(autoConnect = false)
                ok = link.waitReady(PAIR_RECONNECT_WAIT_MS)
            }
            // An earlier bond that no longer works: remove it and try once more.
            if (!ok && bonded && device.bondState == BluetoothDevice.BOND_BONDED) {
                CardTrace.add("stale bond: ${link.failReason}")
                link.close()
                // If the bond cannot be removed, pairing ends with "staleBond".
                if (!removeBond(device)) {
                    connection = "idle"; publish()
                    done(Result.failure(CardFrameException("staleBond")))
                    finishOperation(id, rearmAfter = false); return@execute
                }
                link = CardGattLink(app, device)
                link.open(autoConnect = false)
                ok = link.waitReady(90_000L)
            }
            if (!ok) {
                // The reason carries the retry count and the link's reason, or "wait" without one.
                // For example, two retries with no reason give "disconnected|r2-wait".
                val reason = (if (attempt > 0) "r$attempt-" else "") + (link.failReason ?: "wait")
                link.close(); connection = "idle"; publish()
                done(Result.failure(CardFrameException("disconnected|$reason")))
                finishOperation(id, rearmAfter = false); return@execute
            }
            // The owner is set in the store only; the OWNER_KEY preference is not written here.
            store.activeOwner = owner
            val e = CardEngine(link, store, SystemCrypto, SystemClock, 2, appBuild, this)
            CardTrace.add("ready mtu=${link.mtu}")
            val result = e.pair(owner, libraryId, uiLang)
            CardTrace.add("engine pair=$result")
            if (result == "paired" && e.pairedCardId != null) cardDiagnostic(CardDiagnostic(CardDiagnosticStage.COMPLETE, CardDiagnosticOutcome.SUCCESS))
            link.close()
            val cardId = e.pairedCardId
            // Success needs both the "paired" result and a card id from the engine.
            if (result == "paired" && cardId != null) {
                // The binding record gets the address, so record() can find the device later.
                store.update(cardHex(cardId), owner) { it.copy(deviceAddress = address) }
                // One card per owner: drop this owner's other bindings.
                store.bindingRecords()
                    .filter { it.ownerUserId == owner && it.cardId != cardHex(cardId) }
                    .forEach { store.forget(it.cardId, owner) }
                observePresence(address, true)
                // Not published here: finishOperation with rearmAfter true runs rearm, which
                // publishes.
                connection = "idle"
                done(Result.success(mapOf("cardId" to cardHex(cardId), "name" to CardIdentity.displayName(cardId))))
                finishOperation(id, rearmAfter = true)
            } else {
                connection = "idle"; publish()
                done(Result.failure(CardFrameException(result)))
                finishOperation(id, rearmAfter = false)
            }
        }
    }

    /**
     * Returns "badFile" or "ok". The image is only staged; it is sent by a later sync session.
     */
    fun installFirmware(path: String, fwVer: Long, hwRev: Int,
                        sha256Hex: String, signatureHex: String, size: Long): String {
        val data = try { File(path.removePrefix("file://")).readBytes() } catch (_: Throwable) { return "badFile" }
        val sha = try { cardBytes(sha256Hex) } catch (_: Throwable) { return "badFile" }
        val sig = try { cardBytes(signatureHex) } catch (_: Throwable) { return "badFile" }
        val digest = MessageDigest.getInstance("SHA-256").digest(data)
        // The size must equal the declared size, the hash must be 32 bytes and equal the file's
        // SHA-256, and the signature must be 64 bytes. Only the signature's length is checked
        // here.
        if (data.size.toLong() != size || sha.size != 32 || sig.size != 64 || !cardBytesEqual(digest, sha)) return "badFile"
        firmware = CardFirmware(fwVer, hwRev, sha, sig, data)
        // received starts at 0, so the first progress callback has a previous value to compare
        // with.
        update = mapOf("state" to "waiting", "fwVer" to fwVer.toDouble(), "received" to 0, "total" to data.size)
        syncNow()  // サイクルを回してカードが繋ぎにきた時だけ流す
        return "ok"
    }

    fun cancelFirmware() {
        // Clears the staged image and its update state; a session already in progress is not
        // stopped.
        firmware = null; update = null; publish()
    }

    // Removes the active owner's binding, on the card as well unless localOnly.
    fun remove(force: Boolean, localOnly: Boolean, done: (String) -> Unit) {
        // Owner, record and epoch are captured before the operation starts, so the worker can tell
        // whether they changed meanwhile.
        val owner = store.activeOwner
        val rec = record()
        val epoch = ownerEpoch
        val id = beginOperation(Operation.REMOVING)
        fun finish(rearm: Boolean) = finishOperation(id, rearm)
        // True only when neither the epoch nor the active owner has changed since remove was
        // called.
        fun same() = ownerEpoch == epoch && store.activeOwner == owner
        worker.execute {
            // Nothing is bound, so the result is "removed" at once.
            if (rec == null || owner == null) { publish(); done("removed"); finish(false); return@execute }
            if (!same()) { done("error"); finish(false); return@execute }
            val latest = record()
            // The active owner's card changed before the worker ran, so "error".
            if (latest?.cardId != rec.cardId) { done("error"); finish(false); return@execute }
            // Null when there is no address or no permission; only a local removal can then
            // succeed.
            val device = if (rec.deviceAddress.isNotEmpty() && permitted()) adapter?.getRemoteDevice(rec.deviceAddress) else null
            // Removes the binding from the store and the device from the OS without contacting the
            // card, then reports "removedLocally".
            fun forgetLocally() {
                cardDiagnostic(CardDiagnostic(CardDiagnosticStage.RECOVER_BINDING, CardDiagnosticOutcome.START))
                store.forget(rec.cardId, owner)
                if (device != null) forgetDevice(device)
                connection = "idle"; publish()
                cardDiagnostic(CardDiagnostic(CardDiagnosticStage.RECOVER_BINDING, CardDiagnosticOutcome.SUCCESS))
                done("removedLocally")
                finish(false)
            }
            if (localOnly) { forgetLocally(); return@execute }
            // Unreachable cases rearm afterwards, because the binding still exists.
            if (device == null) { done("unreachable"); finish(true); return@execute }
            val l = CardGattLink(app, device)
            l.open(autoConnect = false)
            // The card gets 10 s to connect.
            if (!l.waitReady(10_000L)) { l.close(); done("unreachable"); finish(true); return@execute }
            if (!same()) { l.close(); done("error"); finish(false); return@execute }
            val r = CardEngine(l, store, SystemCrypto, SystemClock, 2, appBuild, this).remove(force)
            l.close()
            // The owner switched during the card exchange. A removal the card confirmed is still
            // cleared locally, but the loop is not rearmed.
            if (!same()) { if (r == "removed") { store.forget(rec.cardId, owner); forgetDevice(device) }; publish(); done(if (r == "removed") "removed" else "error"); finish(false); return@execute }
            // "notBound" and "otherAccount" mean the card holds no binding for this owner, so it
            // is only forgotten locally. "pendingData" keeps the binding and rearms.
            when (r) {
                "notBound" -> forgetLocally()
                "removed" -> { forgetDevice(device); connection = "idle"; publish(); done("removed"); finish(false) }
                "pendingData" -> { done("pendingData"); finish(true) }
                "otherAccount" -> forgetLocally()
                "disconnected", "timeout" -> { done("error"); finish(true) }
                else -> { done("error"); finish(true) }
            }
        }
    }

    /**
     * Calls the removeBond method through reflection, then polls every 100 ms for up to 5 s. It
     * returns true only once the bond state is BOND_NONE.
     */
    private fun removeBond(device: BluetoothDevice): Boolean {
        val requested = try {
            device.javaClass.getMethod("removeBond").invoke(device) as? Boolean
        } catch (_: Throwable) { null }
        if (requested != true) return false
        val deadline = System.currentTimeMillis() + REMOVE_BOND_WAIT_MS
        while (device.bondState != BluetoothDevice.BOND_NONE && System.currentTimeMillis() < deadline) Thread.sleep(100)
        return device.bondState == BluetoothDevice.BOND_NONE
    }

    private const val SECURITY_STRIKES = 3
    private const val DIRECT_CONNECT_MS = 30_000L
    private const val PAIR_RECONNECTS = 2
    private const val PAIR_RECONNECT_GAP_MS = 800L
    private const val PAIR_RECONNECT_WAIT_MS = 20_000L
    private const val REMOVE_BOND_WAIT_MS = 5_000L
    /**
     * Without a PowerManager, background work counts as allowed.
     */
    fun backgroundAllowed(): Boolean =
        (app.getSystemService(Context.POWER_SERVICE) as? PowerManager)
            ?.isIgnoringBatteryOptimizations(app.packageName) ?: true

    /**
     * Opens the battery-optimization request for this app and falls back to the general list. An
     * application context needs FLAG_ACTIVITY_NEW_TASK.
     */
    fun openBackgroundSettings(activity: Activity?) {
        val context = activity ?: app
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${app.packageName}"))
            .addFlags(if (activity == null) Intent.FLAG_ACTIVITY_NEW_TASK else 0)
        try { context.startActivity(intent) } catch (_: Throwable) {
            try { context.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).addFlags(if (activity == null) Intent.FLAG_ACTIVITY_NEW_TASK else 0)) } catch (_: Throwable) {}
        }
    }

    // Drops the OS bond and companion association of a card that is no longer bound.
    private fun forgetDevice(device: BluetoothDevice) {
        // The result of removeBond is ignored here, unlike in removeBond().
        val address = device.address
        observePresence(address, false)
        try { device.javaClass.getMethod("removeBond").invoke(device) } catch (_: Throwable) {}
        // The companion device API used below needs Android 8.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = app.getSystemService(CompanionDeviceManager::class.java)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From Android 13, every association whose MAC matches the address (ignoring case)
                // is removed by id.
                manager?.myAssociations?.filter { it.deviceMacAddress?.toString().equals(device.address, true) }
                    ?.forEach { manager.disassociate(it.id) }
            } else {
                @Suppress("DEPRECATION")
                manager?.disassociate(device.address)
            }
        } catch (_: Throwable) {}
    }

    /**
     * Presence observation is only called from Android 12; any failure is ignored.
     */
    private fun observePresence(address: String, observe: Boolean) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        val manager = app.getSystemService(CompanionDeviceManager::class.java) ?: return
        try {
            if (observe) manager.startObservingDevicePresence(address)
            else manager.stopObservingDevicePresence(address)
        } catch (_: Throwable) {}
    }

    // ── stage reporting ──
    override fun cardDiagnostic(event: CardDiagnostic) {
        // A throwing emitter cannot break a session.
        try { emitter?.invoke("onDiagnostic", event.payload()) } catch (_: Throwable) {}
    }

    override fun cardStatus(status: CardStatusInfo) {
        // Any status update is published at once.
        battery = status.batteryPct to status.charging
        pendingOnCard = status.pendingSegments
        publish()
    }

    override fun cardProgress(done: Int, total: Int) {
        // A total of 0 clears progress. Otherwise, for example, done 2 of 5 starts the service
        // with 3 and 5.
        progress = if (total == 0) null else done to total
        // Foreground service only while segments are still coming in.
        if (total > 0 && done < total) CardSyncService.start(app, done + 1, total)
        else CardSyncService.stop(app)
        publish()
    }

    override fun cardSegmentSaved(draftId: String) {
        // Unlike the other callbacks, this call is not wrapped in try.
        emitter?.invoke("onSegmentSaved", mapOf("draftId" to draftId))
    }

    override fun cardQuestion(question: CardQuestion) {
        // Not taken by the app: answer the card with an error right away.
        val delivered = emitter?.invoke("onQuestion", mapOf(
            "askId" to question.askId,
            "adpcmBase64" to Base64.encodeToString(question.adpcm, Base64.NO_WRAP),
            "sampleRate" to question.sampleRate.toDouble(),
            "durationMs" to question.durationMs.toDouble(),
            "uiLang" to question.uiLang,
        )) ?: false
        // The error goes to the current sync engine; with none, nothing is sent.
        if (!delivered) engine?.askError(question.askId, Ask.ERROR_OPEN_APP)
    }

    override fun cardAskCancelled(askId: Int) {
        emitter?.invoke("onAskCancelled", mapOf("askId" to askId))
    }

    override fun cardAskDelivered(askId: Int, ok: Boolean) {
        try { emitter?.invoke("onAskDelivered", mapOf("askId" to askId, "ok" to ok)) } catch (_: Throwable) {}
    }

    /**
     * Answers from the host go to the running sync engine. Without one, or with an unknown kind,
     * the call does nothing; null text is sent as empty.
     */
    fun askReply(askId: Int, kind: String, text: String?, code: Int) {
        val e = engine ?: return
        when (kind) {
            "thinking" -> e.askThinking(askId)
            "answer" -> e.askAnswer(askId, text.orEmpty())
            "heard" -> e.askHeard(askId, text.orEmpty())
            "error" -> e.askError(askId, code)
        }
    }

    /**
     * "convertFailed" maps to a validation decode failure, and any other kind to a transfer
     * conflict. The issue stays in state until syncNow or setOwner clears it.
     */
    override fun cardIssue(kind: String, key: String) {
        cardDiagnostic(CardDiagnostic(
            if (kind == "convertFailed") CardDiagnosticStage.VALIDATE else CardDiagnosticStage.TRANSFER,
            CardDiagnosticOutcome.FAIL,
            if (kind == "convertFailed") CardDiagnosticError.DECODE_FAILED else CardDiagnosticError.CONFLICT,
        ))
        issue = kind
        publish()
    }

    override fun cardFirmware(fwVer: Long, updatable: Boolean) {
        // Both values stay in state until the next report.
        cardFwVer = fwVer; this.updatable = updatable; publish()
    }

    /**
     * Ignored unless firmware is staged. It marks the update as sending and keeps the foreground
     * service up until received reaches total.
     */
    override fun cardUpdateProgress(received: Int, total: Int) {
        val firmware = firmware ?: return
        // -1 when no earlier map holds an Int "received", for example after a result map. The
        // first update after that always publishes.
        val prevReceived = (update?.get("received") as? Int) ?: -1
        update = mapOf("state" to "sending", "fwVer" to firmware.fwVer.toDouble(), "received" to received, "total" to total)
        if (received < total) CardSyncService.start(app) else CardSyncService.stop(app)
        // Publish only when the whole percentage changes, or at the end.
        if (prevReceived >= 0 && received != total && (received * 100L) / total == (prevReceived * 100L) / total) return
        publish()
    }

    override fun cardUpdateResult(result: String) {
        // The image is read before it is cleared, so the result map can carry its version, or 0
        // when none was staged.
        val firmware = firmware
        this.firmware = null
        CardSyncService.stop(app)
        update = mapOf("state" to if (result == "installed") "installed" else "failed",
            "result" to result, "fwVer" to (firmware?.fwVer ?: 0L).toDouble())
        publish()
    }

    /**
     * Rebuilt in full on every call. Optional keys appear only when their value is known. Longs
     * are sent as Double.
     */
    fun state(): Map<String, Any?> {
        val ad = adapter
        // Checked in this order: no adapter, then missing permission, then adapter off.
        val bt = when {
            ad == null -> "unsupported"
            !permitted() -> "unauthorized"
            !ad.isEnabled -> "off"
            else -> "on"
        }
        val out = linkedMapOf<String, Any?>("bluetooth" to bt, "connection" to connection)
        record()?.let { rec ->
            out["card"] = mapOf("cardId" to rec.cardId,
                "name" to CardIdentity.displayName(cardBytes(rec.cardId)), "libraryId" to rec.libraryId)
        }
        progress?.let { out["progress"] = mapOf("done" to it.first, "total" to it.second) }
        battery?.let { out["batteryPct"] = it.first; out["charging"] = it.second }
        pendingOnCard?.let { out["pendingOnCard"] = it }
        lastSyncedAt?.let { out["lastSyncedAt"] = it.toDouble() }
        // Queries power settings only while a binding exists.
        if (record() != null) out["background"] = backgroundAllowed()
        issue?.let { out["issue"] = it }
        cardFwVer?.let { out["firmwareVersion"] = it.toDouble() }
        updatable?.let { out["updatable"] = it }
        update?.let { out["update"] = it }
        return out
    }

    /**
     * Each call builds a fresh snapshot; without an emitter it does nothing.
     */
    private fun publish() { emitter?.invoke("onState", state()) }
}
