// Stand-in for the WireGuard Android library's com.wireguard.android.backend.Tunnel: the handle
// a backend brings up and down, told of each change of its state.
package com.wireguard.android.backend

interface Tunnel {
    fun getName(): String

    fun onStateChange(newState: State)

    enum class State { DOWN, UP }
}
