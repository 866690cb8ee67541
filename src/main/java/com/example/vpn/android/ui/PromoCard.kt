/*
 * Renders a collapsible promo-code form and the outcome of the latest redemption held in AppState.
 * The toggle button reveals the field, and editing the field clears any earlier result through
 * clearResult. Apply hands the typed code to redeem. Every control is disabled while state.busy is
 * true.
 */
package com.example.vpn.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import com.example.vpn.android.AppState
import com.example.vpn.android.R
import com.example.vpn.android.i18n.Languages
import com.example.vpn.android.i18n.days
import com.example.vpn.android.i18n.tr

@Composable
fun PromoEntry(
    state: AppState,
    redeem: (String) -> Unit,
    clearResult: () -> Unit,
) {
    // These values survive recomposition only; collapsing the form keeps the typed code, so
    // reopening it shows the earlier text.
    var expanded by remember { mutableStateOf(false) }
    var code by remember { mutableStateOf("") }
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        TextButton(
            onClick = { expanded = !expanded },
            enabled = !state.busy,
        ) {
            Text(tr(R.string.text_redeem_promo_code_186))
        }
        if (expanded) {
            // Input is cut to 64 characters, and every edit calls clearResult so an old outcome
            // does not sit beside a new code.
            OutlinedTextField(
                value = code,
                onValueChange = {
                    code = it.take(64)
                    clearResult()
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.busy,
                label = { Text(tr(R.string.text_promo_code_187)) },
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Characters,
                    autoCorrectEnabled = false,
                ),
                singleLine = true,
            )
            Text(
                tr(R.string.text_gift_days_are_added_to_your_current_subscription_if_you_have_none_188),
                style = MaterialTheme.typography.bodySmall,
            )
            // Enabled only when the trimmed length is 4 to 64. For example, "  AB  " trims to 2
            // characters and keeps the button disabled. The untrimmed text is what redeem
            // receives.
            Button(
                onClick = { redeem(code) },
                enabled = !state.busy && code.trim().length in 4..64,
            ) {
                Text(tr(R.string.text_apply_189))
            }
        }

        // This part depends only on state.promoResult being non-null, so it shows even while the
        // form is collapsed.
        state.promoResult?.let { result ->
            val expires = Languages.date(result.expiresAt)
            Text(
                if (result.alreadyApplied) {
                    tr(R.string.text_this_promo_code_has_already_been_applied_no_additional_days_were_190)
                } else {
                    tr(R.string.text_promo_code_applied_days_added_191, days(result.days))
                }
            )
            // The expiry date formatted by Languages.date appears in both cases.
            Text(tr(R.string.text_subscription_after_redemption_192, expires), style = MaterialTheme.typography.bodySmall)
        }
    }
}
