/*
 * Screen that installs an update whose data is already stored under "ready". It first makes sure
 * the app may install packages, sending the user to system settings if not, and then runs
 * AppUpdates.install off the main thread. While alive, it registers itself in AppUpdates.activity
 * as a weak reference and clears that on destroy. If the update data is missing or the install
 * fails, it calls AppUpdates.check and closes.
 */
package ru.lorromex.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.TextView

import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import org.json.JSONObject

class UpdateActivity : Activity() {
    /**
     * Main-thread scope owned by this activity. SupervisorJob keeps one failed launch from
     * cancelling the scope, and onDestroy cancels it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        AppUpdates.activity = WeakReference(this)
        if (!packageManager.canRequestPackageInstalls()) {
            AlertDialog.Builder(this)
                .setTitle("Установка обновлений")
                .setMessage("Разрешите этому приложению устанавливать собственные обновления. Android проверяет подпись и может попросить подтверждение.")
                .setPositiveButton("Открыть настройки") { _, _ ->
                    startActivityForResult(
                        Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:$packageName")
                        ), 7
                    )
                }
                .setNegativeButton("Позже") { _, _ -> finish() }
                .setOnCancelListener { finish() }
                .show()
        } else install()
    }

    @Deprecated("Platform result callback")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 7 matches the settings request above. If permission is still missing, the
        // screen just finishes.
        if (requestCode == 7 && packageManager.canRequestPackageInstalls()) install()
        else finish()
    }

    private fun install() {
        val json = AppUpdates.prefs(this).getString("ready", null)
            ?: run { AppUpdates.check(this); finish(); return }
        setContentView(
            TextView(this).apply {
                text = "Подготавливаем обновление…"
                setPadding(32, 64, 32, 32)
            }
        )
        scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // Holding AppUpdates.lock keeps this install from overlapping other code that
                    // takes the same lock.
                    AppUpdates.lock.withLock {
                        AppUpdates.install(
                            this@UpdateActivity, JSONObject(json), true
                        )
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppUpdates.check(this@UpdateActivity)
                finish()
            }
        }
    }

    override fun onDestroy() {
        scope.cancel()
        // Cleared only while it still points to this instance, so a newer UpdateActivity's
        // registration survives.
        if (AppUpdates.activity.get() === this) AppUpdates.activity.clear()
        super.onDestroy()
    }
}
