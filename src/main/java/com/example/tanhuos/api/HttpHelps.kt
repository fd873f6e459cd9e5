/*
 * Sends HTTP calls to the app's server on a shared pool of background threads and returns an
 * HttpRequest at once, which later gets either the parsed answer or an HttpError. The public
 * methods only choose the verb, whether a body goes out as JSON or as a form, and how the text is
 * parsed. All of them go through request, which builds the address, connects off the main thread
 * and ends every attempt with one finish call.
 */
package com.example.tanhuos.api

import com.example.tanhuos.MainApplication
import com.example.tanhuos.R
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class HttpHelps {
    companion object {
        private val instance = HttpHelps()
        /**
         * Four daemon threads: at most four calls run together, others wait in the queue, and the
         * threads never keep the process alive.
         */
        private val executor: ExecutorService = Executors.newFixedThreadPool(4) { r ->
            Thread(r, "http").apply { isDaemon = true }
        }

        fun get(): HttpHelps = instance

        // Read per request: tests and the launcher point it at the stub server.
        internal fun baseUrl(): String =
            System.getProperty("server_url") ?: MainApplication.instance().getString(R.string.server_url)
    }

    fun getJsonObject(url: String, params: Map<String, Any?> = emptyMap()): HttpRequest<JsonObject> =
        request("GET", url, params, false) { Gson().fromJson(it, JsonObject::class.java) }

    fun postJsonObject(url: String, params: Map<String, Any?> = emptyMap()): HttpRequest<JsonObject> =
        request("POST", url, params, true) { Gson().fromJson(it, JsonObject::class.java) }

    fun get(url: String, params: Map<String, Any?> = emptyMap()): HttpRequest<JsonObject> =
        request("GET", url, params, false) { Gson().fromJson(it, JsonObject::class.java) }

    fun post(url: String, params: Map<String, Any?> = emptyMap()): HttpRequest<JsonObject> =
        request("POST", url, params, false) { Gson().fromJson(it, JsonObject::class.java) }

    fun put(url: String, params: Map<String, Any?>): HttpRequest<JsonObject> =
        request("PUT", url, params, false) { Gson().fromJson(it, JsonObject::class.java) }

    fun put_json(url: String, params: Map<String, Any?>): HttpRequest<JsonObject> =
        request("PUT", url, params, true) { Gson().fromJson(it, JsonObject::class.java) }

    /**
     * Hands back the answer text without parsing it.
     */
    fun get_json(url: String, params: Map<String, Any?> = emptyMap()): HttpRequest<String> =
        request("GET", url, params, false) { it }

    /** Sends at once on a worker thread; [parse] turns the answer text into the callback's value. */
    internal fun <T> request(method: String, url: String, params: Map<String, Any?>, json: Boolean,
                             parse: (String) -> T): HttpRequest<T> {
        val request = HttpRequest<T>()
        // Null values are dropped and the rest URL-encoded: {a=1, b=null, c="x y"} becomes
        // a=1&c=x+y.
        val form = params.filterValues { it != null }.entries.joinToString("&") {
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value.toString(), "UTF-8")
        }
        var address = baseUrl() + url
        // For GET the form joins the address, after & if the path already has a query, else after
        // ?.
        if (method == "GET" && form.isNotEmpty()) address += (if ("?" in address) "&" else "?") + form
        executor.execute {
            try {
                val conn = URL(address).openConnection() as HttpURLConnection
                conn.requestMethod = method
                if (method != "GET") {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type",
                            if (json) "application/json; charset=utf-8" else "application/x-www-form-urlencoded")
                    // A JSON body is made by Gson from params itself, not from the encoded form.
                    val body = if (json) Gson().toJson(params) else form
                    conn.outputStream.use { it.write(body.toByteArray()) }
                }
                // HttpURLConnection throws here for error statuses, so those end in the catch
                // branches.
                val text = conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
                conn.disconnect()
                // parse runs inside try, so text it cannot read also turns into an HttpError.
                request.finish(parse(text), null)
            } catch (e: UnknownHostException) {
                // worded as Android's resolver words it, which RadarFragment looks for
                request.finish(null, HttpError("Unable to resolve host \"${URL(address).host}\": No address associated with hostname"))
            } catch (e: Exception) {
                // Falls back to the exception's own text when it has no message.
                request.finish(null, HttpError(e.message ?: e.toString()))
            }
        }
        return request
    }
}
