/*
 * Picks the second server from the server menu and checks that both the state and the shown name
 * follow.
 */
package com.example.vpn.android.jobs

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.example.vpn.android.AppTest
import org.junit.Assert.assertEquals
import org.junit.Test

class ChooseServerTest : AppTest() {
    @Test
    fun choosesAnotherServer() {
        createAccount()
        val (first, second) = state.servers
        // The first server in the list starts selected.
        assertEquals(first.code, state.selectedServer)
        // Tapping the selected server's name opens the list to pick from.
        compose.onNodeWithText(first.displayName).performScrollTo().performClick()
        compose.onNodeWithText(second.displayName).performClick()
        waitUntil { state.selectedServer == second.code }
        waitForText(second.displayName)
    }
}
