/*
 * Supervises a native relay process from a foreground service. onStartCommand resolves the CORE
 * URL and port from the intent or saved preferences, saves them, posts the ongoing notification,
 * takes a Wi-Fi multicast lock and starts at most one background thread. That thread stages the
 * bundled web assets to files, then repeatedly launches the binary and waits for it, restarting
 * after each exit. The volatile running flag and process field are shared between that thread and
 * onDestroy, which clears the flag, destroys the current process and releases the lock.
 */
package dev.dordavo.canvix.orbit

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.util.Log
import java.io.File

/**
 * Runs the ORBIT relay as a foreground service.
 *
 * The bundled binary is mode-aware (`canvix-core --mode=orbit`), so this
 * service only supervises ORBIT mode, restarting the process whenever it exits.
 */
class OrbitForegroundService : Service() {

    /**
     * Set by the relay thread and read by onDestroy on another thread; null between process runs.
     */
    @Volatile
    private var process: Process? = null
    private var multicastLock: WifiManager.MulticastLock? = null

    /**
     * Keeps repeated start commands from spawning a second relay thread, and is cleared by
     * onDestroy to end the loop.
     */
    @Volatile
    private var running = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val prefs = getSharedPreferences("canvix_orbit", MODE_PRIVATE)
        // A missing or blank extra falls back to the saved value, then to an empty string, which
        // triggers the stop below.
        val coreUrl = intent?.getStringExtra(EXTRA_CORE_URL)?.takeIf { it.isNotBlank() }
            ?: prefs.getString("coreUrl", "")
            ?: ""
        // For example, an intent without a port extra and no saved port gives 8080, while an
        // explicit extra overrides any saved port.
        val port = if (intent?.hasExtra(EXTRA_PORT) == true) {
            intent.getIntExtra(EXTRA_PORT, 8080)
        } else {
            prefs.getInt("port", 8080)
        }
        if (coreUrl.isEmpty()) {
            Log.w(TAG, "no CORE URL configured; stopping")
            stopSelf()
            return START_NOT_STICKY
        }
        // Saved so that a sticky restart, which delivers a null intent, reuses the same URL and
        // port.
        prefs.edit().putString("coreUrl", coreUrl).putInt("port", port).apply()

        startForegroundWithNotification()
        acquireMulticastLock()

        // An already running loop keeps its original URL and port; values from a later start are
        // only saved here and take effect after the service is recreated.
        if (!running) {
            running = true
            Thread { runRelayLoop(coreUrl, port) }.start()
        }
        // START_STICKY asks the system to recreate the service after it is killed, which is why
        // the preferences fallback above exists.
        return START_STICKY
    }

    override fun onDestroy() {
        // Cleared first so the relay thread treats the coming process exit as a shutdown rather
        // than a crash to restart.
        running = false
        process?.destroy()
        multicastLock?.let { if (it.isHeld) it.release() }
        super.onDestroy()
    }

    private fun startForegroundWithNotification() {
        val nm = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Canvix ORBIT relay",
            NotificationManager.IMPORTANCE_LOW,
        )
        nm.createNotificationChannel(channel)
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("Canvix ORBIT")
            .setContentText("Relaying content to screens on this network")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOngoing(true)
            .build()
        // The startForeground overload that takes a service type exists only from Android 10 (Q).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun acquireMulticastLock() {
        // Keep a single lock for the service's lifetime; onDestroy releases it.
        if (multicastLock?.isHeld == true) return
        try {
            val wifi = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val lock = wifi.createMulticastLock("canvix-orbit-mdns")
            // Reference counting requires a matching release for each acquire, and the isHeld
            // check above limits this to one acquire per held lock.
            lock.setReferenceCounted(true)
            lock.acquire()
            multicastLock = lock
        } catch (e: Exception) {
            Log.w(TAG, "could not acquire the Wi-Fi multicast lock (mDNS may not work): $e")
        }
    }

    private fun runRelayLoop(coreUrl: String, port: Int) {
        // The executable is looked up in the app's native library directory under a .so file name.
        val binDir = applicationInfo.nativeLibraryDir
        val binary = File(binDir, "libcanvix-core.so")
        val dataDir = File(filesDir, "data").apply { mkdirs() }
        // A staging failure is only logged; the relay still starts and is given this path.
        val webDir = File(filesDir, "web").apply {
            try {
                copyAssetTreeIfMissing("web", this)
            } catch (e: Exception) {
                Log.e(TAG, "could not stage the kiosk's web assets (the touch kiosk UI won't load, the relay itself is unaffected): $e")
            }
        }

        while (running) {
            try {
                val cmd = listOf(
                    binary.absolutePath,
                    "--mode=orbit",
                    "--core-url=$coreUrl",
                    "--addr=:$port",
                    "--data=${dataDir.absolutePath}",
                    "--web-dir=${webDir.absolutePath}",
                )
                val pb = ProcessBuilder(cmd).redirectErrorStream(true)
                // Output and errors share orbit.log, and each launch truncates it, so the file
                // holds only the latest run.
                pb.redirectOutput(File(filesDir, "orbit.log"))
                Log.i(TAG, "starting relay: $cmd")
                val p = pb.start()
                process = p
                // `onDestroy` may have run before the field was set; then the process is ended here.
                if (!running) p.destroy()
                // Blocks this thread until the process exits, including when onDestroy destroys
                // it.
                val exitCode = p.waitFor()
                process = null
                if (!running) break
                Log.w(TAG, "relay process exited ($exitCode) — restarting in 5s")
                // Restarts are spaced by a fixed 5-second delay, both after an exit and after a
                // failed start.
                Thread.sleep(5_000)
            } catch (e: Exception) {
                Log.e(TAG, "relay process failed to start: $e")
                if (!running) break
                Thread.sleep(5_000)
            }
        }
    }

    /**
     * Copies a directory out of APK assets to real files (the relay's
     * `--web-dir` needs a host-filesystem path), creating it only if it
     * doesn't already exist, so a re-launch doesn't re-copy an already-staged
     * tree. The tree is copied beside it and moved into place only once complete,
     * so a failed copy is staged again on the next launch.
     */
    private fun copyAssetTreeIfMissing(assetPath: String, dest: File) {
        if (dest.exists()) return
        // Any leftover staging tree from an interrupted copy is removed before copying again.
        val staging = File(dest.parentFile, "${dest.name}.partial").apply { deleteRecursively() }
        copyAssetTree(assetPath, staging)
        // The destination appears only once this rename succeeds, so the existence check above
        // skips the copy on later launches.
        staging.renameTo(dest)
    }

    private fun copyAssetTree(path: String, outDir: File) {
        // assets.list gives an empty array for a path that is a file, which is how files and
        // directories are told apart below.
        val children = assets.list(path) ?: return
        if (children.isEmpty()) {
            // A file, not a directory.
            outDir.parentFile?.mkdirs()
            assets.open(path).use { input ->
                outDir.outputStream().use { output -> input.copyTo(output) }
            }
        } else {
            outDir.mkdirs()
            for (child in children) {
                // For example, the asset web/css/a.css ends up at web.partial/css/a.css during
                // staging.
                copyAssetTree("$path/$child", File(outDir, child))
            }
        }
    }

    companion object {
        private const val TAG = "CanvixOrbitService"
        const val CHANNEL_ID = "canvix_orbit_relay"
        const val NOTIFICATION_ID = 1

        const val EXTRA_CORE_URL = "coreUrl"
        const val EXTRA_PORT = "port"
    }
}
