/*
 * Runs one user operation at a time under the model's operations lock and keeps the busy,
 * refreshing, error and connection-stage state in step with it. The top-level runOperation takes
 * the lock and runs the block on IO through operationWork. That hands it to the MainViewModel
 * extension, which waits out tunnel recovery and then runs a connection attempt, an access-guarded
 * network run or a plain call. Failures other than cancellation and a cancelled Google sign-in
 * become a UiText error in state. A 403 on a connect or a 401 while signed in first clears access
 * or the session.
 */
package com.example.vpn.android

import android.util.Log

import com.example.vpn.android.data.AccessVerificationException
import com.example.vpn.android.data.ApiAccessTimeoutException
import com.example.vpn.android.data.ApiException
import com.example.vpn.android.data.ApiTransportException
import com.example.vpn.android.data.GoogleSignInCancelled
import com.example.vpn.android.data.GoogleSignInException
import com.example.vpn.android.data.PaymentRequiredException
import com.example.vpn.android.i18n.UiText
import com.example.vpn.android.i18n.msg
import com.example.vpn.android.tunnel.ServiceApiException
import com.example.vpn.android.tunnel.VpnPermissionException
import com.example.vpn.android.tunnel.runConnectionAttempt

import java.io.IOException
import java.security.GeneralSecurityException
import java.time.Instant
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

internal suspend fun runOperation(
    model: MainViewModel,
    connecting: Boolean,
    refreshing: Boolean,
    network: Boolean,
    block: suspend () -> Unit,
) {
    // A connect cancels any running refresh and waits for it to end before starting; this happens
    // even if the lock then turns out to be taken.
    if (connecting) model.refreshJob?.cancelAndJoin()
    // The lock is not waited for: while another operation holds it, this call returns at once
    // without changing state, so a repeated request is dropped, not queued.
    if (!model.operations.tryLock()) return
    model.update {
        it.copy(
            busy = true,
            refreshing = refreshing,
            error = null,
        )
    }
    try {
        try {
            // Only Exceptions are caught below, so an Error skips the error mapping and goes
            // straight to the outer catch.
            withContext(Dispatchers.IO) {
                operationWork(
                    network,
                    model,
                    connecting,
                    block,
                )
            }
        } catch (throwable: Exception) {
            if (throwable is CancellationException) throw throwable
            // A cancelled Google sign-in shows no error and clears neither access nor the session.
            if (throwable !is GoogleSignInCancelled) {
                // A 403 clears service access only for a connect, and keeps the user on the
                // logged-in screens.
                if (connecting &&
                    throwable is ApiException &&
                    throwable.status == 403
                ) {
                    withContext(Dispatchers.IO) {
                        handleForbidden(model)
                    }
                    model.update { it.clearServiceAccess(exitsLoggedInSurface = false) }
                }
                // Without a loaded profile a 401 only sets the error message below.
                if (
                    throwable is ApiException &&
                    throwable.status == 401 &&
                    model.state.value.profile != null
                ) {
                    withContext(Dispatchers.IO) {
                        handleUnauthorized(model)
                    }
                    model.update { it.clearSignedOut() }
                }
                // The first matching branch wins, so the order matters wherever one of these types
                // extends another; anything unmatched gets the generic retry message.
                val message: UiText = when (throwable) {
                    is GoogleSignInException -> throwable.uiText
                    is ApiAccessTimeoutException -> throwable.uiText
                    is ServiceApiException -> throwable.uiText
                    is VpnPermissionException -> throwable.uiText
                    is ApiException -> throwable.uiText
                    is ApiTransportException -> if (BuildConfig.DEBUG) {
                        val diagnostic =
                            "${Instant.now()} ${throwable.stage}: ${throwable.failureType}; ${throwable.details}"
                        Log.w("VpnApi", diagnostic)
                        model.update {
                            // Only the six newest diagnostics are kept: with six stored, adding a
                            // seventh and taking the last six drops the oldest.
                            it.copy(transportFailures = (it.transportFailures + diagnostic).takeLast(6))
                        }
                        // A loopback base URL points at a local backend reached over USB.
                        val hint = if (BuildConfig.API_BASE_URL.startsWith("http://127.0.0.1:")) {
                            msg(R.string.text_check_the_backend_and_your_phone_usb_connection_059)
                        } else {
                            msg(R.string.text_check_your_internet_connection_060)
                        }
                        msg(
                            R.string.text_no_api_connection_nstage_nfailure_n_n_061,
                            throwable.stage,
                            throwable.failureType,
                            throwable.details,
                            hint,
                        )
                    } else {
                        // Release builds show a fixed message with no stage or details.
                        msg(R.string.text_cannot_reach_the_service_check_your_internet_connection_062)
                    }
                    is IOException -> msg(R.string.text_could_not_read_or_save_app_data_please_try_again_063)
                    is GeneralSecurityException -> msg(R.string.text_could_not_open_protected_app_data_064)
                    is VpnHandshakeException -> throwable.uiText
                    is PaymentRequiredException -> throwable.uiText
                    is AccessVerificationException -> throwable.uiText
                    else -> msg(R.string.text_could_not_complete_the_operation_please_try_again_065)
                }
                model.update {
                    it.copy(error = message)
                }
            }
        }
    } catch (throwable: Throwable) {
        // Reached by cancellation, by Errors, and by any failure raised while handling an error;
        // state is reset and the lock released before rethrowing, so later operations can still
        // run.
        model.update {
            it.copy(
                initialized = true,
                busy = false,
                refreshing = false,
                connectionStage = if (connecting) null else it.connectionStage,
            )
        }
        model.operations.unlock()
        throw throwable
    }
    // Handled failures end here too: initialized is set, busy and refreshing are cleared, and the
    // connection stage is cleared only for a connect.
    model.update {
        it.copy(
            initialized = true,
            busy = false,
            refreshing = false,
            connectionStage = if (connecting) {
                null
            } else {
                it.connectionStage
            },
        )
    }
    model.operations.unlock()
}

/**
 * Connecting takes precedence over network, so a connect always goes through runConnectionAttempt
 * with stopTunnelForOperation as its stop step; other network work runs inside graph.access.run.
 */
internal suspend fun MainViewModel.runOperation(network: Boolean, connecting: Boolean, block: suspend () -> Unit) {
    // Network work waits until the tunnel has finished recovering.
    if (network && tunnel.value.recovering) {
        // Suspends until the tunnel flow emits a status that is not recovering; the returned
        // status is unused.
        tunnel.first { it.isNotRecovering() }
    }
    when {
        connecting -> runConnectionAttempt({ stopTunnelForOperation() }, block)
        network -> graph.access.run(block)
        else -> block()
    }
}

// The top-level runOperation hands its block here, with MainViewModel.operation()'s flags.
internal suspend fun operationWork(network: Boolean, model: MainViewModel, connecting: Boolean, block: suspend () -> Unit) =
    model.runOperation(network, connecting, block)
