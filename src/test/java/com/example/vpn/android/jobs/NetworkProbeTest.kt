/*
 * Sets the device networks up as they look with a VPN active, sends the NETWORK_PROBE broadcast to
 * the app, and expects exactly one VpnCompare log line reporting the VPN before and after and
 * health UP.
 */
package com.example.vpn.android.jobs

import android.content.Intent
import com.example.vpn.android.AppTest
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class NetworkProbeTest : AppTest() {
    @Test
    fun logsAProbeWithTheVpnStateBeforeAndAfter() {
        useVpnNetwork()
        app.sendBroadcast(Intent("com.example.vpn.android.NETWORK_PROBE").setPackage(app.packageName))
        settle { ShadowLog.getLogsForTag("VpnCompare").isNotEmpty() }
        // single() also fails the test if the probe logged more than one line.
        val line = ShadowLog.getLogsForTag("VpnCompare").single().msg
        assertTrue(line, line.startsWith("vpnBefore=true; vpnAfter=true; health=UP;"))
    }
}
