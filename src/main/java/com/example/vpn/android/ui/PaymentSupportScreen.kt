/*
 * Compose screen for opening a support request about a payment order, driven entirely by the
 * AppState it reads and the two callbacks it gets. It calls load whenever the profile changes,
 * then resolves which order to show: the selected id if it is still in state.orders, otherwise the
 * first order. If a ticket already exists for that order, it shows the ticket read-only. Otherwise
 * it shows a form whose reason, hash, message and email go to send. While state.busy is true,
 * every input and button is disabled.
 */
package com.example.vpn.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.vpn.android.AppState
import com.example.vpn.android.R
import com.example.vpn.android.data.SupportInput
import com.example.vpn.android.i18n.Languages
import com.example.vpn.android.i18n.tr

@Composable
fun PaymentSupportScreen(
    state: AppState,
    initialOrder: String?,
    load: () -> Unit,
    send: (String, String, String, String, String) -> Unit,
) {
    // Keyed on the profile id, so load runs on first composition, including when there is no
    // profile, and again after each profile switch.
    LaunchedEffect(state.profile?.id) { load() }
    // Saved across configuration changes. It resets to initialOrder when either the profile or
    // initialOrder changes.
    var selected by rememberSaveable(state.profile?.id, initialOrder) { mutableStateOf(initialOrder) }
    // A null or stale selection falls back to the first order. order is null only when
    // state.orders is empty.
    val order = state.orders.firstOrNull { it.id == selected } ?: state.orders.firstOrNull()
    var orderMenu by remember { mutableStateOf(false) }
    var reasonMenu by remember { mutableStateOf(false) }
    // Keyed on order?.id, so picking another order resets reason, hash and message, with hash
    // prefilled from that order's stored transactionHash.
    var reason by rememberSaveable(order?.id) { mutableStateOf("NOT_CREDITED") }
    var hash by rememberSaveable(order?.id) { mutableStateOf(order?.transactionHash.orEmpty()) }
    var message by rememberSaveable(order?.id) { mutableStateOf("") }
    // Keyed on the profile instead of the order, so a typed email survives switching orders.
    var email by rememberSaveable(state.profile?.id) { mutableStateOf(state.profile?.email.orEmpty()) }
    // The first element is the code passed to send and compared with ticket.reason; the second is
    // the label resource.
    val reasons = listOf("NOT_CREDITED" to R.string.support_not_credited, "WRONG_AMOUNT" to R.string.support_wrong_amount, "OTHER" to R.string.support_other)
    Text(tr(R.string.support_help), style = MaterialTheme.typography.bodyMedium)
    // Until support data has loaded, only a spinner (while busy) or a reload button appears, and
    // the rest of the screen is skipped.
    if (!state.paymentSupportLoaded) {
        if (state.busy) CircularProgressIndicator() else Button(load) { Text(tr(R.string.text_refresh_247)) }
        return
    }
    if (order == null) { Text(tr(R.string.support_no_orders)); return }
    Box {
        // Orders are labelled by the first 8 characters of their id plus the amount and asset.
        OutlinedButton({ orderMenu = true }, Modifier.fillMaxWidth(), enabled = !state.busy) { Text(tr(R.string.support_order, order.id.take(8), order.tokenAmount, order.asset)) }
        DropdownMenu(orderMenu, { orderMenu = false }) { state.orders.forEach { item -> DropdownMenuItem(text = { Text(tr(R.string.support_order, item.id.take(8), item.tokenAmount, item.asset)) }, onClick = { selected = item.id; orderMenu = false }) } }
    }
    // Only the first ticket matching the order is shown. A matching ticket replaces the form, so
    // no second request can be sent for that order.
    val ticket = state.paymentSupport.firstOrNull { it.orderId == order.id }
    if (ticket != null) {
        Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(tr(R.string.support_accepted, ticket.id), style = MaterialTheme.typography.titleMedium)
            Text(tr(when (ticket.status) {"RESOLVED" -> R.string.support_resolved; "IN_PROGRESS" -> R.string.support_in_progress; else -> R.string.support_new}))
            Text(tr(R.string.support_reply_to, ticket.replyEmail))
            Text(Languages.date(ticket.createdAt))
            // ticket.reason must be one of the three codes in reasons, since first throws when
            // nothing matches.
            Text(tr(reasons.first { it.first == ticket.reason }.second))
            if (ticket.message.isNotBlank()) Text(ticket.message)
            ticket.transactionHash?.let { SelectionContainer { Text(it, style = MaterialTheme.typography.bodySmall) } }
            TextButton(onClick = load, enabled = !state.busy) { Text(tr(R.string.text_refresh_247)) }
        } }
        return
    }
    Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Box {
            // reason only ever holds a code from reasons, because both its initial value and the
            // menu set it from that list.
            OutlinedButton({ reasonMenu = true }, Modifier.fillMaxWidth(), enabled = !state.busy) { Text(tr(reasons.first { it.first == reason }.second)) }
            DropdownMenu(reasonMenu, { reasonMenu = false }) { reasons.forEach { (code, labelId) -> DropdownMenuItem(text = { Text(tr(labelId)) }, onClick = { reason = code; reasonMenu = false }) } }
        }
        // The field is flagged only when non-empty, and it is validated after trimming, though
        // send later gets the untrimmed text.
        OutlinedTextField(hash, { hash = it }, label = { Text(tr(R.string.support_hash)) }, supportingText = { Text(tr(R.string.support_hash_hint)) }, singleLine = true, enabled = !state.busy, isError = hash.isNotEmpty() && !SupportInput.validHash(hash.trim()), modifier = Modifier.fillMaxWidth())
        // Input past 2000 characters is not cut off. It only marks the field as an error and
        // disables sending, e.g. 2001 characters shows 2001/2000.
        OutlinedTextField(message, { message = it }, label = { Text(tr(R.string.support_message)) }, maxLines = 7, minLines = 3, enabled = !state.busy, isError = message.length > 2000, supportingText = { Text("${message.length}/2000") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(email, { email = it }, label = { Text(tr(R.string.support_email)) }, singleLine = true, enabled = !state.busy, isError = email.isNotEmpty() && !SupportInput.validEmail(email.trim()), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), modifier = Modifier.fillMaxWidth())
        Text(tr(R.string.support_attached), style = MaterialTheme.typography.bodySmall)
        // send receives order id, reason, hash, message and email in that order, as typed without
        // trimming. It is enabled only when not busy, the message is at most 2000 characters, and
        // the trimmed hash and email both pass SupportInput.
        Button({ send(order.id, reason, hash, message, email) }, Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = !state.busy && message.length <= 2000 && SupportInput.validHash(hash.trim()) && SupportInput.validEmail(email.trim())) { Text(tr(R.string.support_send)) }
    } }
}
