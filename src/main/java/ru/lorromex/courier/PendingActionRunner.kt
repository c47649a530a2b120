/*
 * Replays a stored order id and action name as a server action request.
 */
package ru.lorromex.courier

internal class PendingActionRunner(
    private val pending: Pair<Int, String>,
) {
    suspend operator fun invoke(session: SharedSession) {
        SharedApi.action(session, pending.first, pending.second)
    }
}
