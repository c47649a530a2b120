package ru.lorromex.ui

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.Process
import android.widget.TextView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.view.children
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import ru.lorromex.courier.MainActivity
import ru.lorromex.courier.click
import ru.lorromex.courier.waitForText
import java.io.File
import java.io.FileDescriptor
import java.security.KeyStore
import java.security.MessageDigest

/** App updates against the stub update host; the class signs the app's own resources as version 16 into the host's folder. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp", shadows = [ShadowIncrementalFd::class, ShadowParsedSigningInfo::class])
class AppUpdatesTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val app = RuntimeEnvironment.getApplication()
    private val prefs get() = AppUpdates.prefs(app)

    companion object {
        private val apk = File("target/stubs/update-host/ru.lorromex.courier-16.apk")
        private lateinit var cert: ByteArray

        @BeforeClass @JvmStatic
        fun signVersion16() {
            val script = """
                cd target; rm -f u16.p12
                keytool -genkeypair -alias s -keyalg EC -dname CN=t -storetype PKCS12 -keystore u16.p12 -storepass password
                aapt package -f --auto-add-overlay -M ../src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
                  -S ../src/main/res ${'$'}(printf -- '-S %s ' android/aars/*/res) --version-code 16 --replace-version -F u16.ap_
                apksigner sign --ks u16.p12 --ks-pass pass:password --min-sdk-version 26 --v4-signing-enabled false --out ../${apk.path} u16.ap_"""
            check(ProcessBuilder("bash", "-ec", script).inheritIO().start().waitFor() == 0)
            cert = KeyStore.getInstance("PKCS12").apply { File("target/u16.p12").inputStream().use { load(it, "password".toCharArray()) } }
                .getCertificate("s").encoded
        }

        fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
    }

    @Before
    fun installedApp() {
        val signing = Shadow.newInstanceOf(SigningInfo::class.java)
        Shadow.extract<ShadowSigningInfo>(signing).setSignatures(arrayOf(Signature(cert)))
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signing
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        val net = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(net).setNetworkCapabilities(net.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) })
    }

    private fun feed(pkg: String = app.packageName, sha256: String = sha(apk.readBytes())) =
        File(apk.parentFile, "ru.lorromex.courier.json").writeText(JSONObject().put("package_name", pkg).put("version_code", 16)
            .put("size_bytes", apk.length()).put("sha256", sha256).put("certificate_sha256", sha(cert))
            .put("url", "https://updates.example/apps/${apk.name}").toString())

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Waits for the queued check to end. */
    private fun checked(): WorkInfo.State {
        repeat(300) {
            idle()
            val state = WorkManager.getInstance(app).getWorkInfosForUniqueWork("app-update-check").get().single().state
            if (state.isFinished) return state
            Thread.sleep(100)
        }
        error("check did not finish")
    }

    /** The result broadcast of a committed install session. */
    private fun committed(): Intent {
        repeat(100) {
            idle()
            shadowOf(app).broadcastIntents.lastOrNull { it.action == "${app.packageName}.UPDATE_RESULT" }?.let { return it }
            Thread.sleep(100)
        }
        error("no session committed")
    }

    private fun settings(): AlertDialog {
        compose.mainClock.advanceTimeBy(1_100)
        compose.click("НАСТРОИТЬ ОБНОВЛЕНИЯ")
        return ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    }

    @Test
    fun checkNowWhileInUseAnnouncesThenUpdateScreenInstalls() {
        feed()
        settings().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(WorkInfo.State.SUCCEEDED, checked())
        compose.waitForText("Версия 16 загружена и проверена")  // the login card's status line
        val notice = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(AppUpdates.NOTICE)
        val screen = Robolectric.buildActivity(UpdateActivity::class.java, shadowOf(notice.contentIntent).savedIntent).setup().get()
        // The installer reports success through the broadcast that the app committed the session with.
        app.sendBroadcast(committed().putExtra(PackageInstaller.EXTRA_SESSION_ID, prefs.getInt("session", -1))
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        idle()
        assertNull(prefs.getString("ready", null))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun checkWhenNotInUseInstallsAtOnce() {
        feed()
        // Not in use: in the background and last used 16 minutes ago.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(RunningAppProcessInfo(app.packageName, Process.myPid(), null)
            .apply { importance = RunningAppProcessInfo.IMPORTANCE_CACHED }))
        prefs.edit().putLong("last_active", System.currentTimeMillis() - 16 * 60_000).commit()
        AppUpdates.check(app)
        assertEquals(WorkInfo.State.SUCCEEDED, checked())
        committed()
        assertNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(AppUpdates.NOTICE))
    }

    @Test
    fun feedForAnotherPackageOrWithWrongHashIsRefused() {
        for ((pkg, sha256, status) in listOf(Triple("ru.other", sha(apk.readBytes()), "Сервер обновлений прислал неверные данные"),
                Triple(app.packageName, "0".repeat(64), "Загруженное обновление не прошло проверку"))) {
            feed(pkg, sha256)
            AppUpdates.check(app)
            assertEquals(WorkInfo.State.FAILED, checked())
            assertEquals(status, prefs.getString("status", null))
            assertNull(prefs.getString("ready", null))
            assertFalse(File(app.cacheDir, "verified-update.apk").exists())
        }
    }

    @Test
    fun switchesReschedulePeriodicCheck() {
        val view = shadowOf(settings()).view as android.view.ViewGroup
        fun switch(title: String) = view.children.first { (it as? TextView)?.text == title }.performClick().also { idle() }
        fun periodic() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("app-updates").get().single()
        assertEquals(NetworkType.UNMETERED, periodic().constraints.requiredNetworkType)
        switch("Загружать только по Wi-Fi")
        assertEquals(NetworkType.CONNECTED, periodic().constraints.requiredNetworkType)
        switch("Автоматические обновления")
        assertEquals(WorkInfo.State.CANCELLED, periodic().state)
    }
}

/** The APK verifier then reads the archive with read(), not mmap(), which Robolectric lacks; it still checks every digest. */
@Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
class ShadowIncrementalFd {
    companion object {
        @JvmStatic @Implementation
        fun isIncrementalFileFd(fd: FileDescriptor) = true
    }
}

/** Keeps the signers that the archive parser put into a real SigningInfo. */
@Implements(SigningInfo::class)
class ShadowParsedSigningInfo : ShadowSigningInfo() {
    @RealObject lateinit var real: SigningInfo

    @Implementation
    override fun getApkContentsSigners(): Array<Signature>? = super.getApkContentsSigners() ?: reflector(Real::class.java, real).getApkContentsSigners()

    @ForType(SigningInfo::class)
    interface Real { @Direct fun getApkContentsSigners(): Array<Signature>? }
}
