/*
 * Tests the WebViewClient, WebChromeClient and download listener that MainActivity sets, each
 * called directly through the WebView's shadow after a normal start has loaded the home page. Link
 * routing goes to outside activities or toasts, and each result is read from the activity's next
 * started intent or the latest toast. Error, orientation and new-window handling are checked the
 * same way.
 */
package com.lornelor.tv

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

/** The WebView clients as MainActivity sets them on its WebView. */
@RunWith(RobolectricTestRunner::class)
class WebClientsTest {
    private val server = LocalServer()
    private lateinit var activity: MainActivity
    private val webView get() = activity.webView
    /**
     * Read on each use, so it is always the client that the activity's WebView holds now.
     */
    private val client get() = shadowOf(webView).webViewClient

    @Before
    fun start() {
        activity = started(server)
        // Waits for startup to finish so its load and dialogs do not mix with the calls under
        // test.
        loadedUrl(activity)
    }

    @After
    fun stop() {
        server.close()
        System.clearProperty("remoteconfig.url")
    }

    /**
     * A minimal request: only the URL and main-frame flag vary.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun error(code: Int) = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = "failed"
    }

    /**
     * True means the client handled the link itself; false leaves it to the WebView.
     */
    private fun route(url: String) = client.shouldOverrideUrlLoading(webView, request(url))

    /**
     * Robolectric removes the intent it returns, so each call gives the next one, or null when
     * none was started.
     */
    private fun started() = shadowOf(activity).nextStartedActivity

    @Test
    fun linksRouteAdThenShareThenYouTubeThenMediaThenTheWebView() {
        // The path holds the config's ad_url, ads.test, so the ad rule opens it with ACTION_VIEW.
        assertTrue(route("https://appshare.tv.test/ads.test/watch"))
        assertEquals(Intent.ACTION_VIEW, started().action)
        // An appshare link without the ad URL opens a chooser.
        assertTrue(route("https://appshare.tv.test/youtube.com/show"))
        assertEquals(Intent.ACTION_CHOOSER, started().action)
        // The YouTube host is matched before the .mp4 media rule, so the link opens outside.
        assertTrue(route("https://www.youtube.com/clip.mp4"))
        assertEquals("https://www.youtube.com/clip.mp4", started().dataString)
        assertTrue(route("https://cdn.tv.test/live.m3u8"))
        // A media link starts nothing and only toasts.
        assertNull(started())
        assertEquals("Download Disabled! Coming Soon...", ShadowToast.getTextOfLatestToast())
        // This URL stays in the WebView even though it names .m3u8.
        assertFalse(route("https://tv.test/live.m3u8?token=1"))
    }

    @Test
    fun loaderShowsOnPageStartAndHidesOnFinish() {
        client.onPageStarted(webView, "https://tv.test/next", null)
        assertEquals(View.VISIBLE, activity.loader.visibility)
        client.onPageFinished(webView, "https://tv.test/next")
        assertEquals(View.GONE, activity.loader.visibility)
    }

    @Test
    fun mainFrameLoadErrorsProbeTheInternetOthersAreLeft() {
        // -2 and -10 are WebViewClient's ERROR_HOST_LOOKUP and ERROR_UNSUPPORTED_SCHEME: a
        // subresource failure and an unsupported-scheme failure are both ignored.
        client.onReceivedError(webView, request("https://tv.test/a.png", mainFrame = false), error(-2))
        client.onReceivedError(webView, request("https://tv.test/"), error(-10))
        // Lets any posted dialog appear before asserting none did.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shownDialog())
        // A host-lookup failure on the main frame is what leads to No Internet.
        client.onReceivedError(webView, request("https://tv.test/"), error(-2))
        waitForDialog("No Internet")
    }

    @Test
    fun watchPagesTurnToLandscapeAndOthersBackToPortrait() {
        // A watch URL asks for sensor landscape; other URLs go back to portrait.
        client.doUpdateVisitedHistory(webView, "https://tv.test/watch?v=1", false)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        client.doUpdateVisitedHistory(webView, "https://tv.test/home", false)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun chromeClientPosterIsBlackAndNewWindowsLoadHereOrOpenYouTubeOutside() {
        val chrome = shadowOf(webView).webChromeClient
        assertEquals(Color.BLACK, chrome.defaultVideoPoster!!.getPixel(0, 0))
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://tv.test/other"))
        // The anchor's URL is loaded in the same WebView and no window is made.
        assertFalse(chrome.onCreateWindow(webView, false, true, null))
        assertEquals("https://tv.test/other", shadowOf(webView).lastLoadedUrl)
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://youtu.be/1"))
        // A youtu.be link opens outside, and the WebView keeps its last URL.
        chrome.onCreateWindow(webView, false, true, null)
        assertEquals("https://youtu.be/1", started().dataString)
        assertEquals("https://tv.test/other", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun mediaDownloadsGiveAToastAndOthersNone() {
        val downloads = shadowOf(webView).downloadListener
        downloads.onDownloadStart("https://cdn.tv.test/film.mkv", "", "", "video/x-matroska", 1)
        // Media downloads show their own toast text, unlike the link toast.
        assertEquals("Download Disabled 🚫\nComing Soon...", ShadowToast.getTextOfLatestToast())
        downloads.onDownloadStart("https://cdn.tv.test/notes.pdf", "", "", "application/pdf", 1)
        // Still one toast: the PDF added none.
        assertEquals(1, ShadowToast.shownToastCount())
    }
}
