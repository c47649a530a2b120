/*
 * The courier's card for new-order notifications: shows whether they are on and switches them
 * through SharedPush (enable in a coroutine with its failure shown; unregister when off). On
 * Android 13+ switching on first asks for the notification permission, without which no notice shows.
 */
package ru.lorromex.courier

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.NotificationsOff
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

@Composable
fun SharedPushCard(session: SharedSession) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Re-read for every session, because a login as someone else unregisters the device.
    var enabled by remember(session) { mutableStateOf(SharedPush.enabled(context)) }
    var busy by remember { mutableStateOf(false) }
    var error by remember(session) { mutableStateOf("") }
    fun switchOn() {
        busy = true
        scope.launch {
            try {
                SharedPush.enable(context, session)
            } catch (_: CancellationException) {
                // Disabled meanwhile (or the card left the screen): not a failure to show.
            } catch (e: Exception) {
                error = if (e is ServerApiException || e is IllegalStateException) e.message.orEmpty()
                else "Не удалось включить уведомления"
            } finally {
                enabled = SharedPush.enabled(context)
                busy = false
            }
        }
    }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) switchOn() else error = "Нужно разрешение на уведомления"
    }
    SharedCard {
        Text("Уведомления о новых заявках", color = SWhite, fontWeight = FontWeight.Bold)
        Text(
            if (enabled) "Включены: новые заявки приходят уведомлением" else "Выключены",
            color = SMuted, fontSize = 12.sp,
        )
        Spacer(Modifier.height(10.dp))
        SharedActionButton(
            if (enabled) "ВЫКЛЮЧИТЬ УВЕДОМЛЕНИЯ" else "ВКЛЮЧИТЬ УВЕДОМЛЕНИЯ",
            Modifier.fillMaxWidth(),
            enabled, // outlined while on
            busy, // no second tap while enabling
            if (enabled) Icons.Outlined.NotificationsOff else Icons.Outlined.NotificationsActive,
        ) {
            error = ""
            when {
                enabled -> {
                    SharedPush.unregister(context)
                    enabled = false
                }
                Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
                    PackageManager.PERMISSION_GRANTED -> ask.launch(Manifest.permission.POST_NOTIFICATIONS)
                else -> switchOn()
            }
        }
        if (error.isNotBlank()) SharedMessage(error, true)
    }
}
