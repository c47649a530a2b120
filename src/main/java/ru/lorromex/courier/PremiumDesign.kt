/*
 * The demonstration's dark palette and small building blocks: labels, titles, filter pills, the
 * raised button, the input field, trip steps, the copy action and the order event timeline. The
 * colours match the workspace palette (SRed, SWhite, SMuted, SPanel, SStroke, SGreen).
 */
package ru.lorromex.courier

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.lorromex.ui.RaisedButton

object PremiumColors {
    val Text = Color(0xFFF6F8FD)
    val TextMuted = Color(0xFF91A1B2)
}

internal val PWhite = PremiumColors.Text
internal val PMuted = PremiumColors.TextMuted
internal val PRed = Color(0xFFF20D38)
internal val PRedLight = Color(0xFFFF5C76)
internal val PStroke = Color(0xFF2B3B4B)
internal val PGreen = Color(0xFF69DCA5)
internal val PPanel = Color(0xFF101824)

// The amber of the demonstration bar in ProductionRoot.
internal val Accent = Color(0xFFFFCE78)

@Composable
fun MiniLabel(text: String) =
    Text(text, color = PMuted, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)

@Composable
fun SectionTitle(title: String, subtitle: String) = Column {
    Text(title, color = PWhite, fontSize = 27.sp, fontWeight = FontWeight.Black)
    Spacer(Modifier.height(4.dp))
    Text(subtitle, color = PMuted, fontSize = 12.sp)
}

@Composable
fun FilterPill(text: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) = Box(
    modifier
        .height(38.dp)
        .clip(RoundedCornerShape(12.dp))
        .background(if (selected) Color(0xFF391824) else PPanel)
        .border(1.dp, if (selected) PRed else PStroke, RoundedCornerShape(12.dp))
        .selectable(selected = selected, onClick = onClick),
    contentAlignment = Alignment.Center
) {
    Text(text, color = if (selected) PWhite else PMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
}

/**
 * One button for all callers: it is raised in the red primary fill when filled or highlighted is
 * set or outlined is cleared, and in the plain panel otherwise.
 */
@Composable
fun PremiumButton(
    text: String,
    modifier: Modifier = Modifier,
    icon: ImageVector,
    filled: Boolean = false,
    outlined: Boolean = true,
    highlighted: Boolean = false,
    onClick: () -> Unit
) = RaisedButton(
    onClick,
    modifier.height(48.dp),
    primary = filled || highlighted || !outlined,
    contentPadding = PaddingValues(horizontal = 10.dp)
) {
    Icon(icon, null, Modifier.size(18.dp))
    Spacer(Modifier.width(7.dp))
    Text(text, fontSize = 12.sp, fontWeight = FontWeight.Black, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

// numeric asks for the number keyboard (the price field).
@Composable
fun PremiumInput(label: String, value: String, onValueChange: (String) -> Unit, icon: ImageVector, numeric: Boolean = false) =
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        label = { Text(label, fontSize = 12.sp) },
        leadingIcon = { Icon(icon, null, tint = PMuted) },
        keyboardOptions = KeyboardOptions(keyboardType = if (numeric) KeyboardType.Number else KeyboardType.Text),
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = PWhite,
            unfocusedTextColor = PWhite,
            focusedContainerColor = PPanel,
            unfocusedContainerColor = PPanel,
            cursorColor = PRed,
            focusedBorderColor = PRed,
            unfocusedBorderColor = PStroke,
            focusedLabelColor = PRed,
            unfocusedLabelColor = PMuted
        )
    )

@Composable
fun PremiumTripStep(num: String, title: String, body: String, completed: Boolean, current: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(34.dp)
                .background(if (completed) Color(0xFF143C2D) else if (current) Color(0xFF391824) else PPanel, CircleShape)
                .border(1.dp, if (current) PRed else PStroke, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            if (completed) Icon(Icons.Outlined.Check, null, Modifier.size(18.dp), tint = PGreen)
            else Text(num, color = if (current) PRedLight else PMuted, fontSize = 11.sp, fontWeight = FontWeight.Black)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = if (completed || current) PWhite else PMuted, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(body, color = PMuted, fontSize = 11.sp)
        }
    }
}

// Puts the address on the clipboard.
@Composable
fun CopyAddressAction(address: String) {
    val clipboard = LocalClipboardManager.current
    Row(
        Modifier.padding(top = 6.dp).clickable { clipboard.setText(AnnotatedString(address)) }.padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Outlined.ContentCopy, null, Modifier.size(16.dp), tint = PMuted)
        Spacer(Modifier.width(7.dp))
        Text("СКОПИРОВАТЬ АДРЕС", color = PMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}

// The order's events with their titles and times, oldest first unless newestFirst is set.
@Composable
fun OrderEventTimeline(events: List<OrderEvent>, newestFirst: Boolean) {
    MiniLabel("ИСТОРИЯ ЗАКАЗА")
    Spacer(Modifier.height(8.dp))
    if (events.isEmpty()) Text("Событий пока нет", color = PMuted, fontSize = 12.sp)
    (if (newestFirst) events.asReversed() else events).forEach { event ->
        Row(Modifier.padding(vertical = 5.dp)) {
            Box(Modifier.padding(top = 5.dp).size(8.dp).background(if (event.kind == "completed") PGreen else PRedLight, CircleShape))
            Spacer(Modifier.width(10.dp))
            Column {
                Text(orderEventTitle(event.kind), color = PWhite, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Text(formatOrderEventTime(event.at), color = PMuted, fontSize = 11.sp)
            }
        }
    }
}
