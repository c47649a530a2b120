/*
 * Login-screen card content for app updates: a title, the status line AppUpdates keeps in its
 * preferences, and a button that opens AppUpdates.settings.
 */
package ru.lorromex.courier

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.lorromex.ui.AppUpdates
import ru.lorromex.ui.PremiumTextButton

@Composable
fun AppReleaseUpdateControl() {
    val context = LocalContext.current
    val prefs = remember(context) { AppUpdates.prefs(context) }
    fun read() = prefs.getString("status", null) ?: "Приложение проверяет новые версии автоматически."
    var status by remember { mutableStateOf(read()) }
    // The worker, the dialog and the result receiver all write "status"; the line follows them
    // while the card is shown.
    DisposableEffect(prefs) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> status = read() }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        status = read()
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    Text("Обновления приложения", color = SWhite, fontSize = 15.sp, fontWeight = FontWeight.Black)
    Spacer(Modifier.height(6.dp))
    Text(status, color = SMuted, fontSize = 12.sp)
    Spacer(Modifier.height(10.dp))
    PremiumTextButton({ AppUpdates.settings(context) }) { Text("НАСТРОИТЬ ОБНОВЛЕНИЯ") }
}
