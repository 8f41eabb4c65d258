/*
 * Drives one Bluetooth LE GATT connection to a card device through a fixed setup chain, then
 * offers it as a blocking CardLink. Setup runs entirely from GATT and bond-broadcast callbacks:
 * connect, bond if needed, request the MTU, discover services, enable evt notifications and then
 * data notifications. Only after the data descriptor write succeeds is the ready semaphore
 * released, so callers must call open and then waitReady before readInfo, writeCmd, writeAck or
 * next. Notifications flow into a queue that next drains, while the op semaphore allows one read
 * or write in flight and the matching callback frees it. Any failure or close sets a flag and
 * wakes every blocked waiter, and each stage is timed and reported to CardTrace.
 */
package dev.bridebex.evo.card

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

/**
 * 真实 GATT 链路。
 *
 * 未绑定先绑定，再协商 MTU、发现服务；订阅顺序 evt→data，
 * 每条都拿到 CCCD 确认才订下一条。
 */
@SuppressLint("MissingPermission")
class CardGattLink(
    private val context: Context,
    val device: BluetoothDevice,
    private val canBond: Boolean = true,
) : BluetoothGattCallback(), CardLink {

    /**
     * Set by open and cleared by close; readInfo and write read it without the lock and treat null
     * as closed.
     */
    private var gatt: BluetoothGatt? = null
    /**
     * Unbounded queue of notifications plus the Closed sentinel, drained by next; offer never
     * blocks the callback thread.
     */
    private val incoming = LinkedBlockingQueue<CardIncoming>()
    /**
     * One permit, taken before each read or write and released by its completion callback, so only
     * one GATT operation is outstanding at a time.
     */
    private val op = Semaphore(1)
    /**
     * Starts at zero and gets a permit once the data CCCD write succeeds with a usable MTU, or on
     * any failure or close through wakeWaiters.
     */
    private val ready = Semaphore(0)
    /**
     * Holds the latest info read result; wakeWaiters pushes an empty array here only to wake
     * readInfo, which then sees the dead flags.
     */
    private val infoValue = LinkedBlockingQueue<ByteArray>()

    /**
     * Status of the last onCharacteristicWrite, read by writeCmd after the callback has released
     * op.
     */
    @Volatile private var lastWriteStatus: Int = BluetoothGatt.GATT_SUCCESS
    @Volatile var connected = false
        private set
    @Volatile private var failed = false
    @Volatile private var closed = false

    /** 死链结论：失败或被关闭都算。 */
    val dead: Boolean get() = failed || closed

    /** 死因短码，如 bond-none-N（N 为 EXTRA_REASON）、drop-状态码-b绑定状态。 */
    @Volatile var failReason: String? = null
        private set
    /**
     * Counts locally rejected requestMtu calls; it is only touched under the lock.
     */
    private var mtuAttempts = 0
    /**
     * Starts at the default ATT MTU of 23 and is replaced from onMtuChanged.
     */
    @Volatile private var negotiatedMtu: Int = 23

    override val mtu: Int get() = negotiatedMtu

    /**
     * Filled by onServicesDiscovered; getValue on it throws if a read or write runs before
     * discovery has stored the characteristic.
     */
    private val chars = HashMap<String, BluetoothGattCharacteristic>()
    /**
     * Main-looper handler for the delayed bond, MTU and subscribe steps; fail and close clear its
     * pending callbacks.
     */
    private val retry = Handler(Looper.getMainLooper())
    /**
     * Characteristics that have already used their one subscribe retry.
     */
    private val descriptorRetried = HashSet<String>()
    /**
     * Start time in nanoseconds per stage, used to compute elapsed milliseconds.
     */
    private val diagnosticStarts = HashMap<CardDiagnosticStage, Long>()
    /**
     * Stage blamed when a failure reason does not name its own stage.
     */
    private var diagnosticStage = CardDiagnosticStage.CONNECT
    /**
     * Set when setup finishes, so a later disconnect is not reported as a failed setup stage.
     */
    private var diagnosticReady = false
    private var bondReceiver: BroadcastReceiver? = null

    /**
     * putIfAbsent keeps the first start time, so repeated START events such as MTU retries are
     * measured from the first attempt; SUCCESS or FAIL then drop the entry. Example: START at
     * 1_000_000_000 ns and SUCCESS at 1_250_000_000 ns give an elapsed time of 250 ms, and an
     * outcome with no recorded start gives null.
     */
    private fun diagnostic(
        stage: CardDiagnosticStage,
        outcome: CardDiagnosticOutcome,
        error: CardDiagnosticError? = null,
        retries: Int? = null,
    ) {
        val now = System.nanoTime()
        if (outcome == CardDiagnosticOutcome.START) {
            diagnosticStarts.putIfAbsent(stage, now)
            diagnosticStage = stage
        }
        val elapsed = diagnosticStarts[stage]?.let { (now - it) / 1_000_000 }
        if (outcome == CardDiagnosticOutcome.SUCCESS || outcome == CardDiagnosticOutcome.FAIL) {
            diagnosticStarts.remove(stage)
        }
        CardTrace.diagnostic(
            CardDiagnostic(stage, outcome, error, elapsed, retries),
        )
    }

    /**
     * Does nothing once the link is dead, so a closed instance cannot be reopened. A null from
     * connectGatt fails at once with gatt-null; otherwise progress continues in
     * onConnectionStateChange.
     */
    @Synchronized fun open(autoConnect: Boolean) {
        if (closed || failed) return
        diagnostic(CardDiagnosticStage.CONNECT, CardDiagnosticOutcome.START)
        CardTrace.add("open auto=$autoConnect bond=${device.bondState} type=${device.type}")
        gatt = device.connectGatt(
            context, autoConnect, this, BluetoothDevice.TRANSPORT_LE,
        )
        CardTrace.add("connectGatt returned ${gatt != null}")
        if (gatt == null) fail("gatt-null")
    }

    /**
     * Because wakeWaiters also releases ready, a permit alone does not mean success, so the dead
     * flags are checked after acquiring; a timeout also gives false.
     */
    fun waitReady(timeoutMs: Long): Boolean =
        ready.tryAcquire(timeoutMs, TimeUnit.MILLISECONDS) && !failed && !closed

    /**
     * Repeated calls are harmless: DISCONNECT timing is reported only while the link was still
     * alive, and each teardown call is wrapped in runCatching so one failing step does not skip
     * the rest.
     */
    @Synchronized fun close() {
        val wasActive = !closed && !failed
        if (wasActive) diagnostic(CardDiagnosticStage.DISCONNECT, CardDiagnosticOutcome.START)
        CardTrace.add("close")
        // Set before the teardown so that callbacks arriving during it return early.
        closed = true
        retry.removeCallbacksAndMessages(null)
        bondReceiver?.let { runCatching { context.unregisterReceiver(it) } }
        bondReceiver = null
        gatt?.let { g ->
            runCatching { g.disconnect() }
            runCatching { g.close() }
        }
        gatt = null
        if (wasActive) diagnostic(CardDiagnosticStage.DISCONNECT, CardDiagnosticOutcome.SUCCESS)
        wakeWaiters()
    }

    /**
     * Wakes every kind of blocked caller: next gets Closed, readInfo gets an empty array, and
     * waitReady and takeOp get permits. Each of them then checks the dead flags.
     */
    private fun wakeWaiters() {
        incoming.offer(CardIncoming.Closed)
        infoValue.offer(ByteArray(0))
        ready.release()
        op.release()
    }

    /**
     * Only the first failure reports a diagnostic and sets failReason; later calls still set
     * failed and wake waiters. The stage comes from the reason prefix: bond-start maps to BOND
     * with BOND_FAILED, mtu-23 maps to MTU, and sub-data is charged to the current stage with
     * NOTIFICATION_REGISTRATION.
     */
    private fun fail(reason: String) {
        if (!failed && !closed) diagnostic(
            when {
                reason.startsWith("bond") -> CardDiagnosticStage.BOND
                reason.startsWith("mtu") -> CardDiagnosticStage.MTU
                else -> diagnosticStage
            },
            CardDiagnosticOutcome.FAIL,
            when {
                reason.startsWith("bond") -> CardDiagnosticError.BOND_FAILED
                reason.startsWith("mtu") -> CardDiagnosticError.MTU_FAILED
                reason.startsWith("sub-") || reason == "cccd" ->
                    CardDiagnosticError.NOTIFICATION_REGISTRATION
                else -> CardDiagnosticError.GATT_FAILED
            },
        )
        CardTrace.add("fail $reason")
        if (failReason == null) failReason = reason
        failed = true
        retry.removeCallbacksAndMessages(null)
        wakeWaiters()
    }

    /**
     * Other states, and a connected state with a non-success status, match neither branch and are
     * ignored.
     */
    @Synchronized
    override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
        CardTrace.add("state status=$status new=$newState bond=${device.bondState} closed=$closed")
        if (closed || failed) return
        // Once connected, a bonded device goes straight to MTU, an unbonded one bonds first when
        // canBond allows, and otherwise the link fails with bond-lost.
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            diagnostic(CardDiagnosticStage.CONNECT, CardDiagnosticOutcome.SUCCESS)
            connected = true
            if (device.bondState == BluetoothDevice.BOND_BONDED) {
                // 已绑定：直接协商 MTU
                negotiateMtu(g)
            } else if (canBond) {
                bondThenContinue(g)
            } else {
                fail("bond-lost")
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // 还没 READY 就断开：把当前阶段记为失败
            if (!diagnosticReady) diagnostic(
                diagnosticStage,
                CardDiagnosticOutcome.FAIL,
                CardDiagnosticError.DEVICE_UNREACHABLE,
            )
            // Every disconnect also reports a DISCONNECT failure. For the reason code below,
            // bondState % 10 folds BOND_NONE, BOND_BONDING and BOND_BONDED (10, 11, 12) to 0, 1
            // and 2, so status 19 while bonded yields drop-19-b2.
            diagnostic(
                CardDiagnosticStage.DISCONNECT,
                CardDiagnosticOutcome.FAIL,
                CardDiagnosticError.DEVICE_UNREACHABLE,
            )
            // 没有更早的死因时，记下掉线状态码和绑定状态
            if (failReason == null && !closed) failReason = "drop-$status-b${device.bondState % 10}"
            // 对端自己掉链：直接把 Closed 灌进队列——读者排干余字节后会自己收到，阻塞中的也能被唤醒
            closed = true
            retry.removeCallbacksAndMessages(null)
            wakeWaiters()
        }
    }

    /**
     * The receiver is registered before createBond so the bond-state broadcast cannot arrive
     * unseen. It runs under this object's monitor like the GATT callbacks and ignores broadcasts
     * for other addresses.
     */
    @Synchronized
    private fun bondThenContinue(g: BluetoothGatt) {
        if (closed || failed) return
        diagnostic(CardDiagnosticStage.BOND, CardDiagnosticOutcome.START)
        val r = object : BroadcastReceiver() {
            @Suppress("DEPRECATION")
            override fun onReceive(c: Context, intent: Intent) {
                synchronized(this@CardGattLink) {
                    if (closed || failed) return
                    val d = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                    } else {
                        intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                    } ?: return
                    if (d.address != device.address) return
                    CardTrace.add(
                        "bond ${intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1)}" +
                            "->${intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1)}" +
                            " reason=${intent.getIntExtra(EXTRA_REASON, -1)}",
                    )
                    // BOND_BONDING transitions are ignored; BOND_NONE ends the link with the
                    // platform's reason extra, or -1 if it is absent.
                    when (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Int.MIN_VALUE)) {
                        BluetoothDevice.BOND_BONDED -> {
                            diagnostic(CardDiagnosticStage.BOND, CardDiagnosticOutcome.SUCCESS)
                            // 绑定完成后稍等再协商 MTU
                            retry.postDelayed({ if (!closed) negotiateMtu(g) }, BOND_SETTLE_MS)
                        }
                        BluetoothDevice.BOND_NONE ->
                            fail("bond-none-${intent.getIntExtra(EXTRA_REASON, -1)}")
                        else -> Unit
                    }
                }
            }
        }
        // Kept so close can unregister it; it stays registered after bonding completes.
        bondReceiver = r
        val filter = IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(r, filter, Context.RECEIVER_EXPORTED)
        else @Suppress("DEPRECATION") context.registerReceiver(r, filter)
        if (device.bondState == BluetoothDevice.BOND_BONDING) {
            // 系统已经在配对了，不再发第二个
            CardTrace.add("already bonding")
            return
        }
        // A false return is judged by the current state: already bonding waits for the broadcast,
        // and already bonded continues just as the broadcast would.
        val started = device.createBond()
        CardTrace.add("createBond=$started bond=${device.bondState}")
        if (!started) when (device.bondState) {
            BluetoothDevice.BOND_BONDING -> Unit // 竞态：配对已在进行
            BluetoothDevice.BOND_BONDED -> {
                diagnostic(CardDiagnosticStage.BOND, CardDiagnosticOutcome.SUCCESS)
                retry.postDelayed({ if (!closed) negotiateMtu(g) }, BOND_SETTLE_MS)
            }
            else -> fail("bond-start") // 绑定没能发起
        }
    }

    /**
     * Requests 247 bytes, and the result is awaited in onMtuChanged. Local rejections retry every
     * 300 ms: calls one to three reschedule, and the fourth rejection makes mtuAttempts 4, equal
     * to MTU_ATTEMPTS, so the link fails with mtu.
     */
    @Synchronized
    private fun negotiateMtu(g: BluetoothGatt) {
        if (closed || failed) return
        diagnostic(CardDiagnosticStage.MTU, CardDiagnosticOutcome.START)
        val started = g.requestMtu(247)
        CardTrace.add("requestMtu=$started attempt=$mtuAttempts")
        if (started) return
        mtuAttempts++
        diagnostic(
            CardDiagnosticStage.MTU,
            CardDiagnosticOutcome.RETRY,
            CardDiagnosticError.MTU_FAILED,
            mtuAttempts,
        )
        if (mtuAttempts < MTU_ATTEMPTS) retry.postDelayed({ negotiateMtu(g) }, RETRY_MS)
        else fail("mtu")
    }

    /**
     * A failed exchange keeps 23, which lets setup continue, but onDescriptorWrite later needs at
     * least 64 and fails with mtu-23.
     */
    @Synchronized
    override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
        if (closed || failed) return
        CardTrace.add("mtu $mtu status=$status")
        diagnostic(
            CardDiagnosticStage.MTU,
            if (status == BluetoothGatt.GATT_SUCCESS) CardDiagnosticOutcome.SUCCESS else CardDiagnosticOutcome.RETRY,
            if (status == BluetoothGatt.GATT_SUCCESS) null else CardDiagnosticError.MTU_FAILED,
        )
        // 协商失败不断开：退回默认帧长 23 继续
        negotiatedMtu = if (status == BluetoothGatt.GATT_SUCCESS) mtu else 23
        // 请求高优先级（短间隔）连接参数
        g.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
        diagnostic(CardDiagnosticStage.DISCOVER_SERVICES, CardDiagnosticOutcome.START)
        // The result arrives in onServicesDiscovered; a local refusal fails with discover.
        if (!g.discoverServices()) fail("discover")
    }

    /**
     * All five characteristics must be present; a missing one fails with chr and leaves chars
     * partly filled. Subscribing starts with evt only.
     */
    @Synchronized
    override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
        if (closed || failed) return
        CardTrace.add("services status=$status count=${g.services.size}")
        val svc = g.getService(UUID.fromString(SVC))
        if (status != BluetoothGatt.GATT_SUCCESS || svc == null) return fail("svc-$status")
        for (uuid in listOf(CHR_INFO, CHR_CMD, CHR_EVT, CHR_DATA, CHR_ACK)) {
            chars[uuid] = svc.getCharacteristic(UUID.fromString(uuid)) ?: return fail("chr")
        }
        diagnostic(CardDiagnosticStage.DISCOVER_SERVICES, CardDiagnosticOutcome.SUCCESS)
        subscribe(g, CHR_EVT)
    }

    /**
     * The local diagnosticStage shadows the field. The field is set back to the subscribe stage
     * after NOTIFY_REGISTER, so a later fail is charged to SUBSCRIBE_EVT or SUBSCRIBE_DATA. The
     * write's completion arrives in onDescriptorWrite.
     */
    @Suppress("DEPRECATION")
    @Synchronized
    private fun subscribe(g: BluetoothGatt, char: String) {
        if (closed || failed) return
        val diagnosticStage = if (char == CHR_EVT) CardDiagnosticStage.SUBSCRIBE_EVT else CardDiagnosticStage.SUBSCRIBE_DATA
        diagnostic(diagnosticStage, CardDiagnosticOutcome.START)
        val chr = chars.getValue(char)
        diagnostic(CardDiagnosticStage.NOTIFY_REGISTER, CardDiagnosticOutcome.START)
        if (!g.setCharacteristicNotification(chr, true)) {
            diagnostic(
                CardDiagnosticStage.NOTIFY_REGISTER,
                CardDiagnosticOutcome.RETRY,
                CardDiagnosticError.NOTIFICATION_REGISTRATION,
            )
            this.diagnosticStage = diagnosticStage
            CardTrace.add("notify rejected ${char.take(8)}")
            // 本地注册被拒：安排一次重试
            retrySubscribe(g, char)
            return
        }
        diagnostic(CardDiagnosticStage.NOTIFY_REGISTER, CardDiagnosticOutcome.SUCCESS)
        this.diagnosticStage = diagnosticStage
        // A characteristic without a CCCD fails at once, with no retry.
        val cccd = chr.getDescriptor(CCCD) ?: return fail("cccd")
        // From Android 13 writeDescriptor returns a status code rather than a Boolean; both
        // branches reduce to whether the write was queued.
        val queued = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            g.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) ==
                BluetoothGatt.GATT_SUCCESS
        } else {
            cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            g.writeDescriptor(cccd)
        }
        if (!queued) retrySubscribe(g, char)
    }

    /** 有界重试：每个 characteristic 只重试一次，再失败就判死。 */
    @Synchronized
    private fun retrySubscribe(g: BluetoothGatt, char: String) {
        // A local rejection, a refused descriptor write and a failed CCCD write all share one
        // retry, because descriptorRetried.add returns true only the first time for a
        // characteristic.
        if (closed || failed) return
        diagnostic(
            if (char == CHR_EVT) CardDiagnosticStage.SUBSCRIBE_EVT else CardDiagnosticStage.SUBSCRIBE_DATA,
            CardDiagnosticOutcome.RETRY,
            CardDiagnosticError.NOTIFICATION_REGISTRATION,
            1,
        )
        if (descriptorRetried.add(char)) retry.postDelayed(
            { if (!closed && !failed) subscribe(g, char) }, SUBSCRIBE_RETRY_MS,
        ) else fail(if (char == CHR_EVT) "sub-evt" else "sub-data")
    }

    /**
     * The characteristic's UUID string picks the next step: success on evt starts the data
     * subscription and success on data ends setup, so the two descriptor writes never overlap.
     */
    @Synchronized
    override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
        if (closed || failed) return
        CardTrace.add("cccd ${d.characteristic.uuid.toString().take(8)} status=$status")
        if (status != BluetoothGatt.GATT_SUCCESS) retrySubscribe(g, d.characteristic.uuid.toString())
        else {
            diagnostic(
                if (d.characteristic.uuid.toString() == CHR_EVT) CardDiagnosticStage.SUBSCRIBE_EVT
                else CardDiagnosticStage.SUBSCRIBE_DATA,
                CardDiagnosticOutcome.SUCCESS,
            )
            when (d.characteristic.uuid.toString()) {
                CHR_EVT -> subscribe(g, CHR_DATA)
                CHR_DATA -> {
                    // Example: if the MTU fell back to 23, this fails with mtu-23 and ready is
                    // never released.
                    if (mtu < 64) fail("mtu-$mtu")
                    else {
                        diagnosticReady = true
                        ready.release()
                    }
                }
            }
        }
    }

    // 双重载：带 value 的是 Android 13 起的签名，旧系统仍回调无 value 的旧重载
    override fun onCharacteristicChanged(
        g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray,
    ) = deliver(c.uuid.toString(), value)

    @Deprecated("Android 13 以下走这一个")
    @Suppress("DEPRECATION")
    override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) =
        c.value?.let { deliver(c.uuid.toString(), it) } ?: Unit

    /**
     * The copy keeps queued bytes independent of any later reuse of the callback's array.
     */
    @Synchronized private fun deliver(uuid: String, value: ByteArray) {
        if (closed || failed) return
        // 只转发 evt/data 两条通知，复制一份再入队
        when (uuid) {
            CHR_EVT -> incoming.offer(CardIncoming.Evt(value.copyOf()))
            CHR_DATA -> incoming.offer(CardIncoming.Data(value.copyOf()))
        }
    }

    /**
     * op is released whatever the status; a failed read leaves infoValue empty, so readInfo waits
     * its full 5 s and reports no info.
     */
    @Synchronized
    override fun onCharacteristicRead(
        g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int,
    ) {
        if (closed || failed) return
        if (status == BluetoothGatt.GATT_SUCCESS) infoValue.offer(value.copyOf())
        op.release()
    }

    @Deprecated("Android 13 以下走这一个")
    @Suppress("DEPRECATION")
    @Synchronized
    override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
        if (closed || failed) return
        if (status == BluetoothGatt.GATT_SUCCESS) c.value?.let { infoValue.offer(it.copyOf()) }
        op.release()
    }

    /**
     * The status is stored before op is released, so writeCmd, which acquires op next, reads this
     * write's result.
     */
    @Synchronized
    override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
        if (closed || failed) return
        lastWriteStatus = status
        op.release()
    }

    /**
     * Waits up to 5 s for the single op permit. On close or fail wakeWaiters releases op, so the
     * second check hands that permit back and reports closed rather than starting an operation.
     */
    @Throws(CardFrameException::class, InterruptedException::class)
    private fun takeOp() {
        if (closed || failed) throw CardFrameException("closed")
        if (!op.tryAcquire(5, TimeUnit.SECONDS)) throw CardFrameException("gatt busy")
        if (closed || failed) {
            op.release()
            throw CardFrameException("closed")
        }
    }

    /**
     * Not synchronized, so its blocking waits do not hold the monitor the callbacks need. clear
     * drops any stale value, including a leftover empty wake-up array; op is released by
     * onCharacteristicRead, or here if the request is refused.
     */
    override fun readInfo(): ByteArray {
        val g = gatt ?: throw CardFrameException("closed")
        infoValue.clear()
        takeOp()
        @Suppress("DEPRECATION")
        val accepted = g.readCharacteristic(chars.getValue(CHR_INFO))
        if (!accepted) {
            op.release()
            throw CardFrameException("read failed")
        }
        val v = infoValue.poll(5, TimeUnit.SECONDS)
        // An empty array from wakeWaiters lands here and is turned into closed.
        if (closed || failed) throw CardFrameException("closed")
        return v ?: throw CardFrameException("no info")
    }

    /**
     * If the write callback does not arrive within 5 s, the second takeOp throws gatt busy even
     * though the frame was already queued.
     */
    @Throws(CardFrameException::class, InterruptedException::class)
    override fun writeCmd(frame: ByteArray) {
        write(CHR_CMD, frame, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
        takeOp() // 等 onCharacteristicWrite 放行 op，status 才有意义
        op.release()
        if (lastWriteStatus != BluetoothGatt.GATT_SUCCESS) {
            throw CardFrameException("write failed")
        }
    }

    /**
     * The permit taken in write stays held until onCharacteristicWrite releases it, so the next
     * operation waits up to 5 s for that callback.
     */
    @Throws(CardFrameException::class, InterruptedException::class)
    override fun writeAck(frame: ByteArray) {
        // 不等回执
        write(CHR_ACK, frame, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
    }

    /**
     * Takes op before issuing the write. If the write is accepted, the permit is left for the
     * write callback to release; on a local refusal it is handed back here. On older systems the
     * type and value are set on the shared characteristic object before writing.
     */
    @Suppress("DEPRECATION")
    @Throws(CardFrameException::class, InterruptedException::class)
    private fun write(uuid: String, frame: ByteArray, type: Int) {
        val g = gatt ?: throw CardFrameException("closed")
        val chr = chars.getValue(uuid)
        takeOp()
        val accepted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            g.writeCharacteristic(chr, frame, type) == BluetoothStatusCodes.SUCCESS
        } else {
            chr.writeType = type
            chr.value = frame
            g.writeCharacteristic(chr)
        }
        if (!accepted) {
            op.release()
            throw CardFrameException("write rejected")
        }
    }

    /**
     * Returns Timeout when the queue stays empty for timeoutMs; notifications queued before Closed
     * are still returned first, in order.
     */
    @Throws(InterruptedException::class)
    override fun next(timeoutMs: Int): CardIncoming {
        val v = incoming.poll(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
            ?: return CardIncoming.Timeout
        if (v is CardIncoming.Closed) incoming.offer(v) // 哨兵留给后续调用方，别被别的 read 吞掉
        return v
    }

    /**
     * UUIDs of the card service and its characteristics, compared as lowercase strings against
     * uuid.toString(); CCCD is the standard client characteristic configuration descriptor.
     */
    private companion object {
        const val SVC = "4d495241-0001-4c7e-9b1d-3a6f0c52e8d7"
        const val CHR_INFO = "4d495241-0002-4c7e-9b1d-3a6f0c52e8d7"
        const val CHR_CMD = "4d495241-0003-4c7e-9b1d-3a6f0c52e8d7"
        const val CHR_EVT = "4d495241-0004-4c7e-9b1d-3a6f0c52e8d7"
        const val CHR_DATA = "4d495241-0005-4c7e-9b1d-3a6f0c52e8d7"
        const val CHR_ACK = "4d495241-0006-4c7e-9b1d-3a6f0c52e8d7"
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /**
         * Key used to read the failure reason from bond broadcasts.
         */
        const val EXTRA_REASON = "android.bluetooth.device.extra.REASON"
        /**
         * Attempt limit, plus delays in milliseconds for MTU retries, settling after bonding and
         * subscribe retries.
         */
        const val MTU_ATTEMPTS = 4
        const val RETRY_MS = 300L
        const val BOND_SETTLE_MS = 600L
        const val SUBSCRIBE_RETRY_MS = 600L
    }
}
