/*
 * Checks HttpHelps' callbacks. A refused connection must reach error with a non-empty message and
 * not success, and the previous server_url is restored even on failure. A POST with no callbacks
 * must still reach the stub, which shows as the want_num of deal "1" going up by one.
 */
package com.example.tanhuos.api

import com.example.tanhuos.Backend
import com.example.tanhuos.waitUntil
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class HttpHelpsTest {
    @Test
    fun refusedConnectionReachesErrorWithMessage() {
        val port = ServerSocket(0).use { it.localPort }   // closed again: nothing listens there
        val saved = System.getProperty("server_url")
        System.setProperty("server_url", "http://127.0.0.1:$port")
        try {
            var message: String? = null
            // Each callback writes message, so waitUntil stops at whichever fires first.
            HttpHelps.get().getJsonObject("/user/").success { message = "success" }.error { message = it.message }
            waitUntil { message != null }
            assertTrue(message, message != "success" && message!!.isNotEmpty())
        } finally {
            if (saved == null) System.clearProperty("server_url") else System.setProperty("server_url", saved)
        }
    }

    @Test
    fun requestWithoutCallbackIsSent() {
        Backend.reset()
        val deal = Backend.server.state["deals"].asJsonObject["1"].asJsonObject
        val before = deal["want_num"].asInt
        HttpHelps.get().postJsonObject("/dynamics/want", hashMapOf("dynamic_id" to "1"))
        // Polls the stub's live state; this fails after waitUntil's 5-second default.
        waitUntil { deal["want_num"].asInt == before + 1 }
    }
}
