/*
 * The work that AppUpdates.setup schedules and check queues. It reads this package's feed from the
 * update host, and when the feed names a newer version it downloads the APK to
 * cacheDir/verified-update.apk, verifies it, stores the feed as "ready" and hands it to
 * AppUpdates.install, which itself holds back while the app is in use. Every outcome leaves a
 * status line for the settings dialog and the login card.
 */
package ru.lorromex.ui

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AppUpdateWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val c = applicationContext
        val p = AppUpdates.prefs(c)
        fun status(text: String) = p.edit().putString("status", text).apply()
        // The feed sits next to the APKs it names, one file per package.
        val feed = try {
            val text = fetch("https://updates.example/apps/${c.packageName}.json")
                .use { String(it.readBytes()) }
            AppUpdates.validateFeed(JSONObject(text), c.packageName)
        } catch (e: IOException) {
            status("Сервер обновлений недоступен. Повторим позже.")
            return@withContext Result.retry()
        } catch (e: Exception) {
            // A malformed feed, or one for another package or host, is refused outright.
            status("Сервер обновлений прислал неверные данные")
            return@withContext Result.failure()
        }
        if (feed.getLong("version_code") <= AppUpdates.version(c)) {
            status("Установлена последняя версия")
            return@withContext Result.success()
        }
        val file = File(c.cacheDir, "verified-update.apk")
        try {
            fetch(feed.getString("url")).use { input -> file.outputStream().use { input.copyTo(it) } }
        } catch (e: IOException) {
            status("Не удалось загрузить обновление. Повторим позже.")
            return@withContext Result.retry()
        }
        try {
            AppUpdates.verify(c, file, feed)
        } catch (e: Exception) {
            // Nothing is stored for a file that fails the check.
            file.delete()
            status("Загруженное обновление не прошло проверку")
            return@withContext Result.failure()
        }
        p.edit().putString("ready", feed.toString())
            .putString("status", "Версия ${feed.getLong("version_code")} загружена и проверена").apply()
        try {
            AppUpdates.lock.withLock { AppUpdates.install(c, feed, false) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // "ready" stays, so "Установить готовое" can try again.
            status("Установка не удалась. Можно повторить позже.")
            return@withContext Result.failure()
        }
        Result.success()
    }

    // A GET over HTTPS with the system's certificate checks; anything but 200 is an IOException.
    private fun fetch(address: String): InputStream =
        (URL(address).openConnection() as HttpsURLConnection).run {
            connectTimeout = 20_000; readTimeout = 60_000
            if (responseCode != 200) { disconnect(); throw IOException("HTTP $responseCode") }
            inputStream
        }
}
