/*
 * Serves as the callback for choosing an order's courier. Invoking it sends an assignment request
 * for the captured order through runServerAction, which gets the shared session and UI state.
 * Unlike complete and cancel, an assignment is never held back for confirmation.
 */
package ru.lorromex.courier

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

internal class AssignOrderHandler(
    private val order: SharedOrder,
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
    private val confirmActionState: MutableState<Pair<Int, String>?>,
) : (Int?) -> Unit {
    override fun invoke(courierId: Int?) {
        // courierId may be null and is passed unchanged to SharedApi.assign, together with the id
        // of the order fixed at construction.
        scope.runServerAction(sessionState, loadingState, errorState, noticeState, syncMutex, ordersState, couriersState, earningsState, lastSyncState, syncProblemState, confirmActionState,
            "Исполнитель назначен") { session -> SharedApi.assign(session, order.id, courierId) }
    }
}
