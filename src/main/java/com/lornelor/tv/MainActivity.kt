/*
 * Hosts a full-screen WebView player whose start page comes through a chain: Firebase Remote
 * Config supplies a JSON URL, fetchMainJson hands it to ConfigLoadLambda, and handleConfig turns a
 * config object into a maintenance dialog, an update prompt or a page load. onCreate and onResume
 * check for root files and for the packages in badPackages, and block the app with a security
 * dialog when either is found. A shared dialogShowing flag lets only one guarded dialog show at a
 * time, and showCustomDialog clears it on dismiss. A floating settings button appears on touch and
 * hides after three seconds through overlayHideHandler. It opens a controls dialog for brightness,
 * volume, rotation and a touch lock.
 */
package com.lornelor.tv

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.addCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.lifecycleScope
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import app.net.ExternalLinkChromeClient
import app.net.AppWebViewClient
import app.net.NetworkCheck
import app.net.ConfigLoadLambda

class MainActivity : AppCompatActivity() {

    /**
     * Guard shared by the exit, maintenance, no-internet, security, update and website-down
     * dialogs. It is set before a dialog shows and cleared by the dismiss listener or by the
     * dialog's own actions, so a second request while one dialog is up is dropped.
     */
    private var dialogShowing = false
    private lateinit var btnSettings: ImageView
    /**
     * Empty until handleConfig runs; after that it holds the config's ad_url value, or the
     * fallback given there when the key is missing.
     */
    var adUrlFromJson: String = ""
    /**
     * While true, WebView touches are consumed and only bring back the settings button, which then
     * shows the unlock icon. The lock button in the controls dialog sets it, and a tap on the
     * settings button clears it.
     */
    private var isLocked = false
    /**
     * Only one controls dialog exists at a time, because showControlsDialog dismisses the previous
     * one before building a new one.
     */
    private var controlDialog: Dialog? = null
    /**
     * Carries the single pending hide of the settings button. Every caller clears all its
     * callbacks before posting, so only the latest timer can run.
     */
    private val overlayHideHandler = Handler(Looper.getMainLooper())

    /**
     * Assigned in onCreate before setupWebView; the dialogs and lifecycle methods below assume
     * both are already set.
     */
    lateinit var webView: WebView
    lateinit var loader: View

    /**
     * Records whether enterhorizontal has requested landscape, so repeated watch URLs do not
     * request the same orientation again.
     */
    private var ishorizontal = false

    // Package names of traffic sniffers, root managers and app patchers
    private val badPackages = setOf(
        "tech.httptoolkit.android", "tech.httptoolkit.android.v1", "com.guoshi.httpcanary.premium",
        "com.egorovandreyrm.pcapremote", "com.packagesniffer.frtparlak",
        "jp.co.taosoftware.android.packetcapture", "app.greyshirts.sslcapture", "com.minhui.networkcapture",
        "com.minhui.networkcapture.pro", "com.evbadroid.wicap", "com.evbadroid.wicapdemo",
        "com.emanuelef.remote_capture", "com.evbadroid.proxymon", "com.thirdparty.superuser",
        "eu.chainfire.supersu", "com.noshufou.android.su", "com.koushikdutta.superuser",
        "com.zachspong.temprootremovejb", "com.topjohnwu.magisk", "com.minhui.wifianalyzer",
        "com.ramdroid.appquarantine", "com.luckypatchers.luckypatcherinstaller", "ru.UbLBBRLf.jSziIaUjL"
    )

    /**
     * NetworkCheck runs inside lifecycleScope, so the check is cancelled with the activity; the
     * callback receives whether the device was found online.
     */
    fun checkInternet(callback: (Boolean) -> Unit) {
        lifecycleScope.launch { NetworkCheck(callback, 2)(this) }
    }
    /**
     * Tells a server problem from a connection problem: when the check finds the device online,
     * the failure is shown as a server error; otherwise the no-internet dialog opens.
     */
    fun checkAndShowErrorDialog() {
        checkInternet { online ->
            if (online) {
                showWebsiteDownDialog()
            } else {
                showNoInternetDialog()
            }
        }
    }

    private fun enterhorizontal() {

        // The early return makes repeated calls cheap; SENSOR_LANDSCAPE lets the device use either
        // landscape side.
        if (ishorizontal) return

        ishorizontal = true
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE

    }

    private fun entervertical() {
        // Unlike enterhorizontal there is no early return on the flag; the orientation request is
        // skipped only when portrait is already requested.
        ishorizontal = false

        if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }


    }



    /**
     * Startup path. With a minimum fetch interval of 60*60*24*30 = 2,592,000 seconds,
     * fetchAndActivate reaches the server only when the cached values are older than that. A
     * non-empty config_json_url goes to fetchMainJson, while a failed task or an empty value falls
     * back to the connectivity check.
     */
    private fun fetchConfigFromFirebase() {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(60 * 60 * 24 * 30)
            .build()

        remoteConfig.setConfigSettingsAsync(configSettings)
        remoteConfig.fetchAndActivate()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val configUrl = remoteConfig.getString("config_json_url")
                    if (configUrl.isNotEmpty()) {
                        fetchMainJson(configUrl)
                        return@addOnCompleteListener
                    }
                    checkAndShowErrorDialog()
                    return@addOnCompleteListener
                }
                checkAndShowErrorDialog()
            }
    }

    /**
     * Retry path from the server-error dialog. A zero interval lets every call fetch from the
     * server.
     */
    private fun fetchLatestConfig() {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(0)
            .build()

        remoteConfig.setConfigSettingsAsync(configSettings)
        remoteConfig.fetchAndActivate()
            .addOnCompleteListener { task ->
                dialogShowing = false
                if (task.isSuccessful) {
                    val configUrl = remoteConfig.getString("config_json_url")
                    if (configUrl.isNotEmpty()) {
                        fetchMainJson(configUrl)
                        return@addOnCompleteListener
                    }
                    showWebsiteDownDialog()
                    return@addOnCompleteListener
                }
                showWebsiteDownDialog()
            }
    }

    /**
     * Shared entry for both Firebase paths and for the maintenance dialog's Retry.
     */
    private fun fetchMainJson(configUrl: String) {
        loader.visibility = View.VISIBLE
        // Kept so the Maintenance dialog's Retry fetches this config JSON again.
        configUrlCached = configUrl
        // The loader is shown before the load starts. The coroutine belongs to lifecycleScope and
        // is cancelled when the activity is destroyed.
        // ConfigLoadLambda is a suspend lambda in its compiled form, a SuspendLambda.
        @Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
        lifecycleScope.launch(block = ConfigLoadLambda(this, configUrl, null, 0) as suspend CoroutineScope.() -> Unit)
    }

    /**
     * On API 28 and later the long version code is read and narrowed to Int; older devices use the
     * deprecated int field.
     */
    private fun getAppVersionCode(): Int {
        return try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfoCompat.getLongVersionCode(pInfo).toInt()
            } else {
                @Suppress("DEPRECATION")
                pInfo.versionCode
            }
        } catch (_: Exception) {
            // When the lookup fails, the app counts as version 1, so any latest_version_code above
            // 1 then triggers the update prompt.
            1
        }
    }

    /**
     * Only ad_url has a fallback; a missing main_url, maintenance, update_force, update_url or
     * latest_version_code makes the JSON getter throw to the caller.
     */
    fun handleConfig(json: JSONObject) {
        adUrlFromJson = json.optString("ad_url", "ads1362")
        val mainUrl = json.getString("main_url")
        val maintenance = json.getBoolean("maintenance")
        val forceUpdate = json.getBoolean("update_force")
        val updateUrl = json.getString("update_url")
        val latestVersion = json.getInt("latest_version_code")
        val currentVersion = getAppVersionCode()

        // Maintenance wins over updates, and the page loads only when neither applies. Example:
        // maintenance false, latest 12, current 10 opens the update dialog; latest 10 and current
        // 10 loads main_url.
        when {
            maintenance -> showMaintenanceDialog()
            latestVersion > currentVersion -> showUpdateDialog(updateUrl, forceUpdate, mainUrl)
            else -> {
                webView.loadUrl(mainUrl)
            }
        }
    }
    /**
     * True when the active network claims internet access but has not passed the system's
     * validation, as on a captive portal. It is false when there is no active network or no
     * capabilities.
     */
    private fun hasNetworkButNotValidated(): Boolean {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false

        val hasInternet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        val isValidated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

        return hasInternet && !isValidated
    }

    /**
     * Checks the capability only, not validation, so an unvalidated network still counts as
     * connected here.
     */
    private fun hasInternetCapability(): Boolean {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false

        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Switches only when the URL's watch state and the orientation flag disagree. Example:
     * "/watch?v=1" while vertical goes landscape, "/home" while horizontal goes portrait, and a
     * null URL counts as not a watch page.
     */
    fun handleFullscreenByUrl(url: String?) {
        if (isWatchUrl(url) && !ishorizontal) {
            enterhorizontal()
        }
        else if (!isWatchUrl(url) && ishorizontal) {
            entervertical()
        }
    }

    /**
     * Collects every installed package name and looks for any entry of badPackages in that set. An
     * empty list yields false. Both callers run this off the main thread.
     */
    private fun isBadAppInstalled(): Boolean {
        val installed = packageManager
            .getInstalledPackages(0)
            .map { it.packageName }
            .toSet()

        return installed.isNotEmpty() &&
                badPackages.any { it in installed }
    }

    /**
     * Only checks whether one of these fixed paths exists; any single match counts as rooted.
     */
    private fun isRooted(): Boolean {
        val paths = arrayOf(
            "/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/app/Superuser.apk", "/system/app/Magisk.apk"
        )
        return paths.any { File(it).exists() }
    }

    private fun isWatchUrl(url: String?): Boolean {
        // Plain substring test, so any path that contains "/watch", such as "/watchlist", also
        // matches.
        return url != null && url.contains("/watch")
    }

    /**
     * Levels from 0 to 1, kept across controls dialogs so each new dialog draws its fills at the
     * last chosen level. Both start at half.
     */
    private var currentBrightness = 0.5f
    private var currentVolumePercent = 0.5f

    /**
     * Runs in onCreate before the security checks and the config fetch, so every dialog and page
     * load finds a configured WebView.
     */
    private fun setupWebView() {

        webView.setBackgroundColor(Color.BLACK)

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW

            // Removes every "wv" substring from the default user agent, including the WebView
            // marker token.
            userAgentString = userAgentString.replace("wv", "")

            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false

            webView.isHapticFeedbackEnabled = false
            webView.isVerticalScrollBarEnabled = false
            webView.isHorizontalScrollBarEnabled = false

            loadWithOverviewMode = true
            useWideViewPort = false
            textZoom = 100
            cacheMode = WebSettings.LOAD_DEFAULT
        }

        webView.webChromeClient = ExternalLinkChromeClient(this)

        webView.setDownloadListener { url, _, _, _, _ ->

                if (url.endsWith(".m3u8") ||
                    url.endsWith(".mp4") ||
                    url.endsWith(".mkv")
                ) {
                    Toast.makeText(
                        this,
                        "Download Disabled 🚫\nComing Soon...",
                        Toast.LENGTH_LONG
                    ).show()
                    return@setDownloadListener
                }

        }

        val cookieManager = CookieManager.getInstance()
        // Third-party cookies are accepted for this WebView only.
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        webView.isLongClickable = false
        // Consuming long presses keeps the page's text selection and context menu from appearing.
        webView.setOnLongClickListener { true }

        webView.webViewClient = AppWebViewClient(this)
    }
    @SuppressLint("SetTextI18n")
    private fun showControlsDialog() {

        // Dismissing the old dialog also fires its dismiss listener, which brings the settings
        // button back.
        controlDialog?.dismiss()

        controlDialog = Dialog(this).apply {
            setCancelable(true)
            setCanceledOnTouchOutside(true)
            setContentView(R.layout.dialog_controls)
        }

        val btnCast = controlDialog!!.findViewById<ImageView>(R.id.btnCast)
        val btnRotate = controlDialog!!.findViewById<ImageView>(R.id.btnRotate)
        val btnLock = controlDialog!!.findViewById<ImageView>(R.id.btnLock)

        btnCast.setOnClickListener {
            Toast.makeText(this, "Coming Soon...", Toast.LENGTH_SHORT).show()
        }

        // Toggles between portrait and sensor landscape without touching ishorizontal, so a later
        // handleFullscreenByUrl call can switch it again.
        btnRotate.setOnClickListener {
            requestedOrientation =
                if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                else
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

            controlDialog?.dismiss()
        }

        btnLock.setOnClickListener {
            // Set before the dismiss, so the dismiss listener's showOverlayTemporarily picks the
            // unlock icon.
            isLocked = true
            Toast.makeText(this, "Screen Locked", Toast.LENGTH_SHORT).show()
            controlDialog?.dismiss()
            btnSettings.visibility = View.GONE
        }

        controlDialog?.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        val brightnessBar = controlDialog!!.findViewById<FrameLayout>(R.id.brightnessBar)
        val brightnessFill = controlDialog!!.findViewById<View>(R.id.brightnessFill)

        val volumeBar = controlDialog!!.findViewById<FrameLayout>(R.id.volumeBar)
        val volumeFill = controlDialog!!.findViewById<View>(R.id.volumeFill)

        // post runs after layout, when the bar's height is known instead of zero. Example: a 400
        // px bar at brightness 0.5 gets a 200 px fill. The saved level is also applied to the
        // window at once.
        brightnessBar.post {
            val height = brightnessBar.height
            brightnessFill.layoutParams.height = (height * currentBrightness).toInt()
            brightnessFill.requestLayout()
            val attrs = window.attributes
            attrs.screenBrightness = currentBrightness.coerceIn(0.05f, 1f)
            window.attributes = attrs
        }
        volumeBar.post {
            val height = volumeBar.height
            volumeFill.layoutParams.height = (height * currentVolumePercent).toInt()
            volumeFill.requestLayout()
        }

        // Touch position maps to a level: top of the bar is full, bottom is empty
        brightnessBar.setOnTouchListener { bar, event ->
            val barHeight = bar.height.toFloat()
            // Example: a 400 px bar touched at y=100 gives 1 - 100/400 = 0.75; a touch below the
            // bar clamps to 400 and gives 0.
            val level = 1f - event.y.coerceIn(0f, barHeight) / barHeight
            currentBrightness = level
            brightnessFill.layoutParams.height = (barHeight * level).toInt()
            brightnessFill.requestLayout()
            val attrs = window.attributes
            // The stored level may be 0, but the window gets at least 0.05, so the screen is never
            // set fully dark.
            attrs.screenBrightness = level.coerceIn(0.05f, 1f)
            window.attributes = attrs
            true
        }
        volumeBar.setOnTouchListener { bar, event ->
            val barHeight = bar.height.toFloat()
            val level = 1f - event.y.coerceIn(0f, barHeight) / barHeight
            currentVolumePercent = level
            val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Example: a maximum of 15 at level 0.75 sets volume 11, since 11.25 is truncated.
            // Flag 0 keeps the system volume panel hidden.
            audioManager.setStreamVolume(
                AudioManager.STREAM_MUSIC,
                (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * level).toInt(),
                0
            )
            volumeFill.layoutParams.height = (barHeight * level).toInt()
            volumeFill.requestLayout()
            true
        }

        controlDialog!!.show()

        // Whatever closes the dialog (a button, back or a tap outside), the settings button
        // reappears for three seconds.
        controlDialog!!.setOnDismissListener { showOverlayTemporarily() }

        controlDialog?.window?.setGravity(Gravity.CENTER)

        // Cancels the pending hide, so the settings button stays visible while the dialog is open.
        overlayHideHandler.removeCallbacksAndMessages(null)
    }

    /**
     * The dialog is not cancelable, so only its buttons close it. Each click dismisses before
     * running its action, so an action may open another dialog. With negText null the second
     * button is hidden; with text but no negAction it only closes the dialog.
     */
    private fun showCustomDialog(
        title: String,
        message: String,
        posText: String,
        negText: String?,
        posAction: () -> Unit,
        negAction: (() -> Unit)? = null
    ): AlertDialog {

        val view = layoutInflater.inflate(R.layout.dialog_custom, null)

        view.findViewById<TextView>(R.id.dialogTitle).text = title
        view.findViewById<TextView>(R.id.dialogMessage).text = message

        val posBtn = view.findViewById<Button>(R.id.posBtn)
        val negBtn = view.findViewById<Button>(R.id.negBtn)

        posBtn.text = posText

        val dialog = AlertDialog.Builder(this)
            .setView(view)
            .setCancelable(false)
            .create()

        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        posBtn.setOnClickListener {
            dialog.dismiss()
            posAction()
        }

        if (negText != null) {
            negBtn.text = negText
            negBtn.setOnClickListener {
                dialog.dismiss()
                negAction?.invoke()
            }
        } else {
            negBtn.visibility = View.GONE
        }
        // Every dialog built here clears dialogShowing when it closes, even those whose actions
        // clear it as well.
        dialog.setOnDismissListener { dialogShowing = false }
        dialog.show()
        return dialog
    }

    private fun showExitDialog() {
        if (dialogShowing) return
        dialogShowing = true

        // Cancel has no action; closing the dialog clears the guard through the dismiss listener.
        showCustomDialog(
            "Exit App",
            "Are you sure you want to exit?",
            "Exit",
            "Cancel",
            posAction = { finishAffinity() },
            negAction = null
        )
    }

    private fun showMaintenanceDialog() {
        if (dialogShowing) return
        dialogShowing = true

        // Retry reloads the cached config URL; when configUrlCached is null, Retry only closes the
        // dialog.
        showCustomDialog(
            "Maintenance",
            "App under maintenance",
            "Retry",
            "Exit",
            posAction = {
                dialogShowing = false
                configUrlCached?.let { fetchMainJson(it) }
            },
            negAction = { finishAffinity() }
        )
    }

    fun showNoInternetDialog() {
        if (dialogShowing) return
        dialogShowing = true

        // The hidden WebView on a black background leaves a blank screen behind the dialog. Retry
        // makes it visible again only on the branches that go on to fetch the config.
        webView.visibility = View.INVISIBLE
        window.decorView.setBackgroundColor(Color.BLACK)

        // Retry checks again: an internet-capable network restarts the Firebase path, an
        // unvalidated one is tested with NetworkCheck, and otherwise the dialog reappears. The
        // action clears dialogShowing first, so those immediate showNoInternetDialog calls pass
        // the guard.
        showCustomDialog(
            "No Internet",
            "Please check your internet connection.",
            "Retry",
            "Exit",
            posAction = {
                dialogShowing = false
                if (hasInternetCapability()) {
                    webView.visibility = View.VISIBLE
                    fetchConfigFromFirebase()
                } else if (hasNetworkButNotValidated()) {
                    checkInternet { online ->
                        if (online) {
                            webView.visibility = View.VISIBLE
                            fetchConfigFromFirebase()
                        } else {
                            showNoInternetDialog()
                        }
                    }
                } else {
                    showNoInternetDialog()
                }
            },
            negAction = {
                dialogShowing = false
                finishAffinity()
            }
        )
    }
    @SuppressLint("ResourceAsColor")
    private fun showOverlayTemporarily() {

        // The icon follows the lock state, so a locked screen shows the unlock icon.
        if (isLocked) {
            btnSettings.setImageResource(R.drawable.lock_open_24px)
        } else {
            btnSettings.setImageResource(R.drawable.settings_24px)
        }

        // The slide-in runs only when the button was hidden. Alpha is reset because the earlier
        // fade left it at 0.
        if (btnSettings.visibility != View.VISIBLE) {

            btnSettings.visibility = View.VISIBLE
            btnSettings.alpha = 1f

            val anim = AnimationUtils.loadAnimation(this, R.anim.slide_in_right)
            btnSettings.startAnimation(anim)
        }

        // Each call restarts the countdown: 3000 ms after the last touch the button fades over 300
        // ms and is then set GONE.
        overlayHideHandler.removeCallbacksAndMessages(null)

        overlayHideHandler.postDelayed({
            btnSettings.animate().alpha(0f).setDuration(300).withEndAction {
                btnSettings.visibility = View.GONE
            }
        }, 3000)
    }

    private fun showSecurityDialog(msg: String) {
        if (dialogShowing) return
        dialogShowing = true

        webView.visibility = View.INVISIBLE
        window.decorView.setBackgroundColor(Color.BLACK)

        // Retry recreates the activity, so onCreate runs the root and package checks again.
        showCustomDialog(
            "Security Alert",
            msg,
            "Retry",
            "Exit",
            posAction = {
                dialogShowing = false
                recreate()
            },
            negAction = {
                dialogShowing = false
                finishAffinity()
            }
        )
    }

    private fun showUpdateDialog(updateUrl: String, force: Boolean, mainUrl: String) {
        if (dialogShowing) return
        dialogShowing = true

        // Update opens updateUrl outside the app; without force the main page also loads. With
        // force, Exit closes every activity of the task, and neither button loads the page.
        showCustomDialog(
            "Update Available",
            "New version available",
            "Update",
            if (force) "Exit" else "Skip",
            posAction = {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl)))
                if (!force) webView.loadUrl(mainUrl)
            },
            negAction = {
                if (force) finishAffinity()
                else webView.loadUrl(mainUrl)
            }
        )
    }

    fun showWebsiteDownDialog() {
        if (dialogShowing) return
        dialogShowing = true

        webView.visibility = View.INVISIBLE
        window.decorView.setBackgroundColor(Color.BLACK)

        // Retry leaves dialogShowing to the dismiss listener and to fetchLatestConfig, which
        // clears it before deciding.
        showCustomDialog(
            "Server Error",
            "Something went wrong.\nPlease try again later.",
            "Retry",
            "Exit",
            posAction = {
                webView.visibility = View.VISIBLE
                fetchLatestConfig()
            },
            negAction = {
                dialogShowing = false
                finishAffinity()
            }
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Views are bound and the WebView is configured before the checks, because the security
        // and no-internet dialogs change webView.
        window.decorView.setBackgroundColor(Color.BLACK)

        setContentView(R.layout.activity_main)

        btnSettings = findViewById(R.id.btnSettings)
        webView = findViewById(R.id.webView)
        loader = findViewById(R.id.loader)

        setupWebView()

        // A rooted device returns early, which skips the config fetch, the back handler, the touch
        // gestures and the immersive setup.
        if (isRooted()) {
            showSecurityDialog("Rooted device detected.\nPlease unroot to continue.")
            return
        }

        // Listing installed packages runs on a worker thread; the dialog is posted back to the UI
        // thread.
        Thread {
            val badAppInstalled = isBadAppInstalled()
            runOnUiThread {
                if (badAppInstalled) {
                    showSecurityDialog("Network Error !!")
                }
            }
        }.start()

        if (hasInternetCapability()) {
            fetchConfigFromFirebase()
        } else {
            showNoInternetDialog()
        }
        // Back walks the WebView history first and asks about exiting only when there is none
        // left.
        onBackPressedDispatcher.addCallback(this) {
            if (webView.canGoBack()) {
                webView.goBack()
            } else {
                showExitDialog()
            }
        }

        setupPlayerGestures()
        window.addFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val lp = window.attributes
            lp.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = lp
        }

        // Immersive sticky mode hides the status and navigation bars; onWindowFocusChanged applies
        // the same flags again when focus returns.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_FULLSCREEN

        // Three cases: a locked screen is unlocked and the button hidden, an open controls dialog
        // is closed and the button shown again, and otherwise the controls dialog opens.
        btnSettings.setOnClickListener {
            if (isLocked) {
                isLocked = false
                Toast.makeText(this, "Unlocked", Toast.LENGTH_SHORT).show()
                btnSettings.setImageResource(R.drawable.settings_24px)
                btnSettings.visibility = View.GONE
                overlayHideHandler.removeCallbacksAndMessages(null)
                return@setOnClickListener
            }
            if (controlDialog?.isShowing == true) {
                controlDialog?.dismiss()
                showOverlayTemporarily()
                return@setOnClickListener
            }
            showControlsDialog()
        }
        // Starting the animation and then setting GONE leaves the button
        // hidden until the first touch.
        btnSettings.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_right))
        btnSettings.visibility = View.GONE
    }

    override fun onDestroy() {
        // Pending hides are removed first, so no fade runs on a destroyed view. Errors while
        // tearing down the WebView are ignored.
        overlayHideHandler.removeCallbacksAndMessages(null)
        try {
            webView.stopLoading()
            webView.removeAllViews()
            webView.destroy()
        } catch (_: Exception) { }
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        webView.onPause()
        // pauseTimers affects every WebView in the process; onResume resumes them.
        webView.pauseTimers()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
        webView.resumeTimers()

        // The checks run again each time the activity returns to the front. Right after onCreate
        // they repeat, and the dialogShowing guard drops the second dialog.
        if (isRooted()) {
            showSecurityDialog("Rooted device detected.\nPlease unroot to continue.")
            return
        }

        Thread {
            if (isBadAppInstalled()) {
                runOnUiThread { showSecurityDialog("Network Error !!") }
            }
        }.start()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Flags are applied again only on regaining focus, since the system can clear them while
        // dialogs or other windows hold focus.
        if (hasFocus) {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                        View.SYSTEM_UI_FLAG_FULLSCREEN
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupPlayerGestures() {
        // A locked screen consumes every touch, and multi-touch is always consumed, so pinches
        // never reach the page. A single ACTION_DOWN shows the button, and returning false lets
        // the WebView handle the touch.
        webView.setOnTouchListener { _, event ->
            if (isLocked) {
                showOverlayTemporarily()
                return@setOnTouchListener true
            }
            if (event.pointerCount > 1) {
                return@setOnTouchListener true
            }
            if (event.action == MotionEvent.ACTION_DOWN) {
                showOverlayTemporarily()
            }
            false
        }
    }

    /**
     * Set by fetchMainJson and read only by the maintenance dialog's Retry.
     */
    private var configUrlCached: String? = null
}
