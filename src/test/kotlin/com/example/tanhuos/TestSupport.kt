package com.example.tanhuos

import android.os.Looper
import org.robolectric.Shadows.shadowOf

// The stub backend, started once in-process on a free port
object Backend {
    val server: stubserver.StubServer = stubserver.StubServer().start()

    init {
        System.setProperty("server_url", server.url)
    }

    // Re-seeds the state; also points the app at this server again (each Robolectric sandbox has its own)
    fun reset() {
        server.reset()
        System.setProperty("server_url", server.url)
    }
}

// Idles the main looper while background requests finish
fun settle(ms: Long = 300) {
    val end = System.currentTimeMillis() + ms
    do {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    } while (System.currentTimeMillis() < end)
    shadowOf(Looper.getMainLooper()).idle()
}

// Idles the main looper until cond() holds, or fails after timeoutMs
fun waitUntil(timeoutMs: Long = 5000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
        Thread.sleep(20)
    }
}

// The java.util.Timer threads alive now
fun timers() = Thread.getAllStackTraces().keys.filter { it.name.startsWith("Timer-") && it.isAlive }.toSet()
