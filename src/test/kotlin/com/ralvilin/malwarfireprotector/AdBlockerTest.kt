/*
 * Robolectric tests of the ad blocker from end to end. They cover the screen's switch sending
 * START and STOP commands, with the service's statuses reaching the screen; the warning about a
 * missing hosts file; and handlePacket answering a blocked query itself while forwarding another
 * to a local fake DNS server. They also cover the boot receiver honouring the saved choice, and
 * the how-it-works screen. The packets are built by hand in the layout that handlePacket parses.
 */
package com.ralvilin.malwarfireprotector

import android.content.Intent
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ralvilin.malwarfireprotector.service.adBlocker.BootCompleteReceiver
import com.ralvilin.malwarfireprotector.service.adBlocker.FirewallVpnService
import com.ralvilin.malwarfireprotector.service.adBlocker.configuration.Config
import com.ralvilin.malwarfireprotector.service.adBlocker.constants.enums.ServiceCommand
import com.ralvilin.malwarfireprotector.util.FileHelper
import com.ralvilin.malwarfireprotector.util.SharedPrefsManager
import com.ralvilin.malwarfireprotector.util.VpnServiceUtil
import com.ralvilin.malwarfireprotector.view.activity.AdBlockerActivity
import com.ralvilin.malwarfireprotector.view.activity.FeatureInfoActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class AdBlockerTest {

    /**
     * The same bytes as FirewallVpnService's VPN_ADDRESS and VPN_DNS_SERVER.
     */
    private val vpnAddress = byteArrayOf(192.toByte(), 168.toByte(), 50, 1)
    private val vpnDnsServer = byteArrayOf(192.toByte(), 168.toByte(), 50, 2)

    /** An IPv4 UDP packet from the VPN's address to its DNS server, asking for the host's A record. */
    private fun query(host: String, port: Int): ByteArray {
        val dns = ByteArrayOutputStream().apply {
            write(byteArrayOf(0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0))
            // Each label length is written as one byte, as readQuestion expects.
            host.split('.').forEach { write(it.length); write(it.toByteArray()) }
            write(byteArrayOf(0, 0, 1, 0, 1))
        }.toByteArray()
        return ByteBuffer.allocate(28 + dns.size).put(0x45).put(0).putShort((28 + dns.size).toShort()).putInt(0)
            .put(64).put(17).putShort(0).put(vpnAddress).put(vpnDnsServer)
            .putShort(40000.toShort()).putShort(port.toShort()).putShort((8 + dns.size).toShort()).putShort(0)
            .put(dns).array()
    }

    private fun switchOf(activity: AdBlockerActivity) = activity.findViewById<Switch>(R.id.toolbar_second_action_switch)

    /**
     * A null prepare result means consent is already given, so the screen starts the service
     * directly without a consent dialog.
     */
    @Before
    fun giveVpnConsent() = ShadowVpnService.setPrepareResult(null)

    private fun startedVpnCommand(activity: AdBlockerActivity): Intent {
        // Each call takes the next started intent off the queue, so START and STOP are read in the
        // order they were sent.
        val intent = shadowOf(activity).nextStartedService!!
        assertEquals(FirewallVpnService::class.java.name, intent.component!!.className)
        return intent
    }

    @Test
    fun switchStartsTheServiceShowsItsStatusAndStopsIt() {
        val activity = Robolectric.buildActivity(AdBlockerActivity::class.java).setup().get()
        switchOf(activity).performClick()
        val start = startedVpnCommand(activity)
        assertEquals(ServiceCommand.START.ordinal, start.getIntExtra("COMMAND", -1))

        // Robolectric gives the VPN no DNS server, so the service reports an error and waits to retry.
        val service = Robolectric.buildService(FirewallVpnService::class.java, start).create().startCommand(0, 1)
        val status = activity.findViewById<TextView>(R.id.ad_blocker_info_text)
        waitUntil { status.text == activity.getString(R.string.vpn_service_error) }
        val icon = activity.findViewById<ImageView>(R.id.rounded_image_icon)
        assertEquals(R.drawable.ic_no_vpn, shadowOf(icon.drawable).createdFromResId)
        // start sets the flag before the VPN thread begins, so the failure doesn't clear it.
        assertTrue(SharedPrefsManager.isAdBlockerEnabled(context))

        switchOf(activity).performClick()
        val stop = startedVpnCommand(activity)
        assertEquals(ServiceCommand.STOP.ordinal, stop.getIntExtra("COMMAND", -1))
        // The same service instance gets STOP, just as the system would deliver it.
        service.withIntent(stop).startCommand(0, 2)
        waitUntil { status.text == activity.getString(R.string.vpn_service_stopped) }
        assertEquals(activity.getString(R.string.start_service), activity.findViewById<TextView>(R.id.toggle_button).text)
        assertTrue(VpnServiceUtil.isServiceStopped(FirewallVpnService.vpnStatus))
        // stop clears the flag, so a later boot won't restart the service.
        assertTrue(!SharedPrefsManager.isAdBlockerEnabled(context))
    }

    @Test
    fun missingHostsFileWarnsBeforeStarting() {
        val activity = Robolectric.buildActivity(AdBlockerActivity::class.java).setup().get()
        // The item keeps the default itemState 0, so it counts, and its asset does not exist.
        AdBlockerActivity.config = Config(Config.Hosts(mutableListOf(Config.Item("gone", "hosts/gone.txt"))))
        switchOf(activity).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // Nothing starts until the warning is answered.
        assertEquals(null, shadowOf(activity).nextStartedService)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(ServiceCommand.START.ordinal, startedVpnCommand(activity).getIntExtra("COMMAND", -1))
    }

    @Test
    fun listedHostsGetABlockedAnswerAndOthersTheUpstreamOne() {
        val service = Robolectric.setupService(FirewallVpnService::class.java)
        // Uses the real settings.json; the first query's host must be among its lists for the
        // blocked answer to be produced.
        val blocked = service.loadBlockedHosts(FileHelper.loadDefaultSettings(context)!!)
        val output = ByteArrayOutputStream()
        // A blocked query is answered on the calling thread, so the output holds the reply as soon
        // as this returns.
        service.handlePacket(query("ad.doubleclick.net", 53), blocked, InetAddress.getLoopbackAddress(), output)
        val answer = output.toByteArray()
        // The reply comes from the DNS server address to the VPN address: the query's addresses,
        // swapped.
        assertArrayEquals(vpnDnsServer, answer.copyOfRange(12, 16))
        assertArrayEquals(vpnAddress, answer.copyOfRange(16, 20))
        assertEquals(0x1234, ByteBuffer.wrap(answer, 28, 2).short.toInt())
        // Byte 31 holds the response code in its low four bits; 3 is the code set by
        // blockedAnswer.
        assertEquals(3, answer[31].toInt() and 0x0f)

        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        // Gives the active network the loopback as its DNS server for getDnsServers to return.
        shadowOf(connectivity).setLinkProperties(connectivity.activeNetwork,
            LinkProperties().apply { addDnsServer(InetAddress.getLoopbackAddress()) })
        // A one-shot fake upstream server on a free port. It answers the first packet with flags
        // 0x8180 and sends the reply back to the forwarding socket.
        DatagramSocket(0, InetAddress.getLoopbackAddress()).use { upstream ->
            thread {
                val packet = DatagramPacket(ByteArray(512), 512)
                upstream.receive(packet)
                val reply = packet.data.copyOf(packet.length).also { it[2] = 0x81.toByte(); it[3] = 0x80.toByte() }
                upstream.send(DatagramPacket(reply, reply.size, packet.socketAddress))
            }
            output.reset()
            // The query is addressed to the fake server's port, since handlePacket forwards to the
            // port the query names.
            service.handlePacket(query("example.org", upstream.localPort), blocked,
                VpnServiceUtil.getDnsServers(context), output)
            // The reply is written by a forwarding thread, so the test must wait for it.
            waitUntil { output.size() > 0 }
        }
        val forwarded = output.toByteArray()
        // The fake server's flags come back unchanged, and the next assertion shows the query's id
        // does too.
        assertEquals(0x8180, ByteBuffer.wrap(forwarded, 30, 2).short.toInt() and 0xffff)
        assertEquals(0x1234, ByteBuffer.wrap(forwarded, 28, 2).short.toInt())

        val skipped = Config(Config.Hosts(mutableListOf(Config.Item("ads", "hosts/ad_servers.txt", 2))))
        // State 2 removes the item before any file is read.
        assertTrue(service.loadBlockedHosts(skipped).isEmpty())
    }

    @Test
    fun bootStartsTheServiceOnlyWhenTheUserLeftItOn() {
        BootCompleteReceiver().onReceive(context, Intent(Intent.ACTION_BOOT_COMPLETED))
        // With the flag unset, boot starts nothing.
        assertEquals(null, shadowOf(context).nextStartedService)

        SharedPrefsManager.setAdBlockerEnabled(context, true)
        BootCompleteReceiver().onReceive(context, Intent(Intent.ACTION_BOOT_COMPLETED))
        val intent = shadowOf(context).nextStartedService!!
        assertEquals(FirewallVpnService::class.java.name, intent.component!!.className)
        assertEquals(ServiceCommand.START.ordinal, intent.getIntExtra("COMMAND", -1))
    }

    @Test
    fun howItWorksOpensFromTheToolbarWithBoldHeadingsAndCloses() {
        val activity = Robolectric.buildActivity(AdBlockerActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.toolbar_right_action_container).performClick()
        val intent = activity.nextStarted()!!
        assertEquals(FeatureInfoActivity::class.java.name, intent.component!!.className)

        val info = Robolectric.buildActivity(FeatureInfoActivity::class.java, intent).setup().get()
        val text = info.findViewById<TextView>(R.id.feature_info_text).text as Spanned
        val heading = "How to spot suspicious links:"
        val start = text.indexOf(heading)
        // single() requires exactly one StyleSpan over the heading, and that span must be bold.
        assertEquals(Typeface.BOLD, text.getSpans(start, start + heading.length, StyleSpan::class.java).single().style)
        // The same toolbar action closes the info screen.
        info.findViewById<View>(R.id.toolbar_right_action_container).performClick()
        assertTrue(info.isFinishing)
    }
}
