/*
 * Client of the dispatcher's work server: JSON over HTTP(S) under /api/v1/. login returns a
 * SharedSession whose token every later request sends as a bearer header. Requests run on
 * Dispatchers.IO, and any non-2xx answer becomes a ServerApiException with the server's "error"
 * text and the HTTP status, so the screen can expire the session on 401.
 */
package ru.lorromex.courier

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

data class SharedPerson(val id: Int, val name: String, val role: String)

data class SharedSession(val baseUrl: String, val token: String, val person: SharedPerson) {
    suspend fun route(from: String, to: String): List<ArrivalPoint> = SharedApi.route(this, from, to)
}

data class SharedOrder(
    val id: Int,
    val kind: String,
    val status: String,
    val origin: String,
    val destination: String,
    val courierId: Int?,
    val customerKopecks: Long,
    val courierKopecks: Long,
    val collected: Boolean,
)

data class SharedCourier(val id: Int, val name: String, val active: Boolean)

data class SharedEarnings(val earnedKopecks: Long, val paidKopecks: Long, val balanceKopecks: Long)

class ServerApiException(message: String, val httpStatus: Int) : Exception(message)

object SharedApi {
    // Sends one request and returns the answer's text. The token is left out when empty (login,
    // and the push removal, which the server authenticates by the device's secret).
    private suspend fun request(baseUrl: String, token: String?, method: String, path: String, body: JSONObject?): String =
        withContext(Dispatchers.IO) {
            val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = method
                connection.connectTimeout = 15_000
                connection.readTimeout = 15_000
                connection.setRequestProperty("Accept", "application/json")
                if (!token.isNullOrEmpty()) connection.setRequestProperty("Authorization", "Bearer $token")
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    connection.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                val status = connection.responseCode
                val stream = if (status in 200..299) connection.inputStream else connection.errorStream
                val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
                if (status !in 200..299) {
                    // An answer without a readable "error" field gets a generic text
                    val error = runCatching { JSONObject(text).optString("error") }.getOrNull()
                    throw ServerApiException(if (error.isNullOrBlank()) "Сервер ответил ошибкой $status" else error, status)
                }
                text
            } finally {
                connection.disconnect()
            }
        }

    private suspend fun get(s: SharedSession, path: String) = JSONObject(request(s.baseUrl, s.token, "GET", path, null))

    private suspend fun post(s: SharedSession, path: String, body: JSONObject = JSONObject()) =
        JSONObject(request(s.baseUrl, s.token, "POST", path, body))

    suspend fun login(url: String, user: String, password: String): SharedSession {
        // The session keeps the address in this form, which SharedPush and sharing compare against
        val base = url.trim().removeSuffix("/")
        val answer = JSONObject(request(base, null, "POST", "/api/v1/login",
            JSONObject().put("login", user).put("password", password)))
        val person = answer.getJSONObject("person")
        return SharedSession(base, answer.getString("token"),
            SharedPerson(person.getInt("id"), person.getString("name"), person.getString("role")))
    }

    suspend fun orders(s: SharedSession): List<SharedOrder> {
        val list = get(s, "/api/v1/orders").getJSONArray("orders")
        return List(list.length()) {
            val o = list.getJSONObject(it)
            SharedOrder(
                o.getInt("id"), o.getString("kind"), o.getString("status"), o.getString("origin"),
                o.getString("destination"), if (o.isNull("courier_id")) null else o.getInt("courier_id"),
                o.getLong("customer_kopecks"), o.getLong("courier_kopecks"), o.getBoolean("collected"),
            )
        }
    }

    suspend fun couriers(s: SharedSession): List<SharedCourier> {
        val list = get(s, "/api/v1/couriers").getJSONArray("couriers")
        return List(list.length()) {
            val c = list.getJSONObject(it)
            SharedCourier(c.getInt("id"), c.getString("name"), c.getBoolean("active"))
        }
    }

    suspend fun earnings(s: SharedSession): SharedEarnings {
        val e = get(s, "/api/v1/earnings")
        return SharedEarnings(e.getLong("earned_kopecks"), e.getLong("paid_kopecks"), e.getLong("balance_kopecks"))
    }

    // action is one of accept, collect, complete, cancel
    suspend fun action(s: SharedSession, orderId: Int, action: String) {
        post(s, "/api/v1/orders/$orderId/$action")
    }

    // A null courier id unassigns; JSONObject.NULL is needed since put(name, null) drops the key
    suspend fun assign(s: SharedSession, orderId: Int, courierId: Int?) {
        post(s, "/api/v1/orders/$orderId/assign", JSONObject().put("courier_id", courierId ?: JSONObject.NULL))
    }

    suspend fun createOrder(s: SharedSession, kind: String, from: String, to: String, kopecks: Long, percent: Int, courierId: Int?) {
        post(s, "/api/v1/orders", JSONObject().put("kind", kind).put("origin", from).put("destination", to)
            .put("customer_kopecks", kopecks).put("percent", percent).put("courier_id", courierId ?: JSONObject.NULL))
    }

    suspend fun createCourier(s: SharedSession, login: String, name: String, password: String) {
        post(s, "/api/v1/couriers", JSONObject().put("login", login).put("name", name).put("password", password))
    }

    suspend fun payout(s: SharedSession, courierId: Int, kopecks: Long, note: String) {
        post(s, "/api/v1/payouts", JSONObject().put("courier_id", courierId).put("kopecks", kopecks).put("note", note))
    }

    suspend fun pushRequest(baseUrl: String, token: String, path: String, body: JSONObject): String =
        request(baseUrl, token, "POST", path, body)

    suspend fun location(s: SharedSession, latitude: Double, longitude: Double, accuracy: Float) {
        post(s, "/api/v1/location", JSONObject().put("latitude", latitude).put("longitude", longitude)
            .put("accuracy", accuracy.toDouble()))
    }

    suspend fun route(s: SharedSession, from: String, to: String): List<ArrivalPoint> {
        // The String charset overload: URLEncoder.encode(String, Charset) needs API 33
        val points = get(s, "/api/v1/route?from=${URLEncoder.encode(from, "UTF-8")}&to=${URLEncoder.encode(to, "UTF-8")}")
            .getJSONArray("points")
        return List(points.length()) {
            val p = points.getJSONObject(it)
            ArrivalPoint(p.getDouble("latitude"), p.getDouble("longitude"))
        }
    }
}
