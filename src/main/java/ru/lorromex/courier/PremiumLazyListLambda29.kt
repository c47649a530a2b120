/*
 * Adapts a fixed set of order-list arguments into a LazyListScope receiver function. A lazy list
 * builder can call it, and premiumLazyContent then fills the list with the captured values.
 */
package ru.lorromex.courier

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

internal class PremiumLazyListLambda29(private val items: List<ServerOrderDto>, private val expanded: Boolean, private val state: MutableState<Boolean>, private val title: String, private val onTitleClick: (String) -> Unit, private val subtitle: String, private val onSubtitleClick: (String) -> Unit, private val onDismiss: () -> Unit, private val showBadge: Boolean, private val badgeCount: Int?, private val enabled: Boolean, private val onFirstAction: (ServerOrderDto) -> Unit, private val onSecondAction: (ServerOrderDto) -> Unit, private val onAction: (ServerOrderDto, String) -> Unit):
    Function1<LazyListScope, Unit> {
    override fun invoke(p1: LazyListScope) {
        // The scope arrives last, after every captured value, in the same order as the constructor
        // fields.
        ru.lorromex.courier.premiumLazyContent(items, expanded, state, title, onTitleClick, subtitle, onSubtitleClick, onDismiss, showBadge, badgeCount, enabled, onFirstAction, onSecondAction, onAction, p1)
    }
}
