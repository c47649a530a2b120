/*
 * Checks the route box on an order assigned to a courier. After login the order shows, the route
 * request finishes, and the box sits between the destination and the price. Then GeoRoute on its
 * own, given a blank start address, must show the failure text.
 */
package ru.lorromex.courier

import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.lorromex.ui.GeoRoute

/** The route on a courier's assigned order, asked from the stub's routing stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class RouteTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun assignedOrderDrawsRouteAndFailureIsSaid() {
        val login = Stub.newCourier()
        val session = Stub.login(login)
        // The order is assigned to this courier, so it appears after login.
        val order = Stub.newOrder(to = "ул. Маршрутная, 7", kopecks = 77_700, courierId = session.person.id)
        compose.logIn(login)
        compose.waitForText("ЗАКАЗ №${order.id}")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Строим маршрут…").fetchSemanticsNodes().isEmpty() }
        // GeoRoute puts a 10 dp spacer and a 140 dp canvas here. A gap above 140 dp therefore
        // means the drawn box and not a status text.
        val gap = compose.onNodeWithText(amountText(order.customerKopecks)).getUnclippedBoundsInRoot().top -
            compose.onNodeWithText(order.destination).getUnclippedBoundsInRoot().bottom
        assertTrue("route box between the address and the price", gap > 140.dp)
        // The stub refuses a blank address, which the order form never sends.
        compose.activity.setContent { GeoRoute("", order.destination) { from, to -> session.route(from, to) } }
        compose.waitForText("Маршрут не построен")
    }
}
