/*
 * Lazily builds one AppGraph on first read of graph and initializes Languages in onCreate.
 */
package com.example.vpn.android

import android.app.Application

import com.example.vpn.android.i18n.Languages

class VpnApplication : Application() {
    val graph: AppGraph by lazy { AppGraph(this) }

    override fun onCreate() {
        super.onCreate()
        Languages.initialize(this)
    }
}
