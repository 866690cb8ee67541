/*
 * Runs a WireGuard tunnel through a foreground VpnService and publishes its progress as a
 * TunnelStatus flow. A start stores the config in pending and launches the service. The service
 * registers through serviceCreated to get a generation token, then calls connectPending, which
 * brings the GoBackend up and starts statistics polling and, for client tunnels, reachability
 * monitoring. Most changes to the backend, pending config, access rules and jobs run under
 * nativeLock, and the generation counter makes callbacks from an older service or an earlier stop
 * give up. Client tunnels stop when their access time or traffic ceiling runs out, while
 * service-mode tunnels skip those checks and stop on their own two-minute timer.
 */
package com.example.vpn.android.tunnel

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.SystemClock
import androidx.core.content.ContextCompat
import com.example.vpn.android.R
import com.example.vpn.android.i18n.UiText
import com.example.vpn.android.i18n.msg
import com.example.vpn.android.i18n.tr
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * clearResume is called by stopLocked to forget the saved resume state, and probe is handed to the
 * reachability monitor.
 */
class TunnelController(
    private val context: Context,
    private val clearResume: () -> Unit,
    private val probe: suspend () -> Unit,
) {
    /**
     * Invoked before stop and stopFromNotification take the lock, so listeners hear about the stop
     * before the tunnel goes down.
     */
    var onServiceStopRequested: (() -> Unit)? = null
    private val mutable = MutableStateFlow(TunnelStatus())
    val state: StateFlow<TunnelStatus> = mutable.asStateFlow()
    private val nativeLock = Mutex()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Bumped by serviceCreated, by each full stop and by serviceDestroyed; a token compared
     * against it goes stale as soon as any of these runs.
     */
    private val generation = AtomicLong()
    @Volatile private var service: VpnTunnelService? = null
    /**
     * The config waiting for connectPending, which takes it exactly once; while it is set,
     * requestRecoveryOnOpen refuses to run.
     */
    @Volatile private var pending: Config? = null
    /**
     * Token of the service doing a recovery; while set, startInternal does not wait for that
     * service to go away, and stopService keeps it running.
     */
    @Volatile private var recoveryToken: Long? = null
    val hasPendingStart: Boolean get() = pending != null
    private var statsJob: Job? = null
    private var healthJob: Job? = null
    private var serviceExpiryJob: Job? = null
    private var expiryJob: Job? = null
    /**
     * Access deadline on the elapsed-realtime clock; null means no time limit.
     */
    private var accessDeadline: Long? = null
    private var accessPermitted = false
    private var trafficCeiling: Long? = null
    /**
     * Bumped on each setAccess call, so an expiry job started by an older call cannot revoke
     * access granted later.
     */
    private var accessVersion = 0L

    private val tunnel = object : Tunnel {
        override fun getName() = "VpnService"
        override fun onStateChange(newState: Tunnel.State) {
            // Only DOWN is handled: flags and health reset, but byte counters and any error are
            // kept.
            if (newState == Tunnel.State.DOWN) {
                healthJob?.cancel()
                mutable.update { it.copy(active = false, connecting = false, lastHandshake = 0L, health = TunnelHealth.UNKNOWN) }
            }
        }
    }

    suspend fun start(config: Config, serverName: String) = startInternal(config, serverName, serviceMode = false)

    suspend fun startService(config: Config) = startInternal(config, tr(R.string.text_api_service_083), serviceMode = true)

    suspend fun stopService() {
        // Acts only in service mode; it keeps the resume state and, during a recovery, keeps the
        // service and generation alive.
        nativeLock.withLock { if (mutable.value.serviceMode) stopLocked(holdRecoveryService = recoveryToken != null, forgetResume = false) }
    }

    suspend fun requestRecoveryOnOpen(eligible: () -> Boolean): Boolean = nativeLock.withLock {
        val s = mutable.value
        // Refuses when a tunnel is up, connecting, recovering or pending, or when eligible() says
        // no; it then starts the service with no pending config.
        if (s.active || s.connecting || s.recovering || pending != null || !eligible()) return false
        mutable.value = TunnelStatus(recovering = true)
        try {
            ContextCompat.startForegroundService(context, Intent(context, VpnTunnelService::class.java).setAction("com.example.vpn.android.CONNECT"))
        } catch (failure: Exception) {
            mutable.value = TunnelStatus(error = msg(R.string.text_android_did_not_allow_vpn_recovery_tap_connect_084))
            throw failure
        }
        true
    }
    suspend fun beginRecovery(token: Long): Boolean = nativeLock.withLock {
        // Accepts only the current service's token and only when no tunnel is up or connecting.
        if (token != generation.get() || mutable.value.active || mutable.value.connecting) return false
        recoveryToken = token; mutable.value = TunnelStatus(recovering = true); true
    }
    suspend fun completeRecovery(token: Long) = nativeLock.withLock {
        if (token == generation.get()) { recoveryToken = null; mutable.update { it.copy(recovering = false) } }
    }
    suspend fun failRecovery(token: Long, message: UiText?) = nativeLock.withLock {
        // A full stop bumps the generation, so a second call with the same token does nothing.
        if (token == generation.get()) { stopLocked(); mutable.value = TunnelStatus(error = message) }
    }
    suspend fun rememberConnection(save: () -> Unit) = nativeLock.withLock {
        // Cancellation is checked first, then an IllegalStateException is thrown unless a client
        // tunnel is active; holding the lock keeps save from overlapping a stop.
        currentCoroutineContext().ensureActive(); check(mutable.value.active && !mutable.value.serviceMode); save()
    }

    private suspend fun startInternal(config: Config, serverName: String, serviceMode: Boolean) {
        // VpnService.prepare returns null only once the user has granted VPN permission.
        check(VpnService.prepare(context) == null) { "VPN permission must be granted before starting the foreground service" }
        // Waits while an earlier service instance is still registered (stopLocked calls stopSelf,
        // but only serviceDestroyed clears it); after 5,000 ms withTimeout throws.
        withTimeout(5_000) { while (service != null && !mutable.value.active && recoveryToken == null) delay(20) }
        nativeLock.withLock {
            check(!mutable.value.active && !mutable.value.connecting) { "Tunnel already active" }
            // The elvis-like test is true when there is no deadline, so access needs
            // accessPermitted and either no deadline or a deadline still ahead.
            check(serviceMode || (accessPermitted && accessDeadline?.let { SystemClock.elapsedRealtime() < it } != false)) { "Subscription expired" }
            pending = config; mutable.value = TunnelStatus(connecting = true, serverName = serverName, serviceMode = serviceMode, recovering = recoveryToken != null)
            if (serviceMode) {
                // Service mode gets a 120,000 ms limit, polled each second on the elapsed clock,
                // after which the tunnel stops if it is still in service mode.
                serviceExpiryJob?.cancel(); serviceExpiryJob = scope.launch {
                    val deadline = SystemClock.elapsedRealtime() + 120_000
                    while (SystemClock.elapsedRealtime() < deadline) delay(1_000)
                    nativeLock.withLock { if (mutable.value.serviceMode) stopLocked() }
                }
            }
        }
        try {
            currentCoroutineContext().ensureActive()
            ContextCompat.startForegroundService(context, Intent(context, VpnTunnelService::class.java).setAction("com.example.vpn.android.CONNECT"))
        } catch (failure: Exception) {
            // Cancellation is rethrown untouched; other failures clear pending and show an error
            // before rethrowing.
            if (failure is CancellationException) throw failure
            pending = null
            mutable.value = TunnelStatus(error = msg(R.string.text_android_did_not_allow_vpn_to_start_try_again_with_the_app_open_085))
            throw failure
        }
    }

    /**
     * The returned generation is the token the service must pass to connectPending and the
     * recovery calls.
     */
    fun serviceCreated(value: VpnTunnelService): Long { service = value; return generation.incrementAndGet() }

    fun connectPending(token: Long): Job = scope.launch {
        nativeLock.withLock {
            if (token != generation.get()) return@withLock
            val configuration = pending
            pending = null
            if (configuration == null) {
                // With no config, the service is stopped only when nothing is connecting, active
                // or recovering.
                if (!mutable.value.connecting && !mutable.value.active && recoveryToken == null) service?.stopSelf()
                return@withLock
            }
            try {
                // Access is checked again because it may have changed between start and the
                // service connecting.
                check(mutable.value.serviceMode || (accessPermitted && accessDeadline?.let { SystemClock.elapsedRealtime() < it } != false)) { "Subscription expired" }
                val nativeBackend = backend ?: GoBackend(context).also { backend = it }
                nativeBackend.setState(tunnel, Tunnel.State.UP, configuration)
                // serviceCreated and serviceDestroyed change the generation without the lock, so a
                // tunnel that came up for a replaced service is taken down again.
                if (token != generation.get()) {
                    nativeBackend.setState(tunnel, Tunnel.State.DOWN, null)
                    return@withLock
                }
                mutable.update { it.copy(connecting = false, active = true, error = null) }
                healthJob?.cancel()
                // Reachability is only monitored for client tunnels.
                if (!mutable.value.serviceMode) {
                    mutable.update { it.copy(health = TunnelHealth.CHECKING) }
                    // Health reports are dropped once the generation changes or the tunnel is no
                    // longer an active client tunnel.
                    healthJob = TunnelReachabilityMonitor(context, probe) { health ->
                        mutable.update { status ->
                            if (token == generation.get() && status.active && !status.serviceMode) status.copy(health = health) else status
                        }
                    }.start(scope)
                }
                statsJob?.cancel()
                statsJob = scope.launch {
                    // Polls every 500 ms in service mode and every 2,000 ms otherwise, until the
                    // generation changes.
                    while (isActive && token == generation.get()) {
                        nativeLock.withLock {
                            if (nativeBackend.getState(tunnel) == Tunnel.State.UP) {
                                val statistics = nativeBackend.getStatistics(tunnel)
                                // The latest handshake is the maximum over peers, counting a
                                // missing peer as 0; with no peers it is 0.
                                val handshake = statistics.peers().maxOfOrNull { statistics.peer(it)?.latestHandshakeEpochMillis ?: 0 } ?: 0
                                mutable.update {
                                    it.copy(receivedBytes = statistics.totalRx(), sentBytes = statistics.totalTx(), lastHandshake = handshake, sampledAt = System.currentTimeMillis())
                                }
                                if (!mutable.value.serviceMode) {
                                    // Stop the tunnel once the traffic ceiling is reached.
                                    trafficCeiling?.let { ceiling ->
                                        if (statistics.totalRx() + statistics.totalTx() >= ceiling) {
                                            accessPermitted = false
                                            stopForAccessFailure(msg(R.string.text_trial_data_used_up_get_a_subscription_086))
                                        }
                                    }
                                }
                            }
                        }
                        delay(if (mutable.value.serviceMode) 500 else 2_000)
                    }
                }
            } catch (failure: Exception) {
                // Cancellation passes through; any other failure gets a best-effort stop, an error
                // status and a stop of the service.
                if (failure is CancellationException) throw failure
                runCatching { stopLocked() }
                mutable.value = TunnelStatus(error = msg(R.string.text_could_not_enable_vpn_check_android_permission_and_reconnect_087))
                service?.stopSelf()
            }
        }
    }

    suspend fun stop() { onServiceStopRequested?.invoke(); nativeLock.withLock { stopLocked() } }
    /**
     * With holdRecoveryService, the generation and recoveryToken survive, the status shows
     * recovering and the service keeps running.
     */
    private fun stopLocked(holdRecoveryService: Boolean = false, forgetResume: Boolean = true) {
        // Forget the resume state first; a failure to do so is rethrown after the tunnel is down.
        val persistenceFailure = if (forgetResume) runCatching { clearResume() }.exceptionOrNull() else null
        if (!holdRecoveryService) { generation.incrementAndGet(); recoveryToken = null }
        statsJob?.cancel(); healthJob?.cancel(); serviceExpiryJob?.cancel(); pending = null
        try { backend?.setState(tunnel, Tunnel.State.DOWN, null) }
        finally { mutable.value = TunnelStatus(recovering = holdRecoveryService); if (!holdRecoveryService) service?.stopSelf() }
        persistenceFailure?.let { throw it }
    }

    // The access deadline is measured on the elapsed-realtime clock from referenceElapsedMillis.
    suspend fun setSubscription(allowed: Boolean, remainingMillis: Long?, referenceElapsedMillis: Long = SystemClock.elapsedRealtime()) = setAccess(
        allowed, remainingMillis, referenceElapsedMillis, msg(R.string.text_payment_required_vpn_disconnected_088)
    )
    // The ceiling counts from the bytes already used; service mode starts from zero.
    suspend fun setTrafficAllowance(remainingBytes: Long?) = nativeLock.withLock {
        // A client that has received 3,000 bytes and sent 2,000, given 10,000 more, gets a ceiling
        // of 15,000; a negative allowance stops the tunnel at the next poll, and null removes the
        // ceiling.
        val consumedNow = if (mutable.value.serviceMode) 0L else mutable.value.receivedBytes + mutable.value.sentBytes
        trafficCeiling = remainingBytes?.let { Math.addExact(consumedNow, it.coerceAtLeast(0L)) }
    }

    private suspend fun setAccess(allowed: Boolean, remainingMillis: Long?, referenceElapsedMillis: Long, failureMessage: UiText) = nativeLock.withLock {
        accessVersion += 1
        val version = accessVersion
        expiryJob?.cancel()
        // With a reference of 1,000 and 5,000 remaining, the deadline is 6,000; if the clock
        // already reads 7,000, access is denied at once.
        accessDeadline = remainingMillis?.let { Math.addExact(referenceElapsedMillis, it) }
        accessPermitted = allowed && accessDeadline?.let { SystemClock.elapsedRealtime() < it } != false
        if (!accessPermitted) {
            if (!mutable.value.serviceMode && (mutable.value.connecting || mutable.value.active)) stopForAccessFailure(failureMessage)
        } else if (remainingMillis != null) expiryJob = scope.launch {
            val deadline = requireNotNull(accessDeadline)
            while (true) {
                val milliseconds = deadline - SystemClock.elapsedRealtime()
                if (milliseconds <= 0) break
                // Sleeps at most 30 s at a time and reads the clock again, so it wakes near the
                // deadline.
                delay(milliseconds.coerceAtMost(30_000))
            }
            nativeLock.withLock {
                // Acts only if no newer setAccess call has happened since this job started.
                if (version == accessVersion) {
                    accessPermitted = false
                    if (!mutable.value.serviceMode && (mutable.value.connecting || mutable.value.active)) stopForAccessFailure(failureMessage)
                }
            }
        }
    }

    private fun stopForAccessFailure(message: UiText) {
        // If stopping throws, the error asks the user to turn the VPN off in Android settings,
        // wrapping the original message.
        try { stopLocked(); mutable.update { it.copy(error = message) } }
        catch (_: Exception) { mutable.update { it.copy(error = msg(R.string.text_turn_off_vpn_in_android_settings_089, message)) } }
    }

    /**
     * Non-suspending entry point; if stop throws, the service is still asked to stop itself.
     */
    fun stopFromNotification() { onServiceStopRequested?.invoke(); scope.launch { try { stop() } catch (_: Exception) { service?.stopSelf() } } }
    fun serviceDestroyed(value: VpnTunnelService) {
        // A late destroy of an older instance is ignored so it cannot clear the newer service.
        if (service === value) {
            generation.incrementAndGet(); recoveryToken = null; service = null; statsJob?.cancel(); healthJob?.cancel(); serviceExpiryJob?.cancel()
            // An existing error stays visible; otherwise the status returns to its defaults.
            mutable.update { if (it.error != null) it.copy(active = false, connecting = false) else TunnelStatus() }
        }
    }
    /**
     * Created on the first connect and reused by every later connect and stop.
     */
    private var backend: GoBackend? = null
}
