/*
 * Tests ApiAccess, which runs a block against the API directly or, when a probe finds the API
 * unreachable, through a temporary route that it starts before the block and stops after. The fake
 * route and the stage callback append every step to events. Each test reads the steps back in
 * order with takeEvents and compares the sequence.
 */
package com.example.vpn.android.rules

import com.example.vpn.android.R
import com.example.vpn.android.data.ApiAccess
import com.example.vpn.android.data.ApiAccessTimeoutException
import com.example.vpn.android.data.TemporaryApiRoute
import java.net.ConnectException
import java.util.Collections
import javax.net.ssl.SSLHandshakeException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiAccessRulesTest {
    private val events: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val route = object : TemporaryApiRoute {
        override suspend fun start() { events += "start" }
        override suspend fun stop() { events += "stop" }
    }
    /**
     * Stage events carry the string resource id; "stage null" means the stage was cleared.
     */
    private val checking = "stage ${R.string.text_checking_service_connection_004}"
    private val temporary = "stage ${R.string.text_temporary_service_connection_005}"

    /**
     * Probing is cut at 300 ms and the temporary route at 1 s, so the timeout cases finish
     * quickly.
     */
    private fun access(vpnRunning: Boolean = false, probe: suspend () -> Unit) =
        ApiAccess(probe, route, { vpnRunning }, { events += "stage ${it?.id}" }, directTimeoutMillis = 300, serviceTimeoutMillis = 1_000)

    /**
     * The block records "block", so the events show where it ran relative to the route's start and
     * stop.
     */
    private suspend fun ApiAccess.call(): String = run { events += "block"; "done" }

    /**
     * Copying and clearing under the list's own lock means no event can land between the copy and
     * the clear.
     */
    private fun takeEvents(): List<String> = synchronized(events) { events.toList().also { events.clear() } }

    @Test
    fun triesTheApiDirectlyFirstAndUsesTheTemporaryRouteOnlyWhenItIsUnreachable() = runBlocking {
        assertEquals("done", access { }.call())
        // A probe that returns means direct access: the checking stage, the block, then the stage
        // cleared, with no route started.
        assertEquals(listOf(checking, "block", "stage null"), takeEvents())

        assertEquals("done", access { throw ConnectException("refused") }.call())
        // A refused connection, and a probe still waiting at the 300 ms limit, both switch to the
        // temporary route around the block.
        assertEquals(listOf(checking, temporary, "start", "block", "stop", "stage null"), takeEvents())

        assertEquals("done", access { awaitCancellation() }.call())
        assertEquals(listOf(checking, temporary, "start", "block", "stop", "stage null"), takeEvents())

        // With the VPN running, the probe is never called and no stage is shown; the block runs on
        // its own.
        assertEquals("done", access(vpnRunning = true) { throw AssertionError("no probe while the VPN runs") }.call())
        assertEquals(listOf("block"), takeEvents())
    }

    @Test
    fun tlsFailuresTimeoutsAndCancellationEndTheRunAndTheRouteIsAlwaysStopped() = runBlocking {
        // A TLS failure is not taken as unreachable: it is rethrown, and no route is started.
        val tls = runCatching { access { throw SSLHandshakeException("bad certificate") }.call() }.exceptionOrNull()
        assertTrue(tls is SSLHandshakeException)
        assertEquals(listOf(checking, "stage null"), takeEvents())

        val unreachable = access { throw ConnectException("refused") }
        // A block that outlasts the 1 s route limit fails with ApiAccessTimeoutException, yet the
        // route is still stopped.
        val slow = runCatching { unreachable.run { awaitCancellation() } }.exceptionOrNull()
        assertTrue(slow.toString(), slow is ApiAccessTimeoutException)
        assertEquals(listOf(checking, temporary, "start", "stop", "stage null"), takeEvents())

        // The deferred ensures cancel arrives while the block is running over the route.
        val entered = CompletableDeferred<Unit>()
        val job = launch { unreachable.run { entered.complete(Unit); awaitCancellation() } }
        entered.await()
        // Cancelling the access cancels the running job, and the route is still stopped and the
        // stage cleared.
        unreachable.cancel()
        job.join()
        assertTrue(job.isCancelled)
        assertEquals(listOf(checking, temporary, "start", "stop", "stage null"), takeEvents())
    }
}
