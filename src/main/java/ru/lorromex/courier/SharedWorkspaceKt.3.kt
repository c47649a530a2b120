/*
 * Renders one order as a card in the shared workspace, picking icon, labels and buttons from the
 * order's kind and status and the session person's role. The card never changes data itself.
 * Button presses go to onAction as "accept", "collect", "complete" or "cancel", and a picked
 * courier goes to onAssign, so the caller does the work and passes the loading flag back. A route
 * map is drawn only for the courier the order is assigned to, with routing left to session.route.
 */
package ru.lorromex.courier

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowForward
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.LocalShipping
import androidx.compose.material.icons.outlined.South
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.lorromex.ui.GeoRoute

// Colour palette of the shared workspace screens.
internal val SRed = Color(0xFFF20D38)
internal val SWhite = Color(0xFFF6F8FD)
internal val SMuted = Color(0xFF91A1B2)
/**
 * Private here and used only to show the "done" status.
 */
private val SGreen = Color(0xFF69DCA5)

// Card for one order: route, amounts and the actions allowed for the session's role.
@Composable
internal fun SharedOrderCard(order: SharedOrder, session: SharedSession, couriers: List<SharedCourier>, loading: Boolean, onAction: (String) -> Unit, onAssign: (Int) -> Unit) {
  SharedCard {
    Row(verticalAlignment = Alignment.CenterVertically) {
      // Any kind other than "tow" is shown as a parts order.
      Icon(if (order.kind == "tow") Icons.Outlined.LocalShipping else Icons.Outlined.Inventory2, null, Modifier.size(25.dp), tint = SRed)
      Spacer(Modifier.width(10.dp))
      Column(Modifier.weight(1f)) {
        Text("ЗАКАЗ №${order.id}", color = SMuted, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        Text(if (order.kind == "tow") "ЭВАКУАТОР" else "ЗАПЧАСТИ", color = SWhite, fontSize = 15.sp, fontWeight = FontWeight.Black)
      }
      // Any status other than the three listed, including an unknown one, reads as cancelled. Only
      // "done" is drawn green.
      Text(when (order.status) { "new" -> "НОВЫЙ"; "in_progress" -> "В РАБОТЕ"; "done" -> "ГОТОВО"; else -> "ОТМЕНЁН" }, color = if (order.status == "done") SGreen else SRed, fontSize = 11.sp, fontWeight = FontWeight.Black)
    }
    Spacer(Modifier.height(12.dp))
    Text(order.origin, color = SWhite, fontSize = 13.sp)
    Icon(Icons.Outlined.South, null, Modifier.size(16.dp), tint = SRed)
    Text(order.destination, color = SWhite, fontSize = 13.sp)
    // A null courierId never matches, so unassigned orders show no map.
    if (order.courierId != null && order.courierId == session.person.id) {
      // Keyed on session, the lambda stays the same across recompositions and is rebuilt only when
      // the session changes.
      GeoRoute(order.origin, order.destination, remember(session) { { from, to -> session.route(from, to) } })
    }
    Spacer(Modifier.height(10.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
      Text(amountText(order.customerKopecks), color = SWhite, fontSize = 19.sp, fontWeight = FontWeight.Black)
      Spacer(Modifier.weight(1f))
      Text("КУРЬЕРУ ${amountText(order.courierKopecks)}", color = SMuted, fontSize = 10.sp)
    }
    // Every role other than "courier" gets the assignment and cancel controls instead.
    if (session.person.role == "courier") {
      when {
        order.status == "new" -> {
          Spacer(Modifier.height(12.dp))
          // Every courier sees "accept" on a new order, whatever its courierId.
          SharedActionButton("ПРИНЯТЬ ЗАКАЗ", Modifier.fillMaxWidth(), loading = loading, icon = Icons.Outlined.ArrowForward) { onAction("accept") }
        }
        order.status == "in_progress" && order.courierId == session.person.id -> {
          Spacer(Modifier.height(12.dp))
          // This makes delivery two steps: "collect" while collected is false, then "complete"
          // once it is true.
          SharedActionButton(if (order.collected) "ЗАВЕРШИТЬ ПОЕЗДКУ" else "ПОДТВЕРДИТЬ ПОЛУЧЕНИЕ", Modifier.fillMaxWidth(), loading = loading, icon = Icons.Outlined.CheckCircle) { onAction(if (order.collected) "complete" else "collect") }
        }
      }
    } else {
      if (order.status == "new") {
        Spacer(Modifier.height(9.dp))
        Text("ИСПОЛНИТЕЛЬ", color = SMuted, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        // A courier can be picked only while the order is still new.
        CourierChoice(couriers, order.courierId, onAssign)
      }
      // Cancel is offered only before the order is done or cancelled.
      if (order.status == "new" || order.status == "in_progress") {
        Spacer(Modifier.height(7.dp))
        SharedActionButton("ОТМЕНИТЬ ЗАКАЗ", Modifier.fillMaxWidth(), true, loading) { onAction("cancel") }
      }
    }
  }
}
