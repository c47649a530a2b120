/*
 * Renders the dispatcher's action card, where at most one of three forms (new order, new courier,
 * recorded payout) is open, chosen by the mode string. All inputs live in remembered state inside
 * SharedAdminTools, so text typed in one form survives switching to another and back, and the
 * courier selection is shared by the order and payout forms. Each submit button checks its fields
 * locally and writes a message into the one error state on failure. Otherwise it clears that state
 * and passes the values to the caller's callback, which does the real work.
 */
package ru.lorromex.courier

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val SWhite = Color(0xFFF6F8FD)
private val SMuted = Color(0xFF91A1B2)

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
                SharedField("Пароль (12+ символов)", newPassword, { newPassword = it }, isPassword = true)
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
