/*
 * Turns a street string into a map point inside the Tomsk bounding box. While the screen is
 * started, it then watches GPS fixes until the courier counts as arrived at the current stage's
 * address. ForegroundArrivalMonitor runs locateTomskAddress from a LaunchedEffect and keeps the
 * result in target state. Each new target restarts a DisposableEffect that registers a GPS
 * listener on ON_START and removes it on ON_STOP or disposal, passing every fix to an
 * ArrivalDwellGate. The first fix the gate accepts reports arrival once through onArrival.
 */
package ru.lorromex.courier

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.util.Locale

internal const val ARRIVAL_RADIUS_METERS = 120f
internal const val REQUIRED_DWELL_MILLIS = 20_000L
internal const val MAX_LOCATION_ACCURACY_METERS = 45f

// Accepts only addresses with a street that fall inside the Tomsk area bounding box.
private fun Address.validTomskAddress(): ArrivalPoint? = if (
    hasLatitude() &&
    hasLongitude() &&
    !thoroughfare.isNullOrBlank() &&
    latitude in 56.2..57.2 &&
    longitude in 84.3..85.8
) {
    ArrivalPoint(latitude, longitude)
} else {
    null
}

/**
 * Returns null in three cases: no geocoder is present, the whole lookup takes longer than 14
 * seconds, or no candidate passes both checks. Geocoder errors and thrown exceptions become an
 * empty list, so they also end in null instead of propagating.
 */
suspend fun locateTomskAddress(context: Context, street: String): ArrivalPoint? =
    withTimeoutOrNull(14_000L) {
        if (!Geocoder.isPresent()) return@withTimeoutOrNull null
        val geocoder = Geocoder(context.applicationContext, Locale("ru", "RU"))
        val query = "$street, Томск, Томская область, Россия"
        val addresses = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On API 33 and later, the asynchronous listener is bridged into the coroutine.
                // The isActive checks stop a late callback from resuming after cancellation or
                // after the timeout fires.
                suspendCancellableCoroutine<List<Address>> { continuation ->
                    geocoder.getFromLocationName(
                        query,
                        3,
                        56.2,
                        84.3,
                        57.2,
                        85.8,
                        object : Geocoder.GeocodeListener {
                            override fun onGeocode(addresses: MutableList<Address>) {
                                if (continuation.isActive) continuation.resume(addresses)
                            }

                            override fun onError(errorMessage: String?) {
                                if (continuation.isActive) continuation.resume(emptyList())
                            }
                        }
                    )
                }
            } else {
                // Older API levels only have the blocking call, so it runs on the IO dispatcher;
                // orEmpty turns a null result into no candidates.
                withContext(Dispatchers.IO) {
                    @Suppress("DEPRECATION")
                    geocoder.getFromLocationName(query, 3, 56.2, 84.3, 57.2, 85.8).orEmpty()
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            emptyList()
        }
        // When the street contains a house number, the geocoded address must carry the same one.
        // It follows the street name, which may hold a number of its own, so the last one is taken.
        val expectedHomeNumber = Regex("(?<![^\\s,.])[0-9]+").findAll(street).lastOrNull()?.value
        // At most three candidates are tried in provider order, and the first one that passes both
        // checks wins.
        addresses.firstNotNullOfOrNull { address ->
            val providerHomeNumber = Regex("[0-9]+")
                .find(address.subThoroughfare.orEmpty())
                ?.value
            if (
                expectedHomeNumber != null &&
                expectedHomeNumber != providerHomeNumber
            ) {
                null
            } else {
                address.validTomskAddress()
            }
        }
    }

@Composable
fun ForegroundArrivalMonitor(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    enabled: Boolean,
    orderId: Int?,
    pickupAddress: String,
    destinationAddress: String,
    collected: Boolean,
    arrivedAtPickup: Boolean,
    arrivedAtDestination: Boolean,
    onArrival: (Int?, Boolean) -> Unit,
    onStatus: (String) -> Unit
) {
    // Lets the long-lived listener and effects call the newest lambdas without making them effect
    // keys, which would restart GPS on every recomposition.
    val currentOnArrival by rememberUpdatedState(onArrival)
    val currentOnStatus by rememberUpdatedState(onStatus)
    // collected picks the stage: false targets the pickup address and its arrival flag, true
    // targets the destination.
    val targetAddress = if (collected) destinationAddress else pickupAddress
    val alreadyArrived = if (collected) arrivedAtDestination else arrivedAtPickup
    // Keyed on the stage and address, so target falls back to null when they change. That tears
    // down any listener for the old point before the new lookup finishes.
    var target by remember(enabled, orderId, collected, targetAddress) {
        mutableStateOf<ArrivalPoint?>(null)
    }

    // Skips the lookup when there is no order, monitoring is off, or this stage is already marked
    // arrived. Assigning target below is what starts the DisposableEffect.
    LaunchedEffect(orderId, enabled, collected, targetAddress, alreadyArrived) {
        if (orderId == null || !enabled || alreadyArrived) return@LaunchedEffect
        currentOnStatus("Определяем точку на карте…")
        target = locateTomskAddress(context, targetAddress)
        currentOnStatus(
            if (target == null) {
                "Не удалось точно определить адрес. Подтверди этап вручную."
            } else {
                "GPS активен: отмечаем прибытие после 20 секунд рядом с адресом"
            }
        )
    }

    DisposableEffect(
        orderId,
        enabled,
        collected,
        alreadyArrived,
        target,
        lifecycleOwner
    ) {
        // Captured once as a non-null local, so the listener always checks against the point this
        // effect was started for.
        val activeTarget = target
        if (!enabled || orderId == null || alreadyArrived || activeTarget == null) {
            onDispose {}
        } else {
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val gate = ArrivalDwellGate()
            var registered = false
            // completed makes the arrival fire only once per effect; afterwards later fixes are
            // ignored and start() refuses to register again.
            var completed = false
            val listener = object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    if (completed) return
                    if (gate.verify(location, activeTarget)) {
                        completed = true
                        currentOnStatus("Прибытие зафиксировано автоматически")
                        // The Boolean is true for the pickup stage and false for the destination
                        // stage.
                        currentOnArrival(orderId, !collected)
                    }
                }
            }
            // Missing permission or disabled GPS only posts a status and leaves the listener
            // unregistered, so the next ON_START tries again.
            fun start() {
                if (completed || registered) return
                if (
                    ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    currentOnStatus("Для автофиксации нужна точная геолокация")
                    return
                }
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    currentOnStatus("Включи GPS, чтобы определять прибытие автоматически")
                    return
                }
                try {
                    // Asks for fixes at most every 10 seconds, also while standing still, delivered on
                    // the main looper so the flags above are only touched on the main thread.
                    locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        10_000L,
                        0f,
                        listener,
                        Looper.getMainLooper()
                    )
                    registered = true
                } catch (_: SecurityException) {
                    currentOnStatus("Нет разрешения на точную геолокацию")
                } catch (_: Exception) {
                    currentOnStatus("Не удалось запустить GPS. Этапы доступны вручную.")
                }
            }
            fun stop() {
                if (registered) {
                    locationManager.removeUpdates(listener)
                    registered = false
                }
            }
            val lifecycle = lifecycleOwner.lifecycle
            val observer = LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_START -> start()
                    Lifecycle.Event.ON_STOP -> stop()
                    else -> Unit
                }
            }
            lifecycle.addObserver(observer)
            // If the owner is already started, this call and the observer's catch-up ON_START may
            // both reach start(); the registered guard turns the second into a no-op.
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) start()
            // Disposal always removes updates and the observer, so a new order, stage, target or
            // owner never leaves the old listener running.
            onDispose {
                stop()
                lifecycle.removeObserver(observer)
            }
        }
    }
}
