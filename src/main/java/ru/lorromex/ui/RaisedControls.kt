/*
 * Builds a raised panel look for Compose controls and wraps Material buttons in it, with a short
 * haptic pulse on every click. The modifier works out the fill colours, gloss strength and shadow
 * depth from the enabled, primary, active and pressed flags, then paints these layers behind the
 * content. RaiseButton-style composables pass their own pressed state back into the modifier, so
 * the panel sinks while the finger is down. The text and icon variants reuse the same haptic
 * wrapper and panel but never pass pressed, so they keep the resting depth.
 */
package ru.lorromex.ui

import android.view.HapticFeedbackConstants
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonColors
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp

/**
 * Фактурная приподнятость панели:
 *  • вертикальная градиентная заливка по состоянию (выключена / основная / активная / обычная);
 *  • глянец в верхней части и диагональный блик;
 *  • светлая окантовка кромки и тень по форме [shape].
 *
 * Когда управление НАЖАТО — поверхность смещается вниз, тень и блик ослабевают.
 */
fun Modifier.raisedPanel(
    active: Boolean = false,
    primary: Boolean = false,
    enabled: Boolean = true,
    pressed: Boolean = false,
    shape: Shape = RoundedCornerShape(14.dp)
): Modifier {
    // Цветовой луч: светлее сверху → темнее снизу.
    val gradientColors = when {
        // The branches are checked in order, so disabled wins over primary and active, and primary
        // wins over active; only the disabled fill has two stops, the rest have three.
        !enabled -> listOf(Color(0xFF252D39), Color(0xFF19212C))
        primary -> listOf(Color(0xFFFC315D), Color(0xFFDF123F), Color(0xFFAD0B32))
        active -> listOf(Color(0xFF593146), Color(0xFF382332), Color(0xFF231D2A))
        else -> listOf(Color(0xFF283748), Color(0xFF192635), Color(0xFF111C29))
    }
    // Насколько «бумага» приподнята: выше → сильнее блик.
    val lift = when {
        // Lift is the gloss alpha at the top edge. At rest, 0.22 fades to 0.132 at 12% of the
        // height and 0.0308 at 48%, and is clear from 52% down; the diagonal sheen peaks at 0.22 ×
        // 0.32 = 0.0704.
        !enabled -> 0.025f
        pressed -> 0.10f
        else -> 0.22f
    }
    // При нажатии панель сдвигается на 2 dp вниз, а тень опускается до 2 dp.
    val elev = if (!enabled) 0.dp else if (pressed) 2.dp else 7.dp
    // Offset comes before shadow, so the shadow and all painted layers move down together; offset
    // does not change the layout size, so neighbouring items stay in place.
    val rest = this
        .offset(y = if (pressed) 2.dp else 0.dp)
        .shadow(elevation = elev, shape = shape, clip = false)
    // Фактура рисуется по контуру формы без обрезки, поэтому тень не затрагивается.
    return rest
        .drawWithCache {
            // The outline and brushes are built in the cache block and rebuilt only when the size
            // or the captured flags change, not on every frame.
            val outline = shape.createOutline(size, layoutDirection, this)

            // 1) цветовой луч — основная заливка
            val ray = Brush.verticalGradient(gradientColors)

            // 2) глянец: сияние сверху с затуханием к середине
            val gloss = Brush.verticalGradient(
                0.0f to Color.White.copy(alpha = lift),
                0.12f to Color.White.copy(alpha = lift * 0.6f),
                0.48f to Color.White.copy(alpha = lift * 0.14f),
                0.52f to Color.Transparent,
                1.0f to Color.Transparent
            )

            // 3) диагональный блик
            val sheen = Brush.linearGradient(
                colors = listOf(
                    Color.Transparent,
                    Color.White.copy(alpha = lift * 0.32f),
                    Color.Transparent
                ),
                start = Offset.Zero,
                end = Offset(size.width, size.height * 0.7f)
            )

            // 4) кромка: сверху светлее, снизу едва заметна
            val border = Brush.verticalGradient(
                listOf(
                    Color.White.copy(alpha = if (enabled) 0.52f else 0.12f),
                    Color.White.copy(alpha = if (enabled) 0.16f else 0.07f),
                    Color.White.copy(alpha = 0.04f)
                )
            )

            // The layer order matters: fill first, then gloss and sheen over it, then the edge
            // stroke on top. Drawing behind means the button's own content is painted over all of
            // it. The 1 dp stroke is centred on the outline, so half of it falls outside the
            // shape.
            onDrawBehind {
                drawOutline(outline, ray)
                drawOutline(outline, gloss)
                drawOutline(outline, sheen)
                drawOutline(outline, border, style = Stroke(width = 1.dp.toPx()))
            }
        }
}

/** [Button] с фактурой [raisedPanel]. */
@Composable
fun RaisedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = RoundedCornerShape(14.dp),
    primary: Boolean = true,
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    content: @Composable RowScope.() -> Unit
) {
    // The view is kept so the click wrapper can trigger haptic feedback on it.
    val view = LocalView.current
    // Состояние нажатия управляет вдавливанием и бликом панели.
    val interactionSource = remember { MutableInteractionSource() }
    // The same interaction source is handed to Button below. Every press change recomposes this
    // function and feeds the new value into raisedPanel.
    val pressed by interactionSource.collectIsPressedAsState()
    // The container is transparent and all elevations are zero, so only the panel's fill and
    // shadow show; a Material container or shadow would cover or double them.
    Button(
        onClick = remember(view, onClick) {
            {
                // Короткая вибрация подтверждения при нажатии.
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                // Haptic feedback fires first and the caller's action runs after it. The wrapper
                // is remembered by view and onClick, so a caller that passes a new lambda on each
                // recomposition gets a new wrapper each time.
                onClick()
            }
        },
        modifier = modifier.raisedPanel(primary = primary, enabled = enabled, pressed = pressed, shape = shape),
        enabled = enabled,
        shape = shape,
        colors = ButtonDefaults.buttonColors(
            containerColor = androidx.compose.ui.graphics.Color.Transparent,
            contentColor = androidx.compose.ui.graphics.Color.White,
            disabledContainerColor = androidx.compose.ui.graphics.Color.Transparent,
            disabledContentColor = androidx.compose.ui.graphics.Color(0xFF8794A4)
        ),
        // Вся «приподнятость» собрана в raisedPanel (тень + глянец),
        // поэтому у самой Material-кнопки тени нет.
        elevation = ButtonDefaults.buttonElevation(0.dp, 0.dp, 0.dp, 0.dp, 0.dp),
        contentPadding = contentPadding,
        interactionSource = interactionSource,
        content = content
    )
}

/** ВТОРИЧНОЕ действие: [RaisedButton] без основной заливки. */
@Composable
fun RaisedOutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = RoundedCornerShape(14.dp),
    content: @Composable RowScope.() -> Unit
) = RaisedButton(onClick, modifier, enabled, shape = shape, primary = false, content = content)

/**
 * Обёртка над колбэком клика: каждый клик сопровождается КОРОТКОЙ вибрацией
 * подтверждения, после неё отрабатывает исходное действие.
 */
@Composable
fun rememberHapticClick(action: () -> Unit): () -> Unit {
    // Тот же короткий паттерн подтверждения, что и в RaisedButton.
    val view = LocalView.current
    // Keyed on view and action; a new action instance gives a new wrapper, and the same instance
    // gives back the same one.
    return remember(view, action) {
        {
            // This is the same VIRTUAL_KEY pulse that RaisedButton uses, so all of these controls
            // feel the same.
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            action()
        }
    }
}

/** [TextButton] с хаптиком клика и фактурой [raisedPanel] под ним. */
@Composable
fun PremiumTextButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ButtonColors = ButtonDefaults.textButtonColors(),
    contentPadding: PaddingValues = ButtonDefaults.TextButtonContentPadding,
    content: @Composable RowScope.() -> Unit
) {
    // The panel shape is fixed at 12 dp and is not tied to the TextButton's own shape, which stays
    // at its default. Pressed is not passed, so the panel never sinks or dims on touch.
    TextButton(
        onClick = rememberHapticClick(onClick),
        // Фактура бумаги под кнопкой со скруглением 12 dp.
        modifier = modifier.raisedPanel(enabled = enabled, shape = RoundedCornerShape(12.dp)),
        enabled = enabled,
        colors = colors,
        contentPadding = contentPadding,
        content = content
    )
}

/** [IconButton] с хаптиком клика и фактурой «бумаги» под ним (зеркало [PremiumTextButton]). */
@Composable
fun PremiumIconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: IconButtonColors = IconButtonDefaults.iconButtonColors(),
    content: @Composable () -> Unit
) {
    // The panel uses the modifier's default 14 dp shape. As with the text variant, there is no
    // pressed state, so only enabled changes how it looks.
    IconButton(
        onClick = rememberHapticClick(onClick),
        modifier = modifier.raisedPanel(enabled = enabled),
        enabled = enabled,
        colors = colors,
        content = content
    )
}
