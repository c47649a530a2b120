/*
 * Handles the install-result broadcast of a PackageInstaller update session and acts only on the
 * session id saved in AppUpdates preferences. It then clears or updates that saved state according
 * to the reported status.
 */
package ru.lorromex.ui

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

class UpdateResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val prefs = AppUpdates.prefs(context)
        if (intent.action != context.packageName + ".UPDATE_RESULT") return
        // The defaults differ (-1 against -2), so a missing extra never matches a missing saved
        // session.
        if (intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1) != prefs.getInt("session", -2)) return
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            @Suppress("DEPRECATION")
            val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
            // The confirm intent is stored as a URI string; the success and failure branches both
            // remove it.
            prefs.edit().putString("pending_action", confirm.toUri(Intent.URI_INTENT_SCHEME)).apply()
            val activity = AppUpdates.activity.get()
            // The confirm screen is started directly only from a live, focused activity; otherwise
            // a notification carries it.
            if (activity != null && !activity.isFinishing && activity.hasWindowFocus()) {
                activity.startActivity(confirm)
                activity.finish()
            } else {
                // This request code is the same id cancelled on success.
                val nativePending = PendingIntent.getActivity(
                    context,
                    970041,
                    confirm,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
                AppUpdates.notify(context, "Подтвердите установку обновления", nativePending)
            }
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            prefs.edit().remove("ready").remove("pending_action").remove("session").apply()
            context.getSystemService(NotificationManager::class.java)
                .cancel(970041)
            AppUpdates.activity.get()?.finish()
        } else {
            // This branch takes every other status, including STATUS_FAILURE when EXTRA_STATUS is
            // absent; "ready" is kept.
            prefs.edit().remove("pending_action").remove("session").putString("status", "Установка не завершена. Можно повторить позже.").apply()
            AppUpdates.activity.get()?.finish()
        }
    }
}
