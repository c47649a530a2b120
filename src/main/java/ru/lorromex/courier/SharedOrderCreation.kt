/*
 * Passes the order fields unchanged to SharedApi.createOrder and discards its result.
 */
package ru.lorromex.courier

internal suspend fun createOrder(
    session: SharedSession,
    kind: String,
    from: String,
    to: String,
    kopecks: Long,
    percent: Int,
    courierId: Int?,
) {
    SharedApi.createOrder(session, kind, from, to, kopecks, percent, courierId)
}
