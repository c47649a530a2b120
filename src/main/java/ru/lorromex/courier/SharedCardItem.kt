/*
 * Renders one muted placeholder card inside a lazy list and picks its text from two pieces of
 * shared sync state.
 */
package ru.lorromex.courier

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

// Shown in place of the order list while it is loading, failed to load or is empty.
@Composable
internal fun LazyItemScope.EmptyOrdersItem(
    lastSyncState: MutableState<String>,
    syncProblemState: MutableState<Boolean>,
) {
    SharedCard {
        Text(
            if (lastSyncState.value.isEmpty()) {
                // An empty last-sync value is taken to mean no sync has finished yet, so the
                // problem flag chooses between the failure and loading texts. Any other value
                // means a sync finished and found no orders.
                if (syncProblemState.value) "Не удалось загрузить заявки" else "Загружаем заявки…"
            } else {
                "Нет доступных заявок"
            },
            color = SMuted,
            fontSize = 13.sp,
        )
    }
}
