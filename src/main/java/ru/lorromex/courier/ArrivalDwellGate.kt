/*
 * Decides whether successive location fixes show the device staying near a target, keeping a
 * per-instance dwell window that any stale, imprecise or distant fix clears.
 */
package ru.lorromex.courier

import android.location.Location
import android.os.SystemClock
import kotlin.math.abs

class ArrivalDwellGate {
    private var enteredAt = 0L
    private var fixesInside = 0

    // Arrival counts only after at least two fresh, accurate fixes inside the radius spanning 20 seconds.
    fun verify(location: Location, target: ArrivalPoint): Boolean {
        if (location.time <= 0L || abs(System.currentTimeMillis() - location.time) >= 30_000L || !location.hasAccuracy() || location.accuracy > MAX_LOCATION_ACCURACY_METERS) {
            reset(); return false
        }
        val distance = FloatArray(1)
        Location.distanceBetween(location.latitude, location.longitude, target.latitude, target.longitude, distance)
        // Distance plus accuracy must fit in 120 m, so a fix 90 m away with 40 m accuracy (130)
        // resets the window.
        if (distance[0] + location.accuracy > ARRIVAL_RADIUS_METERS) { reset(); return false }
        val now = SystemClock.elapsedRealtime()
        if (enteredAt == 0L) enteredAt = now
        fixesInside++
        return fixesInside >= 2 && now - enteredAt >= REQUIRED_DWELL_MILLIS
    }

    private fun reset() { enteredAt = 0L; fixesInside = 0 }
}
