/*
 * Suspending start and stop for a temporary route to the API.
 */
package com.example.vpn.android.data

interface TemporaryApiRoute {
    suspend fun start()
    suspend fun stop()
}
