/*
 * Shows the courier's server-reported earnings in a card, with the earned amount large and the
 * paid and balance amounts on one smaller line.
 */
package ru.lorromex.courier

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.earningsItem(earnings: MutableState<SharedEarnings?>) {
    SharedCard {
        // It reads the state's current value, so the card recomposes when that value changes.
        earningsContent(earnings.value)
    }
}

@Composable
private fun ColumnScope.earningsContent(earnings: SharedEarnings?) {
    Text("ТВОЙ ЗАРАБОТОК • СЕРВЕР", color = SMuted, fontSize = 10.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(6.dp))
    // The earnings must be non-null, or this throws NullPointerException. The smart cast lets the
    // later fields be read without another !!.
    Text(amountText(earnings!!.earnedKopecks), color = SWhite, fontSize = 28.sp, fontWeight = FontWeight.Black)
    Text(
        "Выплачено: ${amountText(earnings.paidKopecks)} • " +
            "Остаток: ${amountText(earnings.balanceKopecks)}",
        color = SMuted,
        fontSize = 11.sp,
    )
}
