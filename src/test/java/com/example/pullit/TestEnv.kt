/*
 * Starts the stub server once per copy of this object and sets pullit.serverUrl to its address on
 * every call.
 */
package com.example.pullit

import stubs.StubServer

/**
 * Points the app at the stand-in server of stubs/ for tests. The server is started once per
 * Robolectric sandbox (each sandbox has its own copy of this object and of the app's singletons),
 * and the one setting, the system property pullit.serverUrl, is set to it before the app reads it.
 */
object TestEnv {
    private var url: String? = null

    fun ensureServer(): String {
        // Later calls reuse the cached address rather than start another server.
        val started = url ?: StubServer.start().also { url = it }
        System.setProperty("pullit.serverUrl", started)
        return started
    }
}
