/*
 * Runs the ad blocker as a foreground VPN service. onStartCommand maps each intent to start or
 * stop. start launches a single VPN thread whose run loop calls runVpn and retries it after
 * failures; stop interrupts that thread and waits for it to end. runVpn loads the blocked hosts,
 * opens the tunnel and passes each packet it reads to handlePacket. handlePacket parses the IPv4,
 * UDP and DNS layers, answers blocked names itself and forwards every other query on a thread of
 * its own. Each status change goes through updateStatus into vpnStatus, the notification and a
 * local broadcast.
 */
package com.ralvilin.malwarfireprotector.service.adBlocker

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ralvilin.malwarfireprotector.R
import com.ralvilin.malwarfireprotector.service.adBlocker.configuration.Config
import com.ralvilin.malwarfireprotector.service.adBlocker.constants.ServiceConstants
import com.ralvilin.malwarfireprotector.service.adBlocker.constants.enums.ServiceCommand
import com.ralvilin.malwarfireprotector.util.FileHelper
import com.ralvilin.malwarfireprotector.util.KotlinLog
import com.ralvilin.malwarfireprotector.util.SharedPrefsManager
import com.ralvilin.malwarfireprotector.util.VpnServiceUtil
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import kotlin.concurrent.thread

/**
 * The ad blocker: a VPN that only routes its own DNS server address. Each DNS query that reaches
 * it is answered "no such domain" when its host is on a block list, and otherwise forwarded to
 * the network's DNS server, whose answer goes back through the VPN interface.
 */
class FirewallVpnService : VpnService(), Runnable {

    companion object {
        /** The current VPN_STATUS_* code of ServiceConstants. */
        @Volatile
        var vpnStatus: Int = ServiceConstants.VPN_STATUS_STOPPED
            private set

        /**
         * There is one id for the foreground notification, so each updateStatus replaces it rather
         * than adding another.
         */
        private const val NOTIFICATION_ID = 1
        /**
         * The device side of the tunnel, in a /24 that also holds VPN_DNS_SERVER.
         */
        private const val VPN_ADDRESS = "192.168.50.1"
        /**
         * The DNS server the system is given. Its /32 route is the tunnel's only route, so DNS
         * queries to it are all that enter the tunnel.
         */
        private const val VPN_DNS_SERVER = "192.168.50.2"
        /**
         * How long a forwarding thread waits for the network's answer before the query is dropped
         * and logged.
         */
        private const val DNS_TIMEOUT_MILLIS = 10_000
    }

    /**
     * Non-null from start until stopVpnThread has seen the thread end; start checks it so that
     * only one VPN thread ever runs.
     */
    private var vpnThread: Thread? = null
    /**
     * Written on the VPN thread in runVpn and read by stopVpnThread on the service's thread, hence
     * volatile.
     */
    @Volatile
    private var inputStream: AdBlockerInputStream? = null
    /**
     * Taken from the START intent, and kept when a later START intent carries none.
     */
    private var notificationIntent: PendingIntent? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent and a missing extra both mean START.
        val command = intent?.getIntExtra(ServiceConstants.VPN_INTENT_KEY, ServiceCommand.START.ordinal)
        when (ServiceCommand.values()[command ?: ServiceCommand.START.ordinal]) {
            ServiceCommand.START -> {
                intent?.getParcelableExtra<PendingIntent>(ServiceConstants.VPN_NOTIFICATION_INTENT)
                    ?.let { notificationIntent = it }
                start()
            }
            ServiceCommand.STOP -> stop()
        }
        // The system recreates a killed service and calls this with a null intent, which restarts
        // the VPN.
        return START_STICKY
    }

    override fun onDestroy() {
        // Stops the thread without touching the enabled flag, so the saved choice survives the
        // service being destroyed.
        stopVpnThread()
        super.onDestroy()
    }

    override fun onRevoke() {
        // Revoking the VPN from system settings counts as turning it off, so the enabled flag is
        // cleared too.
        stop()
        super.onRevoke()
    }

    private fun start() {
        // Set even when the VPN is already running, so a repeated START still records the choice.
        SharedPrefsManager.setAdBlockerEnabled(this, true)
        if (vpnThread != null) return
        updateStatus(ServiceConstants.VPN_STATUS_STARTING)
        // Foreground is entered before the thread exists, so later statuses update a notification
        // that is already shown.
        startForeground(NOTIFICATION_ID, buildNotification())
        vpnThread = Thread(this, ServiceConstants.VPN_THREAD).apply { start() }
    }

    private fun stop() {
        SharedPrefsManager.setAdBlockerEnabled(this, false)
        updateStatus(ServiceConstants.VPN_STATUS_STOPPING)
        // Blocks until the VPN thread has ended, so STOPPED is sent only after the tunnel has been
        // closed.
        stopVpnThread()
        updateStatus(ServiceConstants.VPN_STATUS_STOPPED)
        // True removes the notification; the STOPPED status never posted one.
        stopForeground(true)
        stopSelf()
    }

    private fun stopVpnThread() {
        vpnThread?.let {
            it.interrupt()
            // The reader may only just be opening, so it is interrupted until the thread ends.
            while (it.isAlive) {
                inputStream?.interruptInputStream()
                // Waits at most 100 ms per round, then interrupts the reader again.
                it.join(100)
            }
        }
        vpnThread = null
    }

    /** Keeps the status, shows it in the notification and sends it to the ad blocker screen. */
    private fun updateStatus(status: Int) {
        vpnStatus = status
        // STOPPED is only broadcast and not posted, as stop removes the notification right after.
        if (status != ServiceConstants.VPN_STATUS_STOPPED) {
            getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, buildNotification())
        }
        // The broadcast stays inside the app and carries the status code under VPN_INTENT_EXTRA.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            Intent(ServiceConstants.VPN_UPDATE_STATUS_INTENT).putExtra(ServiceConstants.VPN_INTENT_EXTRA, status))
    }

    private fun buildNotification(): Notification {
        val channelId = VpnServiceUtil.createNotificationChannel(
            ServiceConstants.VPN_SERVICE_CHANNEL_ID, ServiceConstants.VPN_NOTIFICATION_TITLE)
        return Notification.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_vpn)
            .setContentTitle(ServiceConstants.VPN_NOTIFICATION_TITLE)
            .setContentText(getString(VpnServiceUtil.getStringByVpnStatus(vpnStatus)))
            .setContentIntent(notificationIntent)
            .build()
    }

    /** The VPN thread: runs the VPN, and after a failure retries with a growing wait until stopped. */
    override fun run() {
        // The wait is in seconds. It doubles after each failure and is capped at MAX_RETRY_TIME,
        // so the waits run minimum, 2×, 4× and so on up to the cap; only a new thread starts over
        // from the minimum.
        var retryTime = ServiceConstants.MIN_RETRY_TIME
        while (true) {
            try {
                runVpn()
                return
            } catch (e: Exception) {
                // The reader throws when STOP interrupts it.
                if (Thread.currentThread().isInterrupted) return
                // Any other failure, such as establish giving null, is logged and retried.
                KotlinLog.error(ServiceConstants.VPN_TAG, e, "the VPN failed")
                updateStatus(ServiceConstants.VPN_STATUS_RECONNECTING_NETWORK_ERROR)
                try {
                    // An interrupt during this wait is how STOP ends a thread that is between
                    // attempts.
                    Thread.sleep(retryTime * 1000L)
                } catch (interrupted: InterruptedException) {
                    return
                }
                retryTime = minOf(retryTime * 2, ServiceConstants.MAX_RETRY_TIME)
                // RECONNECTING is reported just before runVpn is called again.
                updateStatus(ServiceConstants.VPN_STATUS_RECONNECTING)
            }
        }
    }

    private fun runVpn() {
        // The hosts are reloaded on every attempt. Unreadable settings give an empty Config, so
        // nothing is blocked.
        val blockedHosts = loadBlockedHosts(FileHelper.loadDefaultSettings(this) ?: Config())
        // Read once per attempt, and used for every query until the next attempt.
        val dnsServer = VpnServiceUtil.getDnsServers(this)
        // addDnsServer points the system's DNS at VPN_DNS_SERVER and addRoute sends only that
        // address into the tunnel. establish gives null when the user hasn't consented, and that
        // null becomes an IOException, which run retries.
        val vpnInterface = Builder()
            .setSession(ServiceConstants.VPN_NOTIFICATION_TITLE)
            .addAddress(InetAddress.getByName(VPN_ADDRESS), 24)
            .addDnsServer(InetAddress.getByName(VPN_DNS_SERVER))
            .addRoute(InetAddress.getByName(VPN_DNS_SERVER), 32)
            .apply { notificationIntent?.let { setConfigureIntent(it) } }
            .establish() ?: throw IOException("The VPN is not allowed")
        // use closes the interface, and with it the tunnel, however the loop ends.
        vpnInterface.use {
            AdBlockerInputStream(it.fileDescriptor).use { input ->
                inputStream = input
                // The blocking path and every forwarding thread write to this one stream; the
                // reply lambda in handlePacket locks on it.
                val output = FileOutputStream(it.fileDescriptor)
                updateStatus(ServiceConstants.VPN_STATUS_RUNNING)
                val buffer = ByteArray(Short.MAX_VALUE.toInt())
                while (true) {
                    // The loop has no exit of its own; it ends only when read throws.
                    val length = input.read(buffer)
                    // The buffer is reused for every read. The copy keeps each packet intact for
                    // forwarding threads that run after the next read has overwritten the buffer.
                    if (length > 0) handlePacket(buffer.copyOf(length), blockedHosts, dnsServer, output)
                }
            }
        }
    }

    /** The hosts of every item that is not in state 2; an item whose file is missing is left out. */
    internal fun loadBlockedHosts(config: Config): Set<String> {
        val hosts = HashSet<String>()
        // itemState 2 removes an item before its file is opened.
        config.hosts.items.filter { it.itemState != 2 }.forEach { item ->
            try {
                FileHelper.openItemFile(this, item).useLines { lines ->
                    lines.map { it.substringBefore('#').trim().split(Regex("\\s+")) }
                        .filter { it[0].isNotEmpty() }
                        .forEach { hosts += it.last().lowercase() }
                }
            } catch (e: IOException) {
                // A missing file drops only that item; the other lists still load.
                KotlinLog.error(ServiceConstants.VPN_TAG, e, "no hosts file for ${item.title}")
            }
        }
        // A host listed in several files is kept once.
        return hosts
    }

    /**
     * Answers one IPv4 packet read from the VPN interface: only UDP DNS queries are expected
     * there. Replies are written to [output], those from [dnsServer] once they arrive.
     */
    internal fun handlePacket(packet: ByteArray, blockedHosts: Set<String>, dnsServer: InetAddress, output: OutputStream) {
        // Fewer than 28 bytes can't hold a 20-byte IPv4 header plus an 8-byte UDP header. The
        // version nibble must be 4, and the protocol byte at offset 9 must be 17, which is UDP.
        if (packet.size < 28 || packet[0].toInt() shr 4 != 4 || packet[9].toInt() != 17) return
        // The header length is counted in 32-bit words. The usual first byte 0x45 gives 5 × 4 =
        // 20, so the UDP header starts at 20 and the DNS message at 28.
        val udp = (packet[0].toInt() and 0x0f) * 4
        // The UDP length at udp+4 counts its own 8-byte header, and the end is capped at the
        // packet size. For example, a 64-byte packet with UDP length 44 gives query bytes 28 up to
        // 64.
        val query = packet.copyOfRange(udp + 8, minOf(packet.size, udp + unsignedShort(packet, udp + 4)))
        // Addresses and ports are swapped, so the reply goes from the DNS server address back to
        // the port that asked. The lock keeps packets written by concurrent threads from
        // interleaving.
        val reply = { answer: ByteArray ->
            val replyPacket = ipPacket(packet.copyOfRange(16, 20), packet.copyOfRange(12, 16),
                unsignedShort(packet, udp + 2), unsignedShort(packet, udp), answer)
            synchronized(output) { output.write(replyPacket) }
        }
        // A query that can't be parsed gets no reply at all.
        val (host, questionEnd) = readQuestion(query) ?: return
        if (host in blockedHosts) {
            reply(blockedAnswer(query, questionEnd))
            return
        }
        // Each forwarded query gets its own thread and socket, so a slow answer doesn't hold up
        // the reader loop.
        thread(name = ServiceConstants.VPN_THREAD) {
            try {
                DatagramSocket().use { socket ->
                    socket.soTimeout = DNS_TIMEOUT_MILLIS
                    // The query is sent to the port the original was addressed to, and its bytes
                    // go unchanged, so the upstream answer keeps the query's id.
                    socket.send(DatagramPacket(query, query.size, dnsServer, unsignedShort(packet, udp + 2)))
                    val answer = DatagramPacket(ByteArray(Short.MAX_VALUE.toInt()), Short.MAX_VALUE.toInt())
                    // Blocks up to DNS_TIMEOUT_MILLIS. A timeout throws SocketTimeoutException,
                    // which is an IOException, so the query is only logged.
                    socket.receive(answer)
                    // The upstream answer is passed back byte for byte, keeping its id and flags.
                    reply(answer.data.copyOf(answer.length))
                }
            } catch (e: IOException) {
                KotlinLog.error(ServiceConstants.VPN_TAG, e, "no answer for $host")
            }
        }
    }

    /** The host the DNS query asks for and the offset where its question ends, or null. */
    private fun readQuestion(query: ByteArray): Pair<String, Int>? {
        // 17 = a 12-byte header + 1 byte for the shortest name + 4 bytes for type and class. The
        // question count at offset 4 must not be zero.
        if (query.size < 17 || unsignedShort(query, 4) == 0) return null
        val labels = mutableListOf<String>()
        var offset = 12
        // Walks the length-prefixed labels from offset 12 up to the zero byte; only the first
        // question is read.
        while (offset < query.size && query[offset].toInt() != 0) {
            val length = query[offset].toInt() and 0xff
            // Lengths above 63 are refused, which also rejects compression pointers, whose top two
            // bits are set.
            if (length > 63 || offset + 1 + length > query.size) return null
            labels += String(query, offset + 1, length, Charsets.US_ASCII)
            offset += 1 + length
        }
        // offset sits on the terminating zero, so +1 covers it and +4 covers type and class. For
        // "ads.example.com" the zero is at 28, so the question ends at 33, the whole query. With
        // no zero byte, offset equals the size and this value exceeds it.
        val questionEnd = offset + 5
        return if (questionEnd > query.size) null else Pair(labels.joinToString(".").lowercase(), questionEnd)
    }

    /** The query's header and question with the "no such domain" answer code and no records. */
    private fun blockedAnswer(query: ByteArray, questionEnd: Int): ByteArray =
        query.copyOf(questionEnd).also {
            // Sets the response bit, keeps the opcode and recursion-desired bits, and clears the
            // authoritative and truncated bits.
            it[2] = (0x80 or (it[2].toInt() and 0x79)).toByte()
            // Recursion available, with response code 3.
            it[3] = 0x83.toByte()
            // One question and zero answer, authority and additional counts. Any additional
            // section was already cut off by the copy.
            it[4] = 0
            it[5] = 1
            for (i in 6..11) it[i] = 0
        }

    private fun ipPacket(source: ByteArray, destination: ByteArray, sourcePort: Int, destinationPort: Int,
                         payload: ByteArray): ByteArray {
        // 28 = a 20-byte IPv4 header + an 8-byte UDP header.
        val buffer = ByteBuffer.allocate(28 + payload.size)
        // Version 4 with a 5-word header, the total length, zero id and fragment fields, TTL 64,
        // protocol 17, and a zero checksum that is filled in below.
        buffer.put(0x45).put(0).putShort((28 + payload.size).toShort()).putInt(0)
            .put(64).put(17).putShort(0).put(source).put(destination)
        var sum = 0
        // Sums the header as ten 16-bit words while the checksum field is still zero; the buffer's
        // backing array already holds the header.
        for (i in 0 until 20 step 2) sum += unsignedShort(buffer.array(), i)
        // Folds the carries back in: 0x12345 becomes 0x2345 + 1 = 0x2346.
        while (sum > 0xffff) sum = (sum and 0xffff) + (sum shr 16)
        // The ones' complement goes into the checksum field at offset 10.
        buffer.putShort(10, sum.inv().toShort())
        buffer.putShort(sourcePort.toShort()).putShort(destinationPort.toShort())
            .putShort((8 + payload.size).toShort()).putShort(0).put(payload)
        return buffer.array()
    }

    /**
     * Reads a big-endian 16-bit value as 0 to 65535; for example, bytes 0x12 0x34 give 0x1234.
     */
    private fun unsignedShort(bytes: ByteArray, offset: Int): Int =
        (bytes[offset].toInt() and 0xff shl 8) or (bytes[offset + 1].toInt() and 0xff)
}
