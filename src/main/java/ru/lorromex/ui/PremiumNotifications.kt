/*
 * Creates a notification channel once. When an earlier channel id exists, its importance, sound,
 * vibration, lock-screen visibility and badge settings carry over. Otherwise the app's bundled
 * sound and the defaults are used.
 */
package ru.lorromex.ui

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build

object PremiumNotifications {
    fun channel(
        context: Context, id: String, previousId: String, title: String, importance: Int,
    ) {
        val manager = context.getSystemService(NotificationManager::class.java)
        // Returns early when the channel already exists, so settings the user changed on it are
        // never overwritten.
        if (manager.getNotificationChannel(id) != null) return
        val old = manager.getNotificationChannel(previousId)
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        // Keep the previous channel's sound when it was muted or chosen by the user
        val keepOldSound =
            old != null && (old.sound == null || Build.VERSION.SDK_INT >= 30 && old.hasUserSetSound())
        // Importance comes from the old channel when there is one; the importance argument applies
        // only when no previous channel exists.
        manager.createNotificationChannel(
            NotificationChannel(id, title, old?.importance ?: importance).apply {
                description =
                    "Уведомления ПОЕДЕТ · звук можно изменить в настройках телефона"
                setSound(
                    if (keepOldSound) {
                        old?.sound
                    } else {
                        Uri.parse("android.resource://${context.packageName}/raw/poedet_notification")
                    },
                    old?.audioAttributes ?: attrs,
                )
                vibrationPattern = old?.vibrationPattern ?: longArrayOf(0, 22, 65, 14)
                enableVibration(old?.shouldVibrate() ?: true)
                // Without an old channel, lock-screen visibility stays at the platform default.
                old?.let { lockscreenVisibility = it.lockscreenVisibility }
                setShowBadge(old?.canShowBadge() ?: true)
            }
        )
    }
}
