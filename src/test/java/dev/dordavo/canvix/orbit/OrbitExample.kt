/*
 * Starts OrbitForegroundService under Robolectric with a core URL and port taken from system
 * properties, lets it run for a set number of seconds, and then prints what it left behind. What
 * it prints is the foreground notification's title and text, the contents of orbit.log and the
 * entries of files/web. The service is destroyed only after these are read.
 */
package dev.dordavo.canvix.orbit

import android.app.Notification
import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

/**
 * Starts the service the way Android would, with Robolectric as its host:
 * `mvn -B -q test -Dtest=OrbitExample -Dorbit.coreUrl=URL -Dorbit.port=PORT -Dorbit.seconds=3`
 */
@RunWith(RobolectricTestRunner::class)
class OrbitExample {

    @Test
    fun run() {
        // Sends android.util.Log output to the console, so the service's logging appears alongside
        // the printed results.
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        // The installer unpacks the core binary into nativeLibraryDir; here it is the stand-in.
        app.applicationInfo.nativeLibraryDir = File("stubs").absolutePath
        val intent = Intent(app, OrbitForegroundService::class.java)
        // A missing property leaves its extra out of the intent; orbit.port must parse as an Int,
        // or toInt throws NumberFormatException before the service starts.
        System.getProperty("orbit.coreUrl")?.let { intent.putExtra(OrbitForegroundService.EXTRA_CORE_URL, it) }
        System.getProperty("orbit.port")?.let { intent.putExtra(OrbitForegroundService.EXTRA_PORT, it.toInt()) }
        // Runs onCreate and then onStartCommand with flags 0 and startId 1, the same order Android
        // uses.
        val controller = Robolectric.buildService(OrbitForegroundService::class.java, intent).create().startCommand(0, 1)
        // With orbit.seconds unset, this waits 1000 × 3 = 3000 ms so the service has time to work
        // in the background.
        Thread.sleep(1000L * (System.getProperty("orbit.seconds") ?: "3").toInt())
        val service = controller.get()
        // The null-safe chain prints nothing if no foreground notification was posted.
        shadowOf(service).lastForegroundNotification?.extras?.let {
            println("notification: ${it.getString(Notification.EXTRA_TITLE)}: ${it.getString(Notification.EXTRA_TEXT)}")
        }
        File(service.filesDir, "orbit.log").takeIf { it.exists() }?.let { print("orbit.log: ${it.readText()}") }
        // list() returns null when files/web does not exist, so this line then prints "null".
        println("files/web: ${File(service.filesDir, "web").list()?.joinToString()}")
        controller.destroy()
    }
}
