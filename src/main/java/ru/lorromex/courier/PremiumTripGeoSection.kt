/*
 * Renders a GPS background-arrival section inside a parent column: a header row with an icon and
 * an on/off label, then a status or hint line, a toggle button and a fixed footnote. Every branch
 * depends on geoEnabled alone. The function keeps no state and only forwards button taps to
 * onToggleGeo, so the caller must flip geoEnabled for the view to change.
 */
package ru.lorromex.courier

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.MyLocation
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The ColumnScope receiver places the children in the caller's column and makes weight available
 * to the header's text column.
 */
@Composable
fun ColumnScope.PremiumTripGeoSection(
    geoEnabled: Boolean,
    geoStatus: String,
    onToggleGeo: () -> Unit
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier
                .size(43.dp)
                .background(if (geoEnabled) Color(0xFF143C2D) else Color(0xFF391824), RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Outlined.MyLocation,
                contentDescription = null,
                tint = if (geoEnabled) PGreen else PRedLight,
                modifier = Modifier.size(23.dp)
            )
        }
        Spacer(Modifier.width(11.dp))
        // weight(1f) gives the text column all the row width left after the 43dp tile and the 11dp
        // spacer.
        Column(Modifier.weight(1f)) {
            Text("Фоновое автоприбытие по GPS", fontSize = 15.sp, fontWeight = FontWeight.Black, color = PWhite)
            Text(
                if (geoEnabled) "ВКЛЮЧЕНО" else "ВЫКЛЮЧЕНО",
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                color = if (geoEnabled) PGreen else PMuted,
                letterSpacing = 1.sp
            )
        }
    }

    Spacer(Modifier.height(10.dp))
    // geoStatus is shown only while enabled; when off, a fixed hint replaces it, so status text
    // passed in that state is never displayed.
    Text(
        if (geoEnabled) geoStatus else "При включении появится уведомление с кнопкой остановки. GPS сможет работать при открытом навигаторе и заблокированном экране.",
        fontSize = 12.sp,
        color = PMuted
    )
    Spacer(Modifier.height(12.dp))
    // highlighted follows geoEnabled, so the button is emphasised only in its stop state.
    PremiumButton(
        if (geoEnabled) "ОСТАНОВИТЬ GPS" else "ВКЛЮЧИТЬ GPS В ФОНЕ",
        Modifier.fillMaxWidth(),
        Icons.Outlined.LocationOn,
        highlighted = geoEnabled,
        onClick = onToggleGeo
    )
    Spacer(Modifier.height(9.dp))
    // This footnote is the same in both states.
    Text(
        "Отслеживание начинается из открытого приложения и работает в фоне с уведомлением. Android может остановить службу. GPS фиксирует прибытие, но не передачу груза.",
        fontSize = 10.sp,
        color = PMuted
    )
}
