package ru.lorromex.courier

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start (README): launches the launcher activity as Android does, waits for the first
 * screen after the splash, prints its texts and writes target/screens/start.png. It runs with the
 * manifest's own Application; Robolectric creates no manifest providers, so the start creates
 * androidx.startup's, which starts WorkManager as at process start on a phone.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", application = android.app.Application::class)
class AppStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun startsOnTheWorkScreenLoginForm() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        WorkManagerImpl.setDelegate(null)  // one per JVM: drop one that an earlier test's TestApp set
        Robolectric.buildContentProvider(InitializationProvider::class.java).create("${context.packageName}.androidx-startup")
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        val activity = context.packageManager.queryIntentActivities(launcher, 0).single().activityInfo
        assertEquals(MainActivity::class.java.name, activity.name)
        ActivityScenario.launch<MainActivity>(launcher.setClassName(context, activity.name)).use { scenario ->
            compose.mainClock.advanceTimeBy(1_100)
            compose.waitForText("Подключение к рабочему серверу")
            compose.screenTexts().forEach(::println)
            scenario.onActivity { screen ->
                val view = screen.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File("target/screens/start.png").apply { parentFile!!.mkdirs() }.outputStream()
                    .use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
    }
}
