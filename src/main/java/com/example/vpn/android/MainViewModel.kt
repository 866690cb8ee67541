/*
 * Holds the whole UI state in one MutableStateFlow of AppState and exposes it read-only, next to
 * the tunnel status and API stage taken from the application graph. Most user actions are launched
 * through operation, which hands the block to runOperation; the connect, refresh and update-check
 * jobs are kept so disconnect can cancel them and so a second copy is not started while one runs.
 * At startup the stored profile is loaded, saved VPN entries and the saved subscription snapshot
 * are restored for use without the network, and the Google sign-in configuration is then loaded.
 * refreshAccount chains the account, device, subscription, server, traffic, plan and order calls
 * and writes each result into the state as it arrives.
 */
package com.example.vpn.android

import android.app.Application
import android.os.Build
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.vpn.android.data.ApiException
import com.example.vpn.android.data.ApiTransportException
import com.example.vpn.android.data.AppUpdateStore
import com.example.vpn.android.data.GoogleChallenge
import com.example.vpn.android.data.GoogleSignInException
import com.example.vpn.android.data.Profile
import com.example.vpn.android.data.ResumeTarget
import com.example.vpn.android.data.SavedVpn
import com.example.vpn.android.data.Subscription
import com.example.vpn.android.data.bootClock
import com.example.vpn.android.data.clearGoogleCredentialState
import com.example.vpn.android.i18n.UiText
import com.example.vpn.android.i18n.msg
import com.example.vpn.android.i18n.tr
import com.example.vpn.android.tunnel.TunnelStatus
import com.example.vpn.android.tunnel.VpnConfigFactory
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import java.time.Instant
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The Application must be a VpnApplication; any other type makes this cast throw when the view
     * model is constructed.
     */
    internal val graph = (application as VpnApplication).graph
    /**
     * cached() seeds appRelease so the last known release is shown before any update check runs.
     */
    private val updates = AppUpdateStore(application)
    /**
     * Every write in this class goes through update with copy, so concurrent coroutines change
     * only their own fields; logout is the one place that replaces the whole value.
     */
    internal val mutable =
        MutableStateFlow(AppState(appRelease = updates.cached()))
    val state: StateFlow<AppState> = mutable.asStateFlow()
    val tunnel: StateFlow<TunnelStatus> = graph.tunnel.state
    val apiStage: StateFlow<UiText?> = graph.apiStage
    /**
     * checkForUpdates holds this lock for its whole check; it is internal so other code in the
     * module can take the same lock.
     */
    internal val operations = Mutex()
    /**
     * Maps "profileId:planCode:asset" to a request id; the entry is removed only after createOrder
     * succeeds, so a retry after a failed call sends the same id again.
     */
    private val orderRequests = mutableMapOf<String, String>()
    /**
     * connectJob, refreshJob and updateJob are read by disconnect to cancel them and by their own
     * launchers to skip starting a duplicate.
     */
    private var connectJob: Job? = null
    internal var refreshJob: Job? = null
    private var updateJob: Job? = null

    init {
        operation(network = false) {
            val profile = graph.store.profile()
            mutable.update { it.copy(profile = profile) }
            // Recovery is started before anything else, and the restore below waits for the first
            // tunnel status that passes tunnelNotRecoveringCheck.
            graph.recovery.onAppOpen()
            if (tunnel.value.recovering) tunnel.first(tunnelNotRecoveringCheck)
            // Fills servers, selection and subscription from local storage; the Boolean result is
            // not used here.
            if (profile != null) restoreSavedAccount(profile)
            graph.access.run(googleConfigLoader(profile))
        }
    }

    fun checkForUpdates(manual: Boolean = true) {
        // A call made while a check is running is dropped, including a manual one.
        if (updateJob?.isActive == true) return
        updateJob = viewModelScope.launch {
            // Waits for the first state that passes initializedCheck, so a check requested during
            // startup runs after init.
            state.first(initializedCheck)
            operations.withLock {
                // An automatic check that is not due returns without touching the state; a manual
                // check always proceeds.
                if (!manual && !updates.due(System.currentTimeMillis())) return@withLock
                mutable.update {
                    it.copy(updateChecking = true, updateResult = null, busy = true)
                }
                // The attempt time is stored before the request, so it is recorded even when the
                // request then fails.
                updates.attempt(System.currentTimeMillis())
                try {
                    if (tunnel.value.recovering) tunnel.first(updateTunnelNotRecoveringCheck)
                    val release = withContext(Dispatchers.IO) { checkForUpdatesRelease() }
                    // An incompatible release makes require throw IllegalArgumentException; the
                    // catch below treats it like a network failure, and success is not recorded.
                    require(
                        release.compatible(
                            BuildConfig.APPLICATION_ID,
                            Build.VERSION.SDK_INT
                        )
                    )
                    updates.success(System.currentTimeMillis(), release)
                    // A release is called newer only when its version code is above the installed
                    // one; the prompt appears only on automatic checks for a release that was not
                    // dismissed.
                    val newer = release.newerThan(BuildConfig.VERSION_CODE)
                    // Example: installed code 40, release code 41 not dismissed; an automatic
                    // check sets updatePrompt true, a manual one shows update_available with
                    // updatePrompt false.
                    mutable.update {
                        it.copy(
                            appRelease = release,
                            updateResult = if (newer) msg(
                                R.string.update_available,
                                release.version
                            ) else msg(R.string.update_current),
                            updatePrompt = !manual && newer && !updates.dismissed(release.versionCode)
                        )
                    }
                } catch (error: Exception) {
                    // Cancellation from disconnect is rethrown so the job stops; the finally block
                    // still clears the flags.
                    if (error is CancellationException) throw error
                    // Automatic checks fail silently; only a manual check shows update_failed.
                    if (manual) mutable.update {
                        it.copy(updateResult = msg(R.string.update_failed))
                    }
                } finally {
                    mutable.update { it.copy(updateChecking = false, busy = false) }
                }
            }
        }
    }

    fun dismissUpdate() {
        // The dismissal is stored by version code, which updates.dismissed is later asked about
        // before prompting.
        mutable.value.appRelease?.let { updates.dismiss(it.versionCode) }
        mutable.update { it.copy(updatePrompt = false) }
    }

    fun authenticate(
        email: String,
        password: String,
        register: Boolean,
        onAuthenticated: () -> Unit
    ) {
        operation(block = authenticateCall(register, email, password, onAuthenticated))
    }

    fun authenticateGoogle(
        link: Boolean,
        credential: suspend (GoogleChallenge) -> String
    ) {
        operation(network = false) {
            // Google sign-in runs in three steps: a challenge through graph.access, a token from
            // the caller's credential callback, then finishing with that token.
            val challenge = graph.access.run(googleChallengeFetch(link))
            // The credential step is limited to five minutes; a timeout returns null and becomes
            // GoogleSignInException.
            val token = withTimeoutOrNull(5.minutes, googleTokenFetch(credential, challenge))
                ?: throw GoogleSignInException(msg(R.string.text_google_sign_in_timed_out_please_try_again_046))
            graph.access.run(googleFinish(token, link))
        }
    }

    fun requestPasswordCode(email: String) {
        operation {
            // The trimmed email is both sent and stored, so the later reset step sees the same
            // value.
            graph.api.requestPasswordCode(email.trim())
            mutable.update { it.copy(passwordCodeEmail = email.trim(), passwordResetDone = false) }
        }
    }

    fun resetPassword(
        email: String,
        code: String,
        password: String,
        onReset: () -> Unit
    ) {
        operation {
            graph.api.resetPassword(email.trim(), code, password)
            // onReset runs on the main thread before the reset state is written and the session is
            // reset.
            withContext(Dispatchers.Main.immediate) { resetPasswordDone(onReset) }
            mutable.update {
                it.copy(
                    passwordCodeEmail = null,
                    passwordResetDone = true
                )
            }
            resetSession()
        }
    }

    fun clearPasswordReset() {
        // Also clears any error left by the reset flow.
        mutable.update {
            it.copy(error = null, passwordCodeEmail = null, passwordResetDone = false)
        }
    }

    fun selectServer(code: String) {
        // Server changes are ignored while the tunnel is active, connecting or recovering, or
        // while an action is busy.
        if (
            tunnel.value.active ||
            tunnel.value.connecting ||
            tunnel.value.recovering ||
            mutable.value.busy
        ) return
        // An unknown server code is ignored.
        if (mutable.value.servers.any { it.code == code }) {
            mutable.update { it.copy(selectedServer = code) }
        }
    }

    fun connect() {
        if (connectJob?.isActive == true || tunnel.value.active ||
            tunnel.value.connecting || tunnel.value.recovering
        ) return
        // Captured by the job and read in invokeOnCompletion; it stays false when the block
        // throws, is cancelled or never runs.
        var connected = false
        // Runs with network = false and connecting = true; a running refresh is cancelled and joined
        // first, and a connect started while another action holds the lock is dropped.
        connectJob = operation(connecting = true, network = false) {
            // Throws IllegalStateException when nothing is selected or the selected code is no
            // longer in servers.
            val selectedServer = mutable.value.servers.firstOrNull { it.code == mutable.value.selectedServer }
                ?: error("No VPN server selected")
            mutable.update {
                it.copy(
                    connectionStage = ConnectionStage.RESTORING,
                    connectionNote = null
                )
            }
            val profile = mutable.value.profile
            // The saved-settings path needs a loaded profile; without one the fresh request below
            // is used directly.
            if (profile != null) {
                val cachedPrivateKey = graph.store.privateKey(profile.id)
                // The public key is derived from the stored private key, and a saved entry is used
                // only if canRestore accepts that key.
                val cachedPublicKey = KeyPair(Key.fromBase64(cachedPrivateKey)).publicKey.toBase64()
                val cachedVpn = graph.store.savedVpns(profile.id)
                    .firstOrNull { it.server.code == selectedServer.code }
                    ?.takeIf { it.canRestore(cachedPublicKey) }
                if (cachedVpn != null) {
                    try {
                        if (BuildConfig.DEBUG) Log.i("VpnApi", "CONNECT CACHE_START")
                        mutable.update {
                            it.copy(connectionStage = ConnectionStage.CHECKING)
                        }
                        // Service access is checked for the profile before the saved settings are
                        // started.
                        graph.access.run { verifyConnectedProfile(profile) }
                        startAndConfirm(cachedVpn, cachedPrivateKey)
                        mutable.update {
                            it.copy(
                                connectionNote = msg(
                                    R.string.text_connecting_with_saved_settings_047
                                )
                            )
                        }
                        if (BuildConfig.DEBUG) Log.i("VpnApi", "CONNECT CACHE_CONNECTED")
                        connected = true
                        // Leaves the block, skipping the fresh request; connected is already true
                        // for the completion handler.
                        return@operation
                    } catch (failure: VpnHandshakeException) {
                        // Сохраненные настройки не подошли: дальше берутся новые через сервис.
                        graph.tunnel.stop()
                        mutable.update {
                            it.copy(
                                connectionNote = msg(R.string.text_updating_connection_settings_through_the_service_048)
                            )
                        }
                    }
                }
            }
            mutable.update {
                it.copy(connectionStage = ConnectionStage.CHECKING)
            }

            // connectSelected returns the new saved entry together with the private key used to
            // build its tunnel configuration.
            val (saved, privateKey) = graph.access.run { connectSelected(selectedServer) }
            if (BuildConfig.DEBUG) Log.i("VpnApi", "CONNECT ONLINE_START")
            startAndConfirm(saved, privateKey)
            // If disconnect cancelled the job during the handshake, nothing is saved below.
            coroutineContext.ensureActive()
            val savedProfile = requireNotNull(mutable.value.profile)
            // The entry is stored only after a confirmed handshake, making it a cached candidate
            // for the next connect to this server.
            graph.store.saveVpn(savedProfile.id, saved)
            if (BuildConfig.DEBUG) Log.i("VpnApi", "CONNECT CACHE_SAVED")
            mutable.update {
                it.copy(
                    savedServerCodes = it.savedServerCodes + selectedServer.code,
                    connectionNote = msg(
                        R.string.text_settings_saved_for_reconnection_049
                    )
                )
            }
            connected = true
        }
        // The account is refreshed only after a connect that finished normally and actually
        // reached a running tunnel.
        connectJob?.invokeOnCompletion { error ->
            if (error == null && connected) refresh()
        }
    }

    private suspend fun startAndConfirm(saved: SavedVpn, privateKey: String) {
        // Cancelled jobs stop here before a tunnel is started.
        coroutineContext.ensureActive()
        mutable.update {
            it.copy(connectionStage = ConnectionStage.STARTING)
        }
        val displayName = saved.server.displayName
        // The tunnel configuration is built from the saved connection data and the matching
        // private key.
        graph.tunnel.start(
            VpnConfigFactory.create(saved.connection, privateKey),
            displayName
        )
        mutable.update {
            it.copy(connectionStage = ConnectionStage.HANDSHAKE)
        }
        // Waits up to 20 seconds for the tunnel to report an error or a completed handshake; a
        // timeout is thrown as VpnHandshakeException so the cached path can fall back to a fresh
        // request.
        val handshake = withTimeoutOrNull(20.seconds) {
            tunnel.first { hasTunnelOutcome(it) }
        } ?: throw VpnHandshakeException(
            msg(R.string.text_vpn_server_did_not_respond_we_will_check_connection_settings_thro_050)
        )
        // An outcome that is not active, or that carries an error, fails the start with the
        // tunnel's error or a generic message.
        if (!handshake.active || handshake.error != null) {
            throw VpnHandshakeException(handshake.error ?: msg(R.string.text_could_not_start_vpn_051))
        }
        // The resume target stores the profile id, the current boot count and the saved entry.
        graph.tunnel.rememberConnection {
            graph.store.saveResume(
                ResumeTarget(
                    requireNotNull(mutable.value.profile).id,
                    bootClock(getApplication()).bootCount,
                    saved
                )
            )
        }
    }

    fun disconnect() {
        // The jobs are read before cancelling, so finishDisconnect waits on exactly these jobs
        // even if the fields change meanwhile.
        val activeConnect = connectJob
        val activeRefresh = refreshJob
        val activeUpdate = updateJob
        activeConnect?.cancel()
        activeRefresh?.cancel()
        activeUpdate?.cancel()
        // Launched directly on viewModelScope, not through operation.
        viewModelScope.launch { finishDisconnect(activeConnect, activeRefresh, activeUpdate) }
    }

    fun logout() {
        operation(network = false) {
            // The tunnel stops before the server logout is attempted.
            graph.tunnel.stop()
            try {
                graph.access.run { logoutFromApi() }
            } finally {
                // The Google configuration is kept across the reset so sign-in can offer it
                // without reloading.
                val googleConfig = mutable.value.googleConfig
                graph.store.clearSession()
                // Replaces the whole state; busy stays true because this operation is still
                // running.
                mutable.value = AppState(
                    initialized = true,
                    appRelease = updates.cached(),
                    busy = true,
                    googleConfig = googleConfig
                )
                clearGoogleCredentialState(getApplication())
            }
        }
    }

    fun refresh() {
        // A refresh needs a profile, no running refresh and no tunnel recovery; otherwise the call
        // does nothing.
        if (mutable.value.profile != null && refreshJob?.isActive != true && !tunnel.value.recovering) {
            refreshJob = operation(refreshing = true) { refreshAccount() }
        }
    }

    fun createOrder(asset: String) {
        operation {
            val plans = graph.api.plans()
            // Both checks fail locally with status 503 before any order is touched, and only the
            // first plan is used.
            if (!plans.paymentsEnabled) throw ApiException(503, msg(R.string.text_payments_are_currently_unavailable_053))
            val plan = plans.plans.firstOrNull()
                ?: throw ApiException(503, msg(R.string.text_no_plans_available_054))
            // An existing payable order for the same asset is reused instead of creating a new
            // one.
            val activeOrder = graph.api.orders().firstOrNull { it.asset == asset && it.canPay() }
            // Example: profile 7, plan "m1", asset "BTC" gives "7:m1:BTC"; with no profile the id
            // part becomes "null".
            val requestKey = "${mutable.value.profile?.id}:${plan.code}:$asset"
            val resolved = activeOrder ?: graph.api.createOrder(
                plan.code,
                asset,
                orderRequests.getOrPut(requestKey) { UUID.randomUUID().toString() }
            )
            orderRequests.remove(requestKey)
            mutable.update { it.copy(selectedOrderId = resolved.id) }
            // Reloads the account so the new order appears in orders.
            refreshAccount()
        }
    }

    fun loadPaymentSupport() {
        // Set false before the operation starts; if loading fails or never runs, it stays false.
        mutable.update {
            it.copy(paymentSupportLoaded = false)
        }
        operation {
            // Taken before the orders request, so elapsed time since receipt errs toward older.
            val received = SystemClock.elapsedRealtime()
            val orders = graph.api.orders()
            val reports = graph.api.paymentSupport()
            mutable.update {
                it.copy(
                    orders = orders,
                    paymentSupport = reports,
                    paymentSupportLoaded = true,
                    ordersReceivedAtElapsedMillis = received
                )
            }
        }
    }

    fun reportPayment(
        order: String,
        reason: String,
        hash: String,
        message: String,
        email: String
    ) {
        operation {
            val ticket = graph.api.reportPayment(order, reason, hash.trim(), message, email.trim())
            // The new ticket goes first, any older ticket for the same order is dropped, and at
            // most 49 others are kept, giving at most 50 entries.
            mutable.update { current ->
                current.copy(
                    paymentSupport = listOf(ticket) + current.paymentSupport
                        .filterNot { it.orderId == ticket.orderId }
                        .take(49)
                )
            }
        }
    }

    fun removeDevice(id: Long) {
        // Unknown ids are ignored, and neither the current device nor a device that is not ACTIVE
        // can be removed.
        val device = mutable.value.devices.firstOrNull { it.id == id } ?: return
        if (device.publicKey == mutable.value.currentDeviceKey || device.state != "ACTIVE") return
        operation {
            graph.api.removeDevice(id)
            refreshAccount()
        }
    }

    fun requestEmailCode() {
        operation {
            graph.api.requestEmailCode()
            mutable.update { it.copy(emailCodeSent = true) }
        }
    }

    fun confirmEmailCode(code: String) {
        operation {
            graph.api.confirmEmailCode(code)
            mutable.update { it.copy(emailCodeSent = false) }
            refreshAccount()
        }
    }

    fun redeemPromo(code: String) {
        operation {
            // Cleared before the request, so a failed redeem leaves no earlier result on screen.
            mutable.update { it.copy(promoResult = null) }
            val result = graph.api.redeemPromo(code)
            mutable.update { it.copy(promoResult = result) }
            // The subscription is fetched here and again inside refreshAccount.
            refreshSubscription()
            refreshAccount()
        }
    }

    fun clearPromoResult() {
        mutable.update { it.copy(promoResult = null) }
    }

    fun permissionDenied() {
        mutable.update {
            it.copy(error = msg(
                R.string.text_vpn_permission_was_not_granted_connection_cancelled_055
            ))
        }
    }

    fun cancelServiceAccess() {
        graph.access.cancel()
    }

    fun clearError() {
        mutable.update { it.copy(error = null) }
    }

    fun diagnoseConnection() {
        // A second diagnosis is ignored while one is running; this runs outside operation, so it
        // neither sets busy nor takes the lock.
        if (mutable.value.diagnosing) return
        mutable.update {
            it.copy(
                diagnosing = true,
                diagnostics = tr(R.string.text_checking_https_from_this_phone_napp_vpn_056, tunnel.value.active)
            )
        }
        viewModelScope.launch {
            var failure: Throwable? = null
            try {
                // Three probes one second apart, each appended to diagnostics as its own
                // paragraph.
                repeat(3) { attempt ->
                    val time = Instant.now().toString()
                    // Transport errors show their stage and details, API errors their HTTP status,
                    // other errors their class name; cancellation is rethrown.
                    val result = try {
                        graph.api.probeHealth()
                    } catch (error: ApiTransportException) {
                        "${error.stage}; ${error.details}"
                    } catch (error: ApiException) {
                        "HTTP ${error.status}"
                    } catch (error: Exception) {
                        if (error is CancellationException) throw error
                        tr(R.string.text_could_not_check_response_057, error.javaClass.simpleName)
                    }
                    // Example: a second attempt answered by status 503 adds "<time> · 2/3: HTTP
                    // 503".
                    val line = "$time · ${attempt + 1}/3: $result"
                    if (BuildConfig.DEBUG) Log.i("VpnApi", "PROBE $line")
                    mutable.update {
                        it.copy(diagnostics = "${it.diagnostics}\n\n$line")
                    }
                    // No wait follows the third probe.
                    if (attempt < 2) delay(1.seconds)
                }
            } catch (error: Throwable) {
                failure = error
            } finally {
                mutable.update { it.copy(diagnosing = false) }
            }
            if (failure != null) throw failure
        }
    }

    internal suspend fun refreshAccount() {
        val profile = graph.api.me()
        // The profile is stored before it is shown, so a later start can restore it offline.
        graph.store.saveProfile(profile)
        mutable.update { it.copy(profile = profile) }
        val googleConfig = graph.api.googleConfig()
        // Google status is requested only when Google sign-in is enabled; otherwise it is null.
        val googleStatus = if (googleConfig.enabled) graph.api.googleStatus() else null
        mutable.update { it.copy(googleConfig = googleConfig, googleStatus = googleStatus) }
        val emailStatus = graph.api.emailStatus()
        mutable.update { it.copy(emailStatus = emailStatus) }
        // A revoked device makes refreshDevices throw, stopping the rest of the refresh.
        refreshDevices(profile)
        refreshSubscription()
        // Read after refreshSubscription has written the new subscription into the state.
        val trialServer = mutable.value.subscription?.trial?.serverCode
        // Во время пробного периода показывается только сервер пробного доступа.
        val servers = graph.api.servers().filter { trialServer == null || it.code == trialServer }
        val traffic = graph.api.traffic()
        val plans = graph.api.plans()
        val ordersReceivedAt = SystemClock.elapsedRealtime()
        val orders = graph.api.orders()
        mutable.update {
            // Keeps the selection if still listed, else the first server; example: "de" selected
            // with [nl, fi] listed becomes "nl", and an empty list gives null.
            val selected = it.selectedServer?.takeIf { code -> servers.any { server -> server.code == code } }
                ?: servers.firstOrNull()?.code
            it.copy(
                servers = servers,
                selectedServer = selected,
                traffic = traffic,
                catalog = plans,
                orders = orders,
                ordersReceivedAtElapsedMillis = ordersReceivedAt
            )
        }
        if (BuildConfig.DEBUG) Log.i("VpnApi", "ACCOUNT_REFRESH OK; serviceMode=${tunnel.value.serviceMode}")
    }

    internal suspend fun refreshSubscription() {
        applySubscription(graph.api.subscription())
    }

    internal suspend fun refreshDevices(profile: Profile) {
        val devices = graph.api.devices()
        val currentKey = KeyPair(
            Key.fromBase64(graph.store.privateKey(profile.id))
        ).publicKey.toBase64()
        // When this device has a stored id but no ACTIVE device matches its public key, the tunnel
        // is stopped, the device is forgotten and sign-in is required; without a stored id the
        // check is skipped.
        if (graph.store.hasDeviceId(profile.id) && devices.none {
                it.publicKey == currentKey && it.state == "ACTIVE"
            }
        ) {
            graph.tunnel.stop()
            graph.store.forgetDevice(profile.id)
            throw ApiException(401, msg(R.string.text_access_for_this_device_was_revoked_sign_in_again_058))
        }
        val limits = graph.api.deviceLimits()
        mutable.update { it.copy(devices = devices, deviceLimits = limits, currentDeviceKey = currentKey) }
    }

    internal suspend fun applySubscription(nextSubscription: Subscription) {
        // Read once so the store and the tunnel get the same boot clock values.
        val boot = bootClock(getApplication())
        mutable.value.profile?.let {
            graph.store.saveAccess(it.id, nextSubscription, boot)
        }
        // The tunnel receives whether access is allowed, the remaining time and the boot elapsed
        // time.
        graph.tunnel.setSubscription(
            nextSubscription.accessAllowed,
            nextSubscription.remainingMillis(),
            boot.elapsedMillis
        )
        // Лимит трафика действует только для активного пробного периода.
        graph.tunnel.setTrafficAllowance(
            nextSubscription.trial
                ?.takeIf { nextSubscription.status == "TRIAL_ACTIVE" }
                ?.let { it.trafficLimitBytes - it.usedBytes }
        )
        mutable.update {
            it.copy(
                subscription = nextSubscription,
                savedServerCodes = if (nextSubscription.accessAllowed) {
                    it.savedServerCodes
                } else {
                    emptySet()
                }
            )
        }
    }

    private suspend fun restoreSavedAccount(profile: Profile): Boolean {
        val currentKey = KeyPair(
            Key.fromBase64(graph.store.privateKey(profile.id))
        ).publicKey.toBase64()
        // Only entries that canRestore with the current device key are shown as servers.
        val connections = graph.store.savedVpns(profile.id)
            .filter { it.canRestore(currentKey) }
        val savedAccess = graph.store.savedAccess(profile.id)
        val boot = bootClock(getApplication())
        val snapshot = savedAccess?.snapshot(boot)
        mutable.update {
            it.copy(
                servers = connections.map { item -> item.server },
                selectedServer = connections.firstOrNull()?.server?.code,
                subscription = snapshot,
                savedServerCodes = connections.map { item -> item.server.code }.toSet()
            )
        }
        // The snapshot reaches the tunnel only while it is idle, so a running or recovering tunnel
        // is left as it is.
        snapshot?.takeIf {
            !tunnel.value.active && !tunnel.value.connecting && !tunnel.value.recovering
        }?.let {
            graph.tunnel.setSubscription(it.accessAllowed, it.remainingMillis(), boot.elapsedMillis)
        }
        // True when at least one saved entry can be restored.
        return connections.isNotEmpty()
    }

    private fun operation(
        connecting: Boolean = false,
        refreshing: Boolean = false,
        network: Boolean = true,
        block: suspend () -> Unit
    ): Job = viewModelScope.launch {
        // Every action launched through here goes through runOperation: one at a time (an action
        // started while another holds the lock is dropped), busy and errors in the state; connecting
        // and network choose how the block runs (RunOperation.kt), refreshing marks the state.
        runOperation(this@MainViewModel, connecting, refreshing, network, block)
    }

    /**
     * Lets code elsewhere in the module write the state with the same atomic update.
     */
    internal fun update(transform: (AppState) -> AppState) = mutable.update(transform)
}
