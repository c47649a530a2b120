/*
 * Serves as the callback for an order's action buttons. It receives an action name and either
 * holds it for confirmation or sends it to the server at once. Requests go through runServerAction
 * along with the shared session, loading, error, notice, list and sync states.
 */
package ru.lorromex.courier

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

internal class OrderActionHandler(
    private val order: SharedOrder,
    private val confirmActionState: MutableState<Pair<Int, String>?>,
    private val scope: CoroutineScope,
    private val sessionState: MutableState<SharedSession?>,
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<String>,
    private val noticeState: MutableState<String>,
    private val syncMutex: Mutex,
    private val ordersState: MutableState<List<SharedOrder>>,
    private val couriersState: MutableState<List<SharedCourier>>,
    private val earningsState: MutableState<SharedEarnings?>,
    private val lastSyncState: MutableState<String>,
    private val syncProblemState: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(action: String) {
        // Completing or cancelling an order has to be confirmed first.
        if (action == "complete" || action == "cancel") {
            // This stores the order id and action as a pair and sends nothing. Some later step
            // must read confirmActionState and run the action, which has the same shape
            // PendingActionRunner accepts.
            confirmActionState.value = order.id to action
        } else {
            // Every other action string is sent without confirmation. The lambda supplies only the
            // request, and the success notice text is passed next to it.
            scope.runServerAction(sessionState, loadingState, errorState, noticeState, syncMutex, ordersState, couriersState, earningsState, lastSyncState, syncProblemState, confirmActionState,
                "Статус заказа обновлён") { session -> SharedApi.action(session, order.id, action) }
        }
    }
}
