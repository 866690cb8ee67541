package com.example.vpn.android.data

import okhttp3.Call

/**
 * Отменяет сетевой вызов при отмене корутины.
 */
internal class AwaitBodyCancelHandler(
    private val call: Call,
) : (Throwable?) -> Unit {
    /**
     * The cause is ignored; any cancellation cancels the call.
     */
    override fun invoke(cause: Throwable?) {
        call.cancel()
    }
}
