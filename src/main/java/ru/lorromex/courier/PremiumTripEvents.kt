/*
 * Shows the order's events by handing them to OrderEventTimeline with false.
 */
package ru.lorromex.courier

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
fun ColumnScope.PremiumTripEvents(order: PremiumOrder) {
    OrderEventTimeline(order.events, false)
}
