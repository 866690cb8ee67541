package com.example.vpn.android

import android.os.Build
import com.example.vpn.android.data.ApiException
import com.example.vpn.android.data.PaymentRequiredException
import com.example.vpn.android.data.SavedVpn
import com.example.vpn.android.data.Server
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import kotlinx.coroutines.flow.update

/**
 * Confirms current eligibility, registers this device's WireGuard key when needed
 * and opens a connection to the selected server.
 */
internal suspend fun MainViewModel.connectSelected(selected: Server): Pair<SavedVpn, String> {
    val currentProfile = graph.api.me()
    graph.store.saveProfile(currentProfile)
    mutable.update { it.copy(profile = currentProfile) }
    refreshSubscription()
    // Subscription is refreshed before this check, so a stale stored value cannot admit or block
    // the connection; a missing subscription counts as not allowed.
    if (mutable.value.subscription?.accessAllowed != true) throw PaymentRequiredException()

    mutable.update { it.copy(connectionStage = ConnectionStage.DEVICE) }
    val privateKey = graph.store.privateKey(currentProfile.id)
    val publicKey = KeyPair(Key.fromBase64(privateKey)).publicKey.toBase64()
    val registeredDevices = graph.api.devices()
    // Only an ACTIVE device with this key is reused; any other state falls through to a fresh
    // registration.
    val deviceId = registeredDevices.firstOrNull { it.publicKey == publicKey && it.state == "ACTIVE" }?.id
        ?: try {
            graph.api.registerDevice(publicKey, "${Build.MANUFACTURER} ${Build.MODEL}")
        } catch (exception: ApiException) {
            if (exception.status != 409) throw exception
            // A conflict means the key may already be registered; reuse that
            // device when it is listed, otherwise rethrow.
            graph.api.devices().firstOrNull { it.publicKey == publicKey }?.id ?: throw exception
        }
    graph.store.saveDeviceId(currentProfile.id, deviceId)

    mutable.update { it.copy(connectionStage = ConnectionStage.CONFIG) }
    val connection = graph.api.connect(deviceId, selected.code)
    // Refreshed again because opening a connection may change subscription state.
    refreshSubscription()
    return SavedVpn(selected, connection, publicKey) to privateKey
}
