/*
 * Renders the create screen's amount input, bound to one MutableState through a remembered setter
 * that cleans each edit before storing it.
 */
package ru.lorromex.courier

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class PremiumCreatePriceLambda(private val priceState: MutableState<String>):
    Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(column: ColumnScope, composer: Composer, changed: Int) {
        // Same skip rule as the address block: bit 16 set and bit 1 clear, plus a composer that is
        // skipping.
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) traceEventStart(
                -204845351,
                changed,
                -1,
                "ru.lorromex.courier.PremiumCreateScreen.<anonymous>.<anonymous> (PremiumApp.kt:2010)"
            )
            // Read during composition, so a change to priceState made elsewhere appears on the
            // next recomposition.
            val priceText: String = priceValue(priceState)
            composer.startReplaceGroup(1106721647)
            val priceChanged: Boolean = composer.changed(priceState)
            var onPriceChange: Any? = composer.rememberedValue()
            // Rebuilt only when priceState differs or the slot is empty. For example, an input of
            // "1 200 ₽" stores "1200", and "1234567890" stores "123456789", because take(9) keeps
            // the first nine digits.
            if (priceChanged || onPriceChange === Composer.Empty) {
                // Keeps only the digits of the input, at most nine of them
                val update: (String) -> Unit = { value ->
                    setPriceValue(priceState, value.filter { it.isDigit() }.take(9))
                }
                composer.updateRememberedValue(update)
                onPriceChange = update
            }
            composer.endReplaceGroup()
            // Every edit from this input passes through the filter above, so text typed here
            // reaches priceState as at most nine digits.
            val input: @Composable () -> Unit = { PremiumInput("Сумма в рублях", priceText, (onPriceChange as (String) -> Unit), Icons.Outlined.AccountBalanceWallet, true) }
            @Suppress("UNCHECKED_CAST") (input as (Composer, Int) -> Unit)(composer, 0)
            if (isTraceInProgress()) traceEventEnd()
        }
    }
}
