/*
 * An immutable order record; OrderAudit compares whole copies, so any changed field counts as a
 * change.
 */
package ru.lorromex.courier

data class PremiumOrder(val id: Int, val kind: String, val from: String, val to: String, val price: Int, val status: String, val collected: Boolean = false, val arrivedPickup: Boolean = false, val arrivedDestination: Boolean = false, val events: List<OrderEvent> = emptyList())
