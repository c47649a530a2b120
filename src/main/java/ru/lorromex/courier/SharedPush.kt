/*
 * Keeps this device's push subscription in the private "push_subscription" preferences. enable
 * creates a device id and secret once, fetches the Firebase token, registers it with the server
 * and stores the returned subscription. disable and unregister clear that state, and unregister
 * queues a PushDeviceWorker to remove the subscription on the server. A "generation" counter in
 * the preferences is bumped by disable, which lets it cancel an enable that is still waiting on
 * the network.
 */
package ru.lorromex.courier

import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences

import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf

import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

import org.json.JSONObject

import java.util.UUID
import java.util.concurrent.CancellationException

import ru.lorromex.ui.PremiumNotifications

object SharedPush {
    const val CHANNEL = "new_orders_premium_v2"
    const val ACTION = "ru.lorromex.courier.OPEN_SERVER"
    fun prefs(c: Context): SharedPreferences =
        c.getSharedPreferences("push_subscription", Context.MODE_PRIVATE)

    fun channel(c: Context) =
        PremiumNotifications.channel(
            c, CHANNEL, "new_orders",
            "Новые заявки", NotificationManager.IMPORTANCE_HIGH
        )

    fun enabled(c: Context) = prefs(c).getBoolean("enabled", false)

    fun disable(c: Context) {
        // Generation is bumped before anything else, so an enable still in flight sees a changed
        // value and rolls back. commit writes synchronously. Only notifications tagged "new_order"
        // are then cancelled.
        prefs(c).edit()
            .putLong("generation", prefs(c).getLong("generation", 0) + 1)
            .putBoolean("enabled", false).remove("subscription").commit()
        c.getSystemService(NotificationManager::class.java).activeNotifications
            .filter { it.tag == "new_order" }
            .forEach { c.getSystemService(NotificationManager::class.java).cancel(it.tag, it.id) }
    }

    fun body(c: Context) = prefs(c).let {
        JSONObject()
            .put("device_id", it.getString("device", ""))
            .put("secret", it.getString("secret", ""))
    }

    suspend fun enable(c: Context, session: SharedSession) {
        check(FirebaseApp.initializeApp(c) != null) { "Firebase ещё не настроен" }
        channel(c)
        val p = prefs(c)
        // Identity is created only once: later enables reuse the same device id and the same
        // secret, which is two UUIDs joined.
        if (!p.contains("device")) {
            p.edit().putString("device", UUID.randomUUID().toString())
                .putString("secret", "${UUID.randomUUID()}${UUID.randomUUID()}").commit()
        }
        // This snapshot is taken before the suspending token and network calls and is compared
        // after them, which catches a disable that happened in between.
        val generation = p.getLong("generation", 0)
        FirebaseMessaging.getInstance().isAutoInitEnabled = true
        val token = FirebaseMessaging.getInstance().token.await()
        val result = SharedApi.pushRequest(
            session.baseUrl, session.token, "/api/v1/push/devices",
            body(c).put("token", token))
        // Push was disabled while registering: drop the new subscription again
        if (p.getLong("generation", 0) != generation) {
            // NonCancellable keeps the removal request running even if the caller was cancelled.
            // runCatching drops any failure, so the cancellation below is still thrown.
            withContext(NonCancellable) {
                runCatching {
                    SharedApi.pushRequest(
                        session.baseUrl, session.token, "/api/v1/push/devices/remove",
                        body(c).put("subscription_id", JSONObject(result).getString("subscription_id")))
                }
            }
            throw CancellationException("Subscription cancelled")
        }
        // These values are written only after a registration that is still current. unregister
        // later uses base to reach the server.
        p.edit().putString("base", session.baseUrl)
            .putInt("user", session.person.id)
            .putString("subscription", JSONObject(result).getString("subscription_id"))
            .putBoolean("enabled", true).commit()
    }

    fun unregister(c: Context) {
        // Read before disable, because disable removes this key.
        val subscription = prefs(c).getString("subscription", "")
        disable(c)
        val p = prefs(c)
        // Without a saved base, registration never completed, so there is no server subscription
        // to remove.
        if (p.getString("base", "").isNullOrEmpty()) return
        val body = body(c).put("subscription_id", subscription)
        // APPEND_OR_REPLACE queues this after any pending "push-device" work, so requests run in
        // order. The network constraint holds it until a connection exists.
        WorkManager.getInstance(c).enqueueUniqueWork(
            "push-device", ExistingWorkPolicy.APPEND_OR_REPLACE,
            OneTimeWorkRequestBuilder<PushDeviceWorker>().setInputData(workDataOf(
                "base" to p.getString("base", ""), "body" to body.toString(), "remove" to true,
            )).setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build(),
        )
    }
}
