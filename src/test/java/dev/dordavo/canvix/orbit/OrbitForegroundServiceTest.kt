/*
 * Checks OrbitForegroundService by calling onStartCommand directly and observing its effects.
 * These are the values saved in the "canvix_orbit" preferences, the notification channel and
 * foreground notification, the Wi‑Fi lock count, and the arguments a core child process writes to
 * orbit.log. cores() sees every live child process of the test JVM. Each test therefore ends in
 * destroyServices, which destroys every service it created and waits until no children remain, so
 * processes do not carry over into the next test. await polls a condition for about ten seconds.
 */
package dev.dordavo.canvix.orbit

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OrbitForegroundServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use re-reads the preferences the service may have just written.
     */
    private val prefs get() = app.getSharedPreferences("canvix_orbit", Context.MODE_PRIVATE)
    private val wifi get() = shadowOf(app.getSystemService(WifiManager::class.java))
    /**
     * Records every started service so that destroyServices can tear each one down.
     */
    private val services = mutableListOf<OrbitForegroundService>()

    @Before
    fun installCoreBinary() {
        // Runs before each test and points nativeLibraryDir at the local stubs directory, where
        // the core binary is expected.
        app.applicationInfo.nativeLibraryDir = File("stubs").absolutePath
    }

    @After
    fun destroyServices() {
        services.forEach { it.onDestroy() }
        // Fails the test if any core process is still alive after about ten seconds.
        assertTrue(await { cores().isEmpty() })
    }

    private fun intent(coreUrl: String? = null, port: Int? = null) =
        Intent(app, OrbitForegroundService::class.java).apply {
            // A null argument leaves its extra absent, which lets tests check the fallback to
            // saved settings.
            coreUrl?.let { putExtra(OrbitForegroundService.EXTRA_CORE_URL, it) }
            port?.let { putExtra(OrbitForegroundService.EXTRA_PORT, it) }
        }

    /** Creates a service as Android would and hands it [intent]; returns it with onStartCommand's result. */
    private fun start(intent: Intent?): Pair<OrbitForegroundService, Int> {
        // Built without an intent so that the intent, including null, goes straight to
        // onStartCommand; startId is the count of services so far, so it runs 1, 2, 3 in order.
        val service = Robolectric.buildService(OrbitForegroundService::class.java).create().get()
        services += service
        return service to service.onStartCommand(intent, 0, services.size)
    }

    /** Waits for a core process to print the arguments it was started with, and takes them. */
    private fun relayArgs(service: OrbitForegroundService): String {
        val log = File(service.filesDir, "orbit.log")
        assertTrue(await { log.length() > 0 })
        // The log is deleted after reading, so the next call waits for a fresh write from a newly
        // started core.
        return log.readText().also { log.delete() }
    }

    private fun cores() = ProcessHandle.current().children().filter { it.isAlive }.toList()

    private fun await(condition: () -> Boolean): Boolean {
        // Up to 100 checks 100 ms apart, about 10 s in all, followed by one last check.
        repeat(100) { if (condition()) return true else Thread.sleep(100) }
        return condition()
    }

    @Test
    fun startRunsRelayInForeground() {
        val (service, result) = start(intent("http://core.test", 8090))

        assertEquals(Service.START_STICKY, result)
        assertEquals("http://core.test", prefs.getString("coreUrl", null))
        assertEquals(8090, prefs.getInt("port", 0))
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(OrbitForegroundService.CHANNEL_ID))
        assertEquals(OrbitForegroundService.NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(OrbitForegroundService.CHANNEL_ID, notification.channelId)
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        // Exactly one Wi‑Fi lock is held while the relay runs.
        assertEquals(1, wifi.activeLockCount)
        val files = service.filesDir
        // Port 8090 becomes --addr=:8090, and the data and web directories both sit under
        // filesDir.
        assertEquals(
            "libcanvix-core.so --mode=orbit --core-url=http://core.test --addr=:8090 --data=$files/data --web-dir=$files/web\n",
            relayArgs(service),
        )
    }

    @Test
    fun startWithoutSettingsUsesSavedOnes() {
        prefs.edit().putString("coreUrl", "http://saved.test").commit()
        // A null intent takes the saved URL, and with no saved port it uses 8080.
        assertTrue(relayArgs(start(null).first).contains(" --core-url=http://saved.test --addr=:8080 "))

        prefs.edit().putInt("port", 9001).commit()
        assertTrue(relayArgs(start(intent()).first).contains(" --core-url=http://saved.test --addr=:9001 "))
        // A blank " " core URL falls back to the saved one, while the explicit port 9002 still
        // wins over the saved 9001.
        assertTrue(relayArgs(start(intent(" ", 9002)).first).contains(" --core-url=http://saved.test --addr=:9002 "))
    }

    @Test
    fun startWithoutCoreUrlStops() {
        val (service, result) = start(intent(port = 8090))

        assertEquals(Service.START_NOT_STICKY, result)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertNull(shadowOf(service).lastForegroundNotification)
        // Gives any core that was started by mistake time to appear before checking that none
        // exists.
        Thread.sleep(500)
        assertEquals(0, cores().size)
    }

    @Test
    fun webAssetsAreStagedOnce() {
        val index = File(app.filesDir, "web/index.html")
        relayArgs(start(intent("http://core.test")).first)
        assertEquals(app.assets.open("web/index.html").reader().readText(), index.readText())

        // Overwriting the staged file and starting again shows that assets already in place are
        // not copied a second time.
        index.writeText("staged before")
        relayArgs(start(intent("http://core.test")).first)
        assertEquals("staged before", index.readText())
    }

    @Test
    fun relayRunsAgainAfterCoreExits() {
        val (service, _) = start(intent("http://core.test"))
        relayArgs(service)
        // A second start on a running service; single() then fails if it launched a duplicate
        // core.
        service.onStartCommand(intent("http://core.test"), 0, 2)
        Thread.sleep(1000)
        val first = cores().single()

        // Killing the core should make the service start a new one, which shows up with a
        // different pid.
        first.destroy()
        relayArgs(service)
        assertNotEquals(first.pid(), cores().single().pid())
    }

    @Test
    fun destroyEndsRelay() {
        val (service, _) = start(intent("http://core.test"))
        relayArgs(service)
        val core = cores().single()

        service.onDestroy()
        assertTrue(await { !core.isAlive })
        assertEquals(0, wifi.activeLockCount)
        // Waits six seconds to confirm that no core is restarted after destroy.
        Thread.sleep(6000)
        assertEquals(0, cores().size)
    }
}
