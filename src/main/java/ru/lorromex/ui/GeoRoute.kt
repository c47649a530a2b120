/*
 * Draws the route between two addresses as a plain line in a small box, without map tiles. The
 * route is asked once per pair of addresses; a failed or empty answer shows a line instead.
 */
package ru.lorromex.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.cos
import ru.lorromex.courier.ArrivalPoint

private val RouteRed = Color(0xFFF20D38)
private val RouteWhite = Color(0xFFF6F8FD)
private val RouteMuted = Color(0xFF91A1B2)

@Composable
fun GeoRoute(from: String, to: String, route: suspend (String, String) -> List<ArrivalPoint>) {
    val currentRoute by rememberUpdatedState(route)
    // null while the request runs; an empty list when the route could not be built.
    val points by produceState<List<ArrivalPoint>?>(null, from, to) {
        value = try {
            currentRoute(from, to)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            emptyList()
        }
    }
    Spacer(Modifier.height(10.dp))
    val list = points
    when {
        list == null -> Text("Строим маршрут…", color = RouteMuted, fontSize = 12.sp)
        list.isEmpty() -> Text("Маршрут не построен", color = RouteRed, fontSize = 12.sp)
        else -> Canvas(
            Modifier.fillMaxWidth().height(140.dp)
                .border(1.dp, RouteMuted.copy(alpha = 0.35f), RoundedCornerShape(12.dp))
        ) {
            // Longitude is shrunk by the cosine of the latitude, so the shape keeps its proportions.
            val k = cos(Math.toRadians(list.map { it.latitude }.average()))
            val xs = list.map { it.longitude * k }
            val ys = list.map { it.latitude }
            val pad = 14.dp.toPx()
            val spanX = xs.max() - xs.min()
            val spanY = ys.max() - ys.min()
            val scale = minOf((size.width - 2 * pad) / maxOf(spanX, 1e-9), (size.height - 2 * pad) / maxOf(spanY, 1e-9))
            val left = (size.width - spanX * scale) / 2
            val top = (size.height - spanY * scale) / 2
            val at = { i: Int -> Offset((left + (xs[i] - xs.min()) * scale).toFloat(), (top + (ys.max() - ys[i]) * scale).toFloat()) }
            val path = Path()
            list.indices.forEach { i -> if (i == 0) path.moveTo(at(i).x, at(i).y) else path.lineTo(at(i).x, at(i).y) }
            drawPath(path, RouteRed, style = Stroke(3.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
            drawCircle(RouteWhite, 5.dp.toPx(), at(0))
            drawCircle(RouteRed, 5.dp.toPx(), at(list.lastIndex))
        }
    }
}
