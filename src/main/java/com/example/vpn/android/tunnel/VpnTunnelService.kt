package com.example.vpn.android.tunnel

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.VpnService
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import com.example.vpn.android.R
import com.example.vpn.android.VpnApplication
import com.example.vpn.android.i18n.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The app's VpnService. TunnelController starts it with the connect action for each tunnel it
 * queues; while started it is a foreground service whose notification names the tunnel and offers
 * a stop. VpnRecovery binds it with VpnService.SERVICE_INTERFACE, for which VpnService's own
 * onBind returns the binder.
 */
class VpnTunnelService : VpnService() {
    private val graph get() = (application as VpnApplication).graph
    /**
     * Because of SupervisorJob, a failing recovery or stop does not cancel the other work.
     * onDestroy cancels everything.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var generation = 0L

    override fun onCreate() {
        super.onCreate()
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_LOW).setName(tr(R.string.text_vpn_connection_096)).build()
        )
        // The controller hands out this value when the instance is created, and it is passed back
        // on every connect or recovery start made from here.
        generation = graph.tunnel.serviceCreated(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val controller = graph.tunnel
        // The notification's stop arrives through PendingIntent.getService, that is startService,
        // so no startForeground is owed before returning.
        if (intent?.action == ACTION_STOP) {
            controller.stopFromNotification()
            return START_NOT_STICKY
        }
        // Every start through startForegroundService is answered with startForeground, which also
        // brings the notification up to the tunnel now queued.
        ServiceCompat.startForeground(this, NOTIFICATION, notification(controller.state.value), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        // A recovery requested on app open queues nothing; it starts here with this service's
        // generation and later queues its tunnel, which starts this service again.
        if (controller.state.value.recovering && !controller.hasPendingStart) graph.recovery.start(scope, generation)
        else controller.connectPending(generation)
        // Not sticky: the system does not restart the service with a null intent after its process
        // is killed.
        return START_NOT_STICKY
    }

    /**
     * One fixed request code and intent, so every notification carries the same stop
     * PendingIntent. FLAG_IMMUTABLE is required from Android 12.
     */
    private fun notification(status: TunnelStatus) = NotificationCompat.Builder(this, CHANNEL)
        .setSmallIcon(R.drawable.ic_tc_vpn)
        .setContentTitle(tr(R.string.text_vpn_connection_096))
        .setContentText(status.serverName.ifEmpty { status.label() })
        .setOngoing(true)
        .addAction(
            0, tr(R.string.text_disconnect_097),
            PendingIntent.getService(this, 0, Intent(this, VpnTunnelService::class.java).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE)
        )
        .build()

    // The permission was taken away or another VPN took over: the tunnel is stopped, and the
    // service with it even if the stop fails.
    override fun onRevoke() {
        scope.launch { try { graph.tunnel.stop() } catch (_: Exception) { stopSelf() } }
    }

    override fun onDestroy() {
        // The controller is told before the scope is cancelled.
        graph.tunnel.serviceDestroyed(this)
        scope.cancel()
        super.onDestroy()
    }

    private companion object {
        /**
         * This action is also matched in onStartCommand; any other intent is taken as a connect.
         */
        const val ACTION_STOP = "com.example.vpn.android.STOP"
        const val CHANNEL = "tunnel"
        const val NOTIFICATION = 1
    }
}
