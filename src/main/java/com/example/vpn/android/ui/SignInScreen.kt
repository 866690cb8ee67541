/*
 * Draws the signed-out screens. Sign-in and registration share one card that switches on a saved
 * mode, and password recovery moves through its steps as AppState reports them. The mode and the
 * email survive saved state, while passwords and the reset code live only in remember and are
 * emptied by callbacks handed to the view model. Back, whether the gesture or a button, clears the
 * model's reset state and returns the mode to sign-in together. Submit buttons are enabled only
 * when nothing is busy and the fields pass passwordError and verificationCodeError.
 */
package com.example.vpn.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.example.vpn.android.AppState
import com.example.vpn.android.MainViewModel
import com.example.vpn.android.R
import com.example.vpn.android.i18n.UiText
import com.example.vpn.android.i18n.msg
import com.example.vpn.android.i18n.tr

/**
 * The form the signed-out card shows. Recovery can also be shown from AppState alone, whatever
 * this mode says.
 */
private enum class SignedOutMode { SIGN_IN, REGISTER, RECOVERY }

/**
 * Sign in, account creation and password recovery; the recovery steps follow passwordCodeEmail and
 * passwordResetDone.
 */
@Composable
internal fun SignedOutScreen(state: AppState, model: MainViewModel, onGoogleLogin: () -> Unit) {
    // rememberSaveable keeps the mode and the email across configuration changes and process
    // recreation, so a rotation stays on the same form with the email still filled in.
    var mode by rememberSaveable { mutableStateOf(SignedOutMode.SIGN_IN) }
    var email by rememberSaveable { mutableStateOf("") }
    // Recovery shows when chosen here or whenever the state holds a code email or a finished
    // reset, so the flow the model reports keeps recovery on screen even while mode is SIGN_IN.
    val recovery = mode == SignedOutMode.RECOVERY || state.passwordCodeEmail != null || state.passwordResetDone
    // The reset state is cleared along with the mode, because recovery stays true while
    // passwordCodeEmail or passwordResetDone is set, whatever the mode is.
    val back = {
        model.clearPasswordReset()
        mode = SignedOutMode.SIGN_IN
    }
    // The system back gesture is taken only in recovery or registration; on the sign-in form it is
    // left to the rest of the app.
    BackHandler(enabled = recovery || mode == SignedOutMode.REGISTER, onBack = back)
    if (recovery) {
        // The email is hoisted to this level, so an address typed for sign-in carries into
        // recovery and back again.
        PasswordRecovery(state, model, email, { email = it }, back)
        return
    }
    val register = mode == SignedOutMode.REGISTER
    // Held with remember, not rememberSaveable, so the password never goes into saved state.
    var password by remember { mutableStateOf("") }
    // Only a new password is checked here; an existing one is sent as typed.
    val error = if (register) passwordError(password) else null
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(
                tr(if (register) R.string.text_create_your_account_224 else R.string.text_welcome_225),
                style = MaterialTheme.typography.titleLarge,
            )
            Text(tr(R.string.text_connect_to_vpn_and_manage_access_with_one_account_226), style = MaterialTheme.typography.bodyMedium)
            EmailField(email, { email = it }, !state.busy)
            // The length hint shows only when registering; the sign-in form shows neither a hint
            // nor an error.
            PasswordField(
                password,
                { password = it },
                tr(R.string.text_password_228),
                !state.busy,
                error,
                if (register) tr(R.string.text_at_least_12_characters_at_most_72_utf_8_bytes_229) else null,
            )
            // Sign-in only needs a non-empty password, while registration also needs passwordError
            // to accept it. The callback passed along empties the password field.
            Button(
                onClick = { model.authenticate(email, password, register) { password = "" } },
                enabled = !state.busy && email.isNotBlank() && password.isNotEmpty() && error == null,
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            ) { Text(tr(if (register) R.string.text_register_230 else R.string.text_sign_in_231)) }
            // Switching between sign-in and registration keeps the typed email and password, since
            // both forms share the same state; only the password check changes.
            TextButton(
                onClick = { mode = if (register) SignedOutMode.SIGN_IN else SignedOutMode.REGISTER },
                enabled = !state.busy,
            ) {
                Text(tr(if (register) R.string.text_already_have_an_account_sign_in_232 else R.string.text_create_account_233))
            }
            // The recovery link is offered only on the sign-in form, not while registering.
            if (!register) {
                TextButton(onClick = { mode = SignedOutMode.RECOVERY }, enabled = !state.busy) {
                    Text(tr(R.string.text_forgot_password_234))
                }
            }
            // The Google button appears only when googleConfig is enabled.
            if (state.googleConfig.enabled) {
                OutlinedButton(
                    onClick = onGoogleLogin,
                    enabled = !state.busy,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                ) {
                    Icon(painterResource(R.drawable.ic_google), null, Modifier.size(18.dp), tint = Color.Unspecified)
                    Spacer(Modifier.width(8.dp))
                    Text(tr(R.string.text_sign_in_with_google_227))
                }
            }
            Text(tr(R.string.text_vpn_traffic_is_protected_by_encryption_222), style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun PasswordRecovery(
    state: AppState,
    model: MainViewModel,
    email: String,
    onEmail: (String) -> Unit,
    back: () -> Unit,
) {
    // The code and both new passwords live only in remember, so they never enter saved state and
    // are lost when this step leaves composition.
    var code by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var repeat by remember { mutableStateOf("") }
    val codeEmail = state.passwordCodeEmail
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(tr(R.string.text_password_recovery_131), style = MaterialTheme.typography.titleLarge)
            // Steps are tried in order: a finished reset first, then no code email yet (ask for
            // the address), and otherwise code entry with the new password for codeEmail.
            when {
                state.passwordResetDone -> {
                    Text(tr(R.string.text_password_changed_sign_in_with_your_new_password_you_will_also_nee_132))
                    Button(back, Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text(tr(R.string.text_back_to_sign_in_133)) }
                }
                codeEmail == null -> {
                    Text(tr(R.string.text_we_will_send_a_code_to_your_account_email_your_subscription_and_c_134))
                    EmailField(email, onEmail, !state.busy)
                    // Pressing only requests the code; the next step appears once
                    // state.passwordCodeEmail is set, not on the press itself.
                    Button(
                        onClick = { model.requestPasswordCode(email) },
                        enabled = !state.busy && email.isNotBlank(),
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    ) { Text(tr(R.string.text_get_code_116)) }
                    TextButton(back, enabled = !state.busy) { Text(tr(R.string.text_back_to_sign_in_133)) }
                }
                else -> {
                    Text(tr(R.string.text_if_an_account_with_this_email_exists_an_email_will_be_sent_check_135))
                    // This is the address the reset goes to, and it may differ from the editable
                    // email field.
                    Text(codeEmail, fontWeight = FontWeight.SemiBold)
                    // The code error is worked out on every recomposition. It is shown only after
                    // something is typed, but an empty code still blocks submit through codeError.
                    val codeError = verificationCodeError(code)
                    OutlinedTextField(
                        code,
                        { code = it },
                        Modifier.fillMaxWidth(),
                        enabled = !state.busy,
                        label = { Text(tr(R.string.text_8_digits_from_the_email_118)) },
                        singleLine = true,
                        isError = code.isNotEmpty() && codeError != null,
                        supportingText = if (code.isNotEmpty() && codeError != null) { { Text(codeError.resolve()) } } else null,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    )
                    Text(tr(R.string.text_enter_a_new_password_142), style = MaterialTheme.typography.titleMedium)
                    val error = passwordError(password)
                    PasswordField(
                        password,
                        { password = it },
                        tr(R.string.text_new_password_136),
                        !state.busy,
                        error,
                        tr(R.string.text_at_least_12_characters_at_most_72_utf_8_bytes_you_have_5_attempts_139),
                    )
                    // A mismatch only drives the error shown under this field; the submit button
                    // checks repeat == password on its own.
                    PasswordField(
                        repeat,
                        { repeat = it },
                        tr(R.string.text_repeat_new_password_137),
                        !state.busy,
                        if (repeat != password) msg(R.string.text_passwords_do_not_match_138) else null,
                        tr(R.string.text_repeat_the_new_password_147),
                    )
                    // The reset is sent for codeEmail rather than the email field, and the
                    // callback empties the code and both passwords.
                    Button(
                        onClick = {
                            model.resetPassword(codeEmail, code, password) {
                                code = ""
                                password = ""
                                repeat = ""
                            }
                        },
                        enabled = !state.busy && codeError == null && error == null && repeat == password,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    ) { Text(tr(R.string.text_save_new_password_140)) }
                    // Different email only calls clearPasswordReset and leaves the mode as it is,
                    // unlike back, which also sets the mode to sign-in.
                    TextButton(model::clearPasswordReset, enabled = !state.busy) { Text(tr(R.string.text_different_email_141)) }
                    TextButton(back, enabled = !state.busy) { Text(tr(R.string.text_back_to_sign_in_133)) }
                }
            }
        }
    }
}

@Composable
private fun EmailField(value: String, onValue: (String) -> Unit, enabled: Boolean) {
    // Used by both sign-in and recovery; the email keyboard type only changes which keyboard
    // opens, and nothing is checked here.
    OutlinedTextField(
        value,
        onValue,
        Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(tr(R.string.support_email)) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
    )
}

/**
 * The error replaces the hint once something is typed; the eye button shows or hides the text.
 */
@Composable
private fun PasswordField(
    value: String,
    onValue: (String) -> Unit,
    label: String,
    enabled: Boolean,
    error: UiText?,
    hint: String?,
) {
    // Each field has its own visibility, starting hidden and not kept in saved state.
    var visible by remember { mutableStateOf(false) }
    // An error is shown only once the field has text, so an empty field shows the hint instead,
    // and a null hint leaves no supporting text.
    val shownError = error?.takeIf { value.isNotEmpty() }
    val supporting = shownError?.resolve() ?: hint
    OutlinedTextField(
        value,
        onValue,
        Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        trailingIcon = {
            IconButton(onClick = { visible = !visible }) {
                Icon(
                    painterResource(if (visible) R.drawable.ic_visibility_off else R.drawable.ic_visibility),
                    tr(if (visible) R.string.text_hide_password_129 else R.string.text_show_password_130),
                )
            }
        },
        isError = shownError != null,
        supportingText = supporting?.let { { Text(it) } },
    )
}
