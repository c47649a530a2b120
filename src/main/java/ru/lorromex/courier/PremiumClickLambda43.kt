/*
 * Zero-argument callback that forwards five shared states to premiumAction; they are held by
 * reference, so its writes reach every other reader of them.
 */
package ru.lorromex.courier

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class PremiumClickLambda43(private val token: MutableState<String?>, private val tab: MutableState<PremiumTab>, private val selectedOrder: MutableState<ServerOrderDto?>, private val version: MutableIntState, private val status: MutableState<String>):
    Function0<Unit> {
    override fun invoke() {
        ru.lorromex.courier.premiumAction(token, tab, selectedOrder, version, status)
    }
}
