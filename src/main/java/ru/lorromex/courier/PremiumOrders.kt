/*
 * Keeps the demonstration's training orders on the phone as JSON in private preferences; they are
 * never sent to the server. The first read stores a few training orders of both kinds. Also holds
 * the create screen's plain readers and setters over its MutableState fields.
 */
package ru.lorromex.courier

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

internal const val PREMIUM_PREFS = "premium_orders"
private const val ORDERS_KEY = "orders"

// Kinds as the filters and the earnings list name them, and the status values.
internal const val PREMIUM_TOW = "Эвакуатор"
internal const val PREMIUM_PARTS = "Доставка запчастей"
internal const val PREMIUM_NEW = "Новый"
internal const val PREMIUM_ACTIVE = "В работе"
internal const val PREMIUM_DONE = "Готово"

fun loadPremiumOrders(context: Context): List<PremiumOrder> {
    val text = context.getSharedPreferences(PREMIUM_PREFS, Context.MODE_PRIVATE).getString(ORDERS_KEY, null)
        ?: return trainingOrders().also { storePremiumOrders(context, it) }
    val array = JSONArray(text)
    return List(array.length()) { index ->
        val o = array.getJSONObject(index)
        val events = o.getJSONArray("events")
        PremiumOrder(
            o.getInt("id"), o.getString("kind"), o.getString("from"), o.getString("to"), o.getInt("price"),
            o.getString("status"), o.getBoolean("collected"), o.getBoolean("arrivedPickup"), o.getBoolean("arrivedDestination"),
            List(events.length()) { events.getJSONObject(it).let { e -> OrderEvent(e.getString("kind"), e.getLong("at")) } }
        )
    }
}

fun storePremiumOrders(context: Context, orders: List<PremiumOrder>) {
    val array = JSONArray()
    orders.forEach { o ->
        val events = JSONArray()
        o.events.forEach { events.put(JSONObject().put("kind", it.kind).put("at", it.at)) }
        array.put(
            JSONObject().put("id", o.id).put("kind", o.kind).put("from", o.from).put("to", o.to).put("price", o.price)
                .put("status", o.status).put("collected", o.collected).put("arrivedPickup", o.arrivedPickup)
                .put("arrivedDestination", o.arrivedDestination).put("events", events)
        )
    }
    context.getSharedPreferences(PREMIUM_PREFS, Context.MODE_PRIVATE).edit().putString(ORDERS_KEY, array.toString()).apply()
}

// Newest first, as OrderAudit.insert keeps them: two new orders, one trip in progress, one done.
private fun trainingOrders(): List<PremiumOrder> {
    val now = System.currentTimeMillis()
    val hour = 3_600_000L
    return listOf(
        PremiumOrder(4, PREMIUM_PARTS, "ул. Учебная, 42", "Иркутский тракт, 51", 900, PREMIUM_NEW, events = listOf(OrderEvent("created", now - hour))),
        PremiumOrder(3, PREMIUM_TOW, "Комсомольский пр., 13", "ул. Пушкина, 63", 4200, PREMIUM_NEW, events = listOf(OrderEvent("created", now - 2 * hour))),
        PremiumOrder(
            2, PREMIUM_TOW, "пр. Ленина, 30", "ул. Нахимова, 8", 3500, PREMIUM_ACTIVE,
            events = listOf(OrderEvent("created", now - 3 * hour), OrderEvent("accepted", now - 2 * hour))
        ),
        PremiumOrder(
            1, PREMIUM_PARTS, "ул. Елизаровых, 17", "ул. Советская, 84", 1500, PREMIUM_DONE, collected = true,
            events = listOf(
                OrderEvent("created", now - 28 * hour), OrderEvent("accepted", now - 27 * hour),
                OrderEvent("collected", now - 26 * hour), OrderEvent("completed", now - 25 * hour)
            )
        ),
    )
}

internal fun fromAddress(state: MutableState<String>): String = state.value
internal fun setFromAddress(state: MutableState<String>, value: String) { state.value = value }
internal fun toAddress(state: MutableState<String>): String = state.value
internal fun setToAddress(state: MutableState<String>, value: String) { state.value = value }
internal fun priceValue(state: MutableState<String>): String = state.value
internal fun setPriceValue(state: MutableState<String>, value: String) { state.value = value }
