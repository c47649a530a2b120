/*
 * While new-order notifications are on, a push posts the notice on SharedPush's channel, tagged
 * "new_order" for SharedPush.disable; a tap opens MainActivity with SharedPush.ACTION.
 */
package ru.lorromex.courier

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class PushMessageService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        if (!SharedPush.enabled(this)) return
        // On API 33 and above, without POST_NOTIFICATIONS the notice is silently dropped.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return
        SharedPush.channel(this)
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java).setAction(SharedPush.ACTION),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // One notice for new orders: a later push replaces the earlier one.
        getSystemService(NotificationManager::class.java).notify(
            "new_order", 1,
            NotificationCompat.Builder(this, SharedPush.CHANNEL)
                .setSmallIcon(R.drawable.ic_order_notification)
                .setContentTitle(message.data["title"] ?: "Новая заявка")
                .setContentText(message.data["body"] ?: "Открой приложение, чтобы принять заявку")
                .setContentIntent(open).setAutoCancel(true).build(),
        )
    }

    // The token is made once per install, so a new one needs no new registration here.
    override fun onNewToken(token: String) {}
}
