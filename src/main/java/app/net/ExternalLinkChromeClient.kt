/*
 * Supplies the WebView's chrome callbacks: a blank black video poster, and new-window requests
 * turned into either an external YouTube intent or a load in the activity's own WebView.
 */
package app.net

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Message
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Toast
import com.lornelor.tv.MainActivity

class ExternalLinkChromeClient(val activity: MainActivity): WebChromeClient() {

    override fun getDefaultVideoPoster(): Bitmap {
        // A 1×1 opaque black bitmap is shown in place of the default poster before a video plays.
        val bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawARGB(255, 0, 0, 0)
        return bitmap
    }

    override fun onCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?
    ): Boolean {

        val hitTestResult = view?.hitTestResult
        if (hitTestResult != null) {
            // The target URL comes from the last hit test. A null hit result or extra leaves the
            // request unhandled.
            val url = hitTestResult.extra
            if (url != null) {
                try {
                    // If it's a YouTube link, block local load and open externally
                    if (url.contains("youtube.com", ignoreCase = true) ||
                        url.contains("youtu.be", ignoreCase = true)) {

                        try {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            activity.startActivity(intent)
                        } catch (e: Exception) {
                            Toast.makeText(activity, "No app found", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        // Normal behavior for other URLs
                        activity.webView.loadUrl(url)
                    }
                } catch (e: Exception) {

                }
            }
        }
        // Returning false means no new window is created, so resultMsg is never sent.
        return false
    }
}
