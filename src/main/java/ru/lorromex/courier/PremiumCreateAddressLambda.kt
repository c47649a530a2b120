/*
 * Renders the departure and destination inputs of the create screen inside a column, each bound to
 * its own MutableState through a remembered setter. Each field reads its text through fromAddress
 * or toAddress and writes back through setFromAddress or setToAddress. A 12 dp spacer separates
 * the two fields.
 */
package ru.lorromex.courier

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.RadioButtonChecked
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class PremiumCreateAddressLambda(private val fromState: MutableState<String>, private val toState: MutableState<String>):
    Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(column: ColumnScope, composer: Composer, changed: Int) {
        // With bit 16 set and bit 1 clear, the block is skipped whenever the composer permits; any
        // other combination recomposes both inputs.
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) traceEventStart(
                240108208,
                changed,
                -1,
                "ru.lorromex.courier.PremiumCreateScreen.<anonymous>.<anonymous> (PremiumApp.kt:2000)"
            )
            // Read during composition, so the input shows the state's current text each time this
            // block runs.
            val fromValue: String = fromAddress(fromState)
            composer.startReplaceGroup(1106707330)
            val fromChanged: Boolean = composer.changed(fromState)
            var onFromChange: Any? = composer.rememberedValue()
            // The setter lambda is rebuilt only when the composer reports a different fromState or
            // the slot is still empty, so ordinary recompositions hand the input the same callback
            // instance.
            if (fromChanged || onFromChange === Composer.Empty) {
                val update: (String) -> Unit = { setFromAddress(fromState, it) }
                composer.updateRememberedValue(update)
                onFromChange = update
            }
            composer.endReplaceGroup()
            // The remembered slot value is cast back to a setter; within this group it is only
            // ever stored as one.
            val fromInput: @Composable () -> Unit = {
                PremiumInput("Адрес отправления", fromValue, (onFromChange as (String) -> Unit), Icons.Outlined.RadioButtonChecked, false)
                Spacer(Modifier.height(12.dp))
            }
            @Suppress("UNCHECKED_CAST") (fromInput as (Composer, Int) -> Unit)(composer, 0)
            val toValue: String = toAddress(toState)
            composer.startReplaceGroup(1106712384)
            val toChanged: Boolean = composer.changed(toState)
            var onToChange: Any? = composer.rememberedValue()
            // Same rule as the departure field, keyed on toState in its own group, so a change to
            // one state rebuilds only that field's setter.
            if (toChanged || onToChange === Composer.Empty) {
                val update: (String) -> Unit = { setToAddress(toState, it) }
                composer.updateRememberedValue(update)
                onToChange = update
            }
            composer.endReplaceGroup()
            val toInput: @Composable () -> Unit = { PremiumInput("Адрес назначения", toValue, (onToChange as (String) -> Unit), Icons.Outlined.LocationOn, false) }
            @Suppress("UNCHECKED_CAST") (toInput as (Composer, Int) -> Unit)(composer, 0)
            if (isTraceInProgress()) traceEventEnd()
        }
    }
}
