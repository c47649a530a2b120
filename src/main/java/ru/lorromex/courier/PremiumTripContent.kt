/*
 * Renders the next-stop card for a premium order inside a Column that the caller provides. The
 * order's collected flag drives the whole card. Before collection the card shows the pickup
 * address (from), and after collection it shows the destination (to). That same address goes to
 * both route buttons and to the copy action. Opening a route is left to the onOpenRoute callback,
 * which receives the address and a provider key.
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
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.Navigation
import androidx.compose.material.icons.outlined.NearMe
import androidx.compose.material.icons.outlined.Route
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class PremiumTripContent(
    private val order: PremiumOrder,
    private val onOpenRoute: (String, String) -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.NearMe, null, Modifier.size(29.dp), tint = PRedLight)
            Spacer(Modifier.width(12.dp))
            Column {
                MiniLabel("СЛЕДУЮЩАЯ ТОЧКА")
                Spacer(Modifier.height(4.dp))
                Text(if (order.collected) "ДОСТАВИТЬ ЗАКАЗ" else "ЗАБРАТЬ ЗАКАЗ", color = PWhite, fontSize = 16.sp, fontWeight = FontWeight.Black)
            }
        }
        Spacer(Modifier.height(13.dp))
        // Picked once so the heading, buttons and copy action always agree; for example
        // collected=false uses order.from.
        val target = if (order.collected) order.to else order.from
        Text(target, color = PWhite, fontSize = 21.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.height(5.dp))
        Text(
            when {
                // The arrival flag is checked only for the current leg, so arrivedPickup is
                // ignored once collected and arrivedDestination before it.
                order.collected && order.arrivedDestination -> "GPS отметил прибытие к получателю"
                !order.collected && order.arrivedPickup -> "GPS отметил прибытие к отправителю"
                else -> "Построй маршрут и следуй к точке"
            },
            color = PMuted,
            fontSize = 12.sp,
        )
        Spacer(Modifier.height(13.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both buttons take weight(1f), splitting the row width equally after the 9dp gap.
            PremiumButton("МАРШРУТ · 2ГИС", Modifier.weight(1f), Icons.Outlined.Navigation) {
                onOpenRoute(target, "yandex")
            }
            PremiumButton(
                "АДРЕС · 2ГИС",
                Modifier.weight(1f),
                Icons.Outlined.Map,
                filled = true,
            ) { onOpenRoute(target, "google") }
        }
        Spacer(Modifier.height(8.dp))
        Text(
            "Маршрут откроется во внешнем навигаторе",
            color = PMuted,
            fontSize = 10.sp,
        )
        // Receives the same target address that the route buttons use.
        CopyAddressAction(target)
    }
}

/*
 * Draws the route section of a premium order card: a header row with a route icon and title, the
 * departure label and address, a divider, the destination label and address, another divider, and
 * a price row. It extends ColumnScope, so its items stack in the caller's Column, and it reads
 * only the order's from, to and price.
 */

/**
 * Callable only inside a Column, because the ColumnScope receiver supplies the vertical layout for
 * every child below.
 */
@Composable
fun ColumnScope.PremiumTripContent(order: PremiumOrder) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The content description is null, so accessibility services skip the icon and rely on the
        // title text beside it.
        Icon(Icons.Outlined.Route, null, Modifier.size(24.dp), tint = PRedLight)
        Spacer(Modifier.width(10.dp))
        Text("МАРШРУТ ПОЕЗДКИ", color = PWhite, fontSize = 14.sp, fontWeight = FontWeight.Black)
    }
    Spacer(Modifier.height(18.dp))
    MiniLabel("ТОЧКА ОТПРАВЛЕНИЯ")
    Spacer(Modifier.height(6.dp))
    Text(order.from, color = PWhite, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(17.dp))
    // A full-width box one dp tall serves as the divider line, coloured with PStroke.
    Box(Modifier.fillMaxWidth().height(1.dp).background(PStroke))
    Spacer(Modifier.height(17.dp))
    MiniLabel("ТОЧКА НАЗНАЧЕНИЯ")
    Spacer(Modifier.height(6.dp))
    Text(order.to, color = PWhite, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(17.dp))
    Box(Modifier.fillMaxWidth().height(1.dp).background(PStroke))
    Spacer(Modifier.height(13.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        MiniLabel("СТОИМОСТЬ ЗАКАЗА")
        // The weighted spacer takes all width left in the row, keeping the label at the left edge
        // and pushing the price to the right edge.
        Spacer(Modifier.weight(1f))
        // The price goes into the string template unformatted, with a space and the ruble sign
        // after it, so a price of 1500 shows as "1500 ₽".
        Text("${order.price} ₽", color = PWhite, fontSize = 25.sp, fontWeight = FontWeight.Black)
    }
}
