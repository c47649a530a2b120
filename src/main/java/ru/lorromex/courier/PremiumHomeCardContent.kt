/*
 * Renders the body of a home-screen card for the courier's current order, placed inside a caller's
 * Column through the ColumnScope receiver. The order's collected flag picks the stage title and
 * hint text, so the card shows either pickup or delivery. The caller supplies nextPoint and reuses
 * it for the address line, the route button and the copy action. The two button callbacks hand
 * navigation back to the caller instead of handling it here.
 */
package ru.lorromex.courier

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowForward
import androidx.compose.material.icons.outlined.Navigation
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ColumnScope.PremiumHomeCardContent(
    nextPoint: String,
    active: PremiumOrder,
    activeTrips: List<PremiumOrder>,
    onOpenRoute: (String, String) -> Unit,
    onOpenTrip: (Int) -> Unit
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Outlined.Navigation, contentDescription = null, modifier = Modifier.size(28.dp), tint = PGreen)
        Spacer(Modifier.width(12.dp))
        // A weight of 1f lets this column take all width left after the icon and price, which
        // pushes the price to the right edge.
        Column(Modifier.weight(1f)) {
            MiniLabel("В РАБОТЕ • ЗАКАЗ №${active.id}")
            Spacer(Modifier.height(4.dp))
            // When collected is false the order is still at pickup, and when it is true it is on
            // the delivery leg.
            Text(
                if (active.collected) "ДОСТАВКА" else "ПОЛУЧЕНИЕ",
                color = PWhite,
                fontSize = 16.sp,
                fontWeight = FontWeight.Black
            )
        }
        Text(
            "${active.price} ₽",
            color = PWhite,
            fontSize = 16.sp,
            fontWeight = FontWeight.Black
        )
    }

    Spacer(Modifier.height(13.dp))
    MiniLabel("СЛЕДУЮЩИЙ АДРЕС")
    Spacer(Modifier.height(4.dp))
    Text(
        nextPoint,
        color = PWhite,
        fontSize = 18.sp,
        fontWeight = FontWeight.Black
    )

    Spacer(Modifier.height(6.dp))
    // Uses the same collected flag as the title, so the hint always matches the stage shown above.
    Text(
        if (active.collected)
            "Груз получен — направляйся к заказчику"
        else
            "Забери запчасти или погрузи автомобиль",
        color = PMuted,
        fontSize = 11.sp
    )

    Spacer(Modifier.height(13.dp))
    Row(
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Both buttons have weight 1f, so they split the row's width equally.
        PremiumButton(
            "МАРШРУТ",
            Modifier.weight(1f),
            Icons.Outlined.Navigation,
            outlined = false
        ) {
            // Passes the address with the literal "yandex" as the second argument.
            onOpenRoute(nextPoint, "yandex")
        }

        PremiumButton(
            "ПОЕЗДКА",
            Modifier.weight(1f),
            Icons.Outlined.ArrowForward,
            outlined = true
        ) {
            onOpenTrip(active.id)
        }
    }

    CopyAddressAction(nextPoint)

    // One trip is taken to be the order already shown, so the count subtracts it. For example, 3
    // active trips shows "2", and 0 or 1 shows no line.
    if (activeTrips.size > 1) {
        Spacer(Modifier.height(8.dp))
        Text(
            "Других активных заказов: ${activeTrips.size - 1}",
            color = PMuted,
            fontSize = 11.sp
        )
    }
}
