/*
 * Forwards logout to the API held by the model's graph.
 */
package com.example.vpn.android

internal suspend fun MainViewModel.logoutFromApi() {
    graph.api.logout()
}
