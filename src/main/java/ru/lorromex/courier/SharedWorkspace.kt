/*
 * Keeps a courier or admin workspace in Compose MutableState values through small read and write
 * helpers, and guards session-bound work against stale sessions. expireSession and loadRemote both
 * compare the live session with the one they were started for, so a logout or new login in between
 * makes them do nothing. loadRemote fetches everything first and writes afterwards, while
 * expireSession clears the session data before posting its reason.
 */
package ru.lorromex.courier

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.ArrowDropDown
import androidx.compose.material.icons.outlined.ArrowForward
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.LocalShipping
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.South
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.lorromex.ui.GeoRoute
import ru.lorromex.ui.PremiumTextButton
import ru.lorromex.ui.RaisedButton
import ru.lorromex.ui.RaisedOutlinedButton

private fun readStatus(value: MutableState<String>): String = value.value

private fun readNotice(value: MutableState<String>): String = value.value

private fun readQuery(value: MutableState<String>): String = value.value

private fun readSession(value: MutableState<SharedSession?>): SharedSession? = value.value

private fun readOrders(value: MutableState<List<SharedOrder>>): List<SharedOrder> = value.value

private fun readCouriers(value: MutableState<List<SharedCourier>>): List<SharedCourier> = value.value

private fun readEarnings(value: MutableState<SharedEarnings?>): SharedEarnings? = value.value

private fun readBusy(value: MutableState<Boolean>): Boolean = value.value

private fun writeBusy(value: MutableState<Boolean>, next: Boolean) { value.value = next }

private fun readMessage(value: MutableState<String>): String = value.value

private fun readError(value: MutableState<String>): String = value.value

private fun readCode(value: MutableState<Pair<Int, String>?>): Pair<Int, String>? = value.value

private fun readTitle(value: MutableState<String>): String = value.value

private fun readLoading(value: MutableState<Boolean>): Boolean = value.value

private fun writeLoading(value: MutableState<Boolean>, next: Boolean) { value.value = next }

/**
 * Uses SharedSession's own equality, and a null current session never matches the non-null
 * expected one.
 */
private fun isCurrent(sessionValue: MutableState<SharedSession?>, expected: SharedSession): Boolean =
    readSession(sessionValue) == expected

private fun expireSession(
    sessionValue: MutableState<SharedSession?>,
    ordersValue: MutableState<List<SharedOrder>>,
    couriersValue: MutableState<List<SharedCourier>>,
    earningsValue: MutableState<SharedEarnings?>,
    confirmActionValue: MutableState<Pair<Int, String>?>,
    lastSyncValue: MutableState<String>,
    syncProblemValue: MutableState<Boolean>,
    errorValue: MutableState<String>,
    expectedSession: SharedSession,
    reason: String,
) {
    // A call made for an older session returns without writing, so a late expiry cannot wipe a
    // newer login.
    if (!isCurrent(sessionValue, expectedSession)) return
    // The session is cleared before anything else, so any load still running for it fails its
    // isCurrent check and discards its results.
    writeSession(sessionValue, null)
    writeOrders(ordersValue, emptyList())
    writeCouriers(couriersValue, emptyList())
    writeEarnings(earningsValue, null)
    writeConfirmAction(confirmActionValue, null)
    writeLastSync(lastSyncValue, "")
    writeLoading(syncProblemValue, false)
    writeMessage(errorValue, reason)
}

/**
 * Calls run one after another: admins also get couriers, couriers also get earnings, and other
 * roles get only orders. An exception from SharedApi propagates and leaves the sync-problem flag
 * unchanged here.
 */
private suspend fun loadRemote(
    sessionValue: MutableState<SharedSession?>,
    ordersValue: MutableState<List<SharedOrder>>,
    couriersValue: MutableState<List<SharedCourier>>,
    earningsValue: MutableState<SharedEarnings?>,
    lastSyncValue: MutableState<String>,
    syncProblemValue: MutableState<Boolean>,
    loadedSession: SharedSession,
) {
    val nextOrders = SharedApi.orders(loadedSession)
    val nextCouriers = if (loadedSession.person.role == "admin") SharedApi.couriers(loadedSession) else emptyList()
    val nextEarnings = if (loadedSession.person.role == "courier") SharedApi.earnings(loadedSession) else null
    // Drop the results if the session changed while loading.
    if (!isCurrent(sessionValue, loadedSession)) return
    writeOrders(ordersValue, nextOrders)
    writeCouriers(couriersValue, nextCouriers)
    writeEarnings(earningsValue, nextEarnings)
    // Stamps the refresh with local clock time, for example 14:05:09, using a fresh formatter on
    // each call.
    writeLastSync(lastSyncValue, SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date()))
    // The sync-problem flag is cleared only when results are applied; for a replaced session,
    // expireSession has already cleared it.
    writeLoading(syncProblemValue, false)
}

/*
 * Runs a server action for the signed-in shared session in the background, then reloads orders,
 * couriers and earnings and reports the outcome through Compose state. The mutex serializes it
 * with other syncs. Session checks before and after each step keep a replaced session's results
 * off the screen. A 401 answer expires the session.
 */

fun CoroutineScope.runServerAction(
    sessionState: MutableState<SharedSession?>,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String>,
    noticeState: MutableState<String>,
    syncMutex: Mutex,
    ordersState: MutableState<List<SharedOrder>>,
    couriersState: MutableState<List<SharedCourier>>,
    earningsState: MutableState<SharedEarnings?>,
    lastSyncState: MutableState<String>,
    syncProblemState: MutableState<Boolean>,
    confirmActionState: MutableState<Pair<Int, String>?>,
    success: String,
    task: suspend (SharedSession) -> Unit
) {
    // With no session there is nothing to do. The loading flag stops a second tap from starting a
    // parallel action while one is running.
    val active = readSession(sessionState) ?: return
    if (readLoading(loadingState)) return
    writeLoading(loadingState, true)
    writeError(errorState, "")
    writeNotice(noticeState, "")
    launch {
        try {
            syncMutex.withLock {
                // This is checked inside the lock because the session may have been replaced or
                // cleared while waiting for it.
                if (isCurrent(sessionState, active)) {
                    task(active)
                    loadRemote(
                        sessionState,
                        ordersState,
                        couriersState,
                        earningsState,
                        lastSyncState,
                        syncProblemState,
                        active
                    )
                    // loadRemote may replace or clear the session, so the success notice is shown
                    // only if the same session is still current.
                    if (isCurrent(sessionState, active)) {
                        writeNotice(noticeState, success)
                    }
                }
            }
        } catch (e: CancellationException) {
            // This is rethrown so the generic Exception branch below never reports cancellation as
            // a failed action.
            throw e
        } catch (e: ServerApiException) {
            if (isCurrent(sessionState, active)) {
                writeError(errorState, e.message ?: "")
                // The error text just written is read back and passed to expireSession along with
                // the expired session.
                if (e.httpStatus == 401) {
                    expireSession(
                        sessionState,
                        ordersState,
                        couriersState,
                        earningsState,
                        confirmActionState,
                        lastSyncState,
                        syncProblemState,
                        errorState,
                        active,
                        readError(errorState)
                    )
                }
            }
        } catch (e: Exception) {
            if (isCurrent(sessionState, active)) {
                // The task may have reached the server before failing, so the message asks for a
                // refresh instead of a blind retry.
                writeError(errorState, "Не удалось подтвердить результат. Обнови список перед повтором.")
            }
        } finally {
            // A session that was replaced by another one keeps its own loading flag.
            if (isCurrent(sessionState, active) || readSession(sessionState) == null) {
                writeLoading(loadingState, false)
            }
        }
    }
}

/*
 * Shared dark-styled Compose building blocks: a palette, a full-width card column, a single-line
 * outlined text field and a fixed-height action button built on RaisedButton. The palette colours
 * feed all three, so changing one colour restyles every place that uses it. Only SharedCard and
 * the internal colours can be used from other files, and the field and the button are internal too, for
 * the work screen's cards in other files.
 */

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
 * The isNumeric flag changes only the keyboard type; typed text still reaches onValueChange
 * unfiltered. The password flag masks only what is shown, not the value.
 */
@Composable
internal fun SharedField(
    title: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String = "",
    password: Boolean = false,
    isNumeric: Boolean = false
) = OutlinedTextField(
    modifier = Modifier.fillMaxWidth(),
    value = value,
    onValueChange = onValueChange,
    singleLine = true,
    visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
    keyboardOptions = KeyboardOptions(keyboardType = if (isNumeric) KeyboardType.Decimal else KeyboardType.Text),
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
 * The caller's modifier is kept and a 46dp height is added to it. loading turns into enabled = false,
 * and outlined turns into filled = false.
 */
@Composable
internal fun SharedActionButton(
    label: String,
    modifier: Modifier = Modifier,
    outlined: Boolean = false,
    loading: Boolean = false,
    icon: ImageVector? = null,
    onClick: () -> Unit
) = RaisedButton(
    onClick = onClick,
    modifier = modifier.height(46.dp),
    enabled = !loading,
    shape = RoundedCornerShape(12.dp),
    primary = !outlined,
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

/*
 * Renders the dispatcher's action card, where at most one of three forms (new order, new courier,
 * recorded payout) is open, chosen by the mode string. All inputs live in remembered state inside
 * SharedAdminTools, so text typed in one form survives switching to another and back, and the
 * courier selection is shared by the order and payout forms. Each submit button checks its fields
 * locally and writes a message into the one error state on failure. Otherwise it clears that state
 * and passes the values to the caller's callback, which does the real work.
 */


@Composable
private fun SharedAdminTools(
    couriers: List<SharedCourier>,
    loading: Boolean,
    onCreateOrder: (String, String, String, Long, Int, Int?) -> Unit,
    onCreateCourier: (String, String, String) -> Unit,
    onPayout: (Int, Long, String) -> Unit,
) {
    // "none" means no form is shown; the when block below renders nothing for it, so only the
    // three section buttons appear.
    var mode by remember { mutableStateOf("none") }
    var kind by remember { mutableStateOf("delivery") }
    var origin by remember { mutableStateOf("") }
    var destination by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    var percent by remember { mutableStateOf("") }
    // Shared by the order and payout forms, so a courier picked in one is already selected in the
    // other.
    var selectedCourier by remember { mutableStateOf<Int?>(null) }
    var newLogin by remember { mutableStateOf("") }
    var newName by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var payoutAmount by remember { mutableStateOf("") }
    var payoutNote by remember { mutableStateOf("") }
    // A single message slot for all forms; it is blank when there is nothing to show and is
    // cleared whenever a section is toggled or a submit passes.
    var error by remember { mutableStateOf("") }

    SharedCard {
        Text("ДЕЙСТВИЯ ДИСПЕТЧЕРА", color = SWhite, fontSize = 16.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.height(11.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            listOf("order" to "Заявка", "courier" to "Курьер", "payout" to "Выплата").forEach { item ->
                // Tapping the open section again collapses it
                SharedActionButton(item.second, Modifier.weight(1f), mode != item.first, loading) {
                    // For example, with mode "order", tapping "Заявка" sets "none", while tapping
                    // "Выплата" switches straight to "payout".
                    mode = if (mode == item.first) "none" else item.first
                    error = ""
                }
            }
        }
        when (mode) {
            "order" -> {
                Spacer(Modifier.height(11.dp))
                Text("Новый серверный заказ", color = SWhite, fontWeight = FontWeight.Bold)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    SharedActionButton("ЗАПЧАСТИ", Modifier.weight(1f), kind != "delivery") { kind = "delivery" }
                }
                SharedField("Откуда", origin, { origin = it })
                SharedField("Куда", destination, { destination = it })
                SharedField("Стоимость, ₽", amount, { amount = it }, isNumeric = true)
                SharedField("Доля курьера, %", percent, { percent = it }, isNumeric = true)
                CourierChoice(couriers, selectedCourier, { selectedCourier = it })
                SharedActionButton(
                    "СОЗДАТЬ ЗАЯВКУ",
                    Modifier.fillMaxWidth(),
                    loading = loading,
                    icon = Icons.Outlined.Add,
                ) {
                    // parseKopecks returns null for input it cannot use, and that null alone is
                    // enough to block the submit.
                    val kopecks = parseKopecks(amount)
                    val sharePercent = percent.toIntOrNull()
                    // Addresses are trimmed before the length check, so "  ул" counts as 2
                    // characters and fails; a share of "150" parses but falls outside 0..100 and
                    // fails too.
                    if (origin.trim().length < 3 || destination.trim().length < 3 || kopecks == null || sharePercent == null || sharePercent !in 0..100) {
                        error = "Заполни оба адреса, стоимость и долю от 0 до 100%"
                    } else {
                        error = ""
                        // The untrimmed origin and destination are passed on, together with the
                        // amount in kopecks.
                        onCreateOrder(kind, origin, destination, kopecks, sharePercent, selectedCourier)
                    }
                }
            }
            "courier" -> {
                Spacer(Modifier.height(11.dp))
                Text("Добавить сотрудника", color = SWhite, fontWeight = FontWeight.Bold)
                SharedField("Логин", newLogin, { newLogin = it })
                SharedField("Имя курьера", newName, { newName = it })
                SharedField("Пароль (12+ символов)", newPassword, { newPassword = it }, password = true)
                SharedActionButton("ДОБАВИТЬ", Modifier.fillMaxWidth(), loading = loading, icon = Icons.Outlined.PersonAdd) {
                    // The login is checked without trimming, while the name is trimmed, so a name
                    // of " A " (length 1 after trimming) is rejected.
                    if (newLogin.length < 3 || newName.trim().length < 2 || newPassword.length < 12) {
                        error = "Укажи логин, имя и пароль не короче 12 символов"
                    } else {
                        error = ""
                        onCreateCourier(newLogin, newName, newPassword)
                        // Only the password is wiped after a submit; the login and name stay in
                        // place for another attempt.
                        newPassword = ""
                    }
                }
            }
            "payout" -> {
                Spacer(Modifier.height(11.dp))
                Text("Записать сделанную выплату", color = SWhite, fontWeight = FontWeight.Bold)
                // The extra false argument sets this picker apart from the one in the order form.
                CourierChoice(couriers, selectedCourier, { selectedCourier = it }, false)
                SharedField("Сумма, ₽", payoutAmount, { payoutAmount = it }, isNumeric = true)
                SharedField("Примечание", payoutNote, { payoutNote = it })
                SharedActionButton(
                    "ЗАПИСАТЬ ВЫПЛАТУ",
                    Modifier.fillMaxWidth(),
                    loading = loading,
                    icon = Icons.Outlined.AccountBalanceWallet,
                ) {
                    val kopecks = parseKopecks(payoutAmount)
                    // A payout needs both a chosen courier and an amount that parses; the note may
                    // be empty.
                    if (selectedCourier == null || kopecks == null) {
                        error = "Выбери курьера и положительную сумму"
                    } else {
                        error = ""
                        // selectedCourier is a delegated property, so Kotlin cannot smart-cast it
                        // after the null check above, and the !! is needed here.
                        onPayout(selectedCourier!!, kopecks, payoutNote)
                    }
                }
                Spacer(Modifier.height(7.dp))
                Text("Факт выплаты подтверждает диспетчер. Сервер проверяет остаток.", color = SMuted, fontSize = 11.sp)
            }
        }
        // Shown under whichever form is open; it stays visible until a later toggle or a passing
        // submit clears it.
        if (error.isNotBlank()) SharedMessage(error, true)
    }
}

/*
 * Private extension helpers that read or assign the value of Compose state holders: strings, a
 * nullable number, a session, order and courier lists, earnings, nullable texts, an int and string
 * pair, and a read-only location sharing state. Reads go straight to value, and writes replace
 * value whole. Being private, they are reachable only from code in this file.
 */

// Read and write helpers for the Compose state holders used by the admin tools and the workspace.
private fun writeError(state: MutableState<String>, value: String) { state.value = value }
private fun writeNotice(state: MutableState<String>, value: String) { state.value = value }
private fun writeMessage(state: MutableState<String>, value: String) { state.value = value }
private fun writeSession(state: MutableState<SharedSession?>, value: SharedSession?) { state.value = value }
private fun writeOrders(state: MutableState<List<SharedOrder>>, value: List<SharedOrder>) { state.value = value }
private fun writeCouriers(state: MutableState<List<SharedCourier>>, value: List<SharedCourier>) { state.value = value }
private fun writeEarnings(state: MutableState<SharedEarnings?>, value: SharedEarnings?) { state.value = value }
private fun writeLastSync(state: MutableState<String>, value: String) { state.value = value }
private fun writeConfirmAction(state: MutableState<Pair<Int, String>?>, value: Pair<Int, String>?) { state.value = value }

private fun MutableState<String>.readAdminText73() = value

private fun MutableState<String>.readAdminText76() = value

private fun MutableState<String>.readAdminText79() = value

private fun MutableState<String>.readAdminText82() = value

private fun MutableState<String>.readAdminText85() = value

private fun MutableState<String>.readAdminText88() = value

/**
 * Null passes through unchanged, so callers must handle an absent number themselves.
 */
private fun MutableState<Int?>.readAdminNumber91() = value

private fun MutableState<String>.readAdminText94() = value

private fun MutableState<String>.readAdminText97() = value

private fun MutableState<String>.readAdminText100() = value

private fun MutableState<String>.readAdminText103() = value

private fun MutableState<String>.readAdminText106() = value

private fun MutableState<String>.readAdminText109() = value

private fun MutableState<String?>.writeWorkspaceText27(value: String?) {
    this.value = value
}

private fun MutableState<String?>.writeWorkspaceText30(value: String?) {
    this.value = value
}

/**
 * A property over read-only State, so location sharing can be observed here but not changed.
 */
private val State<LocationSharingState>.readLocationSharingState34 get() = value

private fun MutableState<String?>.writeWorkspaceText38(value: String?) {
    this.value = value
}

private fun MutableState<String>.writeAdminText74(value: String) {
    this.value = value
}

private fun MutableState<String>.writeAdminText77(value: String) {
    this.value = value
}

private fun MutableState<String>.writeAdminText80(value: String) {
    this.value = value
}

private fun MutableState<String>.writeAdminText83(value: String) {
    this.value = value
}

private fun MutableState<String>.writeAdminText86(value: String) {
    this.value = value
}

private fun MutableState<String>.writeAdminText89(value: String) {
    this.value = value
}

/**
 * Passing null clears the number.
 */
private fun MutableState<Int?>.writeAdminNumber92(value: Int?) {
    this.value = value
}

private fun MutableState<String>.writeAdminText95(value: String) {
    this.value = value
}

private fun MutableState<String>.writeAdminText98(value: String) {
    this.value = value
}

private fun MutableState<String>.writeAdminText101(value: String) {
    this.value = value
}

private fun MutableState<String>.writeAdminText104(value: String) {
    this.value = value
}

private fun MutableState<String>.writeAdminText107(value: String) {
    this.value = value
}

private fun MutableState<String>.writeAdminText110(value: String) {
    this.value = value
}

/*
 * Draws the shared-server screen, where a user signs in and then works with the orders kept on
 * that server; the file also holds a money formatter and a ruble parser. The composable keeps all
 * screen state in remembered variables. The login button creates a session, and setting it starts
 * a keyed effect that reloads data every 15 seconds while the screen is started. Button actions go
 * through runServerAction, which runs one server call at a time and then reloads under the same
 * mutex as the periodic refresh. Every async result is checked against the session it began with,
 * so anything finishing after logout, expiry or a new login is dropped.
 */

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
    val sessionState = remember { mutableStateOf<SharedSession?>(null) }
    var session by sessionState
    val ordersState = remember { mutableStateOf(listOf<SharedOrder>()) }
    var orders by ordersState
    val couriersState = remember { mutableStateOf(listOf<SharedCourier>()) }
    var couriers by couriersState
    val earningsState = remember { mutableStateOf<SharedEarnings?>(null) }
    var earnings by earningsState
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    // error and notice are cleared at the start of every login or server action, so only the
    // outcome of the latest one is shown.
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    val noticeState = remember { mutableStateOf("") }
    var notice by noticeState
    // The pending confirmation, held as an order id plus "cancel" or "complete"; a non-null value
    // shows the dialog at the bottom of the screen.
    val confirmActionState = remember { mutableStateOf<Pair<Int, String>?>(null) }
    var confirmAction by confirmActionState
    val scope = rememberCoroutineScope()
    val appContext = LocalContext.current
    val locationState by SharedLocationControl.state.collectAsStateWithLifecycle()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Serializes loadRemote between the periodic refresh and runServerAction, so two reloads never
    // interleave their state writes.
    val refreshMutex = remember { Mutex() }
    // An empty lastSync means no load has succeeded for this session yet; syncProblem is true
    // when the last periodic refresh failed. Together they pick the status line and the empty-list
    // text.
    val lastSyncState = remember { mutableStateOf("") }
    var lastSync by lastSyncState
    val syncProblemState = remember { mutableStateOf(false) }
    var syncProblem by syncProblemState

    // Results that arrive after logout or re-login belong to an old session and are dropped.
    fun isCurrent(active: SharedSession): Boolean = session === active

    // Always fetches orders, fetches couriers only for the "admin" role and earnings only for
    // "courier", and does all of this before touching state. A failure in any call therefore
    // leaves the previous data on screen. Other roles get an empty courier list and null earnings.
    suspend fun loadRemote(active: SharedSession) {
        val nextOrders = SharedApi.orders(active)
        val nextCouriers = if (active.person.role == "admin") SharedApi.couriers(active) else emptyList()
        val nextEarnings = if (active.person.role == "courier") SharedApi.earnings(active) else null
        // The network calls may finish after a logout or a new login; this check keeps a stale
        // session's data off the screen.
        if (!isCurrent(active)) return
        orders = nextOrders
        couriers = nextCouriers
        earnings = nextEarnings
        // Stamps the local time of the last successful load, for example "14:05", and clears the
        // lost-connection flag.
        lastSync = SimpleDateFormat("HH:mm", Locale("ru", "RU")).format(Date())
        syncProblem = false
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
        lastSync = ""
        syncProblem = false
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

    // Hands a server call to the file's runServerAction with this screen's state, so it runs under
    // refreshMutex, reloads everything and shows the success text.
    val serverAction: (String, suspend (SharedSession) -> Unit) -> Unit = { success, task ->
        scope.runServerAction(sessionState, loadingState, errorState, noticeState, refreshMutex, ordersState, couriersState,
            earningsState, lastSyncState, syncProblemState, confirmActionState, success, task)
    }

    // Keyed on session and lifecycle: each login starts a new loop, and logout or expiry cancels
    // the old one. With no session, the effect ends immediately.
    LaunchedEffect(session, lifecycle) {
        val active = session ?: return@LaunchedEffect

        // One sync pass; a 401 ends the session, any other failure only marks the connection as lost.
        suspend fun refresh() {
            // Failures here never set error, so a short network outage does not fill the screen
            // with messages; the status line reports it through syncProblem instead.
            try {
                refreshMutex.withLock {
                    if (isCurrent(active)) loadRemote(sessionState, ordersState, couriersState, earningsState, lastSyncState, syncProblemState, active)
                }
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (throwable: ServerApiException) {
                if (throwable.httpStatus == 401) {
                    expireSession(sessionState, ordersState, couriersState, earningsState, confirmActionState, lastSyncState, syncProblemState, errorState, active, throwable.message ?: "")
                } else if (isCurrent(active)) {
                    syncProblem = true
                }
            } catch (throwable: Exception) {
                if (isCurrent(active)) syncProblem = true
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
                    SharedCard { workspaceStopPanel(appContext) }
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
                    SharedField("Пароль", password, { password = it }, password = true)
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
                            notice = ""
                            // A failed login leaves password and session untouched, so the user
                            // can retry with the same input; a success clears the password and
                            // the sync markers before session is set, which starts the refresh
                            // effect.
                            doLogin(
                                { loading = it }, { serverUrl }, { username }, { password }, appContext,
                                { session = it }, { notice = it }, { error = it }, { password = it },
                                { lastSync = it }, { syncProblem = it },
                            )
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
                            lastSync = ""
                            syncProblem = false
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
                    if (syncProblem && lastSync.isNotEmpty()) {
                        "Нет связи · последние данные в $lastSync. Повторим автоматически."
                    } else if (syncProblem) {
                        "Нет связи с сервером. Повторим автоматически."
                    } else if (lastSync.isEmpty()) {
                        "Получаем рабочие заявки…"
                    } else {
                        "Обновлено в $lastSync · обновляем автоматически"
                    },
                    color = if (syncProblem) {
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
                    loading = loading,
                    icon = Icons.Outlined.Refresh,
                ) {
                    // An empty action makes this a manual reload that shows a notice; unlike the
                    // periodic refresh, its errors appear in the error message.
                    serverAction("Список обновлён") {}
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
                if (current.person.role == "courier" && earnings != null) item(key = "earnings") { earningsItem(earningsState) }
                if (current.person.role ==
                    "admin"
                ) {
                    item(key = "admin-tools") {
                        // Receives the loaded courier list. Each request goes through
                        // runServerAction, so it is ignored while another action is loading.
                        SharedAdminTools(
                            couriers,
                            loading,
                            { kind, from, to, kopecks, percent, courierId ->
                                serverAction("Серверный заказ создан и назначен") { createOrder(it, kind, from, to, kopecks, percent, courierId) }
                            },
                            { login, name, secret -> serverAction("Курьер добавлен") { SharedApi.createCourier(it, login, name, secret) } },
                            { courierId, kopecks, note -> serverAction("Выплата записана") { SharedApi.payout(it, courierId, kopecks, note) } },
                        )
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
                if (orders.isEmpty()) item(key = "none") { EmptyOrdersItem(lastSyncState, syncProblemState) }
                // Order ids are the item keys, so they must be unique in the list, because
                // LazyColumn rejects duplicate keys. They cannot clash with the string keys above,
                // since an Int never equals a String.
                items(orders, key = { it.id }) { order ->
                    SharedOrderCard(
                        order, current, couriers, loading,
                        OrderActionHandler(order, confirmActionState, scope, sessionState, loadingState, errorState, noticeState, refreshMutex, ordersState, couriersState, earningsState, lastSyncState, syncProblemState),
                        AssignOrderHandler(order, scope, sessionState, loadingState, errorState, noticeState, refreshMutex, ordersState, couriersState, earningsState, lastSyncState, syncProblemState, confirmActionState),
                    )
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
                    serverAction("Изменение сохранено на сервере") {
                        // The held id and action name ("cancel" or "complete") are replayed as
                        // they were stored.
                        PendingActionRunner(requestedAction)(it)
                    }
                }) { Text("ПОДТВЕРДИТЬ") }
            },
            dismissButton = { PremiumTextButton({ confirmAction = null }) { Text("НАЗАД") } },
            containerColor = SPanel,
        )
    }
}

/*
 * Provides two small Compose pieces for courier forms: a coloured status line and a dropdown that
 * picks a courier by id. CourierChoice keeps only its open/closed flag itself. The selected id
 * belongs to the caller, which gets each change through onChange and must pass the new value back
 * in for the button label to change.
 */


@Composable
internal fun SharedMessage(text: String, isError: Boolean) {
    // Leaves a fixed 8dp gap above the message text.
    Spacer(Modifier.height(8.dp))
    // Errors use a pink literal colour, and success uses SGreen.
    val color = if (isError) Color(0xFFFF8496) else SGreen
    Text(text = text, color = color, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 4.dp))
}

@Composable
private fun CourierChoice(
    couriers: List<SharedCourier>,
    value: Int?,
    onChange: (Int?) -> Unit,
    allowEmpty: Boolean = true,
) {
    var open by remember { mutableStateOf(false) }
    // A null id, or an id not in the list, matches nothing, so the button shows the placeholder
    // label instead.
    val selected = couriers.firstOrNull { it.id == value }
    Box {
        RaisedOutlinedButton(
            onClick = { open = true },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(11.dp),
        ) {
            // With allowEmpty the placeholder reads as "no assignment"; without it, it prompts the
            // user to choose a courier.
            Text(selected?.name ?: if (allowEmpty) "Без назначения" else "Выбери курьера", color = SWhite, fontSize = 12.sp)
            Spacer(Modifier.weight(1f))
            Icon(Icons.Outlined.ArrowDropDown, contentDescription = null, tint = SRed)
        }
        // Dismissing the menu only closes it and never calls onChange.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // The null entry exists only when allowEmpty is true, so with allowEmpty false a menu
            // click never reports null.
            if (allowEmpty) {
                DropdownMenuItem(
                    text = { Text("Без назначения") },
                    onClick = { open = false; onChange(null) },
                )
            }
            // Inactive couriers are left out of the menu. An inactive courier who is already
            // selected still shows as the label, because the lookup above searches the full list.
            couriers.filter { it.active }.forEach { courier ->
                DropdownMenuItem(
                    text = { Text(courier.name) },
                    onClick = { open = false; onChange(courier.id) },
                )
            }
        }
    }
}

/*
 * Renders one order as a card in the shared workspace, picking icon, labels and buttons from the
 * order's kind and status and the session person's role. The card never changes data itself.
 * Button presses go to onAction as "accept", "collect", "complete" or "cancel", and a picked
 * courier goes to onAssign, so the caller does the work and passes the loading flag back. A route
 * map is drawn only for the courier the order is assigned to, with routing left to session.route.
 */


// Card for one order: route, amounts and the actions allowed for the session's role.
@Composable
internal fun SharedOrderCard(order: SharedOrder, session: SharedSession, couriers: List<SharedCourier>, loading: Boolean, onAction: (String) -> Unit, onAssign: (Int?) -> Unit) {
  SharedCard {
    Row(verticalAlignment = Alignment.CenterVertically) {
      // Any kind other than "tow" is shown as a parts order.
      Icon(if (order.kind == "tow") Icons.Outlined.LocalShipping else Icons.Outlined.Inventory2, null, Modifier.size(25.dp), tint = SRed)
      Spacer(Modifier.width(10.dp))
      Column(Modifier.weight(1f)) {
        Text("ЗАКАЗ №${order.id}", color = SMuted, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        Text(if (order.kind == "tow") "ЭВАКУАТОР" else "ЗАПЧАСТИ", color = SWhite, fontSize = 15.sp, fontWeight = FontWeight.Black)
      }
      // Any status other than the three listed, including an unknown one, reads as cancelled. Only
      // "done" is drawn green.
      Text(when (order.status) { "new" -> "НОВЫЙ"; "in_progress" -> "В РАБОТЕ"; "done" -> "ГОТОВО"; else -> "ОТМЕНЁН" }, color = if (order.status == "done") SGreen else SRed, fontSize = 11.sp, fontWeight = FontWeight.Black)
    }
    Spacer(Modifier.height(12.dp))
    Text(order.origin, color = SWhite, fontSize = 13.sp)
    Icon(Icons.Outlined.South, null, Modifier.size(16.dp), tint = SRed)
    Text(order.destination, color = SWhite, fontSize = 13.sp)
    // A null courierId never matches, so unassigned orders show no map.
    if (order.courierId != null && order.courierId == session.person.id) {
      // Keyed on session, the lambda stays the same across recompositions and is rebuilt only when
      // the session changes.
      GeoRoute(order.origin, order.destination, remember(session) { { from, to -> session.route(from, to) } })
    }
    Spacer(Modifier.height(10.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
      Text(amountText(order.customerKopecks), color = SWhite, fontSize = 19.sp, fontWeight = FontWeight.Black)
      Spacer(Modifier.weight(1f))
      Text("КУРЬЕРУ ${amountText(order.courierKopecks)}", color = SMuted, fontSize = 10.sp)
    }
    // Every role other than "courier" gets the assignment and cancel controls instead.
    if (session.person.role == "courier") {
      when {
        order.status == "new" -> {
          Spacer(Modifier.height(12.dp))
          // Every courier sees "accept" on a new order, whatever its courierId.
          SharedActionButton("ПРИНЯТЬ ЗАКАЗ", Modifier.fillMaxWidth(), loading = loading, icon = Icons.Outlined.ArrowForward) { onAction("accept") }
        }
        order.status == "in_progress" && order.courierId == session.person.id -> {
          Spacer(Modifier.height(12.dp))
          // This makes delivery two steps: "collect" while collected is false, then "complete"
          // once it is true.
          SharedActionButton(if (order.collected) "ЗАВЕРШИТЬ ПОЕЗДКУ" else "ПОДТВЕРДИТЬ ПОЛУЧЕНИЕ", Modifier.fillMaxWidth(), loading = loading, icon = Icons.Outlined.CheckCircle) { onAction(if (order.collected) "complete" else "collect") }
        }
      }
    } else {
      if (order.status == "new") {
        Spacer(Modifier.height(9.dp))
        Text("ИСПОЛНИТЕЛЬ", color = SMuted, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        // A courier can be picked only while the order is still new.
        CourierChoice(couriers, order.courierId, onAssign)
      }
      // Cancel is offered only before the order is done or cancelled.
      if (order.status == "new" || order.status == "in_progress") {
        Spacer(Modifier.height(7.dp))
        SharedActionButton("ОТМЕНИТЬ ЗАКАЗ", Modifier.fillMaxWidth(), true, loading) { onAction("cancel") }
      }
    }
  }
}
