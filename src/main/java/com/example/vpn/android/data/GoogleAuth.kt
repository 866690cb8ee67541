/*
 * Gets a Google ID token from Credential Manager for a given client id and nonce, and can clear
 * the cached credential state. googleCredential builds a sign-in-with-Google option, requests a
 * credential and keeps only a Google ID token credential. Each failure is turned into either
 * GoogleSignInCancelled or a GoogleSignInException that carries a localized message.
 * clearGoogleCredentialState ignores every error except cancellation.
 */
package com.example.vpn.android.data

import android.content.Context

import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException

import com.example.vpn.android.R
import com.example.vpn.android.i18n.msg
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException

import java.util.concurrent.CancellationException

/**
 * Asks Credential Manager for a Google ID token bound to the [challenge]'s nonce.
 * Cancellation is mapped to [GoogleSignInCancelled], other failures to [GoogleSignInException].
 */
suspend fun googleCredential(context: Context, challenge: GoogleChallenge): String {
    val googleOption = GetSignInWithGoogleOption.Builder(challenge.clientId)
        .setNonce(challenge.nonce)
        .build()
    val request = GetCredentialRequest.Builder().addCredentialOption(googleOption).build()
    return try {
        val credential = CredentialManager.create(context).getCredential(context, request).credential
        // Only a CustomCredential whose type is the Google ID token type is parsed. Any other
        // credential is rejected with a localized error.
        if (credential is CustomCredential &&
            credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) {
            // createFrom can throw GoogleIdTokenParsingException, which the catch below turns into
            // a localized error.
            GoogleIdTokenCredential.createFrom(credential.data).idToken
        } else {
            throw GoogleSignInException(msg(R.string.text_could_not_obtain_google_verification_try_signing_in_again_036))
        }
    } catch (e: GetCredentialCancellationException) {
        throw GoogleSignInCancelled()
    } catch (e: NoCredentialException) {
        // No Google account configured on the device.
        throw GoogleSignInException(msg(R.string.text_add_a_google_account_in_your_phone_settings_and_try_signing_in_ag_037))
    } catch (e: GoogleIdTokenParsingException) {
        throw GoogleSignInException(msg(R.string.text_could_not_read_google_verification_try_signing_in_again_038))
    } catch (e: GetCredentialException) {
        throw GoogleSignInException(msg(R.string.text_could_not_open_google_sign_in_check_your_internet_connection_and_039))
    }
}

/** Clears Credential Manager's cached credential state. */
suspend fun clearGoogleCredentialState(context: Context) {
    try {
        CredentialManager.create(context).clearCredentialState(ClearCredentialStateRequest())
    } catch (e: Exception) {
        // Best effort: failures other than cancellation are ignored.
        if (e is CancellationException) throw e
    }
}
