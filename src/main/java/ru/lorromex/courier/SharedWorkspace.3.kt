/*
 * Shared dark-styled Compose building blocks: a palette, a full-width card column, a single-line
 * outlined text field and a fixed-height action button built on RaisedButton. The palette colours
 * feed all three, so changing one colour restyles every place that uses it. Only SharedCard and
 * the internal colours can be used from other files; the field and the button are private to this
 * file.
 */
package ru.lorromex.courier

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.lorromex.ui.RaisedButton

/*
 * Shared workspace building blocks: a card container, a labelled text field
 * and an action button.
 */

internal val SRed = Color(0xFFF20D38)

/**
 * Text colour of the field whether focused or not.
 */
internal val SWhite = Color(0xFFF6F8FD)

/**
 * Label colour while the field is unfocused.
 */
internal val SMuted = Color(0xFF91A1B2)

private val SPanel = Color(0xFF101824)

/**
 * Used for both the card border and the unfocused field border, so the two outlines match.
 */
private val SStroke = Color(0xFF2B3B4B)

/**
 * Background and border share the same 19dp corner shape, so the border traces the gradient's
 * edge. Padding comes after them in the modifier chain, so the 16dp sits inside the border.
 * Children are laid out vertically by the Column.
 */
@Composable
internal fun SharedCard(content: @Composable ColumnScope.() -> Unit) = Column(
    modifier = Modifier.fillMaxWidth()
        .background(
            Brush.verticalGradient(listOf(Color(0xFF172333), SPanel)),
            RoundedCornerShape(19.dp)
        )
        .border(1.dp, SStroke, RoundedCornerShape(19.dp))
        .padding(16.dp),
    content = content
)

/**
 * The decimal flag changes only the keyboard type; typed text still reaches onValueChange
 * unfiltered. The password flag masks only what is shown, not the value.
 */
@Composable
private fun SharedField(
    title: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String = "",
    password: Boolean = false,
    decimal: Boolean = false
) = OutlinedTextField(
    modifier = Modifier.fillMaxWidth(),
    value = value,
    onValueChange = onValueChange,
    singleLine = true,
    visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
    keyboardOptions = KeyboardOptions(keyboardType = if (decimal) KeyboardType.Decimal else KeyboardType.Text),
    label = { Text(title, fontSize = 12.sp) },
    placeholder = {
        if (!placeholder.isBlank()) {
            // With the default empty placeholder, or a blank one, no placeholder text is drawn.
            Text(placeholder, fontSize = 12.sp)
        }
    },
    shape = RoundedCornerShape(12.dp),
    colors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = SWhite,
        unfocusedTextColor = SWhite,
        cursorColor = SRed,
        focusedBorderColor = SRed,
        unfocusedBorderColor = SStroke,
        focusedLabelColor = SRed,
        unfocusedLabelColor = SMuted
    )
)

/**
 * The caller's modifier is kept and a 46dp height is added to it. busy turns into enabled = false,
 * and outlined turns into filled = false.
 */
@Composable
private fun SharedActionButton(
    label: String,
    modifier: Modifier = Modifier,
    outlined: Boolean = false,
    busy: Boolean = false,
    icon: ImageVector? = null,
    onClick: () -> Unit
) = RaisedButton(
    onClick = onClick,
    modifier = modifier.height(46.dp),
    enabled = !busy,
    shape = RoundedCornerShape(12.dp),
    filled = !outlined,
    contentPadding = PaddingValues(horizontal = 9.dp)
) {
    // Without an icon the spacer is skipped too, so the label is not shifted.
    if (icon != null) {
        // A null content description marks the icon as decorative; the label carries the meaning.
        Icon(icon, null, Modifier.size(17.dp))
        Spacer(Modifier.width(6.dp))
    }
    // A single line keeps the label within the fixed 46dp height.
    Text(label, fontSize = 11.sp, fontWeight = FontWeight.Black, maxLines = 1)
}
