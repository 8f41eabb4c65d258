/*
 * Stand-in for the Bridebex recording card, the Bluetooth LE device that the card code talks to.
 * It plays the card's side of the protocol (see the card package's frame readers) through
 * Robolectric's Bluetooth shadows, so CardController and CardGattLink carry the traffic: the
 * device is bonded and named by the adapter's shadow, every GATT connection the app opens to it
 * is answered (connect, MTU, services, CCCD writes, info reads, command and ack writes), and the
 * card's replies come back as characteristic notifications on its own radio thread.
 * It keeps a binding (bind secret, HMAC-SHA256 auth both ways), its clocks, and recorded segments
 * of IMA ADPCM audio that it makes itself from a tone; it streams them with flow control, takes
 * commits, unbinds, installs firmware (OTA begin/data/progress/end, checking the image's SHA-256;
 * it holds no vendor key, so the signature is taken as given) and asks questions.
 * It advertises its service and name, so a scan (StandInCompanion's) finds it.
 * The start wires it: `!card` makes it visible and bonded, `!card record` records one more
 * segment, `!card ask` has it ask a question. Nothing in src/main knows it.
 */
package dev.bridebex.evo.host

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.zip.CRC32
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt

class StandInCard private constructor(private val context: Context) {
    companion object {
        const val ADDRESS = "C0:DE:4D:49:1A:2F"
        const val NAME = "Bridebex 1A2F"
        private val CARD_ID = byteArrayOf(0x4D, 0x49, 0x52, 0x41, 0x00, 0x01, 0x1A, 0x2F)
        private const val HW_REV = 1
        private const val RATE = 16_000
        private const val BLOCK = 256
        private const val SAMPLES_PER_BLOCK = 505
        private const val OTA_WINDOW = 4_096
        private fun uuid(n: Int) = UUID.fromString("4d495241-000$n-4c7e-9b1d-3a6f0c52e8d7")
        private val SVC = uuid(1)
        private val INFO = uuid(2)
        private val CMD = uuid(3)
        private val EVT = uuid(4)
        private val DATA = uuid(5)
        private val ACK = uuid(6)
        private val CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        @Volatile var current: StandInCard? = null
            private set

        /** `!card`: the card is switched on near the phone, bonded and answering; two segments wait on it. */
        @Synchronized fun show(context: Context): StandInCard {
            val app = context.applicationContext
            val card = current?.takeIf { it.context === app } ?: StandInCard(app).also { current = it }
            card.radio.submit { card.attach() }.get()
            return card
        }
    }

    private val radio = Executors.newSingleThreadScheduledExecutor { Thread(it, "stand-in card radio").apply { isDaemon = true } }
    private val random = SecureRandom()
    private lateinit var device: BluetoothDevice

    // The card's own state; touched only on the radio thread.
    private class Segment(val segNo: Long, val audio: ByteArray, val durationMs: Long, val startMonoMs: Long, val bootId: Long, val startRtcMs: Long)
    @Volatile private var bindingId: ByteArray? = null
    @Volatile private var secret: ByteArray? = null
    private val seqEpoch = 1L
    private var fwVer = 100L
    private var bootId = random.nextInt().toLong() and 0xFFFFFFFFL
    private var bootedAt = System.nanoTime()
    private var rtcOffsetMs: Long? = null
    private val segments = ArrayList<Segment>()
    private var nextSegNo = 1L
    private var nextId = 1
    private var questionWaiting = false
    private var asking: Int? = null
    private var link: Connection? = null
    /** The last answer text the phone delivered for a question. */
    @Volatile var lastAnswer: String? = null
        private set

    private fun monoMs() = (System.nanoTime() - bootedAt) / 1_000_000

    private fun attach() {
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        val shadowAdapter = Shadow.extract<ShadowBluetoothAdapter>(adapter)
        // Switching the card on here also switches the phone's adapter on and marks the device
        // bonded at once, with no pairing step; a real card coming into range changes neither the
        // phone's Bluetooth state nor its bond list.
        shadowAdapter.setEnabled(true)
        device = adapter.getRemoteDevice(ADDRESS)
        val shadowDevice = Shadow.extract<ShadowBluetoothDevice>(device)
        shadowDevice.setName(NAME)
        shadowDevice.setType(BluetoothDevice.DEVICE_TYPE_LE)
        shadowDevice.setBondState(BluetoothDevice.BOND_BONDED)
        shadowDevice.setCreatedBond(true)
        shadowAdapter.setBondedDevices(mutableSetOf(device))
        if (nextSegNo == 1L) repeat(2) { record(2_000) }
        shadowDevice.setGattConnectionInterceptor { gatt -> radio.execute { connect(gatt) } }
        // Connections the app opened before the card came in range (autoConnect) are taken up now.
        shadowDevice.bluetoothGatts
            .filter { Shadow.extract<ShadowBluetoothGatt>(it).let { g -> !g.isClosed && g.gattCallback !is Connection } }
            .forEach { connect(it) }
    }

    /** What a scan for the card sees: its advertisement (flags, its service's UUID, its name). */
    fun advertisement(): ScanResult {
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putLong(SVC.leastSignificantBits).putLong(SVC.mostSignificantBits).array()
        val name = NAME.toByteArray()
        val record = Le().u8(2).u8(0x01).u8(0x06).u8(17).u8(0x07).bytes(uuid).u8(name.size + 1).u8(0x09).bytes(name).done()
        // Each scan result reports a fixed signal strength of -55 dBm, and its timestamp comes
        // from System.nanoTime; a real Android scan reports the measured signal and a timestamp on
        // the elapsed-realtime clock since boot.
        return ScanResult(device, 1, 1, 0, 0xFF, 127, -55, 0, ScanRecord.parseFromBytes(record), System.nanoTime())
    }

    /** `!card record`: the card records [ms] more of audio as a new closed segment. */
    fun recordSegment(ms: Long = 2_000) {
        radio.submit { record(ms); link?.event(0x41, ByteArray(0)) }.get()
    }

    /** `!card ask`: the wearer asks a question; it goes out now, or on the next authenticated session. */
    fun ask() {
        radio.submit { questionWaiting = true; link?.takeIf { it.open && it.ready }?.sendQuestion() }.get()
    }

    private fun record(ms: Long) {
        val samples = ((RATE * ms / 1000 + SAMPLES_PER_BLOCK - 1) / SAMPLES_PER_BLOCK * SAMPLES_PER_BLOCK).toInt()
        val audio = adpcm(tone(samples, 330.0 + 110 * nextSegNo))
        val duration = samples * 1000L / RATE
        val start = monoMs() - duration
        segments += Segment(nextSegNo++, audio, duration, start, bootId, rtcOffsetMs?.let { System.currentTimeMillis() + it - duration } ?: 0L)
    }

    private fun connect(gatt: BluetoothGatt) {
        val shadow = Shadow.extract<ShadowBluetoothGatt>(gatt)
        val app = shadow.gattCallback ?: return
        // Bonding is accepted whenever the card is connectable; the system's bond broadcast follows.
        Shadow.extract<ShadowBluetoothDevice>(device).setCreatedBond(true)
        val connection = Connection(gatt, shadow, app)
        shadow.setGattCallback(connection)
        link?.let { if (it.open) it.drop() }
        link = connection
        val unbonded = device.bondState != BluetoothDevice.BOND_BONDED
        shadow.notifyConnection(ADDRESS)
        if (unbonded) watchBond(connection, 0)
    }

    /** Plays the Bluetooth stack's bond broadcast once the app's createBond has bonded the device. */
    private fun watchBond(connection: Connection, tries: Int) {
        // Only the final BOND_BONDING to BOND_BONDED broadcast is sent. It is found by polling
        // every 50 ms, and polling stops after 601 checks (about 30 s) or when the link closes.
        // Android broadcasts ACTION_BOND_STATE_CHANGED for the BONDING step as well, and it sends
        // the BONDED broadcast whenever bonding completes, with no time limit.
        if (!connection.open || tries > 600) return
        if (device.bondState == BluetoothDevice.BOND_BONDED) {
            context.sendBroadcast(
                Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                    .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING)
                    .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED),
            )
        } else {
            radio.schedule({ watchBond(connection, tries + 1) }, 50, TimeUnit.MILLISECONDS)
        }
    }

    private class Transfer(val id: Int, val segment: Segment, var sent: Long, var acked: Long, var window: Int)
    private class Update(val id: Int, val fwVer: Long, val size: Int, val sha256: ByteArray) {
        val image = ByteArrayOutputStream()
        var resendAsked = -1
    }

    /** One GATT connection: the app's callback sees the card through it. */
    private inner class Connection(
        val gatt: BluetoothGatt,
        val shadow: ShadowBluetoothGatt,
        val app: BluetoothGattCallback,
    ) : BluetoothGattCallback() {
        @Volatile var open = true
        var ready = false
        var mtu = 23
        private val subscribed = HashSet<UUID>()
        private val chars = HashMap<UUID, BluetoothGattCharacteristic>()
        private val cardNonce = ByteArray(16).also { random.nextBytes(it) }
        private var phoneNonce: ByteArray? = null
        private var authed = false
        private var transfer: Transfer? = null
        private var update: Update? = null
        private val answer = ByteArrayOutputStream()

        init {
            val service = BluetoothGattService(SVC, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            fun add(id: UUID, properties: Int, notify: Boolean) {
                val c = BluetoothGattCharacteristic(id, properties, BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE)
                if (notify) c.addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
                service.addCharacteristic(c)
                chars[id] = c
            }
            add(INFO, BluetoothGattCharacteristic.PROPERTY_READ, false)
            add(CMD, BluetoothGattCharacteristic.PROPERTY_WRITE, false)
            add(EVT, BluetoothGattCharacteristic.PROPERTY_NOTIFY, true)
            add(DATA, BluetoothGattCharacteristic.PROPERTY_NOTIFY, true)
            add(ACK, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, false)
            @Suppress("DEPRECATION") chars.getValue(INFO).value = info()
            shadow.addDiscoverableService(service)
            shadow.allowCharacteristicNotification(chars.getValue(EVT))
            shadow.allowCharacteristicNotification(chars.getValue(DATA))
        }

        private fun info() = Le().bytes("MIRA".toByteArray()).u8(1).u8(1).u8(if (secret == null) 1 else 0).done()

        // ── what the app's GATT calls reach ──
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) open = false
            app.onConnectionStateChange(g, status, newState)
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            this.mtu = minOf(mtu, 247)
            app.onMtuChanged(g, this.mtu, status)
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)

        @Suppress("DEPRECATION")
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            // A CCCD write of DISABLE_NOTIFICATION_VALUE never removes the characteristic from the
            // subscribed set, so notifications keep coming. Under the GATT standard, writing zero
            // to the CCCD stops them.
            if (d.uuid == CCCD && d.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                synchronized(subscribed) { subscribed += d.characteristic.uuid }
            }
            app.onDescriptorWrite(g, d, status)
        }

        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) =
            app.onCharacteristicRead(g, c, info(), status)

        @Suppress("DEPRECATION")
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            val bytes = c.value.copyOf()
            when (c.uuid) {
                CMD -> radio.execute { if (open) command(bytes) }
                ACK -> radio.execute { if (open) ackWrite(bytes) }
            }
            app.onCharacteristicWrite(g, c, status)
        }

        private fun notify(id: UUID, bytes: ByteArray) {
            // Delivery depends only on the CCCD write recorded in the subscribed set; it does not
            // check whether the app called setCharacteristicNotification. Android forwards
            // notifications only for characteristics the app registered that way.
            if (!open || synchronized(subscribed) { id !in subscribed }) return
            app.onCharacteristicChanged(gatt, chars.getValue(id), bytes)
        }

        fun event(op: Int, payload: ByteArray) = notify(EVT, frame(op, 0, 0, payload))

        private fun reply(op: Int, req: Int, status: Int, payload: ByteArray = ByteArray(0)) =
            notify(EVT, frame(op or 0x80, req, status, payload))

        private fun frame(op: Int, req: Int, status: Int, payload: ByteArray) =
            Le().u8(op).u8(req).u8(0).u8(status).u16(payload.size).bytes(payload).done()

        /** The card goes out of range or reboots: the link drops from its side. */
        fun drop() {
            open = false
            shadow.notifyDisconnection(ADDRESS)
        }

        // ── commands ──
        private fun command(frame: ByteArray) {
            val f = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN)
            val op = f.u8()
            val req = f.u8()
            val p = ByteArray(f.short.toInt() and 0xFFFF).also { f.get(it) }
            val b = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN)
            val needsAuth = op !in setOf(0x01, 0x02, 0x03)
            if (needsAuth && !authed) return reply(op, req, 12)
            when (op) {
                0x01 -> hello(req, b)
                0x02 -> auth(req, p)
                0x03 -> {
                    if (secret != null) return reply(op, req, 15)
                    bindingId = p.copyOfRange(0, 16)
                    secret = p.copyOfRange(16, 48)
                    reply(op, req, 0)
                }
                0x04 -> {
                    val force = b.u8() != 0
                    if (!force && segments.isNotEmpty()) return reply(op, req, 13)
                    bindingId = null
                    secret = null
                    authed = false
                    reply(op, req, 0)
                }
                0x05 -> {
                    val err = rtcOffsetMs ?: Long.MIN_VALUE
                    rtcOffsetMs = 0L
                    reply(op, req, 0, Le().u32(bootId).u64(monoMs()).u64(err).done())
                    event(0x43, Le().u8(87).u8(0).u16(segments.size).done())
                    ready = true
                    if (questionWaiting) sendQuestion()
                }
                0x07 -> {
                    val after = b.u32()
                    val max = b.u8()
                    val rest = segments.filter { it.segNo > after }
                    val page = rest.take(max)
                    val out = Le().u8(if (rest.size > page.size) 1 else 0).u8(page.size)
                    page.forEach { out.u32(it.segNo).u8(0).u32(it.durationMs).bytes(ByteArray(9)) }
                    reply(op, req, 0, out.done())
                }
                0x08 -> {
                    val s = find(b.u32()) ?: return reply(op, req, 6)
                    val meta = Le()
                        .u8(1).u8(4).u32(s.audio.size.toLong())
                        .u8(2).u8(32).bytes(sha256(s.audio))
                        .u8(3).u8(4).u32(s.durationMs)
                        .u8(4).u8(11).u8(1).u32(RATE.toLong()).u8(1).u8(4).u16(BLOCK).u16(SAMPLES_PER_BLOCK)
                        .u8(7).u8(8).u64(s.startMonoMs)
                        .u8(8).u8(4).u32(s.bootId)
                        .u8(9).u8(8).u64(s.startRtcMs)
                        .u8(10).u8(1).u8(if (s.startRtcMs != 0L) 1 else 0)
                    reply(op, req, 0, meta.done())
                }
                0x09 -> {
                    val s = find(b.u32()) ?: return reply(op, req, 6)
                    val from = b.u32()
                    val window = b.short.toInt() and 0xFFFF
                    if (from > s.audio.size) return reply(op, req, 8)
                    val t = Transfer(nextId++ and 0xFFFF, s, from, from, window)
                    transfer = t
                    reply(op, req, 0, Le().u16(t.id).done())
                    pump()
                }
                0x0A -> { transfer = null; reply(op, req, 0) }
                0x0B -> {
                    val s = find(b.u32()) ?: return reply(op, req, 6)
                    val total = b.u32()
                    val sha = ByteArray(32).also { b.get(it) }
                    if (total != s.audio.size.toLong() || !sha.contentEquals(sha256(s.audio))) return reply(op, req, 7)
                    segments.remove(s)
                    reply(op, req, 0)
                }
                0x0F, 0x11 -> reply(op, req, 0)
                0x10 -> {
                    if (b.short.toInt() and 0xFFFF != asking) return reply(op, req, 3)
                    val total = b.short.toInt() and 0xFFFF
                    val offset = b.short.toInt() and 0xFFFF
                    val last = b.u8() == 1
                    if (offset == 0) answer.reset()
                    if (offset == answer.size()) answer.write(p, 7, p.size - 7)
                    if (last) { lastAnswer = answer.toString(Charsets.UTF_8); asking = null }
                    reply(op, req, if (!last || answer.size() == total) 0 else 3)
                }
                0xE0 -> otaBegin(req, b)
                0xE1 -> otaEnd(req, b.short.toInt() and 0xFFFF)
                0xE2 -> { update = null; reply(op, req, 0) }
                else -> reply(op, req, 1)
            }
        }

        private fun hello(req: Int, b: ByteBuffer) {
            val major = b.u8()
            val minor = b.u8()
            b.u8()
            b.u8()
            phoneNonce = ByteArray(16).also { b.get(it) }
            if (major < 1) return reply(0x01, req, 11)
            val bound = secret != null
            reply(
                0x01, req, 0,
                Le().u8(1).u8(minOf(minor, 4)).u32(4).u8(if (bound) 1 else 0).bytes(CARD_ID)
                    .bytes(bindingId ?: ByteArray(16)).bytes(cardNonce).u32(seqEpoch).u32(fwVer).done(),
            )
        }

        private fun auth(req: Int, mac: ByteArray) {
            val key = secret
            val phone = phoneNonce
            if (key == null || phone == null || !mac.contentEquals(hmac(key, "bridebex-card-auth-phone-v1", CARD_ID, cardNonce, phone))) {
                return reply(0x02, req, 9)
            }
            authed = true
            reply(0x02, req, 0, hmac(key, "bridebex-card-auth-card-v1", CARD_ID, phone, cardNonce))
        }

        private fun find(segNo: Long) = segments.firstOrNull { it.segNo == segNo }

        /** Sends segment data up to the phone's window past what it acknowledged. */
        private fun pump() {
            val t = transfer ?: return
            val size = t.segment.audio.size
            while (open && t.sent < size && t.sent - t.acked < t.window) {
                val n = minOf(mtu - 15L, size - t.sent).toInt()
                val from = t.sent.toInt()
                notify(DATA, data(if (from + n == size) 1 else 0, t.id, t.sent, t.segment.audio.copyOfRange(from, from + n)))
                t.sent += n
            }
        }

        private fun ackWrite(frame: ByteArray) {
            val b = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN)
            when (b.u8()) {
                0x20 -> {
                    val resend = b.u8() == 1
                    val t = transfer?.takeIf { it.id == b.short.toInt() and 0xFFFF } ?: return
                    val received = b.u32()
                    b.u32()
                    t.window = b.short.toInt() and 0xFFFF
                    t.acked = maxOf(t.acked, received)
                    if (resend) t.sent = received
                    pump()
                }
                0x30 -> {
                    b.u8()
                    val u = update?.takeIf { it.id == b.short.toInt() and 0xFFFF } ?: return
                    val offset = b.u32()
                    val crc = b.u32()
                    val chunk = ByteArray(b.remaining()).also { b.get(it) }
                    val held = u.image.size()
                    if (offset == held.toLong() && crc32(chunk) == crc && held + chunk.size <= u.size) {
                        u.image.write(chunk)
                        val complete = u.image.size() == u.size
                        event(0x49, Le().u16(u.id).u32(u.image.size().toLong()).u8(if (complete) 2 else 0).done())
                    } else if (offset > held && u.resendAsked != held) {
                        u.resendAsked = held
                        event(0x49, Le().u16(u.id).u32(held.toLong()).u8(1).done())
                    }
                }
            }
        }

        private fun otaBegin(req: Int, b: ByteBuffer) {
            val version = b.u32()
            val size = b.u32().toInt()
            val hw = b.short.toInt() and 0xFFFF
            val sha = ByteArray(32).also { b.get(it) }
            if (hw != HW_REV) return reply(0xE0, req, 1)
            if (version <= fwVer) return reply(0xE0, req, 19)
            if (update != null) return reply(0xE0, req, 5)
            val u = Update(nextId++ and 0xFFFF, version, size, sha)
            update = u
            reply(0xE0, req, 0, Le().u16(u.id).u32(0).u16(OTA_WINDOW).done())
        }

        private fun otaEnd(req: Int, id: Int) {
            val u = update?.takeIf { it.id == id } ?: return reply(0xE1, req, 1)
            update = null
            val image = u.image.toByteArray()
            if (image.size != u.size || !sha256(image).contentEquals(u.sha256)) return reply(0xE1, req, 7)
            reply(0xE1, req, 0)
            // The card restarts on the new firmware, which drops the link.
            fwVer = u.fwVer
            radio.schedule({
                bootId = random.nextInt().toLong() and 0xFFFFFFFFL
                bootedAt = System.nanoTime()
                if (open) drop()
            }, 200, TimeUnit.MILLISECONDS)
        }

        /** Question audio: started, data frames flagged as question audio, ended with length and CRC. */
        fun sendQuestion() {
            questionWaiting = false
            val id = nextId++ and 0xFFFF
            asking = id
            val samples = SAMPLES_PER_BLOCK * 16
            val audio = adpcm(tone(samples, 660.0))
            event(0x47, Le().u16(id).u8(1).u32(RATE.toLong()).u8(0).done())
            var offset = 0
            while (offset < audio.size) {
                val n = minOf(mtu - 15, audio.size - offset)
                val last = offset + n == audio.size
                notify(DATA, data(0x08 or (if (last) 1 else 0), id, offset.toLong(), audio.copyOfRange(offset, offset + n)))
                offset += n
            }
            event(0x48, Le().u16(id).u8(0).u32(audio.size.toLong()).u32(samples * 1000L / RATE).u32(crc32(audio)).done())
        }
    }

    // ── helpers: little-endian records, digests, audio ──
    private class Le {
        private val out = ByteArrayOutputStream()
        private fun le(v: Long, n: Int) = apply { for (i in 0 until n) out.write((v ushr (8 * i)).toInt() and 0xFF) }
        fun u8(v: Int) = le(v.toLong(), 1)
        fun u16(v: Int) = le(v.toLong(), 2)
        fun u32(v: Long) = le(v, 4)
        fun u64(v: Long) = le(v, 8)
        fun bytes(v: ByteArray) = apply { out.write(v) }
        fun done(): ByteArray = out.toByteArray()
    }

    private fun ByteBuffer.u8() = get().toInt() and 0xFF
    private fun ByteBuffer.u32() = int.toLong() and 0xFFFFFFFFL

    private fun data(flags: Int, id: Int, offset: Long, payload: ByteArray) =
        Le().u8(0x10).u8(flags).u16(id).u32(offset).u32(crc32(payload)).bytes(payload).done()

    private fun crc32(bytes: ByteArray) = CRC32().apply { update(bytes) }.value

    private fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

    private fun hmac(key: ByteArray, label: String, vararg parts: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        mac.update(label.toByteArray(Charsets.US_ASCII))
        parts.forEach { mac.update(it) }
        return mac.doFinal()
    }

    private fun tone(samples: Int, hz: Double) =
        ShortArray(samples) { (8_000 * Math.sin(2 * Math.PI * hz * it / RATE)).toInt().toShort() }

    /** The IMA ADPCM step table (89 entries), as the standard gives it. */
    private val steps = intArrayOf(
        7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
        50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
        337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
        2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
        15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767,
    )

    /** IMA ADPCM, mono, 256-byte blocks: i16 first sample, u8 step index, u8 0, 4-bit codes low nibble first. */
    private fun adpcm(pcm: ShortArray): ByteArray {
        val indexShift = intArrayOf(-1, -1, -1, -1, 2, 4, 6, 8)
        val out = ByteArrayOutputStream()
        var index = 0
        var at = 0
        while (at < pcm.size) {
            var predictor = pcm[at].toInt()
            out.write(predictor and 0xFF); out.write((predictor shr 8) and 0xFF); out.write(index); out.write(0)
            at++
            repeat(BLOCK - 4) {
                var byte = 0
                for (shift in intArrayOf(0, 4)) {
                    val sample = if (at < pcm.size) pcm[at].toInt() else predictor
                    at++
                    val step = steps[index]
                    var diff = sample - predictor
                    var code = 0
                    if (diff < 0) { code = 8; diff = -diff }
                    var delta = step shr 3
                    if (diff >= step) { code = code or 4; diff -= step; delta += step }
                    if (diff >= step shr 1) { code = code or 2; diff -= step shr 1; delta += step shr 1 }
                    if (diff >= step shr 2) { code = code or 1; delta += step shr 2 }
                    predictor = (if (code and 8 != 0) predictor - delta else predictor + delta).coerceIn(-32768, 32767)
                    index = (index + indexShift[code and 7]).coerceIn(0, 88)
                    byte = byte or (code shl shift)
                }
                out.write(byte)
            }
        }
        return out.toByteArray()
    }
}
