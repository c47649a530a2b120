/*
 * Tests new-order notifications for a logged-in courier, checked against the stub server's device
 * list. subscriptions reads that list and keeps the subscription ids of one courier. Four paths
 * are covered. One is enabling through the permission prompt. Another is the rollback when disable
 * runs during enable. A third is the queued removal worker. The last is PushMessageService posting
 * a notice whose tap takes the app out of demonstration to the login screen.
 */
package ru.lorromex.courier

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.content.SharedPreferences
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.impl.StartStopToken
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkGenerationalId
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.util.concurrent.CancellationException

/** New-order notifications: the courier's card, the Firebase stand-in, the removal worker and the message service. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class PushTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Expects the admin endpoint to answer; !! fails the test otherwise.
     */
    private fun subscriptions(courierId: Int) = Stub.adminGet("/api/v1/push/devices")!!.getJSONArray("devices").let { all ->
        (0 until all.length()).map(all::getJSONObject).filter { it.getInt("courier_id") == courierId }.map { it.getString("subscription_id") }
    }

    @Test
    fun cardAsksPermissionRegistersAndQueuedWorkerRemoves() {
        val login = Stub.newCourier()
        val id = Stub.login(login).person.id
        compose.logIn(login)
        compose.waitForText("ВКЛЮЧИТЬ УВЕДОМЛЕНИЯ")
        compose.click("ВКЛЮЧИТЬ УВЕДОМЛЕНИЯ")
        // answerPermissions returns the permissions asked, here only POST_NOTIFICATIONS. Refusing
        // leaves the server with no subscription for this courier.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), compose.activity.answerPermissions(false))
        compose.waitForText("Нужно разрешение на уведомления")
        assertEquals(listOf<String>(), subscriptions(id))
        compose.click("ВКЛЮЧИТЬ УВЕДОМЛЕНИЯ")
        compose.activity.answerPermissions(true)
        compose.waitForText("Включены")
        // The server holds exactly the subscription id saved in SharedPush's preferences.
        assertEquals(listOf(SharedPush.prefs(app).getString("subscription", null)), subscriptions(id))
        compose.click("ВЫКЛЮЧИТЬ УВЕДОМЛЕНИЯ")
        compose.waitForText("Выключены")
        val work = WorkManagerImpl.getInstance(app)
        // Disabling has queued exactly one unique work named "push-device".
        val queued = work.getWorkInfosForUniqueWork("push-device").get().single()
        // Its network constraint keeps it queued here: start it as the scheduler does once the constraint is met.
        work.workTaskExecutor.executeOnTaskThread { work.processor.startWork(StartStopToken(WorkGenerationalId(queued.id.toString(), 0))) }
        // Polls, idling the main looper, until the work has succeeded. After that the courier has
        // no subscription left.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); work.getWorkInfoById(queued.id).get()!!.state == WorkInfo.State.SUCCEEDED }
        assertEquals(listOf<String>(), subscriptions(id))
    }

    @Test
    fun disableWhileEnablingRollsBack() {
        val me = Stub.login(Stub.newCourier())
        // The stand-in stores its first token after enable took its snapshot and before it registers.
        val disable = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> SharedPush.disable(app) }
        app.getSharedPreferences("firebase_messaging_stand_in", 0).registerOnSharedPreferenceChangeListener(disable)
        // enable ends with CancellationException. Afterwards notifications are not enabled, no
        // subscription is saved and the server lists none.
        assertThrows(CancellationException::class.java) { runBlocking { SharedPush.enable(app, me) } }
        assertEquals(listOf(false, null), listOf(SharedPush.enabled(app), SharedPush.prefs(app).getString("subscription", null)))
        assertEquals(listOf<String>(), subscriptions(me.person.id))
    }

    @Test
    fun messagePostsNoticeThatOpensWorkScreen() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val notices = shadowOf(app.getSystemService(NotificationManager::class.java))
        val service = Robolectric.buildService(PushMessageService::class.java).create().get()
        // With "enabled" not set, a message posts nothing.
        service.onMessageReceived(RemoteMessage(mapOf("title" to "Заявка")))
        assertEquals(0, notices.size())  // notifications are off
        // commit writes at once, so the next message sees notifications switched on.
        SharedPush.prefs(app).edit().putBoolean("enabled", true).commit()
        service.onMessageReceived(RemoteMessage(mapOf("title" to "Заявка")))
        // The notice is posted under tag "new_order" and id 1, on SharedPush.CHANNEL, with the
        // order icon.
        val notice = notices.getNotification("new_order", 1)
        assertEquals(listOf(SharedPush.CHANNEL, R.drawable.ic_order_notification), listOf(notice.channelId, notice.smallIcon.resId))
        compose.mainClock.advanceTimeBy(1_100)
        // Demonstration is entered first so the tap's effect can be seen: it must bring back the
        // login screen.
        compose.onNodeWithContentDescription("Меню").performClick()
        compose.click("ВКЛЮЧИТЬ")
        compose.waitForText("ДЕМОНСТРАЦИЯ")
        val tap = shadowOf(notice.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        val launch = compose.activity.intent
        // onNewIntent is protected, so it is called reflectively with the tapped intent.
        ReflectionHelpers.callInstanceMethod<Unit>(compose.activity, "onNewIntent", ClassParameter(Intent::class.java, tap))
        compose.waitForText("Подключение к рабочему серверу")
        compose.activity.intent = launch  // ActivityScenario finds its activity by the launch intent
        // Disabling removes the posted notice.
        SharedPush.disable(app)
        assertEquals(0, notices.size())
    }
}
