/*
 * Runs MainActivity under the Compose rule and enters demonstration mode from the work screen's
 * menu. The list starts with four training orders. The tests search, filter, create and deliver
 * orders and send routes to outside navigators. Each step is checked through visible texts,
 * started intents or the clipboard.
 */
package ru.lorromex.courier

import android.content.ClipboardManager
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The demonstration screens over the training orders, entered from the work screen's menu. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class DemoTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun enter() {
        // The clock is advanced past the splash only while the work screen is not yet shown. A
        // second entry in the same test therefore does not move it again.
        if (compose.onAllNodesWithText("Рабочие заявки").fetchSemanticsNodes().isEmpty()) compose.mainClock.advanceTimeBy(1_100)
        compose.onNodeWithContentDescription("Меню").performClick()
        compose.onNodeWithText("Режим демонстрации").assertExists()
        compose.click("ВКЛЮЧИТЬ")
        compose.waitForText("ДЕМОНСТРАЦИЯ")
    }

    @Test
    fun splashWorkScreenAndDemonstrationInAndOut() {
        // The splash text is present before the clock moves.
        compose.onNodeWithText("ПОЕДЕТ").assertExists()
        compose.mainClock.advanceTimeBy(1_100)
        compose.waitForText("Рабочие заявки")
        enter()
        compose.waitForText("Учебная смена")
        // Leaving demonstration by this button returns to the work screen, and so does the system
        // back press below.
        compose.click("В работу")
        compose.waitForText("Рабочие заявки")
        enter()
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForText("Рабочие заявки")
    }

    @Test
    fun searchAndFiltersNarrowTheList() {
        enter()
        compose.click("Заявки")
        compose.waitForText("ЗАЯВОК: 4")
        // Searching "пр." narrows 4 orders to 2. "Новые" leaves 1, which is №3, and "Запчасти"
        // leaves 0, so the filters add to the search.
        compose.type("Поиск по номеру, водителю, таймкоду", "пр.")
        compose.waitForText("ЗАЯВОК: 2")
        compose.click("Новые")
        compose.waitForText("ЗАЯВОК: 1")
        compose.onNodeWithText("Заказ №3").assertExists()
        compose.click("Запчасти")
        compose.waitForText("ЗАЯВОК: 0")
    }

    @Test
    fun createdOrderGetsTheNextId() {
        enter()
        compose.click("Заявки")
        compose.click("+ НОВАЯ ЗАЯВКА")
        compose.type("Адрес отправления", "ул. Мира, 1")
        compose.type("Адрес назначения", "ул. Мира, 9")
        compose.click("СОЗДАТЬ ЗАЯВКУ")
        // Without an amount, creation is refused with this message.
        compose.waitForText("Укажи оба адреса и сумму")
        compose.type("Сумма в рублях", "1 200 ₽")
        // "1 200 ₽" typed into the amount field is kept as 1200, digits only.
        compose.onNodeWithText("1200").assertExists()
        compose.click("СОЗДАТЬ ЗАЯВКУ")
        // The new order gets id 5, after the four training orders, and shows its amount with the
        // ruble sign.
        compose.waitForText("ЗАЯВОК: 5")
        compose.waitForText("Заказ №5")
        compose.onNodeWithText("1200 ₽").assertExists()
    }

    @Test
    fun courierTakesCollectsAndDeliversAnOrder() {
        enter()
        compose.click("Заявки")
        compose.click("ВЗЯТЬ ЗАКАЗ")
        compose.waitForText("Заказ №4 • В работе")
        compose.click("ПОДТВЕРДИТЬ ПОЛУЧЕНИЕ")
        compose.click("ПОДТВЕРДИТЬ ДОСТАВКУ")
        compose.waitForText("Заказ №4 • Готово")
        // Each step leaves its own line in the order's history.
        listOf("Заказ принят курьером", "Получение или погрузка подтверждены", "Заказ завершён").forEach { compose.waitForText(it) }
        compose.click("Доход")
        compose.waitForText("2400 ₽")
        compose.waitForText("+900 ₽")
    }

    @Test
    fun routeOpensANavigatorAndAddressIsCopied() {
        val app = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
        val query = Uri.encode("пр. Ленина, 30, Томск")
        enter()
        compose.click("МАРШРУТ")
        // The route button opens the yandexnavi search URI with the address plus ", Томск",
        // encoded as one query.
        assertEquals("yandexnavi://map_search?text=$query", app.nextStartedActivity.dataString)
        compose.click("СКОПИРОВАТЬ АДРЕС")
        // The copied address leaves out the city.
        assertEquals("пр. Ленина, 30", compose.activity.getSystemService(ClipboardManager::class.java).primaryClip?.getItemAt(0)?.text)
        compose.click("ПОЕЗДКА")
        // The 2GIS button opens a geo: URI with the same query.
        compose.click("АДРЕС · 2ГИС")
        assertEquals("geo:0,0?q=$query", app.nextStartedActivity.dataString)
    }
}
