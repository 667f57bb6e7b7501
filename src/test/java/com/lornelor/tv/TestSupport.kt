/*
 * Shared helpers for the Robolectric tests: a local HTTP server, a config JSON builder, and steps
 * that wire the server to the Remote Config replacement. They also report internet to the
 * connectivity shadow and launch MainActivity. Two waits, waitFor and waitForDialog, repeatedly
 * run the main looper, because results from server threads and fetch threads arrive there as
 * posted work. The usual order is serveConfig, then reportInternet, then launch, which started
 * does in one call.
 */
package com.lornelor.tv

import android.app.Dialog
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Serves path -> (status, body) on this machine and counts the requests per path. */
class LocalServer(port: Int = 0) : AutoCloseable {
    val pages = mutableMapOf<String, Pair<Int, String>>()
    private val hits = mutableMapOf<String, Int>()
    /**
     * Port 0 picks a free port; url reads back the one bound.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        // One context catches every path.
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            // The handler runs on the server's own thread, while hits is read from the test
            // thread, hence the lock.
            synchronized(hits) { hits[path] = (hits[path] ?: 0) + 1 }
            // Unknown paths answer 404 with an empty body.
            val (status, body) = pages[path] ?: (404 to "")
            val bytes = body.toByteArray()
            // -1 tells HttpExchange there is no body (0 would mean chunked): "" with 204 sends -1,
            // "{}" sends 2.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    fun hits(path: String) = synchronized(hits) { hits[path] ?: 0 }

    /**
     * Stops at once, without waiting for open exchanges.
     */
    override fun close() = server.stop(0)
}

fun configJson(maintenance: Boolean = false, latest: Int = 1, force: Boolean = false) =
    """{"main_url":"https://tv.test/home","maintenance":$maintenance,"update_force":$force,
       "update_url":"https://tv.test/app.apk","latest_version_code":$latest,"ad_url":"ads.test"}"""

/** Points the Remote Config replacement at [server]'s /values, whose config_json_url is its /config. */
fun serveConfig(server: LocalServer, config: String, status: Int = 200) {
    // The app's config thus takes two hops: remote values first, then the JSON at config_json_url.
    server.pages["/values"] = 200 to """{"config_json_url":"${server.url("/config")}"}"""
    server.pages["/config"] = status to config
    // The property the Remote Config replacement reads its URL from.
    System.setProperty("remoteconfig.url", server.url("/values"))
}

fun reportInternet() {
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    // The active network is given internet and validated capabilities.
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/**
 * setup runs create, start, postCreate, resume and visible.
 */
fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

/** MainActivity started with internet and [config] served as its config JSON. */
fun started(server: LocalServer, config: String = configJson()): MainActivity {
    serveConfig(server, config)
    reportInternet()
    return launch().get()
}

fun loadedUrl(activity: MainActivity): String {
    waitFor { shadowOf(activity.webView).lastLoadedUrl != null }
    return shadowOf(activity.webView).lastLoadedUrl
}

/** Runs the main looper until [done], for work that comes back from other threads. */
fun waitFor(done: () -> Boolean) {
    // After 15 seconds check throws IllegalStateException with "timed out".
    val end = System.currentTimeMillis() + 15_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Runs work posted to the main thread, such as fetch results and server replies handed
        // back there.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/**
 * Null when no dialog was made or the latest one is closed.
 */
fun shownDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

fun Dialog.text(id: Int): String = findViewById<TextView>(id).text.toString()

fun waitForDialog(title: String): Dialog {
    waitFor { shownDialog()?.text(R.id.dialogTitle) == title }
    return shownDialog()!!
}

fun Dialog.click(id: Int) {
    findViewById<TextView>(id).performClick()
    // Runs the work the click posted before returning.
    shadowOf(Looper.getMainLooper()).idle()
}
