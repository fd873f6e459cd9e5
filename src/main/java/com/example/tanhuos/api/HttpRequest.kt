package com.example.tanhuos.api

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.example.tanhuos.MainApplication

class HttpError(val message: String)

/**
 * The answer of one request. Callbacks always run later on the main looper, also when they are
 * registered after the answer arrived; each fires once.
 */
class HttpRequest<T> internal constructor() {
    private val handler = Handler(Looper.getMainLooper())
    // The app that asked; an answer that outlives it (tests start a new one each time) is dropped.
    private val app = MainApplication.instance()
    private var successCallback: ((T) -> Unit)? = null
    private var errorCallback: ((HttpError) -> Unit)? = null
    private var owner: LifecycleOwner? = null
    private var ownerDestroyed = false
    // A removed fragment starts a new lifecycle once destroyed, so its destroy is caught as it happens.
    private val destroyWatch = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_DESTROY) ownerDestroyed = true }
    // Touched on the main thread only.
    private var done = false
    private var result: T? = null
    private var failure: HttpError? = null

    fun success(cb: (T) -> Unit): HttpRequest<T> {
        successCallback = cb
        if (done) handler.post { deliver() }
        return this
    }

    fun error(cb: (HttpError) -> Unit): HttpRequest<T> {
        errorCallback = cb
        if (done) handler.post { deliver() }
        return this
    }

    fun setLifecycle(owner: LifecycleOwner) {
        this.owner = owner
        owner.lifecycle.addObserver(destroyWatch)
    }

    internal fun finish(value: T?, error: HttpError?) {
        handler.post {
            result = value
            failure = error
            done = true
            deliver()
            owner?.lifecycle?.removeObserver(destroyWatch)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun deliver() {
        if (app !== MainApplication.instance() || ownerDestroyed || owner?.lifecycle?.currentState == Lifecycle.State.DESTROYED) {
            successCallback = null
            errorCallback = null
            return
        }
        val error = failure
        if (error == null) {
            val cb = successCallback ?: return
            successCallback = null
            cb(result as T)
        } else {
            val cb = errorCallback ?: return
            errorCallback = null
            cb(error)
        }
    }
}
