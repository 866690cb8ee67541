/*
 * Hosts the Compose UI and runs the Android permission steps the VPN needs before it connects. A
 * connect tap first asks for notification permission on Android 13 and later, then asks for
 * VpnService consent, and calls the view model's connect only once consent exists. A second flow
 * answers consent requests raised through the application's shared permission gate. While the
 * activity is started, it checks for updates once and then refreshes the model every 30 seconds.
 */
package com.example.vpn.android

import android.Manifest
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.example.vpn.android.data.googleCredential
import com.example.vpn.android.ui.VpnApp
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {
    private lateinit var model: MainViewModel
    /**
     * True while the gate-driven consent dialog is open. It is saved in the bundle so a recreated
     * activity does not launch a second dialog for the same request.
     */
    private var serviceConsentLaunched = false

    private val vpnPermission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            model.connect()
        } else {
            model.permissionDenied()
        }
    }
    /**
     * Both outcomes continue to VPN preparation, so a refused notification permission does not
     * stop connecting.
     */
    private val notifications = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { prepareVpn() }
    private val serviceConsent = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        serviceConsentLaunched = false
        (application as VpnApplication).graph.permission.complete(result.resultCode == RESULT_OK)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        serviceConsentLaunched = savedInstanceState?.getBoolean("serviceConsentLaunched") ?: false
        enableEdgeToEdge()
        model = ViewModelProvider(this)[MainViewModel::class.java]
        setContent {
            VpnApp(
                model = model,
                onConnect = ::requestConnection,
                onGoogleLogin = { requestGoogle(link = false) },
                onLinkGoogle = { requestGoogle(link = true) }
            )
        }
        // Only debug builds act on this probe extra.
        if (BuildConfig.DEBUG && intent.getBooleanExtra("vpnNetworkProbe", false)) {
            model.diagnoseConnection()
        }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                val gate = (application as VpnApplication).graph.permission
                gate.requested.collect { needed ->
                    if (!needed || serviceConsentLaunched) return@collect
                    val intent = VpnService.prepare(this@MainActivity)
                    // A null intent from prepare means consent was already given, so the gate
                    // completes without any UI.
                    if (intent == null) {
                        gate.complete(true)
                    } else {
                        serviceConsentLaunched = true
                        serviceConsent.launch(intent)
                    }
                }
            }
        }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // repeatOnLifecycle restarts this block each time the activity returns to STARTED.
                // The update check and the refresh loop therefore run again each time and are
                // cancelled when the activity stops.
                model.checkForUpdates(manual = false)
                while (isActive) {
                    delay(30_000)
                    model.refresh()
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("serviceConsentLaunched", serviceConsentLaunched)
        super.onSaveInstanceState(outState)
    }

    private fun requestConnection() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            notifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            prepareVpn()
        }
    }

    private fun requestGoogle(link: Boolean) {
        // The lambda lets the model fetch a Google credential for its challenge using this
        // activity as context.
        model.authenticateGoogle(link) { challenge -> googleCredential(this, challenge) }
    }

    private fun prepareVpn() {
        val intent = VpnService.prepare(this)
        if (intent == null) {
            model.connect()
        }
        else vpnPermission.launch(intent)
    }

}
