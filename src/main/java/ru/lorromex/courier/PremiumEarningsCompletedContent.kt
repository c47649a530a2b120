/*
 * Draws completed premium orders as a list, newest first, with an icon, kind label, order number,
 * completion time when known and earned price on each row. Content extends ColumnScope, so it must
 * be called inside a Column, which stacks the rows and dividers it emits.
 */
package ru.lorromex.courier

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.LocalShipping
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class PremiumEarningsCompletedContent(
    private val completed: List<PremiumOrder>,
) {
    @Composable
    fun ColumnScope.Content() {
        // asReversed is a reversed view of the list, so the last order is drawn first; an empty
        // list draws nothing.
        completed.asReversed().forEachIndexed { index, order ->
            if (index > 0) {
                Spacer(Modifier.height(11.dp))
                Box(Modifier.fillMaxWidth().height(1.dp).background(PStroke))
                Spacer(Modifier.height(11.dp))
            }
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // Any kind other than exactly "Эвакуатор" falls back to the parts icon, and the
                // label below does the same.
                Icon(
                    imageVector = if (order.kind == PREMIUM_TOW) Icons.Outlined.LocalShipping else Icons.Outlined.Inventory2,
                    contentDescription = null,
                    tint = PRedLight,
                    modifier = Modifier.size(20.dp),
                )
                Spacer(Modifier.width(11.dp))
                // weight(1f) gives the text column the leftover width, which keeps the price at
                // the row's right edge.
                Column(Modifier.weight(1f)) {
                    Text(
                        if (order.kind == PREMIUM_TOW) "Эвакуатор" else "Запчасти",
                        color = PWhite,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text("Заказ №${order.id}", color = PMuted, fontSize = 11.sp)
                    // The latest "completed" event is used, and if there is none or its at is
                    // null, the time line is left out.
                    order.events.findLast { it.kind == "completed" }?.at?.let { at ->
                        Text(
                            text = formatOrderEventTime(at),
                            color = PMuted,
                            fontSize = 10.sp,
                        )
                    }
                }
                Text("+${order.price} ₽", color = PGreen, fontSize = 15.sp, fontWeight = FontWeight.Black)
            }
        }
    }
}
