/*
 * Checks the access time rules as pure values. remainingMillis counts on the server clock. A
 * SavedAccess is restored from JSON and counted down on a BootClock of elapsed time and boot
 * count. verifyRestoredAccess applies a fetched subscription, then refuses it or times out. A
 * ResumeTarget must match the user, boot and key, and accept the current access.
 */
package com.example.vpn.android.rules

import com.example.vpn.android.data.AccessVerificationException
import com.example.vpn.android.data.BootClock
import com.example.vpn.android.data.Connection
import com.example.vpn.android.data.PaymentRequiredException
import com.example.vpn.android.data.ResumeTarget
import com.example.vpn.android.data.SavedAccess
import com.example.vpn.android.data.SavedVpn
import com.example.vpn.android.data.Server
import com.example.vpn.android.data.Subscription
import com.example.vpn.android.data.TrialInfo
import com.example.vpn.android.data.verifyRestoredAccess
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The time rules access rests on: server-clock remaining time, the saved verdict on the boot clock, resuming a saved tunnel. */
@RunWith(RobolectricTestRunner::class)
class AccessTimeRulesTest {
    /**
     * Expiry lies one minute after server time and the round trip took 300 ms; every case below is
     * a copy of this value.
     */
    private val active = Subscription("ACTIVE", "2025-01-01T12:01:00Z", "2025-01-01T12:00:00Z", true, roundTripMillis = 300)

    @Test
    fun remainingTimeIsMeasuredOnTheServerClockLessTheRoundTrip() {
        // 60 000 ms to expiry on the server clock minus the 300 ms round trip gives 59 700.
        assertEquals(59_700L, active.remainingMillis())
        // An expiry already past clamps to 0 rather than going negative, and with no expiry there
        // is no remaining time (null).
        assertEquals(0L, active.copy(expiresAt = "2025-01-01T11:00:00Z").remainingMillis())
        assertNull(active.copy(expiresAt = null).remainingMillis())
    }

    @Test
    fun aSavedVerdictCountsDownOnTheBootClockAndIsDistrustedAcrossBootsOrBackwardClocks() {
        // The JSON round trip means the restored copy is what gets tested; it was saved at 1 000
        // ms on the boot clock during boot 3.
        val saved = SavedAccess.fromJson(SavedAccess(active, savedElapsedMillis = 1_000, bootCount = 3).toJson())

        // 16 000 − 1 000 = 15 000 ms have passed on the boot clock, so 59 700 − 15 000 = 44 700 ms
        // remain.
        assertEquals(44_700L, saved.remainingMillis(BootClock(16_000, 3)))
        // The snapshot moves server time forward by the 15 s that passed and leaves every other
        // field alone.
        assertEquals(active.copy(serverTime = "2025-01-01T12:00:15Z"), saved.snapshot(BootClock(16_000, 3)))

        // At 61 000 ms, 60 000 ms have passed, more than the 59 700 that were left, so the
        // snapshot reads EXPIRED with access denied.
        val ended = saved.snapshot(BootClock(61_000, 3))
        assertEquals("EXPIRED" to false, ended.status to ended.accessAllowed)

        // Another boot count (4) or a boot clock behind the saved 1 000 ms gives no remaining
        // time, and the snapshot asks for verification with access denied.
        for (clock in listOf(BootClock(16_000, 4), BootClock(500, 3))) {
            assertNull(saved.remainingMillis(clock))
            assertEquals(active.copy(status = "NEEDS_VERIFICATION", accessAllowed = false), saved.snapshot(clock))
        }

        // A saved refusal is kept as it was, INACTIVE and denied, even though little time has
        // passed.
        val refused = SavedAccess(active.copy(status = "INACTIVE", accessAllowed = false), 1_000, 3).snapshot(BootClock(2_000, 3))
        assertEquals("INACTIVE" to false, refused.status to refused.accessAllowed)
    }

    @Test
    fun restoredAccessIsAppliedAndThenRequiresTimeLeftWithinTheDeadline() = runBlocking {
        val applied = mutableListOf<Subscription>()
        // An allowed, unexpired subscription passes, and the apply callback receives it.
        verifyRestoredAccess({ active }, { applied += it })
        // A denied access, and one that expires exactly at server time, both end in
        // PaymentRequiredException.
        for (refused in listOf(active.copy(accessAllowed = false), active.copy(expiresAt = active.serverTime))) {
            val error = runCatching { verifyRestoredAccess({ refused }, { applied += it }) }.exceptionOrNull()
            assertTrue(error.toString(), error is PaymentRequiredException)
        }
        // Three were applied, the accepted one and both refused ones, so apply runs before a
        // refusal is thrown.
        assertEquals(3, applied.size)
        // A fetch that never returns is cut off at the 50 ms timeout and reported as
        // AccessVerificationException.
        val late = runCatching { verifyRestoredAccess({ awaitCancellation() }, { applied += it }, timeoutMillis = 50) }.exceptionOrNull()
        assertTrue(late.toString(), late is AccessVerificationException)
    }

    @Test
    fun aSavedTunnelResumesOnlyForItsUserBootKeyAndAnAccessThatCoversIt() {
        val key = "device-key"
        val saved = SavedVpn(Server("de-1", "eu", "Germany"), Connection("ACTIVE", "10.0.0.2/32", "fd00::2/128", "vpn.example", 51820, "server", "TRIAL"), key)
        // After its own JSON round trip, the target is bound to user 7 and boot 3.
        val target = ResumeTarget.fromJson(ResumeTarget(userId = 7, bootCount = 3, saved = saved).toJson())
        val boot = BootClock(5_000, 3)

        // matches needs the same user, the same boot count and the same key; canRestore checks the
        // key and the connection state.
        assertTrue(target.matches(7, boot, key) && saved.canRestore(key))
        assertFalse(target.matches(8, boot, key))
        assertFalse(target.matches(7, BootClock(5_000, 4), key))
        // Unknown boot counts on both sides still don't match, so an unknown boot never resumes.
        assertFalse(target.copy(bootCount = null).matches(7, BootClock(5_000, null), key))
        assertFalse(target.matches(7, boot, "other-key") || saved.canRestore("other-key"))
        // A REVOKED connection neither matches nor restores, even with the right user, boot and
        // key.
        val revoked = target.copy(saved = saved.copy(connection = saved.connection.copy(state = "REVOKED")))
        assertFalse(revoked.matches(7, boot, key) || revoked.saved.canRestore(key))

        // ACTIVE and TRIAL_ACTIVE are accepted, but denied access, no time left and PENDING are
        // not. A trial is accepted only while its server code equals the saved server's de-1.
        val trial = active.copy(status = "TRIAL_ACTIVE", trial = TrialInfo(1_000, 10, 1, "de-1"))
        assertTrue(target.accepts(active) && target.accepts(trial))
        assertFalse(target.accepts(active.copy(accessAllowed = false)))
        assertFalse(target.accepts(active.copy(expiresAt = active.serverTime)))
        assertFalse(target.accepts(active.copy(status = "PENDING")))
        assertFalse(target.accepts(trial.copy(trial = trial.trial!!.copy(serverCode = "fi-1"))))
        // A PAID connection is not accepted under a trial.
        assertFalse(target.copy(saved = saved.copy(connection = saved.connection.copy(accessType = "PAID"))).accepts(trial))
    }
}
