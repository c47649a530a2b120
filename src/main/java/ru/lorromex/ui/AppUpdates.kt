/*
 * Keeps the app up to date by itself: setup schedules a periodic AppUpdateWorker and check queues
 * a one-off run, both under constraints built from stored preferences, while settings shows a
 * dialog that edits those preferences. install hands a downloaded APK to PackageInstaller, but
 * only after verify has tied the file to a validated feed JSON by size, SHA-256, signing
 * certificate and version code. All state lives in one private SharedPreferences file: the user's
 * switches, a status line, the last-resumed time and the id of the open install session. Prompts
 * reach the user through a single notification id, and the commit result goes to
 * UpdateResultReceiver.
 */
package ru.lorromex.ui

import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.io.File
import java.lang.ref.WeakReference
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

object AppUpdates {
    /**
     * Fixed id used for every update notification and for the default PendingIntent request code,
     * so a new notice replaces the previous one.
     */
    const val NOTICE = 970041

    fun setup(c: Context) {
        // Debuggable builds never schedule or cancel update work.
        if (c.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) return
        // The flag lives only in memory, so the lifecycle callback is registered once per process
        // even when setup runs again from the settings switches.
        if (!callbacks) {
            callbacks = true
            (c.applicationContext as Application)
                .registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
                    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
                    override fun onActivityStarted(activity: Activity) {}
                    // Every resumed activity refreshes last_active, which install reads to hold
                    // back background installs for 15 minutes.
                    override fun onActivityResumed(activity: Activity) = markActive(activity)
                    override fun onActivityPaused(activity: Activity) {}
                    override fun onActivityStopped(activity: Activity) {}
                    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
                    override fun onActivityDestroyed(activity: Activity) {}
                })
        }
        val work = WorkManager.getInstance(c)
        // UPDATE replaces the existing periodic request in place, so toggling Wi-Fi only swaps the
        // constraints. The first run comes 30 minutes after scheduling, then every 6 hours.
        if (!enabled(c)) work.cancelUniqueWork("app-updates") else
        work.enqueueUniquePeriodicWork("app-updates",
            ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequestBuilder<AppUpdateWorker>(6, TimeUnit.HOURS)
                .setInitialDelay(30, TimeUnit.MINUTES).setConstraints(constraints(c)).build())
    }

    fun check(c: Context) {
        if (c.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) return
        // KEEP means repeated taps while a check is still queued or running do not start a second
        // one.
        WorkManager.getInstance(c).enqueueUniqueWork("app-update-check",
            ExistingWorkPolicy.KEEP, OneTimeWorkRequestBuilder<AppUpdateWorker>()
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build())
        // This status text is what the settings dialog shows first the next time it opens.
        prefs(c).edit().putString("status", "Проверяем наличие обновления").apply()
    }

    fun enabled(c: Context) = prefs(c).getBoolean("automatic", true)
    fun markActive(c: Context) = prefs(c).edit()
        .putLong("last_active", System.currentTimeMillis()).apply()

    fun settings(context: Context) {
        // Walks the ContextWrapper chain until it finds an Activity, because the dialog needs one;
        // with none, nothing is shown.
        val a = generateSequence(context) { (it as? ContextWrapper)?.baseContext }
            .filterIsInstance<Activity>().firstOrNull() ?: return
        val p = prefs(a)
        // Both switches default to on, matching the defaults in enabled and constraints.
        val values = booleanArrayOf(enabled(a), p.getBoolean("wifi", true))
        val root = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL
            setPadding(36, 20, 36, 8) }
        root.addView(TextView(a).apply { text = p.getString("status",
            "Приложение проверяет новые версии автоматически. Android может запросить подтверждение установки.") })
        listOf("Автоматические обновления", "Загружать только по Wi-Fi").forEachIndexed { i, title ->
            root.addView(Switch(a).apply { text = title; isChecked = values[i]
                setPadding(0, 20, 0, 16)
                // Index 0 writes "automatic" and index 1 writes "wifi"; setup is then rerun so the
                // change takes effect at once.
                setOnCheckedChangeListener { _, value ->
                    p.edit().putBoolean(if (i == 0) "automatic" else "wifi", value).apply()
                    setup(a)
                } })
        }
        AlertDialog.Builder(a).setTitle("Обновления приложения").setView(root)
            .setPositiveButton("Проверить сейчас") { _, _ -> check(a) }
            .setNeutralButton("Установить готовое") { _, _ ->
                a.startActivity(Intent(a, UpdateActivity::class.java))
            }
            .setNegativeButton("Закрыть", null).show()
    }

    internal fun prefs(c: Context) = c.getSharedPreferences("app-updates-v1", Context.MODE_PRIVATE)

    internal fun version(c: Context) = c.packageManager.getPackageInfo(c.packageName, 0).let {
        if (Build.VERSION.SDK_INT >= 28) it.longVersionCode else it.versionCode.toLong()
    }

    /**
     * With no path it reads the installed package, otherwise the APK archive at path. It returns
     * the lowercase hex SHA-256 of the one signer certificate: 32 bytes give 64 characters, the
     * form validateFeed demands. Zero or several signers fail the require.
     */
    private fun certificate(c: Context, path: String? = null) = c.packageManager.let { packages ->
        val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES
            else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        val info = (if (path == null) packages.getPackageInfo(c.packageName, flags)
            else packages.getPackageArchiveInfo(path, flags)
            ?: error("Неверный APK"))
        val signer = if (Build.VERSION.SDK_INT >= 28) info.signingInfo?.apkContentsSigners
            else info.signatures
        require(signer?.size == 1)
        MessageDigest.getInstance("SHA-256").digest(signer!![0].toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    // Accepts only a feed for this package that points to an APK on the update host
    fun validateFeed(data: JSONObject, pkg: String) = data.also {
        // Missing or mistyped keys throw from the JSONObject getters, so every caller treats a bad
        // feed as an exception.
        require(it.getString("package_name") == pkg)
        // The size range runs from 1 KiB to 600 MiB, since 600 × 1024 × 1024 = 629,145,600.
        require(it.getLong("version_code") > 0 && it.getLong("size_bytes") in 1024L..629_145_600L)
        require(Regex("[a-f0-9]{64}").matches(it.getString("sha256")))
        require(Regex("[a-f0-9]{64}").matches(it.getString("certificate_sha256")))
        val url = URI(it.getString("url"))
        // Port -1 means no explicit port. The path must be one segment under /apps ending in .apk,
        // so "/apps/app-2.apk" passes and "/apps/a/b.apk" fails.
        require(url.scheme == "https" && url.host == "updates.example" && url.port in listOf(-1, 443) &&
            url.userInfo == null && url.query == null && url.fragment == null &&
            url.rawPath.matches(Regex("/apps/[A-Za-z0-9._-]+\\.apk")))
    }

    /**
     * Streams the file in 128 KiB chunks, so large APKs are hashed without loading them whole.
     */
    internal fun sha(file: File) = file.inputStream().use {
        val digest = MessageDigest.getInstance("SHA-256"); val bytes = ByteArray(128 * 1024)
        while (true) { val n = it.read(bytes); if (n < 0) break; digest.update(bytes, 0, n) }
        digest.digest().joinToString("") { "%02x".format(it) }
    }

    internal fun verify(c: Context, file: File, data: JSONObject) {
        validateFeed(data, c.packageName)
        // The length is compared first, and && skips the full hash when it differs.
        require(file.length() == data.getLong("size_bytes") &&
            sha(file) == data.getString("sha256"))
        // The archive must be signed by the same single certificate as the installed app, and that
        // certificate must also match the one the feed names.
        require(certificate(c) == data.getString("certificate_sha256") &&
            certificate(c, file.path) == certificate(c))
        val apk = c.packageManager.getPackageArchiveInfo(file.path, 0)
            ?: error("Не удалось проверить APK")
        val code = if (Build.VERSION.SDK_INT >= 28) apk.longVersionCode
            else @Suppress("DEPRECATION") apk.versionCode.toLong()
        // The code must equal the feed's and be strictly newer: with 41 installed, a feed and APK
        // both at 42 pass, while an APK at 41 fails.
        require(apk.packageName == c.packageName &&
            code == data.getLong("version_code") && code > version(c))
    }

    internal fun notify(c: Context, text: String, pending: PendingIntent? = null) {
        // On API 33 and above, without POST_NOTIFICATIONS the notice is silently dropped.
        if (Build.VERSION.SDK_INT >= 33 && c.checkSelfPermission(
                android.Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED) return
        val manager = c.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel("app_updates_v1", "Обновления приложений",
                NotificationManager.IMPORTANCE_LOW))
        // Without a caller-supplied intent, tapping opens UpdateActivity; auto-cancel removes the
        // notice on tap.
        manager.notify(NOTICE, NotificationCompat.Builder(c, "app_updates_v1")
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("Доступно обновление").setContentText(text)
            .setContentIntent(pending ?: PendingIntent.getActivity(c, NOTICE,
            Intent(c, UpdateActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            .setAutoCancel(true).build())
    }

    /**
     * Unmetered network when "wifi" is on (the default), any connection otherwise; both also need
     * the battery not to be low.
     */
    private fun constraints(c: Context) = Constraints.Builder().setRequiredNetworkType(
        if (prefs(c).getBoolean("wifi", true)) NetworkType.UNMETERED else NetworkType.CONNECTED
    ).setRequiresBatteryNotLow(true).build()

    internal fun install(c: Context, data: JSONObject, user: Boolean) {
        // The cached file is verified on every call before anything else, so a failed check throws
        // before any prompt or session.
        val file = File(c.cacheDir, "verified-update.apk"); verify(c, file, data)
        if (!c.packageManager.canRequestPackageInstalls()) {
            notify(c, "Обновление готово. Нажмите, чтобы разрешить установку.")
            return
        }
        val p = prefs(c); val installer = c.packageManager.packageInstaller
        // If the session id saved earlier still belongs to this app's open sessions, no new
        // session is made. A background call just returns, and a user call only reopens the stored
        // system prompt or explains the wait.
        installer.mySessions.firstOrNull { it.sessionId == p.getInt("session", -1) }?.let {
            if (user) {
                val stored = p.getString("pending_action", null)
                val requested = stored?.let { Intent.parseUri(it, Intent.URI_INTENT_SCHEME) }
                // Only a system activity may be launched from the stored action
                val trusted = requested?.let { c.packageManager.resolveActivity(it, 0) }?.let {
                    it.activityInfo.applicationInfo.flags and
                        ApplicationInfo.FLAG_SYSTEM != 0
                } == true
                // UI appears only while the weak reference still holds a live UpdateActivity, and
                // it finishes that activity afterwards.
                if (trusted) activity.get()?.apply { runOnUiThread {
                    startActivity(requested!!); finish() } } else
                activity.get()?.apply { runOnUiThread {
                    AlertDialog.Builder(this).setMessage(
                        "Установка уже запущена. Подтвердите её в уведомлениях Android.")
                        .setPositiveButton("Закрыть") { _, _ -> finish() }.show()
                } }
            }
            return
        }
        val procState = ActivityManager.RunningAppProcessInfo().also {
            // Lower importance values mean more visible, so anything at or above perceptible
            // counts as in use.
            ActivityManager.getMyMemoryState(it) }.importance
        // Background updates wait while the app is visible or was recently used
        if (!user && (procState <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE ||
                System.currentTimeMillis() - p.getLong("last_active", 0L) < 15 * 60_000L)) {
            notify(c, "Обновление загружено. Установите, когда будет удобно.")
            return
        }
        val parameters = PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(c.packageName); setSize(file.length())
            // On API 31 and above, background installs ask to skip the confirmation, while
            // user-started ones always require it.
            if (Build.VERSION.SDK_INT >= 31) setRequireUserAction(
                if (user) PackageInstaller.SessionParams.USER_ACTION_REQUIRED
                else PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            if (Build.VERSION.SDK_INT >= 33) setPackageSource(
                PackageInstaller.PACKAGE_SOURCE_DOWNLOADED_FILE)
        }
        val id = installer.createSession(parameters)
        // The id is saved before writing, so a concurrent or later call finds the open session at
        // the check above.
        p.edit().putInt("session", id).apply()
        try {
            installer.openSession(id).use { session ->
                file.inputStream().use { input -> session.openWrite(
                    "base.apk", 0, file.length()).use {
                    // fsync makes sure the bytes are flushed before commit reads them.
                    output -> input.copyTo(output); session.fsync(output) } }
                val intent = Intent(c, UpdateResultReceiver::class.java)
                    .setAction("${c.packageName}.UPDATE_RESULT")
                // The session id doubles as the request code, so each session gets its own
                // broadcast. The installer must add status extras to this intent, which needs
                // FLAG_MUTABLE on API 31 and above.
                session.commit(PendingIntent.getBroadcast(c, id, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or
                    if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
                    .intentSender)
            }
        } catch (e: Exception) {
            // On any failure the session is abandoned and forgotten so the next call can start
            // fresh, and the error still propagates.
            runCatching { installer.abandonSession(id) }
            p.edit().remove("session").apply()
            throw e
        }
    }

    /**
     * Set by the first setup call and never reset within the process.
     */
    private var callbacks = false
    internal val lock = Mutex()
    /**
     * Starts empty; install shows dialogs or launches prompts only through the activity held here.
     */
    internal var activity = WeakReference<UpdateActivity>(null)

}
