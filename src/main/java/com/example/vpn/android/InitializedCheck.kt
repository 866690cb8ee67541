/*
 * Predicate over the app state that matches once it reports being initialized.
 */
package com.example.vpn.android

internal val initializedCheck: suspend (AppState) -> Boolean = { it.initialized }
