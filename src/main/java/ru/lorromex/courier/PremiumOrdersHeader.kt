/*
 * Builds the header at the top of the orders list as a Compose column: a title, two rows of filter
 * pills, a search field and a counter row. The header holds no state of its own. Filter choices go
 * to the caller through onServiceFilter and onFilter, and the next header shows them when it is
 * built with the new values. The search text is the one exception: it is written straight into the
 * shared searchState. The counter shows the size of the visible list, and the admin flag and
 * online state decide the title and the action at the right of the counter row.
 */
package ru.lorromex.courier

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.lorromex.ui.PremiumTextButton

// Header item of the orders list: title, service and status filters, search field and order counter.
internal fun PremiumOrdersHeader(
    admin: Boolean,
    searchState: MutableState<String>,
    serviceFilter: String,
    onServiceFilter: (String) -> Unit,
    filter: String,
    onFilter: (String) -> Unit,
    visible: List<PremiumOrder>,
    onCreate: () -> Unit,
    online: Boolean
): @Composable LazyItemScope.() -> Unit = {
    Column {
        SectionTitle("Заказы", if (admin) "Управление доставками" else "Твои задачи и доступные заявки")
        Spacer(Modifier.height(18.dp))

        MiniLabel("НАПРАВЛЕНИЕ")
        Spacer(Modifier.height(9.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
            // Each pair is a filter key and a shorter label. The pill is selected by comparing
            // serviceFilter with the key, and the key is what goes to onServiceFilter. For
            // example, tapping "Запчасти" sends "Доставка запчастей". Weight 1f gives each of
            // the two pills half the row.
            listOf("Все услуги" to "Все", "Доставка запчастей" to "Запчасти").forEach { (key, label) ->
                FilterPill(
                    text = label,
                    selected = serviceFilter == key,
                    modifier = Modifier.weight(1f)
                ) { onServiceFilter(key) }
            }
        }

        Spacer(Modifier.height(15.dp))
        MiniLabel("СТАТУС ЗАКАЗА")
        Spacer(Modifier.height(9.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
            // Here the shown text is also the filter value, so filter must hold exactly one of
            // these strings for a pill to look selected. Each of the four pills gets a quarter
            // of the row.
            listOf("Все", "Новые", "В работе", "Готово").forEach { option ->
                FilterPill(
                    text = option,
                    selected = filter == option,
                    modifier = Modifier.weight(1f)
                ) { onFilter(option) }
            }
        }

        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = searchState.value,
            onValueChange = { searchState.value = it },
            singleLine = true,
            placeholder = { Text("Поиск по номеру, водителю, таймкоду") },
            leadingIcon = { Icon(Icons.Default.Search, null, tint = PMuted) },
            trailingIcon = {
                if (searchState.value.isNotBlank()) {
                    IconButton(onClick = { searchState.value = "" }) {
                        Icon(Icons.Default.Close, null, tint = PMuted)
                    }
                }
            },
            shape = RoundedCornerShape(14.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = PWhite,
                unfocusedTextColor = PWhite,
                focusedContainerColor = PPanel,
                unfocusedContainerColor = PPanel,
                cursorColor = PRed,
                focusedBorderColor = PRed,
                unfocusedBorderColor = PStroke
            ),
            modifier = Modifier.fillMaxWidth()
        )

        Spacer(Modifier.height(15.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Counts only the list passed in. If filtering and search leave 3 orders, it shows
            // "ЗАЯВОК: 3".
            MiniLabel("ЗАЯВОК: ${visible.size}")
            // The weighted spacer takes the free width and pushes the button or notice to the
            // right edge.
            Spacer(Modifier.weight(1f))
            // Admins always get the create button. Other users see the shift notice only when
            // offline, and nothing there when online.
            if (admin) {
                PremiumTextButton(onCreate) { Text("+ НОВАЯ ЗАЯВКА") }
            } else if (!online) {
                Text("СМЕНА ВЫКЛЮЧЕНА", color = PMuted, fontSize = 10.sp)
            }
        }
        Spacer(Modifier.height(7.dp))
    }
}
