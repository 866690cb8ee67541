// Stand-in for Google Play services' Credential Manager provider (Sign in with Google). It answers
// a Google ID token request with an unsigned, JWT-shaped token carrying the request's client id and
// nonce and the account from the stub.google.email setting; the stub service checks that nonce.
package com.example.vpn.stubs.google

import android.content.Context
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.Executor
import org.json.JSONObject

class StubCredentialProvider(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {
    override fun isAvailableOnDevice(): Boolean = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        // The client id and nonce of the first Google option in the request.
        val google = request.credentialOptions.firstNotNullOfOrNull {
            when (it) {
                is GetSignInWithGoogleOption -> it.serverClientId to it.nonce
                is GetGoogleIdOption -> it.serverClientId to it.nonce
                else -> null
            }
        }
        executor.execute {
            when {
                cancellationSignal?.isCanceled == true -> callback.onError(GetCredentialCancellationException())
                google == null -> callback.onError(NoCredentialException("No Google ID option in the request"))
                else -> {
                    val email = System.getProperty("stub.google.email", "google.user@example.com")!!
                    val token = idToken(google.first, google.second, email)
                    callback.onResult(GetCredentialResponse(GoogleIdTokenCredential.Builder().setId(email).setIdToken(token).build()))
                }
            }
        }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        executor.execute { callback.onError(CreateCredentialUnsupportedException("Google ID tokens cannot be created")) }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        executor.execute { callback.onResult(null) }
    }

    private fun idToken(clientId: String, nonce: String?, email: String): String {
        val now = System.currentTimeMillis() / 1000
        // A stable account id per email address.
        val subject = MessageDigest.getInstance("SHA-256").digest(email.lowercase().toByteArray())
            .take(10).joinToString("") { "%02x".format(it.toInt() and 255) }
        // Real Google ID tokens carry Google's own account number as sub. Here sub is the first 10
        // bytes of the SHA-256 of the lowercased email, as 20 hex digits, so emails differing only
        // in case share one subject.
        val payload = JSONObject()
            .put("iss", "https://accounts.google.com")
            .put("aud", clientId)
            .put("sub", subject)
            .put("email", email)
            .put("email_verified", true)
            .put("iat", now)
            .put("exp", now + 3600)
        if (nonce != null) payload.put("nonce", nonce)
        val encoder = Base64.getUrlEncoder().withoutPadding()
        fun part(json: JSONObject) = encoder.encodeToString(json.toString().toByteArray())
        // The third part is the base64url of the text stub, not an RSA signature made with
        // Google's keys, so checking it against Google's public keys would fail.
        return part(JSONObject().put("alg", "none").put("typ", "JWT")) + "." + part(payload) + "." + encoder.encodeToString("stub".toByteArray())
    }
}
