/*
 * Sets up app-wide state when the process starts. It initializes L10n, registers an activity
 * lifecycle listener, then calls RecordingStore.get and Uploader.kick. The listener keeps a
 * running count of resumed activities in resumed. It also polls messages right away whenever
 * MainActivity or SettingsActivity comes to the foreground.
 */
package com.talvevex.n5cam

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.work.Configuration

class N5CamApp : Application(), Configuration.Provider {
    /** App-scoped state holder, created lazily. */
    val model by lazy { AppModel(this) }

    /** Number of currently resumed Activities. */
    var resumed = 0
        private set

    /** WorkManager starts on demand from this configuration (the manifest has no startup provider). */
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        L10n.init(this)
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(a: Activity, b: Bundle?) {}
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityResumed(a: Activity) {
                resumed++
                if (a is MainActivity || a is SettingsActivity) model.messages.pollNow()
            }
            // Pairs with the increment in onActivityResumed, so the count falls back to 0 whenever
            // no activity is resumed.
            override fun onActivityPaused(a: Activity) { resumed-- }
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })
        RecordingStore.get(this)
        Uploader.kick(this)
    }
}
