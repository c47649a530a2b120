/*
 * Turns stored order events into Russian display text: a title for each event kind and a formatted
 * timestamp.
 */
package ru.lorromex.courier

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Unknown kinds fall back to a generic title, so new event kinds still render.
 */
fun orderEventTitle(kind: String): String = when (kind) {
    "created" -> "Заказ создан"
    "pickup_arrival_gps" -> "Прибытие к отправителю • GPS"
    "collected" -> "Получение или погрузка подтверждены"
    "delivery_arrival_gps" -> "Прибытие к получателю • GPS"
    "completed" -> "Заказ завершён"
    "status_changed" -> "Статус заказа изменён"
    "accepted" -> "Заказ принят курьером"
    "cancelled" -> "Заказ отменён"
    else -> "Событие заказа"
}

fun formatOrderEventTime(timestamp: Long): String {
    // A zero or negative timestamp means no time was recorded.
    if (timestamp <= 0L) return "Дата не записана"
    return SimpleDateFormat("dd.MM.yyyy • HH:mm", Locale("ru", "RU")).format(Date(timestamp))
}
