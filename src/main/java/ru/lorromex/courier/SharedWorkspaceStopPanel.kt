/*
 * Shows a notice that location sharing is still running, with a button that stops it through
 * SharedLocationControl without needing a login.
 */
package ru.lorromex.courier

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import ru.lorromex.ui.PremiumTextButton

@Composable
internal fun ColumnScope.workspaceStopPanel(context: Context) {
    Text("Передача координат включена", color = SWhite, fontWeight = FontWeight.Bold)
    Text("Сеанс координат продолжает работать. Его можно остановить без входа.", color = SMuted, fontSize = 12.sp)
    // The composable's context is passed straight to stop, so this works even when there is no
    // session.
    PremiumTextButton(onClick = { SharedLocationControl.stop(context) }) {
        Text("Остановить")
    }
}
