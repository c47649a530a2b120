/*
 * The captured signal states are read only by ProductionRoot; the splash branch renders without them.
 */
package ru.lorromex.courier

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Shows the splash while the flag is set, otherwise the production root.
 */
internal class PremiumAppSplashLambda(
    private val openTripSignal: State<Int>,
    private val openServerSignal: State<Int>
) : Function3<Boolean, Composer, Int, Unit> {
    override fun invoke(showSplash: Boolean, composer: Composer, changed: Int) {
        var flags = changed
        // Bits 2 and 4 mark showSplash as unchanged or changed; if the caller set neither, the
        // composer is asked and the answer is recorded.
        if ((flags and 6) == 0) flags = flags or if (composer.changed(showSplash)) 4 else 2
        // Skips only with bits 16 and 2 set and bit 1 clear: changed = 16 with an unchanged
        // showSplash gives 18, while changed = 0 never skips.
        if ((flags and 19) == 18 && composer.skipping) composer.skipToGroupEnd()
        else {
            if (isTraceInProgress()) traceEventStart(
                1876081141,
                flags,
                -1,
                "ru.lorromex.courier.PremiumApp.<anonymous>.<anonymous> (PremiumApp.kt:207)"
            )
            if (showSplash) {
                // Each branch has its own group key, so toggling showSplash replaces the old
                // branch's slots instead of reusing them.
                composer.startReplaceGroup(-2134492353)
                val splash: @Composable () -> Unit = { PremiumSplash() }
                @Suppress("UNCHECKED_CAST") (splash as (Composer, Int) -> Unit)(composer, 0)
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(-2134491648)
                val root: @Composable () -> Unit = { ProductionRoot(openTripSignal.value, openServerSignal.value) }
                @Suppress("UNCHECKED_CAST") (root as (Composer, Int) -> Unit)(composer, 0)
                composer.endReplaceGroup()
            }
            if (isTraceInProgress()) traceEventEnd()
        }
    }
}
