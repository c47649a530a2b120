package ru.lorromex.courier

import android.app.Application
import androidx.work.Configuration

/**
 * Robolectric creates no content providers from the manifest, so androidx.startup never starts
 * WorkManager here; as a Configuration.Provider the app lets WorkManager start on first use.
 */
class TestApp : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()
}
