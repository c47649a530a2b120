package ru.lorromex.courier

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The work screen from the app's start, against the stub work server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class WorkScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun loginFailuresAndLogout() {
        val login = Stub.newCourier()
        compose.logIn(login, "wrong-password")
        compose.waitForText("Неверный логин или пароль")
        compose.type("HTTPS-адрес сервера", "")
        compose.click("ВОЙТИ")
        compose.waitForText("Не удалось подключиться к серверу")
        compose.logIn(login)
        compose.waitForText("КУРЬЕР • ОБЩАЯ БАЗА")
        compose.click("ВЫЙТИ")
        compose.waitForText("Подключение к рабочему серверу")
    }

    @Test
    fun courierTakesAnOrderToEarnings() {
        val login = Stub.newCourier()
        val order = Stub.newOrder(kopecks = 200_000, percent = 25, courierId = Stub.login(login).person.id)
        compose.logIn(login)
        compose.waitForText("ЗАКАЗ №${order.id}")
        compose.click("ПРИНЯТЬ ЗАКАЗ")
        compose.waitForText("ПОДТВЕРДИТЬ ПОЛУЧЕНИЕ")
        compose.click("ПОДТВЕРДИТЬ ПОЛУЧЕНИЕ")
        compose.waitForText("ЗАВЕРШИТЬ ПОЕЗДКУ")
        compose.click("ЗАВЕРШИТЬ ПОЕЗДКУ")
        compose.waitForText("Завершить поездку?")
        compose.click("ПОДТВЕРДИТЬ")
        compose.waitForText("ГОТОВО")
        compose.waitForText("Остаток: ${amountText(50_000)}")
    }

    @Test
    fun dispatcherCreatesAssignsAndCancels() {
        val courier = Stub.login(Stub.newCourier())
        compose.logIn("admin", "admin-password-1")
        compose.waitForText("ДИСПЕТЧЕР • ОБЩАЯ БАЗА")
        compose.waitForText("Обновлено в")  // the first load has filled the lists
        compose.click("Заявка")
        compose.type("Откуда", " ул")
        compose.type("Куда", "пр. Фрунзе, 5")
        compose.type("Стоимость, ₽", "1500")
        compose.type("Доля курьера, %", "150")
        compose.click("СОЗДАТЬ ЗАЯВКУ")
        compose.waitForText("Заполни оба адреса")
        compose.type("Откуда", "пр. Ленина, 40")
        compose.type("Доля курьера, %", "20")
        compose.click("СОЗДАТЬ ЗАЯВКУ")
        compose.waitForText("Серверный заказ создан и назначен")
        val created = runBlocking { SharedApi.orders(Stub.admin()).first() }
        assertEquals(listOf("пр. Ленина, 40", "пр. Фрунзе, 5", 150_000L, 30_000L), listOf(created.origin, created.destination, created.customerKopecks, created.courierKopecks))
        compose.click("Заявка")
        compose.click("Без назначения")
        compose.click(courier.person.name)
        compose.waitForText("Исполнитель назначен")
        compose.click("ОТМЕНИТЬ ЗАКАЗ")
        compose.click("ПОДТВЕРДИТЬ")
        compose.waitForText("Изменение сохранено на сервере")
        val after = runBlocking { SharedApi.orders(Stub.admin()).first { it.id == created.id } }
        assertEquals(courier.person.id to "cancelled", after.courierId to after.status)
    }

    @Test
    fun dispatcherAddsCourierAndRecordsPayout() {
        val login = "c" + System.nanoTime()
        compose.logIn("admin", "admin-password-1")
        compose.waitForText("ДИСПЕТЧЕР • ОБЩАЯ БАЗА")
        compose.waitForText("Обновлено в")  // the first load has filled the lists
        compose.click("Курьер")
        compose.type("Логин", login)
        compose.type("Имя курьера", "Курьер $login")
        compose.type("Пароль (12+ символов)", Stub.PASSWORD)
        compose.click("ДОБАВИТЬ")
        compose.waitForText("Курьер добавлен")
        val courier = Stub.login(login)
        val order = Stub.newOrder(kopecks = 10_000, percent = 50, courierId = courier.person.id)
        runBlocking { listOf("accept", "collect", "complete").forEach { SharedApi.action(courier, order.id, it) } }
        compose.click("ОБНОВИТЬ СПИСОК")
        compose.waitForText("Список обновлён")
        compose.click("Выплата")
        compose.click("Выбери курьера")
        compose.click("Курьер $login")
        compose.type("Сумма, ₽", "60")
        compose.click("ЗАПИСАТЬ ВЫПЛАТУ")
        compose.waitForText("Сумма больше остатка курьера")
        compose.type("Сумма, ₽", "50")
        compose.click("ЗАПИСАТЬ ВЫПЛАТУ")
        compose.waitForText("Выплата записана")
        assertEquals(0L, runBlocking { SharedApi.earnings(courier).balanceKopecks })
    }

    @Test
    fun refreshSyncAndExpiry() {
        val login = Stub.newCourier()
        val me = Stub.login(login)
        compose.logIn(login)
        compose.waitForText("Обновлено в")
        val first = Stub.newOrder(courierId = me.person.id)
        compose.mainClock.advanceTimeBy(16_000)  // the refresh loop runs on the composition's clock
        compose.waitForText("ЗАКАЗ №${first.id}")
        val second = Stub.newOrder(courierId = me.person.id)
        compose.click("ОБНОВИТЬ СПИСОК")
        compose.waitForText("ЗАКАЗ №${second.id}")
        runBlocking { SharedApi.pushRequest(Stub.base, me.token, "/api/v1/logout", JSONObject()) }
        compose.click("ОБНОВИТЬ СПИСОК")
        compose.waitForText("Сессия истекла, войдите снова")
        compose.waitForText("Подключение к рабочему серверу")
    }
}
