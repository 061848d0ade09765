package com.talvevex.n5cam

import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import java.io.Closeable
import java.io.File
import java.nio.file.Files
import kotlin.coroutines.ContinuationInterceptor

/** A fresh app on the Robolectric phone: the process-wide singletons of the last test are gone. */
object Fixture {
    fun app(phone: Boolean = true): N5CamApp {
        for (c in listOf(AppSettings::class.java, RecordingStore::class.java))
            c.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        for (f in listOf("sDelegatedInstance", "sDefaultInstance"))
            WorkManagerImpl::class.java.getDeclaredField(f).apply { isAccessible = true }.set(null, null)
        val app = ApplicationProvider.getApplicationContext<N5CamApp>()
        if (phone) Phone.setUp(app)
        return app
    }

    fun configure(app: N5CamApp, server: StubServer, password: String = server.password) {
        AppSettings.get(app).apply { updateServer(server.url); updatePassword(password) }
    }

    /**
     * The test's compose rule, with compose's main dispatcher running again first. A state that the
     * last test's app wrote from another thread after its final looper run (an upload finishing)
     * had the dispatcher post a message that Robolectric's looper reset then dropped; the dispatcher
     * would wait for it, snapshot changes would never be applied, and compose never get idle.
     */
    fun composeRule(): ComposeTestRule {
        val ui = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
        Handler(Looper.getMainLooper()).post(ui.javaClass.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(ui) as Runnable)
        return createEmptyComposeRule()
    }

    val scenarios = mutableListOf<ActivityScenario<*>>()

    inline fun <reified A : android.app.Activity> launch(intent: Intent? = null): ActivityScenario<A> =
        (if (intent == null) ActivityScenario.launch(A::class.java) else ActivityScenario.launch<A>(intent)).also { scenarios += it }

    /**
     * Ends the test's activities and lets their recomposers wind down: a recomposer still running
     * (the LIVE dot's endless blink) would keep every later test's compose from getting idle.
     */
    fun close() {
        scenarios.forEach { it.close() }
        scenarios.clear()
        Phone.run(300)
    }

    /** Runs the looper and the compose clock until a node's text contains [text]. */
    fun awaitText(compose: ComposeTestRule, text: String) = await(text) {
        Snapshot.sendApplyNotifications()
        compose.mainClock.advanceTimeBy(50)
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Runs the looper until [cond] holds, failing after [ms]. */
    fun await(what: String, ms: Long = 15_000, cond: () -> Boolean) {
        if (!Phone.run(ms, cond)) throw AssertionError("timed out waiting for $what")
    }
}

/** The stub server (stubs/server) in its own process, on a free port and a fresh folder. */
class StubServer(val password: String = "ch7:secret", val logKey: String = "log-key") : Closeable {
    val dir: File = Files.createTempDirectory("n5srv").toFile()
    private val process = ProcessBuilder(
        File(System.getProperty("java.home"), "bin/java").path, "stubs/server/N5Server.java", "0", dir.path, password, logKey,
    ).redirectErrorStream(true).start()
    private val out = process.inputStream.bufferedReader()
    val url: String = Regex("http://127.0.0.1:\\d+").find(out.readLine())!!.value
    private val lines = StringBuffer()

    init { Thread { out.forEachLine { lines.append(it).append('\n') } }.apply { isDaemon = true }.start() }

    /** "METHOD path code" for each request so far. */
    val requests: String get() = lines.toString()

    override fun close() { process.destroy(); process.waitFor() }
}
