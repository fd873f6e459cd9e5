// Stand-in for EasyHttp's EHttp (com.rayhahah.library), which the registry does not serve.
package com.rayhahah.library.core

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import java.net.HttpURLConnection
import java.net.URL

fun EHttp(block: EasyHttp.() -> Unit): EasyHttp = EasyHttp().apply(block)

class EasyHttp {
    var baseUrl = ""
    var src = ""
    var type = "POST"

    /** Sends baseUrl + src off the main thread and calls back on the main thread with the body parsed into T. */
    inline fun <reified T : Any> go(
        noinline success: (T) -> Unit,
        noinline failed: (Any?, Exception) -> Unit,
        noinline progress: (Float, Long) -> Unit
    ) = send(T::class.java, success, failed, progress)

    @PublishedApi
    internal fun <T : Any> send(
        cls: Class<T>,
        success: (T) -> Unit,
        failed: (Any?, Exception) -> Unit,
        progress: (Float, Long) -> Unit
    ) {
        val main = Handler(Looper.getMainLooper())
        Thread {
            try {
                var url = URL(baseUrl + src)
                // With System property "server_url" set, the request goes to that server instead.
                val server = System.getProperty("server_url")
                if (server != null) url = URL(server.trimEnd('/') + url.file)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = type
                if (type == "POST") {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    conn.outputStream.close()
                }
                if (conn.responseCode !in 200..299) throw java.io.IOException("HTTP " + conn.responseCode)
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                val data = Gson().fromJson(body, cls)
                main.post {
                    progress(1f, body.length.toLong())
                    success(data)
                }
            } catch (e: Exception) {
                main.post { failed(null, e) }
            }
        }.start()
    }
}
