/*
 * Provides two small Compose pieces for courier forms: a coloured status line and a dropdown that
 * picks a courier by id. CourierChoice keeps only its open/closed flag itself. The selected id
 * belongs to the caller, which gets each change through onChange and must pass the new value back
 * in for the button label to change.
 */
package ru.lorromex.courier

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.lorromex.ui.RaisedOutlinedButton

// Colours used by the shared message label and the courier selection dropdown.
private val SWhite = Color(0xFFF6F8FD)
private val SRed = Color(0xFFF20D38)
private val SGreen = Color(0xFF69DCA5)

@Composable
private fun SharedMessage(text: String, isError: Boolean) {
    // Leaves a fixed 8dp gap above the message text.
    Spacer(Modifier.height(8.dp))
    // Errors use a pink literal colour, and success uses SGreen.
    val color = if (isError) Color(0xFFFF8496) else SGreen
    Text(text = text, color = color, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 4.dp))
}

@Composable
private fun CourierChoice(
    couriers: List<SharedCourier>,
    value: Int?,
    onChange: (Int?) -> Unit,
    allowEmpty: Boolean = true,
) {
    var open by remember { mutableStateOf(false) }
    // A null id, or an id not in the list, matches nothing, so the button shows the placeholder
    // label instead.
    val selected = couriers.firstOrNull { it.id == value }
    Box {
        RaisedOutlinedButton(
            onClick = { open = true },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(11.dp),
        ) {
            // With allowEmpty the placeholder reads as "no assignment"; without it, it prompts the
            // user to choose a courier.
            Text(selected?.name ?: if (allowEmpty) "Без назначения" else "Выбери курьера", color = SWhite, fontSize = 12.sp)
            Spacer(Modifier.weight(1f))
            Icon(Icons.Outlined.ArrowDropDown, contentDescription = null, tint = SRed)
        }
        // Dismissing the menu only closes it and never calls onChange.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // The null entry exists only when allowEmpty is true, so with allowEmpty false a menu
            // click never reports null.
            if (allowEmpty) {
                DropdownMenuItem(
                    text = { Text("Без назначения") },
                    onClick = { open = false; onChange(null) },
                )
            }
            // Inactive couriers are left out of the menu. An inactive courier who is already
            // selected still shows as the label, because the lookup above searches the full list.
            couriers.filter { it.active }.forEach { courier ->
                DropdownMenuItem(
                    text = { Text(courier.name) },
                    onClick = { open = false; onChange(courier.id) },
                )
            }
        }
    }
}
