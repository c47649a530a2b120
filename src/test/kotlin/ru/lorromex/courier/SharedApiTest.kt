package ru.lorromex.courier

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The client against the stub work server, and the server rules the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class SharedApiTest {
    @Test
    fun loginAndRefusals() = runBlocking {
        val login = Stub.newCourier()
        val session = SharedApi.login(Stub.base + "/", login, Stub.PASSWORD)
        assertEquals(Stub.base, session.baseUrl)
        assertEquals("courier", session.person.role)
        val wrong = assertThrows(ServerApiException::class.java) { runBlocking { SharedApi.login(Stub.base, login, "wrong") } }
        assertEquals("Неверный логин или пароль", wrong.message)
        val expired = assertThrows(ServerApiException::class.java) { runBlocking { SharedApi.orders(session.copy(token = "bad")) } }
        assertEquals(401, expired.httpStatus)
    }

    @Test
    fun shareBalanceAndPayouts() = runBlocking {
        val courier = Stub.login(Stub.newCourier())
        val order = Stub.newOrder(kopecks = 150_000, percent = 30)
        assertEquals(45_000, order.courierKopecks)
        listOf("accept", "collect", "complete").forEach { SharedApi.action(courier, order.id, it) }
        assertEquals(SharedEarnings(45_000, 0, 45_000), SharedApi.earnings(courier))
        val admin = Stub.admin()
        val refused = assertThrows(ServerApiException::class.java) { runBlocking { SharedApi.payout(admin, courier.person.id, 45_001, "") } }
        assertEquals(400, refused.httpStatus)
        SharedApi.payout(admin, courier.person.id, 40_000, "наличные")
        assertEquals(SharedEarnings(45_000, 40_000, 5_000), SharedApi.earnings(courier))
    }

    @Test
    fun courierCannotActOnAnothersOrder() = runBlocking {
        val first = Stub.login(Stub.newCourier())
        val second = Stub.login(Stub.newCourier())
        val order = Stub.newOrder()
        SharedApi.action(first, order.id, "accept")
        val refused = assertThrows(ServerApiException::class.java) { runBlocking { SharedApi.action(second, order.id, "collect") } }
        assertEquals(403, refused.httpStatus)
        assertEquals(false, SharedApi.orders(second).any { it.id == order.id })
    }
}
