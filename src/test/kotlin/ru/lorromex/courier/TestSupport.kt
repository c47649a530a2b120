package ru.lorromex.courier

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/** The stub work server that stubs/run-servers starts, and accounts made on it. */
object Stub {
    val base: String = System.getProperty("work.server", "http://127.0.0.1:18080")
    const val PASSWORD = "courier-password-1"

    fun admin() = runBlocking { SharedApi.login(base, "admin", "admin-password-1") }

    /** A fresh courier; returns his login. */
    fun newCourier(): String {
        val login = "c" + UUID.randomUUID().toString().take(8)
        runBlocking { SharedApi.createCourier(admin(), login, "Курьер $login", PASSWORD) }
        return login
    }

    /** The stub's admin-only GETs that show what the app sent; null when it answers an error. */
    fun adminGet(path: String): JSONObject? = (URL(base + path).openConnection() as HttpURLConnection).run {
        setRequestProperty("Authorization", "Bearer ${admin().token}")
        if (responseCode == 200) JSONObject(inputStream.reader().readText()) else null
    }

    fun login(login: String) = runBlocking { SharedApi.login(base, login, PASSWORD) }

    fun newOrder(from: String = "пр. Ленина, 1", to: String = "ул. Нахимова, 8", kopecks: Long = 100_000, percent: Int = 20, courierId: Int? = null) =
        runBlocking {
            val admin = admin()
            SharedApi.createOrder(admin, "tow", from, to, kopecks, percent, courierId)
            SharedApi.orders(admin).maxBy { it.id }
        }
}

fun ComposeTestRule.waitForText(text: String, timeout: Long = 10_000) = try {
    waitUntil(timeout) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
} catch (e: Throwable) {
    throw AssertionError("\"$text\" not shown; on screen: ${screenTexts()}", e)
}

/** Every text on screen, dialogs too, top to bottom. */
fun ComposeTestRule.screenTexts() = onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
    generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
        .mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() }.toList()
}

fun ComposeTestRule.field(label: String): SemanticsNodeInteraction = onNode(hasText(label) and hasSetTextAction())

fun ComposeTestRule.type(label: String, text: String) = field(label).performScrollTo().performTextReplacement(text)

/** Taps the first node with this text (lists show the newest order first) once no running action disables it. */
fun ComposeTestRule.click(text: String) {
    val node = onAllNodesWithText(text).onFirst()
    waitUntil(10_000) { node.fetchSemanticsNode().config.getOrNull(SemanticsProperties.Disabled) == null }
    runCatching { node.performScrollTo() }  // only nodes inside a scrolling column need it
    node.performClick()
}

/** Logs in on the work screen that the app opens with. */
fun ComposeTestRule.logIn(login: String, password: String = Stub.PASSWORD) {
    if (onAllNodesWithText("ВОЙТИ").fetchSemanticsNodes().isEmpty()) mainClock.advanceTimeBy(1_100)  // past the splash
    waitForText("ВОЙТИ")
    type("HTTPS-адрес сервера", Stub.base)
    type("Логин", login)
    type("Пароль", password)
    click("ВОЙТИ")
}

/** Answers the activity's pending permission request as the system dialog would; returns what it asked for. */
fun Activity.answerPermissions(granted: Boolean): List<String> {
    val request = shadowOf(this).nextStartedActivityForResult.intent
    val namesKey = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
    val names = request.getStringArrayExtra(namesKey)!!
    if (granted) shadowOf(application).grantPermissions(*names)
    val results = IntArray(names.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
    shadowOf(this).receiveResult(request, Activity.RESULT_OK,
        Intent().putExtra(namesKey, names).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results))
    return names.toList()
}
