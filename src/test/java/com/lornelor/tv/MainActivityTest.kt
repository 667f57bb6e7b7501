/*
 * Drives MainActivity under Robolectric, with config served by LocalServer and handed to the
 * Remote Config replacement through the remoteconfig.url property. The tests cover the WebView
 * set-up at launch, the dialog each config outcome leads to (maintenance, update, no internet,
 * server error, security alert), back navigation, touch handling of the settings button, and the
 * controls dialog. Most tests start through started, which serves the config and reports internet
 * before launching. Each test then waits with loadedUrl or waitForDialog, because config work
 * finishes off the main thread and is seen only after the main looper runs.
 */
package com.lornelor.tv

import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.AudioManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboWebSettings
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A new server per test instance; it is stopped in stop so its port and page map never carry
     * over.
     */
    private val server = LocalServer()

    @After
    fun stop() {
        server.close()
        // Without this, the next test would fetch from a server already stopped, because the
        // property outlives the test.
        System.clearProperty("remoteconfig.url")
    }

    /**
     * Sends one ACTION_DOWN with fingers pointers (ids 0, 1 and so on), all at x 10 and the given
     * y, and returns whether the view consumed it.
     */
    private fun touch(view: View, y: Float = 10f, fingers: Int = 1): Boolean {
        val now = SystemClock.uptimeMillis()
        val properties = Array(fingers) { MotionEvent.PointerProperties().apply { id = it } }
        val coords = Array(fingers) { MotionEvent.PointerCoords().apply { x = 10f; this.y = y } }
        // After the coordinates come meta state 0, button state 0, x and y precision 1, device id
        // 0, edge flags 0, source 0 and flags 0.
        val event = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fingers, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        return view.dispatchTouchEvent(event)
    }

    @Test
    fun launchSetsUpABlackFullScreenWebView() {
        RoboWebSettings.setDefaultUserAgentOverride("Mozilla/5.0 (Linux; Android 15; wv) Chrome/120")
        val activity = started(server)
        val settings = activity.webView.settings
        assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled)
        // The app drops "wv" from the default agent: "Android 15; wv)" becomes "Android 15; )".
        assertEquals("Mozilla/5.0 (Linux; Android 15; ) Chrome/120", settings.userAgentString)
        assertFalse(settings.supportZoom())
        // The long-click listener returns true, so long presses are consumed.
        assertTrue(shadowOf(activity.webView).onLongClickListener.onLongClick(activity.webView))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btnSettings).visibility)
        assertEquals(Color.BLACK, (activity.window.decorView.background as ColorDrawable).color)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        assertTrue(activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY != 0)
    }

    @Test
    fun startupLoadsMainUrlFromTheConfigJsonAndHidesTheLoader() {
        val activity = started(server)
        assertEquals("https://tv.test/home", loadedUrl(activity))
        assertEquals(View.GONE, activity.loader.visibility)
    }

    @Test
    fun handleConfigPutsMaintenanceFirstAndOffersNoUpdateForTheSameVersion() {
        // latest_version_code 1 is the app's own: the page loads, no update is offered.
        val activity = started(server)
        // Waits until startup has loaded its page, so the dialog checked next comes from the
        // direct handleConfig call.
        loadedUrl(activity)
        // With both maintenance and latest 2 > 1 set, Maintenance is the one shown.
        activity.handleConfig(JSONObject(configJson(maintenance = true, latest = 2)))
        assertEquals("Maintenance", shownDialog()!!.text(R.id.dialogTitle))
    }

    @Test
    fun maintenanceRetryFetchesTheConfigJsonAgainAndExitCloses() {
        val activity = started(server, configJson(maintenance = true))
        waitForDialog("Maintenance").click(R.id.posBtn)
        // One hit at launch and one from Retry.
        waitFor { server.hits("/config") == 2 }
        // The config still says maintenance, so the dialog comes back after the retry.
        waitForDialog("Maintenance").click(R.id.negBtn)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun updateDialogOpensTheUpdateSkipsToMainUrlOrExitsWhenForced() {
        val update = started(server, configJson(latest = 2))
        waitForDialog("Update Available").click(R.id.posBtn)
        // The positive button starts an activity for update_url.
        assertEquals("https://tv.test/app.apk", shadowOf(update).nextStartedActivity.dataString)
        // Back from the store without updating, the page is there.
        assertEquals("https://tv.test/home", loadedUrl(update))

        // A new launch reads the same /config with latest 2, so the dialog shows again.
        val skip = launch().get()
        waitForDialog("Update Available").click(R.id.negBtn)
        assertEquals("https://tv.test/home", loadedUrl(skip))

        // Only /config changes; /values still points at it.
        server.pages["/config"] = 200 to configJson(latest = 2, force = true)
        val forced = launch().get()
        val dialog = waitForDialog("Update Available")
        // A forced update turns the negative button into Exit, which finishes the activity.
        assertEquals("Exit", dialog.text(R.id.negBtn))
        dialog.click(R.id.negBtn)
        assertTrue(forced.isFinishing)
    }

    @Test
    fun everyConfigFailureProbesTheInternetAndShowsNoInternetHere() {
        // Connectivity reports a validated internet connection, yet each failure below still ends
        // in No Internet.
        serveConfig(server, configJson())
        reportInternet()
        // A 500 status, a body that is not JSON, and JSON with only main_url.
        val failures = listOf(
            "/config" to (500 to configJson()),
            "/config" to (200 to "not json"),
            "/config" to (200 to """{"main_url":"https://tv.test/home"}"""),
        )
        for ((path, page) in failures) {
            server.pages[path] = page
            launch()
            // Dismissed so the next wait cannot match this dialog before the next launch shows its
            // own.
            waitForDialog("No Internet").dismiss()
        }
        // Remote values whose config_json_url is empty.
        server.pages["/empty"] = 200 to """{"config_json_url":""}"""
        System.setProperty("remoteconfig.url", server.url("/empty"))
        launch()
        waitForDialog("No Internet").dismiss()
        // With no property, the Remote Config replacement fails its fetch with
        // IllegalStateException.
        System.clearProperty("remoteconfig.url")
        launch()
        waitForDialog("No Internet")
    }

    @Test
    fun serverErrorRetryFetchesRemoteConfigAgainWithoutItsCache() {
        val activity = started(server)
        loadedUrl(activity)
        activity.showWebsiteDownDialog()
        // The WebView is hidden while the dialog is up.
        assertEquals(View.INVISIBLE, activity.webView.visibility)
        waitForDialog("Server Error").click(R.id.posBtn)
        // Two hits on /values show that the retry fetched the remote values again instead of
        // reusing those from launch.
        waitFor { server.hits("/values") == 2 && server.hits("/config") == 2 }
        assertEquals(View.VISIBLE, activity.webView.visibility)
    }

    @Test
    fun noInternetAtLaunchRetriesOnceInternetIsBack() {
        serveConfig(server, configJson())
        // No reportInternet before this launch, so it opens on No Internet.
        val activity = launch().get()
        waitForDialog("No Internet").click(R.id.posBtn)
        // Retry without internet brings the dialog back and keeps the WebView hidden.
        assertEquals(View.INVISIBLE, activity.webView.visibility)
        reportInternet()
        waitForDialog("No Internet").click(R.id.posBtn)
        assertEquals("https://tv.test/home", loadedUrl(activity))
    }

    @Test
    fun onlyOneGuardedDialogShowsAtATime() {
        // No config is served, so launch ends on No Internet.
        val activity = launch().get()
        waitForDialog("No Internet")
        activity.showWebsiteDownDialog()
        // The second request is not shown over the first: the latest showing dialog is still No
        // Internet.
        assertEquals("No Internet", shownDialog()!!.text(R.id.dialogTitle))
    }

    @Test
    fun listedPackageShowsSecurityAlertAgainOnResumeAndExitCloses() {
        val packages = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        // Installs a package name that the app lists, before launch.
        packages.installPackage(PackageInfo().apply { packageName = "com.topjohnwu.magisk" })
        serveConfig(server, configJson())
        reportInternet()
        val controller = launch()
        val alert = waitForDialog("Security Alert")
        // The alert's message names no cause.
        assertEquals("Network Error !!", alert.text(R.id.dialogMessage))
        alert.dismiss()
        // Pause and resume bring the alert back after it was dismissed.
        controller.pause().resume()
        waitForDialog("Security Alert").click(R.id.negBtn)
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun backWalksTheHistoryThenAsksToExit() {
        val activity = started(server)
        loadedUrl(activity)
        // Two entries give the WebView a page to go back to.
        shadowOf(activity.webView).pushEntryToHistory("https://tv.test/home")
        shadowOf(activity.webView).pushEntryToHistory("https://tv.test/next")
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        // With no history left, back opens Exit App instead.
        activity.onBackPressedDispatcher.onBackPressed()
        waitForDialog("Exit App").click(R.id.posBtn)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun touchShowsTheSettingsButtonForThreeSecondsAndMultiTouchIsEaten() {
        val activity = started(server)
        val button = activity.findViewById<View>(R.id.btnSettings)
        // A two-finger touch is consumed and does not show the button.
        assertTrue(touch(activity.webView, fingers = 2))
        assertEquals(View.GONE, button.visibility)
        touch(activity.webView)
        assertEquals(View.VISIBLE, button.visibility)
        // 3.5 s passes the 3 s the button stays up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500))
        assertEquals(View.GONE, button.visibility)
    }

    @Test
    fun controlsCastRotateLockUnlockAndASecondTapCloses() {
        val activity = started(server)
        val button = activity.findViewById<ImageView>(R.id.btnSettings)
        button.performClick()
        val controls = ShadowDialog.getLatestDialog()
        controls.findViewById<View>(R.id.btnCast).performClick()
        assertEquals("Coming Soon...", ShadowToast.getTextOfLatestToast())
        controls.findViewById<View>(R.id.btnRotate).performClick()
        // Rotate requests portrait and closes the controls.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertFalse(controls.isShowing)

        button.performClick()
        // A second tap while the controls are open closes them.
        button.performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        button.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnLock).performClick()
        assertEquals("Screen Locked", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, button.visibility)
        // While locked, the button stays hidden and touches on the WebView are consumed; the touch
        // shows the open-lock icon.
        assertTrue(touch(activity.webView))
        assertEquals(R.drawable.lock_open_24px, shadowOf(button.drawable).createdFromResId)
        // Clicking that icon unlocks and hides the button again.
        button.performClick()
        assertEquals("Unlocked", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, button.visibility)
    }

    @Test
    fun barsSetWindowBrightnessWithAFloorAndTheMusicVolume() {
        val activity = started(server)
        activity.findViewById<View>(R.id.btnSettings).performClick()
        // Runs pending main-looper work before the bars are read.
        shadowOf(Looper.getMainLooper()).idle()
        val controls = ShadowDialog.getLatestDialog()
        val brightness = controls.findViewById<View>(R.id.brightnessBar)
        // A touch at the bar's bottom asks for the lowest brightness, which the app raises to a
        // floor of 0.05.
        touch(brightness, y = brightness.height.toFloat())
        assertEquals(0.05f, activity.window.attributes.screenBrightness)
        // A touch at the top of the volume bar sets the music stream to its maximum.
        touch(controls.findViewById(R.id.volumeBar), y = 0f)
        val audio = activity.getSystemService(AudioManager::class.java)
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun pauseResumeAndDestroyReachTheWebView() {
        val controller = launch()
        val webView = controller.get().webView
        controller.pause()
        assertTrue(shadowOf(webView).wasOnPauseCalled())
        controller.resume()
        assertTrue(shadowOf(webView).wasOnResumeCalled())
        controller.pause().stop().destroy()
        assertTrue(shadowOf(webView).wasDestroyCalled())
    }
}
