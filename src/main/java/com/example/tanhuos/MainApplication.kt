/*
 * Keeps the running Application in a static slot set in onCreate; instance() throws if called
 * before that.
 */
package com.example.tanhuos

import android.app.Application

class MainApplication : Application() {
    companion object {
        private lateinit var app: MainApplication

        fun instance(): MainApplication = app
    }

    override fun onCreate() {
        super.onCreate()
        app = this
    }
}
