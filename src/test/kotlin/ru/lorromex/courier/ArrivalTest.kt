/*
 * Checks GPS arrival at training trip №2 in four places: on the trip screen, in GeoArrivalService,
 * in ArrivalDwellGate alone and in the Tomsk address lookup. Geocoding goes through the Geo
 * shadow. setUp fills its shared found list with house 30 at here, so the arrival point is the
 * same spot every default fix() reports. Fixes go in through the LocationManager shadow, and time
 * is moved with ShadowSystemClock, so two fixes 20 s apart stand for a courier waiting at the
 * door.
 */
package ru.lorromex.courier

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.util.Locale

/** GPS arrival at the active training trip (№2, from "пр. Ленина, 30"): on the trip screen and in the background service. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp", shadows = [ArrivalTest.Geo::class])
class ArrivalTest {
    /** Robolectric's ShadowGeocoder keeps results per instance and lacks the bounded lookup the app makes. */
    @Implements(Geocoder::class)
    class Geo {
        /**
         * found is static and shared by every Geocoder the app creates, so a test sets it before
         * the lookup runs. isPresent answers true, so Geocoder.isPresent() reports a geocoder.
         */
        companion object {
            var found = emptyList<Address>()
            @JvmStatic @Implementation fun isPresent() = true
        }
        /**
         * Answers the listener at once with at most max entries of found. The four bounding
         * coordinates are ignored, so any filtering by area that the tests see comes from the
         * caller.
         */
        @Implementation
        fun getFromLocationName(name: String, max: Int, a: Double, b: Double, c: Double, d: Double, to: Geocoder.GeocodeListener) = to.onGeocode(found.take(max))
    }

    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The default geocoded address and the default fix both sit at this point, so their distance
     * is zero.
     */
    private val here = ArrivalPoint(56.47, 84.95)

    private fun address(house: String, lat: Double = here.latitude, lon: Double = here.longitude) =
        Address(Locale("ru")).apply { thoroughfare = "пр. Ленина"; subThoroughfare = house; latitude = lat; longitude = lon }

    /**
     * north is added to the latitude in degrees. elapsedRealtimeNanos comes from SystemClock,
     * which ShadowSystemClock.advanceBy moves, so a fix made after an advance carries the later
     * time.
     */
    private fun fix(north: Double = 0.0, accuracy: Float = 10f) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = here.latitude + north; longitude = here.longitude; this.accuracy = accuracy
        time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    // The courier stands still at the address; the location manager passes on fixes at least 10 s apart.
    private fun dwell() = repeat(2) {
        // Only the second round advances the clock, so the two fixes are 20 s apart.
        if (it > 0) ShadowSystemClock.advanceBy(Duration.ofSeconds(20))
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix())
        // Idling runs the location callbacks posted to the main looper before the next fix or
        // assertion.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun openTrip(intent: Intent = Intent(app, MainActivity::class.java).setAction(MainActivity.ACTION_OPEN_ACTIVE_TRIP)) =
        ActivityScenario.launch<MainActivity>(intent).also {
            // Moves the Compose clock past the splash before waiting for the trip title.
            compose.mainClock.advanceTimeBy(1_100)
            compose.waitForText("Заказ №2 • В работе")
        }

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Each test starts with the geocoder answering house 30 at here. The address lookup test
        // replaces this answer before each lookup.
        Geo.found = listOf(address("30"))
    }

    @Test
    fun tripScreenMarksArrivalAfterTwentySecondsNearby() {
        openTrip()
        dwell()
        compose.waitForText("Прибытие к отправителю • GPS")
        compose.waitForText("GPS отметил прибытие")
    }

    @Test
    fun backgroundServiceRecordsArrivalAndItsNotificationOpensTheTrip() {
        // The toggle only records a service start. The scenario is closed afterwards, so the
        // service then works with no screen open.
        openTrip().use { compose.click("ВКЛЮЧИТЬ GPS В ФОНЕ") }
        // Builds the recorded service and runs onCreate and onStartCommand with start id 1.
        val controller = Robolectric.buildService(GeoArrivalService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        dwell()
        // The arrival must be stored in the saved orders, not only shown on screen.
        assertTrue(loadPremiumOrders(app).first { it.id == 2 }.arrivedPickup)
        // 4207 is the id the service posts under. Sending the content intent records an activity
        // start, which openTrip then launches.
        val notice = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(4207)
        notice.contentIntent.send()
        openTrip(shadowOf(app).nextStartedActivity).use {
            compose.waitForText("Прибытие к отправителю • GPS")
            compose.waitForText("ОСТАНОВИТЬ GPS")
            // The first action sends a service intent, which goes to the same controller as start
            // id 2. The service must stop itself, and after destroy the screen shows the toggle
            // off again.
            notice.actions[0].actionIntent.send()
            controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
            assertTrue(shadowOf(controller.get()).isStoppedBySelf)
            controller.destroy()
            compose.waitForText("ВКЛЮЧИТЬ GPS В ФОНЕ")
        }
    }

    @Test
    fun gpsToggleStartsTheServiceOnlyWhenLocationIsAllowed() {
        // With fine location denied, the first tap followed by a refusal must start nothing. The
        // second tap, once granted, must start GeoArrivalService.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        openTrip().use { scenario ->
            lateinit var screen: Activity
            scenario.onActivity { screen = it }
            compose.click("ВКЛЮЧИТЬ GPS В ФОНЕ")
            screen.answerPermissions(false)
            assertNull(shadowOf(app).nextStartedService)
            compose.click("ВКЛЮЧИТЬ GPS В ФОНЕ")
            screen.answerPermissions(true)
            assertEquals(GeoArrivalService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        }
    }

    @Test
    fun dwellResetsOnAFarOrInaccurateFix() {
        // 90 m away with 40 m accuracy leaves the 120 m circle; 50 m accuracy is too coarse.
        for (bad in listOf(fix(north = 0.00081, accuracy = 40f), fix(accuracy = 50f))) {
            // Each bad fix gets a fresh gate. The first good fix, at time 0, only starts the
            // dwell.
            val gate = ArrivalDwellGate()
            assertFalse(gate.verify(fix(), here))
            ShadowSystemClock.advanceBy(Duration.ofSeconds(20))
            assertFalse(gate.verify(bad, here))
            // This good fix comes 20 s after the first one. The last call shows that 20 s is
            // enough, so false here proves the bad fix restarted the dwell from this point.
            assertFalse(gate.verify(fix(), here))
            ShadowSystemClock.advanceBy(Duration.ofSeconds(20))
            assertTrue(gate.verify(fix(), here))
        }
    }

    @Test
    fun onlyTheExpectedHouseInsideTomskGivesAPoint() {
        // Sets the shared geocoder answer and runs the suspending lookup, blocking until it
        // returns.
        fun locate(vararg found: Address, street: String = "пр. Ленина, 30") = runBlocking { Geo.found = found.toList(); locateTomskAddress(app, street) }
        val good = address("30а", 56.48, 84.96)
        // House 31 and a house 30 at latitude 56.1 are passed over, and the 30а entry at 56.48,
        // 84.96 is returned.
        assertEquals(ArrivalPoint(56.48, 84.96), locate(address("31"), address("30", lat = 56.1), good))
        // A house 30 at longitude 85.9 is passed over as well.
        assertEquals(ArrivalPoint(56.48, 84.96), locate(address("30", lon = 85.9), good))
        // A street whose name holds digits still matches its house 25, at the default point.
        assertEquals(here, locate(address("25").apply { thoroughfare = "ул. 79 Гвардейской дивизии" }, street = "ул. 79 Гвардейской дивизии, 25"))
    }
}
