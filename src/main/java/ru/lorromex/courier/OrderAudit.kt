/*
 * Runs each read-modify-write of the stored order list under one lock, so update and insert calls
 * in this process never interleave their load and store.
 */
package ru.lorromex.courier

import android.content.Context

object OrderAudit {
    private const val MAX_EVENTS_PER_ORDER = 60

    private val lock = Any()

    fun update(
        context: Context,
        orderId: Int,
        eventKind: String,
        transform: (PremiumOrder) -> PremiumOrder
    ): List<PremiumOrder> = synchronized(lock) {
        var changed = false
        val updated = loadPremiumOrders(context).map { order ->
            if (order.id == orderId) {
                val next = transform(order)
                // An unchanged result adds no event and skips the write.
                if (next != order) {
                    changed = true
                    // The event list keeps only the newest 60 entries, so the 61st event drops the
                    // oldest.
                    next.copy(events = (order.events + OrderEvent(eventKind, System.currentTimeMillis())).takeLast(MAX_EVENTS_PER_ORDER))
                } else order
            } else order
        }
        if (changed) storePremiumOrders(context, updated)
        updated
    }

    fun insert(context: Context, newOrder: PremiumOrder): List<PremiumOrder> = synchronized(lock) {
        val current = loadPremiumOrders(context)
        // The incoming id is replaced by the largest stored id plus one, or 1 when the list is
        // empty.
        val safeOrder = newOrder.copy(id = (current.maxOfOrNull { it.id } ?: 0) + 1)
        val updated = listOf(safeOrder) + current
        storePremiumOrders(context, updated)
        updated
    }
}
