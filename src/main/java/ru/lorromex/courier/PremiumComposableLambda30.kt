/*
 * Captures the arguments of premiumContent together with its two flag integers, so the composable
 * can be invoked again later with a new Composer and changed mask.
 */
package ru.lorromex.courier

import androidx.compose.runtime.Composer

internal class PremiumComposableLambda30(private val items: List<ServerOrderDto>, private val expanded: Boolean, private val loading: Boolean, private val title: String, private val onTitleClick: (String) -> Unit, private val subtitle: String, private val onSubtitleClick: (String) -> Unit, private val badge: Int?, private val onSelect: (ServerOrderDto) -> Unit, private val onRefresh: () -> Unit, private val onPrice: (ServerOrderDto) -> Unit, private val onAction: (ServerOrderDto, String) -> Unit, private val changedFlags: Int, private val defaultFlags: Int):
    Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        // changedFlags and defaultFlags are passed on exactly as captured at construction; only p1
        // and p2 come from the caller.
        ru.lorromex.courier.premiumContent(items, expanded, loading, title, onTitleClick, subtitle, onSubtitleClick, badge, onSelect, onRefresh, onPrice, onAction, changedFlags, defaultFlags, p1, p2)
    }
}
