package ru.lorromex.courier

import android.app.Application
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl

/**
 * Robolectric creates no content providers from the manifest, so androidx.startup never starts
 * WorkManager here; as a Configuration.Provider the app lets WorkManager start on first use.
 */
class TestApp : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    // Robolectric makes a new app for each test, but WorkManager's singleton would keep the first one's context and database.
    override fun onCreate() {
        super.onCreate()
        WorkManagerImpl.setDelegate(WorkManagerImpl(this, workManagerConfiguration))
    }
}
