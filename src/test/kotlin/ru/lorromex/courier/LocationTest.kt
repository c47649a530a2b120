/*
 * Tests courier location sharing against the stub server. runService starts the service as Android
 * would, and fix feeds a GPS position through the LocationManager shadow. waitFor idles the main
 * looper on each poll, so posted location work runs during the wait of up to 10 s. assertStopped
 * checks that a stop of LocationShareService was recorded and that SharedLocationControl's state
 * is back to its default.
 */
package ru.lorromex.courier

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Courier location sharing: the card, its foreground service and the ways it ends. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class LocationTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** Robolectric only records a service start: create and start the service as Android would. */
    private fun runService() = Robolectric.buildService(LocationShareService::class.java, shadowOf(app).nextStartedService)
        .create().startCommand(0, 1).get()

    /**
     * Only the latitude varies; the tests check the server's copy by it.
     */
    private fun fix(latitude: Double) = shadowOf(app.getSystemService(LocationManager::class.java))
        .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { this.latitude = latitude; longitude = 84.95 })

    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    private fun assertStopped() {
        // Takes recorded stopped services until none is left, and passes if any of them is
        // LocationShareService.
        assertTrue(generateSequence { shadowOf(app).nextStoppedService }.any { it.component?.className == LocationShareService::class.java.name })
        assertEquals(LocationSharingState(), SharedLocationControl.state.value)
    }

    @Test
    fun cardAsksThenSharesFixesUntilStopped() {
        val login = Stub.newCourier()
        val id = Stub.login(login).person.id
        compose.logIn(login)
        compose.waitForText("ПЕРЕДАВАТЬ КООРДИНАТЫ")
        compose.click("ПЕРЕДАВАТЬ КООРДИНАТЫ")
        compose.activity.answerPermissions(true)
        compose.waitForText("Координаты отправляются на сервер")
        runService()
        fix(56.48)
        // The fix counts as shared once the server's stored location for this courier carries its
        // latitude.
        waitFor { Stub.adminGet("/api/v1/location?courier_id=$id")?.getDouble("latitude") == 56.48 }
        compose.click("ОСТАНОВИТЬ ПЕРЕДАЧУ")
        compose.waitForText("Координаты не отправляются")
        assertStopped()
    }

    @Test
    fun expiryStopCardAndAnotherLoginEndSharing() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val courier = Stub.login(Stub.newCourier())
        SharedLocationControl.start(app, courier)
        val service = runService()
        // Logging the token out on the server makes the next push fail with 401, so the service
        // stops itself.
        runBlocking { SharedApi.pushRequest(Stub.base, courier.token, "/api/v1/logout", JSONObject()) }
        fix(56.5)
        waitFor { shadowOf(service).isStoppedBySelf }  // the server answered 401
        compose.mainClock.advanceTimeBy(1_100)
        // After that stop, the login screen still reports sharing as on, and its card ends it.
        compose.waitForText("Передача координат включена")
        compose.click("Остановить")  // the login screen's stop card
        assertStopped()
        // Sharing is started again and the permission is withdrawn. Logging in as another courier
        // must then end sharing and show the permission prompt.
        SharedLocationControl.start(app, courier)
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        compose.logIn(Stub.newCourier())
        compose.waitForText("Нужна точная геолокация")
        assertStopped()
    }
}
