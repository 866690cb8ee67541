/*
 * Shows a card of the devices held in AppState, with a used-of-max slot line when limits are
 * known, a placeholder when the list is empty, and a status line for each device. Removal takes
 * two steps: a row's Remove button only stores that device in local state, and the confirmation
 * dialog drawn after the card is what calls onRemove with the device id. Cancelling or dismissing
 * the dialog just clears that state, so onRemove runs only when the user confirms.
 */
package com.example.vpn.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.vpn.android.AppState
import com.example.vpn.android.R
import com.example.vpn.android.data.Device
import com.example.vpn.android.i18n.tr

@Composable
fun DevicesCard(state: AppState, onRemove: (Long) -> Unit) {
    // Device awaiting confirmation, where null means no dialog is shown; it is held with remember,
    // so it lives only as long as this composable stays in the composition.
    var removing by remember { mutableStateOf<Device?>(null) }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(20.dp), Arrangement.spacedBy(12.dp)) {
            Text(tr(R.string.text_my_devices_101), style = MaterialTheme.typography.titleMedium)
            // The whole slot line is skipped while deviceLimits is null.
            state.deviceLimits?.let {
                Text(
                    tr(R.string.text_used_of_102, it.usedDevices, it.maxDevices),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            if (state.devices.isEmpty()) {
                Text(
                    tr(R.string.text_this_device_will_appear_here_after_its_first_vpn_connection_103),
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // A device counts as current when its public key equals state.currentDeviceKey; if no
            // key matches, every device is treated as another device.
            state.devices.forEach { device ->
                val current = device.publicKey == state.currentDeviceKey
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                        Text(
                            device.displayName.ifBlank {
                                tr(R.string.text_device_006)
                            }
                        )
                        Text(
                            when {
                                // REVOKING is checked before current, so the current device shows
                                // the removing label while it is being revoked.
                                device.state == "REVOKING" -> tr(R.string.text_removing_104)
                                current -> tr(R.string.text_this_device_105)
                                else -> tr(R.string.text_access_allowed_106)
                            },
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // Only non-current devices in ACTIVE state get a button, so a current device
                    // or any REVOKING one shows none; the button is disabled while state.busy is
                    // true.
                    if (!current && device.state == "ACTIVE") {
                        TextButton(
                            onClick = { removing = device },
                            enabled = !state.busy
                        ) { Text(tr(R.string.text_remove_107)) }
                    }
                }
            }
            // Shown once below the list when at least one device is in REVOKING state.
            if (state.devices.any { it.state == "REVOKING" }) {
                Text(
                    tr(R.string.text_a_slot_becomes_available_after_access_is_revoked_on_all_servers_t_108),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
    // The message passes the raw displayName, not the fallback label used in the rows. Confirming
    // first clears removing, which closes the dialog, and then calls onRemove with the stored
    // device's id.
    removing?.let { device ->
        AlertDialog(
            onDismissRequest = { removing = null },
            title = { Text(tr(R.string.text_remove_device_109)) },
            text = {
                Text(
                    tr(
                        R.string.text_will_lose_vpn_access_traffic_history_and_subscription_will_be_kep_110,
                        device.displayName
                    )
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        removing = null
                        onRemove(device.id)
                    }
                ) { Text(tr(R.string.text_remove_107)) }
            },
            dismissButton = {
                TextButton(onClick = { removing = null }) {
                    Text(tr(R.string.text_cancel_111))
                }
            }
        )
    }
}
