/*
 * Hosts the Compose UI and turns launch or re-delivered intents carrying the open-trip or
 * open-server action into counter bumps the UI reacts to. The update hooks run once in onCreate,
 * before content is set.
 */
package ru.lorromex.courier

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableIntStateOf
import ru.lorromex.ui.AppUpdates

class MainActivity : ComponentActivity() {
    /**
     * These are counters, not flags: each matching intent increments one, so a repeated request
     * still changes the value the composable sees.
     */
    private val openServerSignal = mutableIntStateOf(0)
    private val openTripSignal = mutableIntStateOf(0)

    companion object {
        const val ACTION_OPEN_ACTIVE_TRIP = "ru.lorromex.courier.action.OPEN_ACTIVE_TRIP"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppUpdates.markActive(this)
        AppUpdates.setup(this)
        if (intent?.action == ACTION_OPEN_ACTIVE_TRIP) openTripSignal.intValue++
        if (intent?.action == SharedPush.ACTION) openServerSignal.intValue++
        window.statusBarColor = Color.rgb(6, 9, 15)
        window.navigationBarColor = Color.rgb(6, 9, 15)
        window.decorView.systemUiVisibility = 0
        setContent { PremiumApp(openTripSignal.intValue, openServerSignal.intValue) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent return the newest one.
        setIntent(intent)
        if (intent.action == SharedPush.ACTION) openServerSignal.intValue++
        if (intent.action == ACTION_OPEN_ACTIVE_TRIP) openTripSignal.intValue++
    }
}
