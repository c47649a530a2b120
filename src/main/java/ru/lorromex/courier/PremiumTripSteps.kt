/*
 * Renders a premium trip as five numbered progress steps, each marked completed or current from
 * the order's arrivedPickup, collected and arrivedDestination flags. isTow only swaps step titles
 * between vehicle and parts wording. Steps are separated by 16 dp spacers.
 */
package ru.lorromex.courier

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun ColumnScope.PremiumTripSteps(order: PremiumOrder, isTow: Boolean) {
    PremiumTripStep(
        num = "01",
        title = "Заказ принят",
        body = "Поездка добавлена в работу",
        completed = true,
        current = false,
    )
    Spacer(Modifier.height(16.dp))
    PremiumTripStep(
        num = "02",
        title = "Прибыл к отправителю",
        body = when {
            // arrivedPickup is tested first, so when both flags are set the GPS text wins over the
            // manual one.
            order.arrivedPickup -> "GPS отметил прибытие"
            order.collected -> "Получение подтверждено вручную"
            else -> "Автоприбытие — при точном GPS"
        },
        completed = order.arrivedPickup || order.collected,
        current = !order.arrivedPickup && !order.collected,
    )
    Spacer(Modifier.height(16.dp))
    PremiumTripStep(
        num = "03",
        title = if (isTow) "Автомобиль погружен" else "Запчасти получены",
        body = if (order.collected) "Курьер подтвердил получение" else "Требуется подтверждение фактического получения",
        completed = order.collected,
        current = !order.collected && order.arrivedPickup,
    )
    Spacer(Modifier.height(16.dp))
    PremiumTripStep(
        num = "04",
        title = "Прибыл к получателю",
        body = if (!order.arrivedDestination) "Ожидается поездка к адресу доставки" else "GPS отметил прибытие",
        completed = order.arrivedDestination,
        current = order.collected && !order.arrivedDestination,
    )
    Spacer(Modifier.height(16.dp))
    PremiumTripStep(
        num = "05",
        title = if (isTow) "Автомобиль доставлен" else "Запчасти доставлены",
        body = "Фактическую передачу курьер подтверждает вручную",
        completed = false,
        current = order.collected && order.arrivedDestination,
    )
}
