/*
 * One audit entry: an event kind and its epoch-millisecond time.
 */
package ru.lorromex.courier

data class OrderEvent(val kind: String, val at: Long)
