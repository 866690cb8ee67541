package com.example.vpn.android

import com.example.vpn.android.i18n.msg
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Waits for the connect, refresh and update jobs before stopping, so none of them runs against a
 * stopped tunnel.
 */
internal suspend fun MainViewModel.finishDisconnect(activeConnect: Job?, activeRefresh: Job?, activeUpdate: Job?) {
    try {
        activeConnect?.join()
        activeRefresh?.join()
        activeUpdate?.join()
        // The stop runs on the IO dispatcher.
        withContext(Dispatchers.IO) { stopTunnelForDisconnect() }
        mutable.update { it.copy(connectionNote = null, connectionStage = null) }
    } catch (error: Exception) {
        // Cancellation is rethrown so the coroutine still cancels; any other failure leaves the
        // connection note and stage set and shows an error.
        if (error is CancellationException) throw error
        mutable.update {
            it.copy(
                error = msg(R.string.text_could_not_confirm_disconnection_turn_off_vpn_in_android_settings_052),
            )
        }
    }
}
