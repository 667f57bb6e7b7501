// Stand-in for Firebase Remote Config, which no registry here serves and whose server can't be had.
// fetchAndActivate reads the parameter values, one JSON object of name to value, over HTTP from the
// URL in the system property "remoteconfig.url" (a server on this machine, never a fixed address).
package com.google.firebase.remoteconfig

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class FirebaseRemoteConfigSettings private constructor(val minimumFetchIntervalInSeconds: Long) {
    class Builder {
        // Firebase's default interval: 12 hours.
        private var minimumFetchIntervalInSeconds = 12 * 60 * 60L

        fun setMinimumFetchIntervalInSeconds(seconds: Long) = apply { minimumFetchIntervalInSeconds = seconds }

        fun build() = FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds)
    }
}

class FirebaseRemoteConfig private constructor() {
    @Volatile private var settings = FirebaseRemoteConfigSettings.Builder().build()
    @Volatile private var active = JSONObject()
    // The source and time of the last successful fetch, whose values a fetch within the minimum
    // interval reuses.
    @Volatile private var fetchedFrom: String? = null
    @Volatile private var fetchedAt = 0L

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> {
        this.settings = settings
        return Tasks.forResult(null)
    }

    /** Completes on the main thread: true once fetched values are active, false when reused. */
    fun fetchAndActivate(): Task<Boolean> {
        val source = TaskCompletionSource<Boolean>()
        val interval = settings.minimumFetchIntervalInSeconds * 1000
        Thread {
            val outcome = try {
                val url = System.getProperty(URL_PROPERTY) ?: throw IllegalStateException("$URL_PROPERTY is not set")
                if (url == fetchedFrom && System.currentTimeMillis() - fetchedAt < interval) {
                    Result.success(false)
                } else {
                    active = JSONObject(download(url))
                    fetchedFrom = url
                    fetchedAt = System.currentTimeMillis()
                    Result.success(true)
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
            Handler(Looper.getMainLooper()).post {
                outcome.onSuccess(source::setResult).onFailure { source.setException(it as Exception) }
            }
        }.start()
        return source.task
    }

    /** The active value, or "" when the parameter has none. */
    fun getString(key: String): String = active.optString(key, "")

    private fun download(url: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        // Firebase's own fetch timeout defaults to 60 seconds; this stub stops after 5 seconds to
        // connect and 5 to read, and has no setting to change it.
        connection.connectTimeout = 5000
        connection.readTimeout = 5000
        if (connection.responseCode != 200) throw IllegalStateException("HTTP " + connection.responseCode)
        return connection.inputStream.bufferedReader().use { it.readText() }
    }

    companion object {
        const val URL_PROPERTY = "remoteconfig.url"
        private val default by lazy { FirebaseRemoteConfig() }

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = default
    }
}
