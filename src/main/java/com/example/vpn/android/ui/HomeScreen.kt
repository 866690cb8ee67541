/*
 * Draws the signed-in home screen as a column of cards, plus the separate diagnostics screen,
 * reading AppState and TunnelStatus and sending every user action back through MainViewModel
 * methods or callbacks from the caller. The VPN card turns the tunnel status into a running flag.
 * That flag decides whether the server can still be changed and whether Disconnect or Connect is
 * offered. The cards keep no state of their own beyond whether a dropdown menu is open. Byte
 * counts go through bytes and dates through Languages.date, so formatting stays in one place.
 */
package com.example.vpn.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.vpn.android.AppState
import com.example.vpn.android.MainViewModel
import com.example.vpn.android.R
import com.example.vpn.android.i18n.Languages
import com.example.vpn.android.i18n.tr
import com.example.vpn.android.tunnel.TunnelStatus
import java.util.Locale

/**
 * The cards are emitted one after another with no container of their own, so spacing and scrolling
 * come from the layout that calls HomeScreen. The traffic card and the diagnostics entry always
 * draw a card. AccountCard draws nothing when no profile is set.
 */
@Composable
internal fun HomeScreen(
    state: AppState,
    tunnel: TunnelStatus,
    model: MainViewModel,
    onConnect: () -> Unit,
    onLinkGoogle: () -> Unit,
    openSubscription: () -> Unit,
    openDiagnostics: () -> Unit,
    language: String,
    chooseLanguage: (String) -> Unit,
) {
    VpnCard(state, tunnel, model, onConnect)
    TrafficCard(state)
    SubscriptionCard(state, openSubscription)
    DevicesCard(state, model::removeDevice)
    AccountCard(state, onLinkGoogle, model)
    AppUpdateCard(state) { model.checkForUpdates() }
    // The diagnostics entry only navigates through openDiagnostics; the check itself is started
    // from DiagnosticsScreen.
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(tr(R.string.text_connection_diagnostics_120), style = MaterialTheme.typography.titleMedium)
            Text(tr(R.string.text_check_service_availability_and_save_a_report_to_investigate_an_er_121), style = MaterialTheme.typography.bodySmall)
            OutlinedButton(openDiagnostics) { Text(tr(R.string.text_open_diagnostics_122)) }
        }
    }
    LanguageCard(language, chooseLanguage)
}

@Composable
private fun VpnCard(state: AppState, tunnel: TunnelStatus, model: MainViewModel, onConnect: () -> Unit) {
    // Whether the server dropdown is open; remember keeps it across recompositions but not across
    // a configuration change, so a rotation closes the menu.
    var serverMenu by remember { mutableStateOf(false) }
    // The service route's own tunnel is not the user's VPN: it is left to cancelServiceAccess.
    val running = !tunnel.serviceMode && (tunnel.active || tunnel.connecting || tunnel.recovering)
    // The chosen server is looked up by code in the current list. If selectedServer is null or
    // names a server no longer listed, selected is null, the picker falls back to the generic
    // label and Connect is disabled.
    val selected = state.servers.firstOrNull { it.code == state.selectedServer }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The connected icon needs an active tunnel that is not in service mode, so a
                // service-mode tunnel keeps the plain icon even while active, in line with the
                // running flag.
                Icon(
                    painterResource(if (tunnel.active && !tunnel.serviceMode) R.drawable.ic_tc_vpn else R.drawable.ic_vpn),
                    null,
                    Modifier.size(40.dp),
                    tint = Color.Unspecified,
                )
                Column {
                    Text(tr(R.string.text_vpn_connection_096), style = MaterialTheme.typography.titleMedium)
                    Text(tunnel.label(), fontWeight = FontWeight.SemiBold)
                }
            }
            // Up to three status lines can show at once: the tunnel error, the current connection
            // stage and a note, each only when it is non-null.
            tunnel.error?.let { Text(it.resolve(), color = MaterialTheme.colorScheme.error) }
            state.connectionStage?.let { Text(it.label, color = MaterialTheme.colorScheme.secondary) }
            state.connectionNote?.let { Text(it.resolve()) }
            // The name comes from the tunnel status rather than from the selection, so it names
            // the server actually in use while running; a blank name hides the block.
            if (running && tunnel.serverName.isNotBlank()) {
                Column {
                    Text(tr(R.string.text_this_connection_235), style = MaterialTheme.typography.labelMedium)
                    Text(tunnel.serverName)
                }
            }
            // The live counters follow tunnel.active alone, so they also show for a service-mode
            // tunnel, which the running flag leaves out.
            if (tunnel.active) {
                Text(tr(R.string.text_downloaded_240, bytes(tunnel.receivedBytes)), style = MaterialTheme.typography.bodySmall)
                Text(tr(R.string.text_uploaded_241, bytes(tunnel.sentBytes)), style = MaterialTheme.typography.bodySmall)
            }
            if (state.servers.isEmpty()) {
                Text(tr(R.string.text_no_servers_available_238))
            } else {
                Text(tr(R.string.text_server_237), style = MaterialTheme.typography.labelMedium)
                Box {
                    // The picker is locked while busy or while a tunnel runs, so the server can
                    // only be changed before connecting.
                    OutlinedButton(
                        { serverMenu = true },
                        Modifier.fillMaxWidth(),
                        enabled = !state.busy && !running,
                    ) { Text(selected?.displayName ?: tr(R.string.text_server_237)) }
                    // A pick closes the menu first and then passes the server code to
                    // selectServer; entries appear in the order of state.servers.
                    DropdownMenu(serverMenu, { serverMenu = false }) {
                        state.servers.forEach { server ->
                            DropdownMenuItem(
                                text = { Text(server.displayName) },
                                onClick = {
                                    serverMenu = false
                                    model.selectServer(server.code)
                                },
                            )
                        }
                    }
                }
            }
            // Disconnect stays enabled while busy: it is what cancels a connect in progress.
            if (running || state.connectionStage != null) {
                // Disconnect is offered while running or while a connection stage is set, so a
                // connect still going through its stages can be cancelled even though running is
                // false then.
                Button(model::disconnect, Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
                    Text(tr(R.string.text_disconnect_097))
                }
            } else {
                // Connect needs an idle model, a listed selected server and no service-mode
                // tunnel. That tunnel does not count as running, so without the serviceMode check
                // Connect would be enabled beside it.
                Button(
                    onConnect,
                    Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    enabled = !state.busy && !tunnel.serviceMode && selected != null,
                ) { Text(tr(R.string.text_connect_236)) }
            }
        }
    }
}

@Composable
private fun TrafficCard(state: AppState) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(tr(R.string.text_your_connection_219), style = MaterialTheme.typography.titleMedium)
            val traffic = state.traffic
            // A null record means no traffic data has arrived yet; the same text reappears below
            // when a record exists but carries no last sample time.
            if (traffic == null) {
                Text(tr(R.string.text_no_measurements_received_yet_243), style = MaterialTheme.typography.bodySmall)
            } else {
                Text(tr(R.string.text_traffic_for_utc_239, traffic.month), color = MaterialTheme.colorScheme.secondary)
                Text(tr(R.string.text_downloaded_240, bytes(traffic.downloadedBytes)))
                Text(tr(R.string.text_uploaded_241, bytes(traffic.uploadedBytes)))
                // The month total adds download and upload before formatting, for example 3 000
                // 000 000 plus 1 000 000 000 bytes gives one figure for 4 000 000 000 bytes.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(tr(R.string.text_month_254), fontWeight = FontWeight.SemiBold)
                    Text(bytes(traffic.downloadedBytes + traffic.uploadedBytes), fontWeight = FontWeight.SemiBold)
                }
                Text(
                    traffic.lastSampleAt?.let { tr(R.string.text_last_measurement_242, Languages.date(it)) }
                        ?: tr(R.string.text_no_measurements_received_yet_243),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

@Composable
private fun AccountCard(state: AppState, onLinkGoogle: () -> Unit, model: MainViewModel) {
    // Without a profile this returns before the Card is built, so the account card takes no space
    // at all.
    val profile = state.profile ?: return
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            SelectionContainer { Text(profile.email, style = MaterialTheme.typography.titleMedium) }
            // The numeric account id shows only when the subscription status is exactly
            // TEST_ACCESS; any other status, or no subscription, hides it.
            if (state.subscription?.status == "TEST_ACCESS") {
                Text(tr(R.string.text_test_account_id_246, profile.id), style = MaterialTheme.typography.bodySmall)
            }
            val google = state.googleStatus
            // A linked Google account hides the link button whatever the config says. The button
            // needs the status to be missing or unlinked and googleConfig.enabled to be set.
            if (google?.linked == true) {
                Text(tr(R.string.text_google_linked_244))
                google.email?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            } else if (state.googleConfig.enabled) {
                OutlinedButton(onLinkGoogle, enabled = !state.busy) {
                    Icon(painterResource(R.drawable.ic_google), null, Modifier.size(18.dp), tint = Color.Unspecified)
                    Spacer(Modifier.width(8.dp))
                    Text(tr(R.string.text_link_google_245))
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Refresh and sign-out are both disabled while busy.
                TextButton(model::refresh, enabled = !state.busy) { Text(tr(R.string.text_refresh_247)) }
                TextButton(model::logout, enabled = !state.busy) { Text(tr(R.string.text_sign_out_248)) }
            }
        }
    }
}

/**
 * An empty tag stands for the system language.
 */
@Composable
private fun LanguageCard(language: String, choose: (String) -> Unit) {
    // Whether the language menu is open, kept only across recompositions.
    var menu by remember { mutableStateOf(false) }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Icon(painterResource(R.drawable.ic_language), null)
                Text(tr(R.string.language_label), style = MaterialTheme.typography.titleMedium)
            }
            Box {
                OutlinedButton({ menu = true }, Modifier.fillMaxWidth()) { Text(languageName(language)) }
                // The list begins with the empty tag and then follows the order of
                // Languages.supported. A pick closes the menu and passes the tag to choose
                // unchanged.
                DropdownMenu(menu, { menu = false }) {
                    (listOf("") + Languages.supported).forEach { tag ->
                        DropdownMenuItem(
                            text = { Text(languageName(tag)) },
                            onClick = {
                                menu = false
                                choose(tag)
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * A language is named in itself, so it can be found whatever language is shown.
 */
private fun languageName(tag: String): String =
    if (tag.isEmpty()) {
        // Only this entry uses a translated string, so its label follows the shown language while
        // the other entries stay fixed.
        tr(R.string.language_system)
    } else {
        // The locale names itself and is capitalised by its own rules, for example the tag fr
        // gives français, which becomes Français.
        Locale.forLanguageTag(tag).let { locale -> locale.getDisplayName(locale).replaceFirstChar { it.titlecase(locale) } }
    }

/**
 * Shows the result of the connection check and any recent transport failures, and copies both as
 * one text report.
 */
@Composable
internal fun DiagnosticsScreen(state: AppState, diagnose: () -> Unit) {
    val clipboard = LocalClipboardManager.current
    // Recent failures are joined one per line into a single translated block; an empty list gives
    // null, so no block is shown or copied.
    val failures = state.transportFailures.takeIf { it.isNotEmpty() }
        ?.let { tr(R.string.text_recent_errors_n_123, it.joinToString("\n")) }
    // The report is the diagnostics text and the failure block separated by a blank line, with
    // whichever is null left out. For example "A" and "B" give "A\n\nB". With neither, the report
    // is empty and copying is disabled.
    val report = listOfNotNull(state.diagnostics, failures).joinToString("\n\n")
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(tr(R.string.text_connection_check_124), style = MaterialTheme.typography.titleMedium)
            Text(tr(R.string.text_three_short_requests_to_the_service_from_this_phone_vpn_stays_in_125), style = MaterialTheme.typography.bodySmall)
            // The button is disabled and relabelled while a check runs; each press calls diagnose
            // once.
            Button(diagnose, enabled = !state.diagnosing) {
                Text(tr(if (state.diagnosing) R.string.text_checking_126 else R.string.text_check_connection_127))
            }
            state.diagnostics?.let { SelectionContainer { Text(it, style = MaterialTheme.typography.bodySmall) } }
            failures?.let { SelectionContainer { Text(it, style = MaterialTheme.typography.bodySmall) } }
            // Copy puts on the clipboard exactly the text shown above, as plain text.
            OutlinedButton(
                { clipboard.setText(AnnotatedString(report)) },
                enabled = report.isNotEmpty(),
            ) { Text(tr(R.string.text_copy_report_128)) }
        }
    }
}
