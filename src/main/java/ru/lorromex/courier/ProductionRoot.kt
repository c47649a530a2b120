/*
 * Switches the courier screen between the working workspace and a demonstration view, cross-fading
 * between them on a single demo flag. Integer signals from the caller drive that flag: a trip
 * signal turns demonstration on, and a server signal turns it off and closes the confirmation
 * dialog. The workspace opens that dialog through its callback, and confirming it turns
 * demonstration on. Whenever demonstration is off, GeoArrivalService is stopped.
 */
package ru.lorromex.courier

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.lorromex.ui.PremiumTextButton

@Composable fun ProductionRoot(openTripSignal: Int, openServerSignal: Int) {
    // Saved across recreation, so demonstration survives a rotation; the dialog flag below is only
    // remembered and resets to closed.
    val demo = rememberSaveable { mutableStateOf(false) }
    val menu = remember { mutableStateOf(false) }
    val context = LocalContext.current

    // The effect restarts only when the key changes, so the caller must pass a new value each
    // time: 0 never triggers, and sending 3 twice in a row acts once.
    LaunchedEffect(openTripSignal) { if (openTripSignal > 0) demo.value = true }
    LaunchedEffect(openServerSignal) { if (openServerSignal > 0) { demo.value = false; menu.value = false } }
    // Also runs on first composition, so with the flag false at start the service is stopped once
    // on launch.
    LaunchedEffect(demo.value) { if (!demo.value) context.stopService(Intent(context, GeoArrivalService::class.java)) }
    // Enabled only during demonstration, so Back on the workspace gets the default handling.
    BackHandler(demo.value) { demo.value = false }

    Crossfade(demo.value, modifier = Modifier.fillMaxSize().background(Color(0xFF05090F)).safeDrawingPadding(), animationSpec = tween(220), label = "work or demonstration") { visible ->
        if (visible) {
            // Leaving the demonstration stops the geo-arrival service.
            DisposableEffect(Unit) { onDispose { context.stopService(Intent(context, GeoArrivalService::class.java)) } }
            Column(Modifier.fillMaxSize().background(Color(0xFF090F18))) {
                Row(Modifier.fillMaxWidth().background(Color(0xFF392B13)).padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) { Text("ДЕМОНСТРАЦИЯ", color = Accent, fontSize = 12.sp, fontWeight = FontWeight.Bold); Text("Учебные данные на телефоне", color = Color(0xFFFFDDA3), fontSize = 10.sp) }
                    PremiumTextButton(onClick = { demo.value = false }) { Text("В работу", color = Accent, fontWeight = FontWeight.Bold) }
                }
                // PremiumShell gets the same trip signal and an exit callback that drops back to
                // the workspace.
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { PremiumShell(openTripSignal) { demo.value = false } }
            }
        } else {
            SharedWorkspace({ menu.value = true }, true)
        }
    }

    // Shown over either screen until it is dismissed, confirmed, or cleared by a server signal.
    if (menu.value) AlertDialog(
        onDismissRequest = { menu.value = false },
        confirmButton = { PremiumTextButton(onClick = { menu.value = false; demo.value = true }) { Text("ВКЛЮЧИТЬ", color = Accent, fontWeight = FontWeight.Bold) } },
        dismissButton = { PremiumTextButton(onClick = { menu.value = false }) { Text("Остаться", color = PremiumColors.TextMuted) } },
        title = { Text("Режим демонстрации", color = PremiumColors.Text) },
        text = { Text("Показать экран с учебными данными. Рабочая лента и геозона не меняются.", color = PremiumColors.TextMuted) },
    )
}
