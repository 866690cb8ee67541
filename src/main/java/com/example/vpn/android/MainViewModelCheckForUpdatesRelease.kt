package com.example.vpn.android

import com.example.vpn.android.data.AppRelease

/** Fetches the latest app release through the API access guard. */
internal suspend fun MainViewModel.checkForUpdatesRelease(): AppRelease =
    graph.access.run { graph.api.appRelease() }
