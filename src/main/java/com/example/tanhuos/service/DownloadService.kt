/*
 * Each start reads the version extra, takes the server address from the server_url property or
 * resource, and copies the answer into a cache file on a thread of its own.
 */
package com.example.tanhuos.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.example.tanhuos.R
import java.io.File
import java.net.URL

// Downloads the app's new version into the cache dir, then stops
class DownloadService : Service() {

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val version = intent?.getStringExtra("version") ?: ""
        val base = System.getProperty("server_url") ?: getString(R.string.server_url)
        val file = File(cacheDir, "tanhuo_$version.apk")
        Thread {
            try {
                URL("$base/user/app_download?version=$version").openStream().use { input ->
                    file.outputStream().use { input.copyTo(it) }
                }
            } catch (e: Exception) {
                // A failed copy leaves no partial file behind.
                file.delete()
            }
            // stopSelf with this startId stops the service only if no later start has arrived.
            stopSelf(startId)
        }.start()
        // Not restarted if the process is killed mid-download.
        return START_NOT_STICKY
    }
}
