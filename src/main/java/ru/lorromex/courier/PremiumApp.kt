/*
 * The app's root: a dark Material theme, the splash for about a second, then ProductionRoot, faded
 * in through PremiumAppSplashLambda.
 */
package ru.lorromex.courier

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

@Composable
fun PremiumApp(openTripSignal: Int, openServerSignal: Int) {
    var splash by remember { mutableStateOf(true) }
    LaunchedEffect(Unit) {
        delay(1_000L)
        splash = false
    }
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = PRed,
            background = Color(0xFF05090F),
            onBackground = PWhite,
            surface = PPanel,
            onSurface = PWhite,
            surfaceContainerHigh = PPanel,
            onSurfaceVariant = PMuted
        )
    ) {
        // The class is handed over as the content by a cast. Crossfade keeps the content it first got
        // for a state, so the signals go in as states that it reads, or a later intent would never reach ProductionRoot.
        @Suppress("UNCHECKED_CAST")
        Crossfade(splash, label = "splash", content = PremiumAppSplashLambda(rememberUpdatedState(openTripSignal), rememberUpdatedState(openServerSignal)) as @Composable (Boolean) -> Unit)
    }
}

@Composable
fun PremiumSplash() {
    Box(
        Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFF101C2A), Color(0xFF05090F)))),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Image(painterResource(R.drawable.brand_launcher_foreground), null, Modifier.size(96.dp))
            Spacer(Modifier.height(14.dp))
            Text("ПОЕДЕТ", color = PWhite, fontSize = 30.sp, fontWeight = FontWeight.Black, letterSpacing = 3.sp)
            Text("Курьерская служба", color = PMuted, fontSize = 12.sp)
        }
    }
}
