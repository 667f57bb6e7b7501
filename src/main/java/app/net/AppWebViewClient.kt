/*
 * Intercepts navigation in the activity's WebView and sends some links out of it. URLs containing
 * the activity's ad string, and YouTube links, open through an ACTION_VIEW intent. Hosts
 * containing "appshare" open a share chooser carrying the URL, and links ending in .m3u8, .mp4 or
 * .mkv are blocked with a toast. Page start and finish show and hide the activity's loader,
 * main-frame network failures go to the activity's error dialog check, and each history update
 * passes the URL to the activity's fullscreen handling.
 */
package app.net

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import com.lornelor.tv.MainActivity

class AppWebViewClient(val activity: MainActivity):WebViewClient(){

    override fun shouldOverrideUrlLoading(
        view: WebView?, request: WebResourceRequest?): Boolean {
        Log.d("WEBVIEW_URL", request?.url.toString())
        if (request != null) {
            // Returning false lets the WebView load the URL itself, and a request without a URL is
            // left to it the same way.
            val url = request.url?.toString() ?: return false
            // A missing host becomes an empty string, which cannot contain "appshare", so the
            // share branch is skipped.
            val host = request.url?.host ?: ""

            // The isNotEmpty guard is needed because an empty string is contained in every URL and
            // would send every link out. The checks run in this order, so an ad URL that is also a
            // YouTube link takes this branch.
            if (activity.adUrlFromJson.isNotEmpty()&&url.contains(activity.adUrlFromJson, ignoreCase = true)) {
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    activity.startActivity(intent)
                } catch (e: Exception) {

                }
                // Returns true even when no app handled the intent, so the WebView never loads
                // this URL itself.
                return true
            }


            if (host.contains("appshare", ignoreCase = true)) {
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "text/plain"
                intent.putExtra(Intent.EXTRA_TEXT, url)
                activity.startActivity(Intent.createChooser(intent, "Share via"))
                return true
            }

            // This match is case-sensitive, unlike the chrome client's, so a link written as
            // YouTube.com falls through to the later checks.
            if (url.contains("youtube.com", ignoreCase = false) ||
                url.contains("youtu.be", ignoreCase = false)) {
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    activity.startActivity(intent)
                } catch (e: Exception) {
                    Toast.makeText(activity, "No app found", Toast.LENGTH_SHORT).show()
                }
                return true
            }

            // endsWith tests the whole URL string, so a link such as .../a.mp4?t=1 does not match
            // and loads normally.
            if (url.endsWith(".m3u8") || url.endsWith(".mp4") || url.endsWith(".mkv")) {
                Toast.makeText(activity, "Download Disabled! Coming Soon...", Toast.LENGTH_LONG).show()
                return true
            }

            return false
        }

        return false
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        activity.loader.visibility = View.VISIBLE
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        activity.loader.visibility = View.GONE
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        // Only handle errors for the MAIN page (not images or css)
        if (request != null && request.isForMainFrame && error != null) {

            val code = error.errorCode

            // TIMEOUT (-8), CONNECT (-6), HOST LOOKUP (-2), UNKNOWN (-1)
            if (code == ERROR_TIMEOUT || code == ERROR_CONNECT || code == ERROR_HOST_LOOKUP || code == ERROR_UNKNOWN) {
                // Probes the internet: "Server Error" when online, "No Internet" when not.
                activity.checkAndShowErrorDialog()
            }
        }
    }

    override fun doUpdateVisitedHistory(
        view: WebView?,
        url: String?,
        isReload: Boolean
    ) {
        // url may be null and is passed through unchanged.
        activity.handleFullscreenByUrl(url)
    }

}
