/*
 * Keeps a courier or admin workspace in Compose MutableState values through small read and write
 * helpers, and guards session-bound work against stale sessions. expireSession and loadRemote both
 * compare the live session with the one they were started for, so a logout or new login in between
 * makes them do nothing. loadRemote fetches everything first and writes afterwards, while
 * expireSession clears the session data before posting its reason.
 */
package ru.lorromex.courier

import androidx.compose.runtime.MutableState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private fun readStatus(value: MutableState<String>): String = value.value

private fun readNotice(value: MutableState<String>): String = value.value

private fun readQuery(value: MutableState<String>): String = value.value

private fun readSession(value: MutableState<SharedSession?>): SharedSession? = value.value

private fun readOrders(value: MutableState<List<SharedOrder>>): List<SharedOrder> = value.value

private fun readCouriers(value: MutableState<List<SharedCourier>>): List<SharedCourier> = value.value

private fun readEarnings(value: MutableState<SharedEarnings?>): SharedEarnings? = value.value

private fun readBusy(value: MutableState<Boolean>): Boolean = value.value

private fun writeBusy(value: MutableState<Boolean>, next: Boolean) { value.value = next }

private fun readMessage(value: MutableState<String>): String = value.value

private fun readError(value: MutableState<String>): String = value.value

private fun readCode(value: MutableState<Pair<Int, String>?>): Pair<Int, String>? = value.value

private fun readTitle(value: MutableState<String>): String = value.value

private fun readLoading(value: MutableState<Boolean>): Boolean = value.value

private fun writeLoading(value: MutableState<Boolean>, next: Boolean) { value.value = next }

/**
 * Uses SharedSession's own equality, and a null current session never matches the non-null
 * expected one.
 */
private fun isCurrent(sessionValue: MutableState<SharedSession?>, expected: SharedSession): Boolean =
    readSession(sessionValue) == expected

private fun expireSession(
    sessionValue: MutableState<SharedSession?>,
    ordersValue: MutableState<List<SharedOrder>>,
    couriersValue: MutableState<List<SharedCourier>>,
    earningsValue: MutableState<SharedEarnings?>,
    codeValue: MutableState<Pair<Int, String>?>,
    timeValue: MutableState<String>,
    loadingValue: MutableState<Boolean>,
    messageValue: MutableState<String>,
    expectedSession: SharedSession,
    reason: String,
) {
    // A call made for an older session returns without writing, so a late expiry cannot wipe a
    // newer login.
    if (!isCurrent(sessionValue, expectedSession)) return
    // The session is cleared before anything else, so any load still running for it fails its
    // isCurrent check and discards its results.
    writeSession(sessionValue, null)
    writeOrders(ordersValue, emptyList())
    writeCouriers(couriersValue, emptyList())
    writeEarnings(earningsValue, null)
    writeCode(codeValue, null)
    writeTitle(timeValue, "")
    writeLoading(loadingValue, false)
    writeMessage(messageValue, reason)
}

/**
 * Calls run one after another: admins also get couriers, couriers also get earnings, and other
 * roles get only orders. An exception from SharedApi propagates and leaves the loading flag
 * unchanged here.
 */
private suspend fun loadRemote(
    sessionValue: MutableState<SharedSession?>,
    ordersValue: MutableState<List<SharedOrder>>,
    couriersValue: MutableState<List<SharedCourier>>,
    earningsValue: MutableState<SharedEarnings?>,
    timeValue: MutableState<String>,
    loadingValue: MutableState<Boolean>,
    loadedSession: SharedSession,
) {
    val nextOrders = SharedApi.orders(loadedSession)
    val nextCouriers = if (loadedSession.person.role == "admin") SharedApi.couriers(loadedSession) else emptyList()
    val nextEarnings = if (loadedSession.person.role == "courier") SharedApi.earnings(loadedSession) else null
    // Drop the results if the session changed while loading.
    if (!isCurrent(sessionValue, loadedSession)) return
    writeOrders(ordersValue, nextOrders)
    writeCouriers(couriersValue, nextCouriers)
    writeEarnings(earningsValue, nextEarnings)
    // Stamps the refresh with local clock time, for example 14:05:09, using a fresh formatter on
    // each call.
    writeTitle(timeValue, SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date()))
    // Loading is reset only when results are applied; for a replaced session, expireSession has
    // already reset it.
    writeLoading(loadingValue, false)
}
