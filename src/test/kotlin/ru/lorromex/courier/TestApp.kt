package ru.lorromex.courier

import android.app.Application
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl

/**
 * Robolectric creates no content providers from the manifest, so androidx.startup never starts
 * WorkManager here: each test's app starts its own (WorkManager's singleton would otherwise keep
 * the first app's context and database).
 */
class TestApp : Application() {
    override fun onCreate() {
        super.onCreate()
        WorkManagerImpl.setDelegate(WorkManagerImpl(this, Configuration.Builder().build()))
    }
}
