/*
 * Runs the app once against files of the user's choice and prints the outcome. The files are read
 * relative to the working directory, by default those under stubs. The server then runs on port
 * 8765 unless -Dport says otherwise. The run waits until the first dialog or page load, and gives
 * up after waitFor's 15 seconds.
 */
package com.lornelor.tv

import android.view.View
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start in its host here, for a person to try; the test run leaves it out (README).
 * Serves the remote-config values file (-Dvalues) and the config JSON (-Dconfig) at /values.json
 * and /config.json on 127.0.0.1:-Dport, starts MainActivity as Android does, with internet, and
 * prints what the screen shows once the config is handled.
 */
@RunWith(RobolectricTestRunner::class)
class TryApp {
    @Test
    fun start() {
        LocalServer(System.getProperty("port", "8765").toInt()).use { server ->
            server.pages["/values.json"] = 200 to File(System.getProperty("values", "stubs/remote-config.json")).readText()
            server.pages["/config.json"] = 200 to File(System.getProperty("config", "stubs/config.json")).readText()
            System.setProperty("remoteconfig.url", server.url("/values.json"))
            reportInternet()
            val activity = launch().get()
            // Either a dialog or a loaded URL ends the wait.
            waitFor { shownDialog() != null || shadowOf(activity.webView).lastLoadedUrl != null }
            val dialog = shownDialog()
            if (dialog != null) {
                println("Dialog: " + dialog.text(R.id.dialogTitle) + "\n  " + dialog.text(R.id.dialogMessage))
                val buttons = listOf(R.id.negBtn, R.id.posBtn).map { dialog.findViewById<View>(it) }
                // Lists only the buttons the dialog shows, in negative-then-positive order.
                println("  buttons: " + buttons.filter { it.visibility == View.VISIBLE }.joinToString { "[" + dialog.text(it.id) + "]" })
            } else {
                println("WebView loads: " + shadowOf(activity.webView).lastLoadedUrl)
            }
            fun shown(view: View) = if (view.visibility == View.VISIBLE) "visible" else "hidden"
            println("Loader: " + shown(activity.loader) + ", settings button: " + shown(activity.findViewById(R.id.btnSettings)))
        }
    }
}
