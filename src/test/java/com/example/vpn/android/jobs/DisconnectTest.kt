/*
 * Disconnects once from the Disconnect button and once from the foreground notification's single
 * action, checking each time that the tunnel stops and no resume target stays saved.
 */
package com.example.vpn.android.jobs

import com.example.vpn.android.AppTest
import com.example.vpn.android.R
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DisconnectTest : AppTest() {
    @Test
    fun disconnectsFromTheScreenAndFromTheNotification() {
        createAccount()
        verifyEmail()
        val first = connect()
        click(R.string.text_disconnect_097)
        destroyWhenStopped(first)
        waitForText(text(R.string.text_vpn_disconnected_076))
        assertNull(graph.store.resumeTarget())

        val second = connect()
        assertNotNull(graph.store.resumeTarget())
        val action = shadowOf(second.get()).lastForegroundNotification.actions.single()
        // The action's pending intent is sent, then startService runs it on the same service
        // controller.
        action.actionIntent.send()
        startService(second)
        destroyWhenStopped(second)
        waitForText(text(R.string.text_vpn_disconnected_076))
        assertFalse(graph.tunnel.state.value.active)
        assertNull(graph.store.resumeTarget())
    }
}
