/*
 * The demonstration screens over the training orders kept on the phone: home, the orders list,
 * the trip and earnings tabs, and the create screen. Every change goes through OrderAudit, which
 * stores it with its event; a preferences listener also picks up what GeoArrivalService records.
 */
package ru.lorromex.courier

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.LocalShipping
import androidx.compose.material.icons.outlined.NearMe
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner

enum class PremiumTab(val title: String, val icon: ImageVector) {
    Home("Главная", Icons.Outlined.Home),
    Orders("Заявки", Icons.Outlined.Inventory2),
    Trip("Поездка", Icons.Outlined.NearMe),
    Earnings("Доход", Icons.Outlined.AccountBalanceWallet),
}

@Composable
fun PremiumShell(openTripSignal: Int, onExit: () -> Unit) {
    val context = LocalContext.current
    var orders by remember { mutableStateOf(loadPremiumOrders(context)) }
    var tab by rememberSaveable { mutableStateOf(PremiumTab.Home) }
    // The trip the courier opened; null shows the first trip in progress.
    var tripId by rememberSaveable { mutableStateOf<Int?>(null) }
    var creating by rememberSaveable { mutableStateOf(false) }
    val search = remember { mutableStateOf("") }
    var serviceFilter by remember { mutableStateOf("Все услуги") }
    var filter by remember { mutableStateOf("Все") }

    fun change(id: Int, event: String, transform: (PremiumOrder) -> PremiumOrder) {
        orders = OrderAudit.update(context, id, event, transform)
    }
    val openTrip = { id: Int? -> tripId = id; creating = false; tab = PremiumTab.Trip }
    val openRoute = { address: String, provider: String -> openPremiumRoute(context, address, provider) }

    // GeoArrivalService writes arrivals from the background; reload whenever the store changes.
    DisposableEffect(context) {
        val prefs = context.getSharedPreferences(PREMIUM_PREFS, Context.MODE_PRIVATE)
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> orders = loadPremiumOrders(context) }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    LaunchedEffect(openTripSignal) { if (openTripSignal > 0) openTrip(null) }
    BackHandler { if (creating) creating = false else onExit() }

    val activeTrips = orders.filter { it.status == PREMIUM_ACTIVE }
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.weight(1f)) {
            if (creating) {
                PremiumCreateScreen({ creating = false }) { order ->
                    orders = OrderAudit.insert(context, order)
                    creating = false
                    tab = PremiumTab.Orders
                }
            } else when (tab) {
                PremiumTab.Home -> PremiumPage {
                    SectionTitle("Сегодня", "Учебная смена: заказы хранятся только на телефоне")
                    val active = activeTrips.firstOrNull()
                    if (active != null) SharedCard {
                        PremiumHomeCardContent(if (active.collected) active.to else active.from, active, activeTrips, openRoute, openTrip)
                    } else SharedCard {
                        Text("Активных поездок нет", color = PWhite, fontSize = 16.sp, fontWeight = FontWeight.Black)
                        Spacer(Modifier.height(12.dp))
                        PremiumButton("К ЗАЯВКАМ", Modifier.fillMaxWidth(), Icons.Outlined.Inventory2, filled = true) { tab = PremiumTab.Orders }
                    }
                }
                PremiumTab.Orders -> {
                    val query = search.value.trim()
                    val visible = orders.filter { o ->
                        (serviceFilter == "Все услуги" || o.kind == serviceFilter) &&
                            (filter == "Все" || o.status == (if (filter == "Новые") PREMIUM_NEW else filter)) &&
                            "№${o.id} ${o.kind} ${o.from} ${o.to}".contains(query, ignoreCase = true)
                    }
                    LazyColumn(
                        Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(18.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        item(content = PremiumOrdersHeader(true, search, serviceFilter, { serviceFilter = it }, filter, { filter = it }, visible, { creating = true }, true))
                        items(visible, key = { it.id }) { order ->
                            PremiumOrderCard(order, onTake = {
                                change(order.id, "accepted") { it.copy(status = PREMIUM_ACTIVE) }
                                openTrip(order.id)
                            }) { openTrip(order.id) }
                        }
                    }
                }
                PremiumTab.Trip -> PremiumTripTab(orders.firstOrNull { it.id == tripId } ?: activeTrips.firstOrNull(), openRoute, ::change)
                PremiumTab.Earnings -> PremiumPage {
                    // Oldest completion first: the list draws it reversed, newest on top.
                    val completed = orders.filter { it.status == PREMIUM_DONE }
                        .sortedBy { o -> o.events.lastOrNull { it.kind == "completed" }?.at ?: 0L }
                    SectionTitle("Заработок", "Завершённые учебные заказы")
                    SharedCard {
                        MiniLabel("ИТОГО ЗАРАБОТАНО")
                        Spacer(Modifier.height(6.dp))
                        Text("${completed.sumOf { it.price }} ₽", color = PGreen, fontSize = 30.sp, fontWeight = FontWeight.Black)
                        Text("Завершено заказов: ${completed.size}", color = PMuted, fontSize = 12.sp)
                    }
                    SharedCard {
                        if (completed.isEmpty()) Text("Завершённых заказов пока нет", color = PMuted, fontSize = 12.sp)
                        else with(PremiumEarningsCompletedContent(completed)) { Content() }
                    }
                }
            }
        }
        Row(Modifier.fillMaxWidth().background(PPanel).padding(vertical = 6.dp)) {
            PremiumTab.entries.forEach { item ->
                val selected = !creating && item == tab
                Column(
                    Modifier.weight(1f).clickable { creating = false; tab = item }.padding(vertical = 4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(item.icon, null, Modifier.size(22.dp), tint = if (selected) PRed else PMuted)
                    Text(item.title, color = if (selected) PWhite else PMuted, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

@Composable
private fun PremiumPage(content: @Composable ColumnScope.() -> Unit) = Column(
    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(18.dp),
    verticalArrangement = Arrangement.spacedBy(14.dp),
    content = content
)

// A new order can be taken; any other opens on the trip screen.
@Composable
private fun PremiumOrderCard(order: PremiumOrder, onTake: () -> Unit, onOpen: () -> Unit) = SharedCard {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(if (order.kind == PREMIUM_TOW) Icons.Outlined.LocalShipping else Icons.Outlined.Inventory2, null, Modifier.size(22.dp), tint = PRedLight)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(order.kind, color = PWhite, fontSize = 14.sp, fontWeight = FontWeight.Black)
            Text("Заказ №${order.id}", color = PMuted, fontSize = 11.sp)
        }
        Column(horizontalAlignment = Alignment.End) {
            Text("${order.price} ₽", color = PWhite, fontSize = 16.sp, fontWeight = FontWeight.Black)
            MiniLabel(order.status.uppercase())
        }
    }
    Spacer(Modifier.height(10.dp))
    Text("${order.from} → ${order.to}", color = PMuted, fontSize = 12.sp)
    Spacer(Modifier.height(12.dp))
    if (order.status == PREMIUM_NEW) PremiumButton("ВЗЯТЬ ЗАКАЗ", Modifier.fillMaxWidth(), Icons.Outlined.Check, filled = true, onClick = onTake)
    else PremiumButton("ОТКРЫТЬ", Modifier.fillMaxWidth(), Icons.AutoMirrored.Outlined.ArrowForward, onClick = onOpen)
}

/**
 * The trip screen. While the order is in progress it shows the next stop, the GPS section and the
 * manual step, and ForegroundArrivalMonitor watches for arrival at the current stop.
 */
@Composable
private fun PremiumTripTab(
    order: PremiumOrder?,
    onOpenRoute: (String, String) -> Unit,
    change: (Int, String, (PremiumOrder) -> PremiumOrder) -> Unit
) {
    val context = LocalContext.current
    val live = order?.status == PREMIUM_ACTIVE
    var geoStatus by remember { mutableStateOf("Определяем точку на карте…") }
    val geoEnabled = GeoArrivalService.running.collectAsState().value
    val service = Intent(context, GeoArrivalService::class.java)
    // The service needs precise location; on Android 13+ its notification needs permission too.
    val permissions = if (Build.VERSION.SDK_INT >= 33) {
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
    } else {
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }
    // Refused, nothing starts: a foreground service that never calls startForeground ends the app.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        if (it[Manifest.permission.ACCESS_FINE_LOCATION] == true) ContextCompat.startForegroundService(context, service)
    }
    ForegroundArrivalMonitor(
        context, LocalLifecycleOwner.current, live, order?.id, order?.from.orEmpty(), order?.to.orEmpty(),
        order?.collected == true, order?.arrivedPickup == true, order?.arrivedDestination == true,
        onArrival = { id, pickup ->
            if (id != null) change(id, if (pickup) "pickup_arrival_gps" else "delivery_arrival_gps") {
                if (pickup) it.copy(arrivedPickup = true) else it.copy(arrivedDestination = true)
            }
        },
        onStatus = { geoStatus = it }
    )
    PremiumPage {
        SectionTitle("Активная поездка", if (order == null) "Нет заказа в работе" else "Заказ №${order.id} • ${order.status}")
        if (order == null) {
            SharedCard { Text("Возьми заявку в ленте — поездка появится здесь", color = PMuted, fontSize = 12.sp) }
        } else {
            if (live) SharedCard { with(PremiumTripContent(order, onOpenRoute)) { Content() } }
            SharedCard { PremiumTripContent(order) }
            SharedCard { PremiumTripSteps(order, order.kind == PREMIUM_TOW) }
            if (live) {
                SharedCard {
                    PremiumTripGeoSection(geoEnabled, geoStatus) {
                        if (geoEnabled) context.stopService(service)
                        else if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            ContextCompat.startForegroundService(context, service)
                        } else ask.launch(permissions)
                    }
                }
                if (!order.collected) {
                    PremiumButton("ПОДТВЕРДИТЬ ПОЛУЧЕНИЕ", Modifier.fillMaxWidth(), Icons.Outlined.Inventory2, filled = true) {
                        change(order.id, "collected") { it.copy(collected = true) }
                    }
                } else {
                    PremiumButton("ПОДТВЕРДИТЬ ДОСТАВКУ", Modifier.fillMaxWidth(), Icons.Outlined.TaskAlt, filled = true) {
                        change(order.id, "completed") { it.copy(status = PREMIUM_DONE) }
                    }
                }
            }
            SharedCard { PremiumTripEvents(order) }
        }
    }
}

@Suppress("UNCHECKED_CAST")
@Composable
private fun PremiumCreateScreen(onCancel: () -> Unit, onSave: (PremiumOrder) -> Unit) {
    var kind by remember { mutableStateOf(PREMIUM_TOW) }
    val from = remember { mutableStateOf("") }
    val to = remember { mutableStateOf("") }
    val price = remember { mutableStateOf("") }
    var incomplete by remember { mutableStateOf(false) }
    PremiumPage {
        SectionTitle("Новая заявка", "Учебный заказ останется на телефоне")
        MiniLabel("УСЛУГА")
        Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
            listOf(PREMIUM_TOW to "Эвакуатор", PREMIUM_PARTS to "Запчасти").forEach { (key, label) ->
                FilterPill(label, kind == key, Modifier.weight(1f)) { kind = key }
            }
        }
        // The input blocks are classes, handed over by a cast.
        Column(content = PremiumCreateAddressLambda(from, to) as @Composable ColumnScope.() -> Unit)
        Column(content = PremiumCreatePriceLambda(price) as @Composable ColumnScope.() -> Unit)
        if (incomplete) Text("Укажи оба адреса и сумму", color = PRedLight, fontSize = 12.sp)
        PremiumButton("СОЗДАТЬ ЗАЯВКУ", Modifier.fillMaxWidth(), Icons.Outlined.Add, filled = true) {
            val amount = priceValue(price).toIntOrNull() ?: 0
            incomplete = fromAddress(from).isBlank() || toAddress(to).isBlank() || amount <= 0
            // OrderAudit.insert gives the order its new id.
            if (!incomplete) onSave(
                PremiumOrder(0, kind, fromAddress(from).trim(), toAddress(to).trim(), amount, PREMIUM_NEW, events = listOf(OrderEvent("created", System.currentTimeMillis())))
            )
        }
        PremiumButton("ОТМЕНА", Modifier.fillMaxWidth(), Icons.Outlined.Close, onClick = onCancel)
    }
}

// Opens the address in an external app: Yandex Navigator for "yandex", any map app (geo:) otherwise.
private fun openPremiumRoute(context: Context, address: String, provider: String) {
    val query = Uri.encode("$address, Томск")
    val uri = if (provider == "yandex") "yandexnavi://map_search?text=$query" else "geo:0,0?q=$query"
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
    } catch (_: ActivityNotFoundException) {
    }
}
