/*
 * Turns an OkHttp call into a suspending read: the call is enqueued, its callback resumes the
 * coroutine with the body produced by read or with the error, and cancelling the coroutine cancels
 * the call.
 */
package com.example.vpn.android.data

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Асинхронно дожидается тела ответа через suspendCancellableCoroutine.
 */
suspend fun Call.awaitBody(read: (Response) -> String): String =
    suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation(AwaitBodyCancelHandler(this))
        // The cancel handler is registered before enqueue, so a cancellation at any moment reaches
        // the call.
        enqueue(AwaitBodyCallback(continuation, read))
    }

/**
 * Передает фоновый результат в корутину с помощью продолжения и уважения к отмене.
 */
private class AwaitBodyCallback(
    private val continuation: CancellableContinuation<String>,
    private val read: (Response) -> String,
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        if (continuation.isActive) {
            continuation.resumeWithException(e)
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // A response arriving after cancellation is closed so its connection is released.
        if (!continuation.isActive) {
            response.close()
            return
        }
        try {
            // use closes the response whether read returns or throws; a throw from read fails the
            // coroutine below.
            val value = response.use(read)
            continuation.resume(value)
        } catch (error: Exception) {
            if (continuation.isActive) {
                continuation.resumeWithException(error)
            }
        }
    }
}
