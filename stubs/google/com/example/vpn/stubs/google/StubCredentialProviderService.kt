// Stand-in for the Credential Manager provider service of Google Play services: an empty service
// whose manifest meta-data (androidx.credentials.CREDENTIAL_PROVIDER_KEY) names StubCredentialProvider.
package com.example.vpn.stubs.google

import android.app.Service
import android.content.Intent
import android.os.IBinder

class StubCredentialProviderService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
