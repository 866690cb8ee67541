/*
 * Covers three tunnel rules. receiveEnrollmentReply keeps waiting until its deadline through
 * datagrams that yield no reply and through port-unreachable errors, but stops on a socket
 * timeout. TunnelHealthTracker accepts a probe result only for the current network revision while
 * networks are up and it has not been stopped. VpnConfigFactory.create accepts only an ACTIVE
 * connection with a single-host address and a well-formed endpoint host.
 */
package com.example.vpn.android.rules

import com.example.vpn.android.data.Connection
import com.example.vpn.android.tunnel.TunnelHealth
import com.example.vpn.android.tunnel.TunnelHealthTracker
import com.example.vpn.android.tunnel.VpnConfigFactory
import com.example.vpn.android.tunnel.receiveEnrollmentReply
import com.wireguard.crypto.KeyPair
import java.net.PortUnreachableException
import java.net.SocketTimeoutException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TunnelRulesTest {
    @Test
    fun anEnrollmentReplyIsAwaitedUntilTheDeadlineThroughUnrelatedDatagramsAndPortUnreachable() = runBlocking {
        val timeouts = mutableListOf<Int>()
        var unreachable = 0
        // Scripted receives in order: an unrelated datagram (null), a PortUnreachableException,
        // then the reply.
        val replies = ArrayDeque(listOf<() -> String?>({ null }, { throw PortUnreachableException() }, { "lease" }))
        // Each timeout handed to a receive must lie in 1..1500 ms and never grow, so every receive
        // gets only what is left of the deadline.
        assertEquals("lease", receiveEnrollmentReply(1_500, onUnreachable = { unreachable++ }) { timeouts += it; replies.removeFirst()() })
        assertEquals(1, unreachable)
        assertTrue(timeouts.toString(), timeouts.all { it in 1..1_500 } && timeouts.zipWithNext().all { (a, b) -> b <= a })

        var calls = 0
        // A socket timeout ends the wait after one call with null, without retrying.
        assertNull(receiveEnrollmentReply<String>(1_500) { calls++; throw SocketTimeoutException() })
        assertEquals(1, calls)

        val started = System.nanoTime()
        // A receive that keeps returning null is retried for no less than the full 60 ms.
        assertNull(receiveEnrollmentReply<String>(60) { null })
        assertTrue((System.nanoTime() - started) / 1_000_000 >= 60)
    }

    @Test
    fun aProbeResultCountsOnlyForTheNetworkRevisionItStartedOn() {
        val tracker = TunnelHealthTracker()
        tracker.networksChanged(true)
        assertEquals(TunnelHealth.CHECKING, tracker.state)
        // The revision before a second network change; its late result must be refused, leaving
        // CHECKING.
        val stale = tracker.revision
        tracker.networksChanged(true)
        assertTrue(!tracker.recordProbe(stale, true) && tracker.state == TunnelHealth.CHECKING)
        // A failed probe on the current revision is taken and gives UNVERIFIED.
        assertTrue(tracker.recordProbe(tracker.revision, false) && tracker.state == TunnelHealth.UNVERIFIED)

        // Without networks, even a passing probe on the current revision is refused.
        tracker.networksChanged(false)
        assertTrue(!tracker.recordProbe(tracker.revision, true) && tracker.state == TunnelHealth.WAITING_NETWORK)

        tracker.networksChanged(true)
        val running = tracker.revision
        // After stop, neither the earlier revision nor one from a later network change counts, and
        // the state is UNKNOWN.
        tracker.stop()
        tracker.networksChanged(true)
        assertTrue(!tracker.recordProbe(running, true) && !tracker.recordProbe(tracker.revision, true))
        assertEquals(TunnelHealth.UNKNOWN, tracker.state)
    }

    @Test
    fun onlyAConfirmedWellFormedConnectionBecomesATunnelConfiguration() {
        val key = KeyPair().privateKey.toBase64()
        val connection = Connection("ACTIVE", "10.67.1.2/32", "fd00::2/128", "2001:db8::1", 51820, KeyPair().publicKey.toBase64())
        // Both an IPv6 literal endpoint and a host name must be accepted.
        VpnConfigFactory.create(connection, key)
        VpnConfigFactory.create(connection.copy(endpointHost = "vpn.example"), key)
        // Refused: a state other than ACTIVE, a /24 network instead of a /32 host, and a host name
        // starting with a hyphen.
        for (bad in listOf(connection.copy(state = "PENDING"), connection.copy(ipv4Address = "10.67.1.0/24"), connection.copy(endpointHost = "-x"))) {
            assertThrows(IllegalArgumentException::class.java) { VpnConfigFactory.create(bad, key) }
        }
    }
}
