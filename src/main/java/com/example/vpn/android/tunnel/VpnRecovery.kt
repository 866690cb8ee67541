/*
 * Restores a saved VPN tunnel after re-checking local state and the account with the API.
 * onAppOpen answers the controller's open-time recovery request by checking the stored resume
 * target, profile, derived public key, boot clock and VPN permission. It clears the stored target
 * when recovery is declined. start runs one token-keyed job on the IO dispatcher: it repeats those
 * checks, binds the tunnel service, verifies user, device, server and subscription, starts the
 * tunnel and waits for a handshake. The outcome goes back to the controller as completeRecovery or
 * failRecovery for the same token, and the job field links start to cancel.
 */
package com.example.vpn.android.tunnel

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.VpnService
import android.os.IBinder
import android.util.Log
import com.example.vpn.android.BuildConfig
import com.example.vpn.android.R
import com.example.vpn.android.data.ApiAccess
import com.example.vpn.android.data.ApiClient
import com.example.vpn.android.data.ApiException
import com.example.vpn.android.data.PaymentRequiredException
import com.example.vpn.android.data.SecretStore
import com.example.vpn.android.data.bootClock
import com.example.vpn.android.i18n.msg
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.first

/** Restores the saved tunnel after re-checking the account, device, server and subscription. */
class VpnRecovery(
    private val context: Context,
    private val store: SecretStore,
    private val controller: TunnelController,
    private val api: ApiClient,
    private val access: ApiAccess
) {
    /**
     * Volatile so that cancel, called from another thread, sees the job most recently stored by
     * start.
     */
    @Volatile private var job: Job? = null

    /**
     * Cancelling surfaces inside the job as a CancellationException, which reports the cancelled
     * message for the token and is then rethrown.
     */
    fun cancel() { job?.cancel() }

    suspend fun onAppOpen() {
        controller.requestRecoveryOnOpen {
            val target = store.resumeTarget() ?: return@requestRecoveryOnOpen false
            val profile = store.profile()
            // Derives the public key from the stored private key, so it is null only when there is
            // no profile.
            val publicKey = profile?.let { KeyPair(Key.fromBase64(store.privateKey(it.id))).publicKey.toBase64() }
            // VpnService.prepare returns a non-null Intent while user consent is still needed, so
            // recovery also needs that consent already granted.
            if (profile == null || publicKey == null || !target.matches(profile.id, bootClock(context), publicKey) ||
                VpnService.prepare(context) != null
            ) {
                store.clearResume(); false
            } else {
                if (BuildConfig.DEBUG) Log.i("VpnRecovery", "APP_OPEN_REQUEST")
                true
            }
        }
    }

    fun start(scope: CoroutineScope, token: Long) {
        // A job that is still running is left alone, and this call starts nothing new.
        if (job?.isActive == true) return
        job = scope.launch(Dispatchers.IO) {
            // When the controller refuses the token, the job ends without binding or reporting
            // anything.
            if (!controller.beginRecovery(token)) return@launch
            // Completed by whichever callback fires first. Later completeExceptionally calls do
            // nothing once it is complete, so a disconnect after connecting does not affect the
            // await.
            val ready = CompletableDeferred<Unit>()
            val binding = object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName, binder: IBinder) { ready.complete(Unit) }
                override fun onServiceDisconnected(name: ComponentName) {
                    ready.completeExceptionally(IllegalStateException("Service disconnected"))
                }
                override fun onNullBinding(name: ComponentName) {
                    ready.completeExceptionally(IllegalStateException("No service binder"))
                }
                override fun onBindingDied(name: ComponentName) {
                    ready.completeExceptionally(IllegalStateException("Service binding lost"))
                }
            }
            // Set only when bindService succeeds, so the finally block unbinds only a connection
            // that exists.
            var bound = false
            try {
                // Every timeout here, including the inner 5 s and 20 s ones, throws
                // TimeoutCancellationException, a CancellationException subtype. The catch
                // therefore reports it with the cancelled message and rethrows it.
                withTimeout(120_000) {
                    // Without a target this reports a failure with a null message and returns
                    // normally.
                    val target = store.resumeTarget() ?: run {
                        if (BuildConfig.DEBUG) Log.i("VpnRecovery", "NO_REQUEST")
                        controller.failRecovery(token, null)
                        return@withTimeout
                    }
                    // Repeats the onAppOpen checks because the stored state or the permission may
                    // have changed since then. A failed check or error takes the generic-message
                    // path.
                    val profile = store.profile() ?: error("No account")
                    val key = store.privateKey(profile.id)
                    val publicKey = KeyPair(Key.fromBase64(key)).publicKey.toBase64()
                    check(target.matches(profile.id, bootClock(context), publicKey))
                    check(VpnService.prepare(context) == null)
                    // Bind to the tunnel service so it is running before the tunnel is started.
                    bound = context.bindService(
                        Intent(context, VpnTunnelService::class.java).setAction(VpnService.SERVICE_INTERFACE),
                        binding,
                        Context.BIND_AUTO_CREATE
                    )
                    check(bound)
                    // Only onServiceConnected lets this continue. The other three callbacks make
                    // the await throw.
                    withTimeout(5_000) { ready.await() }
                    if (BuildConfig.DEBUG) Log.i("VpnRecovery", "VERIFYING")
                    access.run {
                        val currentUser = api.me()
                        // Status 401 makes the catch clear the session, and 410 makes it forget
                        // the device for the profile.
                        if (currentUser.id != target.userId) throw ApiException(401, msg(R.string.text_sign_in_again_091))
                        if (api.devices().none { it.publicKey == publicKey && it.state == "ACTIVE" }) {
                            throw ApiException(410, msg(R.string.text_device_access_revoked_092))
                        }
                        check(api.servers().any { it.code == target.saved.server.code })
                        val subscription = api.subscription()
                        val accessClock = bootClock(context)
                        // Access is saved before the acceptance check, so it is stored even when
                        // the target rejects the subscription.
                        store.saveAccess(target.userId, subscription, accessClock)
                        if (!target.accepts(subscription)) throw PaymentRequiredException()
                        controller.setSubscription(true, subscription.remainingMillis(), accessClock.elapsedMillis)
                        // Set only for an active trial, as limit minus used; for example 1000 and
                        // 250 give 750. In every other case it is null.
                        controller.setTrafficAllowance(
                            subscription.trial?.takeIf { subscription.status == "TRIAL_ACTIVE" }
                                ?.let { it.trafficLimitBytes - it.usedBytes }
                        )
                    }
                    // Stops here if the job was cancelled during verification, so the tunnel is
                    // not started.
                    currentCoroutineContext().ensureActive()
                    if (BuildConfig.DEBUG) Log.i("VpnRecovery", "ACCESS_CONFIRMED")
                    controller.start(VpnConfigFactory.create(target.saved.connection, key), target.saved.server.displayName)
                    // Wait for either an error or a completed handshake.
                    val state = withTimeout(20_000) {
                        // An active state whose lastHandshake is still 0 keeps the wait going,
                        // while any error ends it at once.
                        controller.state.first { it.error != null || it.active && it.lastHandshake > 0L }
                    }
                    // An error state fails here and gets the generic message.
                    check(state.active && state.error == null)
                    controller.rememberConnection { store.saveResume(target) }
                    controller.completeRecovery(token)
                    if (BuildConfig.DEBUG) Log.i("VpnRecovery", "RESTORED")
                }
            } catch (error: Exception) {
                if (BuildConfig.DEBUG) Log.i("VpnRecovery", "STOPPED; kind=${error::class.java.simpleName}")
                // NonCancellable lets the cleanup and the failure report run even though the job
                // is being cancelled.
                withContext(NonCancellable) {
                    // Wrapped so that a store failure cannot prevent failRecovery below.
                    runCatching {
                        if (error is ApiException && error.status == 401) store.clearSession()
                        if (error is ApiException && error.status == 410) store.profile()?.let { store.forgetDevice(it.id) }
                    }
                    // Payment and the API statuses are checked before cancellation. Anything else,
                    // including failed checks, gets the generic restore message.
                    val message = when {
                        error is PaymentRequiredException -> msg(R.string.text_payment_required_vpn_disconnected_088)
                        error is ApiException && error.status == 401 -> msg(R.string.text_your_session_has_ended_sign_in_again_014)
                        error is ApiException && error.status == 410 -> msg(R.string.text_device_access_revoked_vpn_disconnected_093)
                        error is CancellationException -> msg(R.string.text_vpn_recovery_cancelled_094)
                        else -> msg(R.string.text_could_not_restore_vpn_open_the_app_and_reconnect_095)
                    }
                    runCatching { controller.failRecovery(token, message) }
                }
                // Rethrowing keeps the coroutine cancelled. Other exceptions end here once they
                // have been reported.
                if (error is CancellationException) throw error
            } finally { if (bound) runCatching { context.unbindService(binding) } }
        }
    }
}
