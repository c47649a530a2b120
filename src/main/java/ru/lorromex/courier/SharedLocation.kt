/*
 * Courier location sharing: SharedLocationControl keeps the session in memory (like the token,
 * until the app closes) and its state; LocationShareService sends each GPS fix to the work server;
 * SharedLocationCard starts and stops it.
 */
package ru.lorromex.courier

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LocationOff
import androidx.compose.material.icons.outlined.MyLocation
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.lorromex.ui.PremiumNotifications

/**
 * The default value, with running false and no courier or address, is what clear() restores, so
 * the card reads it as "not sharing".
 */
data class LocationSharingState(val running: Boolean = false, val courierId: Int? = null, val baseUrl: String? = null)

/**
 * start must put the session in place before the service runs, because onStartCommand stops the
 * service when it finds no session.
 */
object SharedLocationControl {
    private val mutableState = MutableStateFlow(LocationSharingState())
    val state: StateFlow<LocationSharingState> = mutableState.asStateFlow()

    // Read on every fix, so a new start takes over a running service.
    @Volatile
    internal var session: SharedSession? = null
        private set

    /**
     * A second start while the service runs swaps the session and state. The running service keeps
     * its single listener, because its listening flag blocks a second registration, and the next
     * fix is sent with the new session.
     */
    fun start(context: Context, session: SharedSession) {
        this.session = session
        mutableState.value = LocationSharingState(true, session.person.id, session.baseUrl)
        ContextCompat.startForegroundService(context, Intent(context, LocationShareService::class.java))
    }

    /**
     * The state is reset at once here rather than waiting for onDestroy. clear() then runs a
     * second time from onDestroy, which leaves the same empty state.
     */
    fun stop(context: Context) {
        context.stopService(Intent(context, LocationShareService::class.java))
        clear()
    }

    internal fun clear() {
        session = null
        mutableState.value = LocationSharingState()
    }
}

/**
 * A foreground location service that registers one GPS listener and sends every fix to the server
 * in a coroutine. It ends on the stop action, when there is no session, when location permission
 * is missing, or on a 401 answer.
 */
class LocationShareService : Service() {
    /**
     * SharedApi.request moves to Dispatchers.IO by itself, so the main dispatcher only launches
     * the sends. SupervisorJob keeps one failed send from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Guards against registering twice when onStartCommand runs again, and tells onDestroy whether
     * there is a listener to remove.
     */
    private var listening = false
    private val manager get() = getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * The session is read when each fix arrives, so fixes that come after clear() are ignored.
     */
    private val listener = LocationListener { fix ->
        val session = SharedLocationControl.session ?: return@LocationListener
        scope.launch {
            try {
                // Errors other than a server answer, such as a dropped connection, fall into the
                // generic catch below.
                SharedApi.location(session, fix.latitude, fix.longitude, fix.accuracy)
            } catch (e: ServerApiException) {
                // The token is no longer accepted: sharing ends.
                if (e.httpStatus == 401) stopSelf()
            } catch (_: Exception) {
                // A lost fix is dropped.
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            // Called first: a foreground start must reach it even when the service stops at once.
            ServiceCompat.startForeground(this, NOTICE, notice(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
            // The notification's stop button sends ACTION_STOP here. The foreground call above
            // still runs first, then the code falls through to stopSelf.
            if (intent?.action != ACTION_STOP && SharedLocationControl.session != null) {
                if (!listening) {
                    // Asks for GPS updates with a 10,000 ms minimum interval and a 10 m minimum
                    // distance between them. Without permission this throws SecurityException,
                    // which leads to stopSelf.
                    manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10_000L, 10f, listener, Looper.getMainLooper())
                    listening = true
                }
                return START_NOT_STICKY
            }
        } catch (_: SecurityException) {
            // No location permission.
        }
        // Reached on the stop action, on a missing session, or when permission is missing.
        stopSelf()
        return START_NOT_STICKY
    }

    /**
     * Clearing here resets the card's state even when the service stopped on its own, for example
     * after a 401.
     */
    override fun onDestroy() {
        if (listening) manager.removeUpdates(listener)
        scope.cancel()
        SharedLocationControl.clear()
        super.onDestroy()
    }

    private fun notice() = run {
        PremiumNotifications.channel(
            this, CHANNEL, "location_sharing", "Передача координат", NotificationManager.IMPORTANCE_LOW,
        )
        // This intent leads back to onStartCommand with ACTION_STOP.
        val stop = PendingIntent.getService(
            this, 0, Intent(this, LocationShareService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("Передача координат включена")
            .setContentText("Сервер получает твоё местоположение")
            .setOngoing(true)
            .addAction(0, "Остановить", stop)
            .build()
    }

    private companion object {
        const val CHANNEL = "location_sharing_v1"
        const val ACTION_STOP = "ru.lorromex.courier.STOP_LOCATION"
        /**
         * The notification id used for the foreground notice.
         */
        const val NOTICE = 4107
    }
}

@Composable
fun SharedLocationCard(session: SharedSession) {
    val context = LocalContext.current
    // Because the card collects the state flow, it follows a service that stops by itself.
    val state by SharedLocationControl.state.collectAsStateWithLifecycle()
    // Android 12+ asks for fine location only together with coarse.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // Only a fine-location grant starts sharing; a grant for coarse location alone does
        // nothing.
        if (it[Manifest.permission.ACCESS_FINE_LOCATION] == true) SharedLocationControl.start(context, session)
    }
    // The card's text and button are built from two inputs: running comes from the shared state
    // and granted is checked live.
    SharedCard {
        // Read here, where it is used: this content recomposes after the dialog, the card's body does not.
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        Text("Передача координат", color = SWhite, fontWeight = FontWeight.Bold)
        Text(
            when {
                // Running is checked before granted, so an active share never shows the permission
                // warning.
                state.running -> "Координаты отправляются на сервер"
                !granted -> "Нужна точная геолокация: без неё координаты не отправить"
                else -> "Координаты не отправляются"
            },
            color = if (!state.running && !granted) SRed else SMuted, fontSize = 12.sp,
        )
        Spacer(Modifier.height(10.dp))
        SharedActionButton(
            if (state.running) "ОСТАНОВИТЬ ПЕРЕДАЧУ" else "ПЕРЕДАВАТЬ КООРДИНАТЫ",
            Modifier.fillMaxWidth(),
            outlined = state.running,
            icon = if (state.running) Icons.Outlined.LocationOff else Icons.Outlined.MyLocation,
        ) {
            // If sharing is running, the tap stops it. If not, it starts when fine location is
            // already granted, and otherwise it first asks for the permissions.
            when {
                state.running -> SharedLocationControl.stop(context)
                granted -> SharedLocationControl.start(context, session)
                else -> ask.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
            }
        }
    }
}
