/*
 * Draws the shared-server screen, where a user signs in and then works with the orders kept on
 * that server; the file also holds a money formatter and a ruble parser. The composable keeps all
 * screen state in remembered variables. The login button creates a session, and setting it starts
 * a keyed effect that reloads data every 15 seconds while the screen is started. Button actions go
 * through runServerAction, which runs one server call at a time and then reloads under the same
 * mutex as the periodic refresh. Every async result is checked against the session it began with,
 * so anything finishing after logout, expiry or a new login is dropped.
 */
package ru.lorromex.courier

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.lorromex.ui.PremiumTextButton
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException

/**
 * Palette for the screen's cards and texts; the first three are internal, so other files in the
 * same module can reuse them.
 */
internal val SRed = Color(0xFFF20D38)
internal val SWhite = Color(0xFFF6F8FD)
internal val SMuted = Color(0xFF91A1B2)
private val SPanel = Color(0xFF101824)
private val SStroke = Color(0xFF2B3B4B)
private val SGreen = Color(0xFF69DCA5)

/**
 * Takes an amount in kopecks and formats it as rubles with the ru-RU currency format; for example,
 * 123450 is formatted as 1234.50 rubles with the locale's separators and sign.
 */
internal fun amountText(kopecks: Long): String = NumberFormat.getCurrencyInstance(Locale("ru", "RU")).format(kopecks / 100.0)

// Parses a ruble amount like "12,5" or "12.50" into kopecks; null when malformed or out of range.
private fun parseKopecks(input: String): Long? {
    // Commas become dots, so both decimal separators match one pattern; surrounding whitespace is
    // ignored.
    val normalized = input.trim().replace(',', '.')
    // Allows 1 to 9 ruble digits and at most two kopeck digits, so "12.505", ".5", "-1" and "1e3"
    // are all rejected before any number conversion.
    if (!normalized.matches(Regex("^[0-9]{1,9}(\\.[0-9]{1,2})?$"))) return null
    val parts = normalized.split('.')
    val rubles = parts[0].toLongOrNull() ?: return null
    // A single fraction digit means tens of kopecks: "12,5" gives "5", padded to "50", so the
    // total is 1250. With no fraction part, the empty string pads to "00".
    val kopecks = parts.getOrNull(1).orEmpty().padEnd(2, '0').toLongOrNull() ?: return null
    val total = rubles * 100 + kopecks
    // Zero is rejected, and so is anything over 10_000_000_000 kopecks. Nine ruble digits alone
    // allow up to 99_999_999_999 kopecks, so this upper bound is the tighter limit; the
    // multiplication cannot overflow a Long.
    return total.takeIf { it in 1..10_000_000_000L }
}

/**
 * One screen for the shared server: it shows a login form while there is no session and the order
 * list afterwards. onBack is wired to the top-left button, and showMenu only swaps that button's
 * icon and label and the title text.
 */
@Composable
fun SharedWorkspace(onBack: () -> Unit, showMenu: Boolean = false) {
    var serverUrl by remember { mutableStateOf("https://workspace.example") }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // The active session. isCurrent compares its identity, not its contents, and changing it
    // restarts the refresh effect.
    var session by remember { mutableStateOf<SharedSession?>(null) }
    var orders by remember { mutableStateOf(listOf<SharedOrder>()) }
    var couriers by remember { mutableStateOf(listOf<SharedCourier>()) }
    var earnings by remember { mutableStateOf<SharedEarnings?>(null) }
    var loading by remember { mutableStateOf(false) }
    // error and notice are cleared at the start of every login or server action, so only the
    // outcome of the latest one is shown.
    var error by remember { mutableStateOf("") }
    var notice by remember { mutableStateOf("") }
    // The pending confirmation, held as an order id plus "cancel" or "complete"; a non-null value
    // shows the dialog at the bottom of the screen.
    var confirmAction by remember { mutableStateOf<Pair<Int, String>?>(null) }
    val scope = rememberCoroutineScope()
    val appContext = LocalContext.current
    val locationState by SharedLocationControl.state.collectAsStateWithLifecycle()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Serializes loadRemote between the periodic refresh and runServerAction, so two reloads never
    // interleave their state writes.
    val refreshMutex = remember { Mutex() }
    // An empty syncTime means no load has succeeded for this session yet; syncAutomatic is true
    // when the last periodic refresh failed. Together they pick the status line and the empty-list
    // text.
    var syncTime by remember { mutableStateOf("") }
    var syncAutomatic by remember { mutableStateOf(false) }

    // Results that arrive after logout or re-login belong to an old session and are dropped.
    fun isCurrent(active: SharedSession): Boolean = session === active

    // Always fetches orders, fetches couriers only for the "admin" role and earnings only for
    // "courier", and does all of this before touching state. A failure in any call therefore
    // leaves the previous data on screen. Other roles get an empty courier list and null earnings.
    suspend fun loadRemote(active: SharedSession) {
        val nextOrders = active.orders()
        val nextCouriers = if (active.person.role == "admin") active.couriers() else emptyList()
        val nextEarnings = if (active.person.role == "courier") active.myEarnings() else null
        // The network calls may finish after a logout or a new login; this check keeps a stale
        // session's data off the screen.
        if (!isCurrent(active)) return
        orders = nextOrders
        couriers = nextCouriers
        earnings = nextEarnings
        // Stamps the local time of the last successful load, for example "14:05", and clears the
        // lost-connection flag.
        syncTime = SimpleDateFormat("HH:mm", Locale("ru", "RU")).format(Date())
        syncAutomatic = false
    }

    // Called on a 401 response. It clears the same data as the logout button and puts the server
    // message into error, which the login form then shows. Unlike logout, it does not stop
    // location sharing or push.
    fun expireSession(active: SharedSession, message: String) {
        if (!isCurrent(active)) return
        session = null
        orders = emptyList()
        couriers = emptyList()
        earnings = null
        confirmAction = null
        syncTime = ""
        syncAutomatic = false
        error = message
    }

    // Runs one server call for the current session, then reloads everything and shows
    // completedMessage. It returns without doing anything when logged out or while another login
    // or action is loading, so a tap during loading is dropped.
    fun runServerAction(
        completedMessage: String,
        action: suspend SharedSession.() -> Unit,
    ) {
        // Captures the session now; later checks compare against this value, not against whatever
        // session exists when the call completes.
        val active = session ?: return
        if (loading) return
        scope.launch {
            loading = true
            error = ""
            notice = ""
            try {
                active.action()
                // Takes the same lock as the periodic refresh, so the reload after an action never
                // runs alongside it.
                refreshMutex.withLock {
                    if (isCurrent(active)) loadRemote(active)
                }
                if (isCurrent(active)) notice = completedMessage
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (throwable: ServerApiException) {
                // Only a 401 ends the session; other HTTP errors keep it and show the message, but
                // only if the session is still current.
                if (throwable.httpStatus == 401) {
                    expireSession(active, throwable.message ?: "")
                } else if (isCurrent(active)) {
                    error = throwable.message ?: ""
                }
            } catch (throwable: Exception) {
                if (isCurrent(active)) error = throwable.message ?: ""
            } finally {
                // Reset even when the session has changed, because loading belongs to the whole
                // screen, not to one session.
                loading = false
            }
        }
    }

    // Keyed on session and lifecycle: each login starts a new loop, and logout or expiry cancels
    // the old one. With no session, the effect ends immediately.
    LaunchedEffect(session, lifecycle) {
        val active = session ?: return@LaunchedEffect

        // One sync pass; a 401 ends the session, any other failure only marks the connection as lost.
        suspend fun refresh() {
            // Failures here never set error, so a short network outage does not fill the screen
            // with messages; the status line reports it through syncAutomatic instead.
            try {
                refreshMutex.withLock {
                    if (isCurrent(active)) loadRemote(active)
                }
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (throwable: ServerApiException) {
                if (throwable.httpStatus == 401) {
                    expireSession(active, throwable.message ?: "")
                } else if (isCurrent(active)) {
                    syncAutomatic = true
                }
            } catch (throwable: Exception) {
                if (isCurrent(active)) syncAutomatic = true
            }
        }

        // The loop runs only while the lifecycle is at least STARTED. Moving to the background
        // cancels it, and returning starts it again with an immediate refresh.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // Ends by itself once the session is replaced or expired, since isCurrent then fails
            // for active.
            while (isCurrent(active)) {
                refresh()
                // Passes are 15 seconds apart, counted from the end of the previous pass, so a
                // slow server lengthens the cycle instead of overlapping it.
                delay(15_000L)
            }
        }
    }
    // Full-height gradient background. The header row is always shown, and the rest switches on
    // whether a session exists.
    Column(
        Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFF101C2A), Color(0xFF05090F)))).padding(18.dp, 13.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A 43 dp rounded button that calls onBack in both modes; only its icon and
            // description change with showMenu.
            Box(
                Modifier.size(43.dp).background(SPanel, RoundedCornerShape(13.dp))
                    .border(1.dp, SStroke, RoundedCornerShape(13.dp)).clickable(onClick = onBack),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    if (showMenu) Icons.Outlined.Menu else Icons.Outlined.ArrowBack,
                    if (showMenu) "Меню" else "Назад",
                    Modifier.size(23.dp),
                    tint = SWhite,
                )
            }
            Spacer(Modifier.width(11.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    if (showMenu) "Рабочие заявки" else "Рабочий сервер",
                    color = SWhite,
                    fontSize = 25.sp,
                    fontWeight = FontWeight.Black,
                )
                Text(
                    "ПОЕДЕТиТОЧКА • ЗАЩИЩЁННЫЙ ДОСТУП",
                    color = SRed,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp,
                )
            }
            Icon(Icons.Outlined.Cloud, null, Modifier.size(28.dp), tint = SRed)
        }
        Spacer(Modifier.height(16.dp))

        if (session == null) {
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                // If location sharing is still running with no session, this card lets the user
                // stop it from the login screen.
                if (locationState.running) {
                    SharedCard {
                        Text(
                            "Передача геопозиции включена",
                            color = SGreen,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        PremiumTextButton({ SharedLocationControl.stop(appContext) }) { Text("ОСТАНОВИТЬ") }
                    }
                    Spacer(Modifier.height(10.dp))
                }
                SharedCard {
                    Text(
                        "Подключение к рабочему серверу",
                        color = SWhite,
                        fontSize = 19.sp,
                        fontWeight = FontWeight.Black,
                    )
                    Spacer(Modifier.height(9.dp))
                    Text(
                        "Учётные записи создаёт диспетчер. Нужны адрес действующего HTTPS-сервера, логин и пароль.",
                        color = SMuted,
                        fontSize = 12.sp,
                    )
                    Spacer(Modifier.height(14.dp))
                    SharedField("HTTPS-адрес сервера", serverUrl, { serverUrl = it }, "https://courier.example.ru")
                    SharedField("Логин", username, { username = it })
                    SharedField("Пароль", password, { password = it }, secret = true)
                    Spacer(Modifier.height(15.dp))
                    SharedActionButton(
                        "ВОЙТИ",
                        Modifier.fillMaxWidth(),
                        loading = loading,
                        icon = Icons.Outlined.Lock,
                    ) {
                        // Guards against a second login starting while the first is pending,
                        // matching the loading state passed to the button.
                        if (loading) return@SharedActionButton
                        scope.launch {
                            loading = true
                            error = ""
                            notice = ""
                            try {
                                // A failed login leaves password and session untouched, so the
                                // user can retry with the same input.
                                val nextSession = SharedSession.login(serverUrl, username, password)
                                // After success, the password is cleared from screen state and the
                                // sync markers are reset before session is set. The new session
                                // therefore first shows the "fetching" status, and setting session
                                // starts the refresh effect.
                                password = ""
                                syncTime = ""
                                syncAutomatic = false
                                session = nextSession
                            } catch (throwable: CancellationException) {
                                throw throwable
                            } catch (throwable: Exception) {
                                error = throwable.message ?: ""
                            } finally {
                                loading = false
                            }
                        }
                    }
                    Spacer(Modifier.height(11.dp))
                    Text(
                        "Токен хранится только до закрытия приложения. Демозаказы на телефоне не отправляются на сервер автоматически.",
                        color = SMuted,
                        fontSize = 11.sp,
                    )
                }
                Spacer(Modifier.height(14.dp))
                SharedCard { AppReleaseUpdateControl() }
                if (error.isNotBlank()) SharedMessage(error, true)
            }
        } else {
            // session was checked non-null by the if above, so the assertion holds for this
            // composition.
            val current = session!!
            SharedCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Outlined.VerifiedUser, null, Modifier.size(25.dp), tint = SGreen)
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            current.person.name,
                            color = SWhite,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Black,
                        )
                        // Any role other than "admin" is labelled as a courier here, while the
                        // courier-only sections below require exactly "courier".
                        Text(
                            if (current.person.role ==
                                "admin"
                            ) {
                                "ДИСПЕТЧЕР • ОБЩАЯ БАЗА"
                            } else {
                                "КУРЬЕР • ОБЩАЯ БАЗА"
                            },
                            color = SGreen,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    PremiumTextButton(
                        {
                            // Logout first stops location sharing and push registration, then
                            // clears the same state as expireSession plus loading. Clearing
                            // session makes every in-flight action and refresh ignore its result.
                            SharedLocationControl.stop(appContext)
                            SharedPush.unregister(appContext)
                            session = null
                            orders = emptyList()
                            couriers = emptyList()
                            earnings = null
                            confirmAction = null
                            syncTime = ""
                            syncAutomatic = false
                            loading = false
                        },
                    ) { Text("ВЫЙТИ") }
                }
                Spacer(Modifier.height(5.dp))
                Text(current.baseUrl, color = SMuted, fontSize = 11.sp)
                // Chooses one of four states. For example, a failed refresh after a load at 14:05
                // shows the "no connection, last data at 14:05" text; a failure before any load
                // omits the time; no failure and no time means still fetching; otherwise it shows
                // the last update time.
                Text(
                    if (syncAutomatic && syncTime.isNotEmpty()) {
                        "Нет связи · последние данные в $syncTime. Повторим автоматически."
                    } else if (syncAutomatic) {
                        "Нет связи с сервером. Повторим автоматически."
                    } else if (syncTime.isEmpty()) {
                        "Получаем рабочие заявки…"
                    } else {
                        "Обновлено в $syncTime · обновляем автоматически"
                    },
                    color = if (syncAutomatic) {
                        SRed
                    } else {
                        SMuted
                    },
                    fontSize = 11.sp,
                )
                Spacer(Modifier.height(9.dp))
                Text(
                    "Это реальные серверные заказы. Остальные вкладки приложения пока работают в офлайн-демо.",
                    color = SMuted,
                    fontSize = 11.sp,
                )
                Spacer(Modifier.height(10.dp))
                SharedActionButton(
                    "ОБНОВИТЬ СПИСОК",
                    Modifier.fillMaxWidth(),
                    primary = true,
                    loading = loading,
                    icon = Icons.Outlined.Refresh,
                ) {
                    // An empty action makes this a manual reload that shows a notice; unlike the
                    // periodic refresh, its errors appear in the error message.
                    runServerAction("Список обновлён") {}
                }
            }
            // Push and location cards appear only for the exact "courier" role and receive the
            // current session.
            if (current.person.role == "courier") {
                SharedPushCard(current)
                SharedLocationCard(current)
            }
            if (error.isNotBlank()) SharedMessage(error, true)
            if (notice.isNotBlank()) SharedMessage(notice, false)
            Spacer(Modifier.height(10.dp))
            LazyColumn(
                Modifier.weight(1f),
                contentPadding = PaddingValues(bottom = 25.dp),
                verticalArrangement = Arrangement.spacedBy(11.dp),
            ) {
                // Shown only for couriers once earnings has loaded; the three amounts are kopecks
                // passed to amountText.
                if (current.person.role == "courier" && earnings != null) item(key = "earnings") {
                    SharedCard {
                        Text(
                            "ВАШ ЗАРАБОТОК ${earnings!!.day.from}—${earnings!!.day.to}",
                            color = SRed,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Black,
                            letterSpacing = 1.sp,
                        )
                        Row(Modifier.fillMaxWidth().padding(top = 10.dp)) {
                            listOf(
                                "Средства" to earnings!!.totalTransferred,
                                "Комиссия" to earnings!!.commission,
                                "На руки" to earnings!!.netEarnings,
                            ).forEach { (label, value) ->
                                Column(Modifier.weight(1f)) {
                                    Text(
                                        amountText(value),
                                        color = SWhite,
                                        fontSize = 15.sp,
                                        fontWeight = FontWeight.Black,
                                    )
                                    Text(label, color = SMuted, fontSize = 9.sp)
                                }
                            }
                        }
                        Text(
                            "Излишняя комиссия будет возвращена ${earnings!!.settlement.from.ru()} в ${earnings!!.settlement.pay}.",
                            color = SMuted,
                            fontSize = 10.sp,
                        )
                    }
                }
                if (current.person.role ==
                    "admin"
                ) {
                    item(key = "admin-tools") {
                        // Receives the loaded courier list. Each request goes through
                        // runServerAction, so it is ignored while another action is loading.
                        AdminSharedOrderCreator(couriers) { request ->
                            runServerAction("Серверный заказ создан и назначен") { createOrder(request) }
                        }
                    }
                }
                item(key = "orders-label") {
                    Text(
                        "${if (current.person.role == "courier") "МОИ ЗАЯВКИ" else "СЕРВЕРНЫЕ ЗАЯВКИ"} · ${orders.size}",
                        color = SRed,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 1.sp,
                    )
                }
                // Three empty-state texts: lost connection, first load still pending, or the
                // server returned no orders.
                if (orders.isEmpty()) item(key = "none") {
                    SharedCard {
                        Text(
                            if (syncAutomatic) {
                                "Нет связи с сервером."
                            } else if (syncTime.isEmpty()) {
                                "Получаем рабочие заявки…"
                            } else {
                                "На рабочем сервере пока нет заявок."
                            },
                            color = SMuted,
                            fontSize = 11.sp,
                        )
                    }
                }
                // Order ids are the item keys, so they must be unique in the list, because
                // LazyColumn rejects duplicate keys. They cannot clash with the string keys above,
                // since an Int never equals a String.
                items(orders, key = { it.id }) { order ->
                    SharedCard {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                "№${order.id} · ${order.status.ru()}",
                                color = SRed,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Black,
                                modifier = Modifier.weight(1f),
                            )
                            Text(
                                amountText(order.customerTotal),
                                color = SWhite,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                        Text(
                            order.items.joinToString(", ") { "${it.name} × ${it.quantity}" },
                            color = SWhite,
                            fontSize = 12.sp,
                            modifier = Modifier.padding(top = 5.dp),
                        )
                        Text(
                            "Доставщик: ${order.courierName ?: "не назначен"}",
                            color = SMuted,
                            fontSize = 10.sp,
                        )
                        if (order.address.comment.isNotBlank()) {
                            Text(
                                "Комментарий: ${order.address.comment}",
                                color = SWhite,
                                fontSize = 10.sp,
                            )
                        }
                        Text(
                            "Создано: ${order.createdAt.ru()}",
                            color = SMuted,
                            fontSize = 9.sp,
                        )
                        if (current.person.role == "courier") {
                            // The courier's own share of this order, each amount in kopecks
                            // formatted by amountText.
                            Text(
                                "Ваша часть: средства ${amountText(order.totalTransferred)} · комиссия ${amountText(order.commissionAmount)} · на руки ${amountText(order.netEarnings)}",
                                color = SGreen,
                                fontSize = 10.sp,
                            )
                        }
                        Row(
                            Modifier.fillMaxWidth().padding(top = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Both buttons only open the confirmation dialog; nothing is sent
                            // until the user confirms.
                            PremiumTextButton({ confirmAction = order.id to "cancel" }) { Text("ОТМЕНИТЬ") }
                            PremiumTextButton({ confirmAction = order.id to "complete" }) { Text("ЗАВЕРШИТЬ") }
                        }
                    }
                }
            }
        }
    }
    // Copied into a local val so Kotlin can smart-cast it, because a delegated var cannot be
    // smart-cast; the lambdas below also keep this fixed value.
    val requestedAction = confirmAction
    if (requestedAction != null) {
        AlertDialog(
            onDismissRequest = { confirmAction = null },
            title = {
                Text(
                    if (requestedAction.second ==
                        "cancel"
                    ) {
                        "Отменить заказ?"
                    } else {
                        "Завершить поездку?"
                    },
                    color = SWhite,
                    fontWeight = FontWeight.Black,
                )
            },
            text = {
                Text("Подтверди действие для заказа №${requestedAction.first}", color = SMuted)
            },
            confirmButton = {
                PremiumTextButton({
                    // The dialog closes first. requestedAction already holds the id and the
                    // action, so the server call still has them.
                    confirmAction = null
                    runServerAction("Изменение сохранено на сервере") {
                        // Any value other than "cancel" completes the order; only these two
                        // strings are ever stored.
                        if (requestedAction.second == "cancel") {
                            cancelOrder(requestedAction.first)
                        } else {
                            completeOrder(
                                requestedAction.first,
                            )
                        }
                    }
                }) { Text("ПОДТВЕРДИТЬ") }
            },
            dismissButton = { PremiumTextButton({ confirmAction = null }) { Text("НАЗАД") } },
            containerColor = SPanel,
        )
    }
}
