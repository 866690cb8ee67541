package com.example.vpn.android.data

import java.io.IOException

/** Transport failure tagged with the stage it happened in and optional details. */
class ApiTransportException(
    val stage: String,
    cause: IOException,
    val details: String = "",
) : IOException(cause) {
    /**
     * Records the wrapped failure's own class name, not this wrapper's.
     */
    val failureType: String = cause::class.java.simpleName
}
