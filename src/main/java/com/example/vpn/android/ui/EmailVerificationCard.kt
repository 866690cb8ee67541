/*
 * Shows a card where the user asks for an emailed verification code and then types and submits it.
 * Delivery availability, the busy flag and whether a code was sent all come from AppState. Actions
 * leave only through the request and confirm callbacks, and the typed code is held locally.
 */
package com.example.vpn.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.vpn.android.AppState
import com.example.vpn.android.R
import com.example.vpn.android.i18n.tr

@Composable
fun EmailVerificationCard(state: AppState, request: () -> Unit, confirm: (String) -> Unit) {
    // The typed code lives only in this composition and is reset to empty after each confirm.
    var code by remember { mutableStateOf("") }
    // A missing emailStatus counts as disabled, because comparing null with true gives false.
    val enabled = state.emailStatus?.deliveryEnabled == true
    // A non-null result blocks Confirm even when the field is empty. It is shown as an error only
    // once something has been typed.
    val codeError = verificationCodeError(code)
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(20.dp), verticalArrangement=Arrangement.spacedBy(12.dp), horizontalAlignment=Alignment.Start) {
            Text(tr(R.string.text_email_verification_112), style=MaterialTheme.typography.titleMedium)
            Text(tr(R.string.text_we_will_send_a_code_to_a_free_trial_will_be_available_after_verif_113, (state.profile?.email.orEmpty())))
            if (!enabled) Text(tr(R.string.text_email_delivery_is_not_available_yet_link_google_with_the_same_ema_114))
            // The button is disabled while busy or when delivery is off. After the first send it
            // reads as resend.
            TextButton(onClick=request, enabled=enabled && !state.busy) { Text(if (state.emailCodeSent) tr(R.string.text_resend_code_115) else tr(R.string.text_get_code_116)) }
            // The code field and Confirm appear only after AppState reports that a code was sent.
            if (state.emailCodeSent) {
                Text(tr(R.string.text_code_sent_it_is_valid_for_15_minutes_wait_at_least_a_minute_befor_117))
                OutlinedTextField(
                    code,
                    { code = it },
                    enabled = !state.busy,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(tr(R.string.text_8_digits_from_the_email_118)) },
                    singleLine = true,
                    isError = code.isNotEmpty() && codeError != null,
                    supportingText = if (code.isNotEmpty() && codeError != null) { { Text(codeError.resolve()) } } else null,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
                // The code is passed to confirm before it is cleared, so the field empties
                // whatever the outcome of the confirmation.
                Button(onClick={ confirm(code); code = "" }, enabled = !state.busy && codeError == null) {
                    Text(tr(R.string.text_confirm_119))
                }
            }
        }
    }
}
