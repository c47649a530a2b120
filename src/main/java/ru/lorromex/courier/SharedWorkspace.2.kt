/*
 * Runs a server action for the signed-in shared session in the background, then reloads orders,
 * couriers and earnings and reports the outcome through Compose state. The mutex serializes it
 * with other syncs. Session checks before and after each step keep a replaced session's results
 * off the screen. A 401 answer expires the session.
 */
package ru.lorromex.courier

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

fun runServerAction(
    scope: CoroutineScope,
    sessionState: MutableState<SharedSession?>,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String>,
    noticeState: MutableState<String>,
    syncMutex: Mutex,
    ordersState: MutableState<List<SharedOrder>>,
    couriersState: MutableState<List<SharedCourier>>,
    earningsState: MutableState<SharedEarnings>,
    lastSyncState: MutableState<String>,
    syncProblemState: MutableState<Boolean>,
    confirmActionState: MutableState<Pair<Int, String>?>,
    success: String,
    task: suspend (SharedSession) -> Unit
) {
    // With no session there is nothing to do. The loading flag stops a second tap from starting a
    // parallel action while one is running.
    val active = readSession(sessionState) ?: return
    if (readLoading(loadingState)) return
    writeLoading(loadingState, true)
    writeError(errorState, "")
    writeNotice(noticeState, "")
    scope.launch {
        try {
            syncMutex.withLock {
                // This is checked inside the lock because the session may have been replaced or
                // cleared while waiting for it.
                if (isCurrent(sessionState, active)) {
                    task(active)
                    loadRemote(
                        sessionState,
                        ordersState,
                        couriersState,
                        earningsState,
                        lastSyncState,
                        syncProblemState,
                        active
                    )
                    // loadRemote may replace or clear the session, so the success notice is shown
                    // only if the same session is still current.
                    if (isCurrent(sessionState, active)) {
                        writeNotice(noticeState, success)
                    }
                }
            }
        } catch (e: CancellationException) {
            // This is rethrown so the generic Exception branch below never reports cancellation as
            // a failed action.
            throw e
        } catch (e: ServerApiException) {
            if (isCurrent(sessionState, active)) {
                writeError(errorState, e.message ?: "")
                // The error text just written is read back and passed to expireSession along with
                // the expired session.
                if (e.httpStatus == 401) {
                    expireSession(
                        sessionState,
                        ordersState,
                        couriersState,
                        earningsState,
                        confirmActionState,
                        lastSyncState,
                        syncProblemState,
                        errorState,
                        active,
                        readError(errorState)
                    )
                }
            }
        } catch (e: Exception) {
            if (isCurrent(sessionState, active)) {
                // The task may have reached the server before failing, so the message asks for a
                // refresh instead of a blind retry.
                writeError(errorState, "Не удалось подтвердить результат. Обнови список перед повтором.")
            }
        } finally {
            // A session that was replaced by another one keeps its own loading flag.
            if (isCurrent(sessionState, active) || readSession(sessionState) == null) {
                writeLoading(loadingState, false)
            }
        }
    }
}
