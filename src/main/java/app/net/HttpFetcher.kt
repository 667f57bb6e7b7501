package app.net

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope

/**
 * Blocking HTTP call for one URL: mode 0 reports whether the URL answers with a 2xx or 3xx
 * status, any other mode downloads the response body as text.
 */
class HttpFetcher(val url: String, val mode: Int) : suspend (CoroutineScope) -> Any {

    override suspend fun invoke(scope: CoroutineScope): Any {
        when (mode) {
            0 -> {
                var reachable = false
                try {
                    val connection = URL(url).openConnection() as HttpURLConnection
                    // Short two-second limits, each applied separately to connecting and reading,
                    // keep the probe quick.
                    connection.connectTimeout = 2000
                    connection.readTimeout = 2000
                    connection.instanceFollowRedirects = true
                    val responseCode = connection.responseCode
                    connection.disconnect()
                    // Any 2xx or 3xx counts, including a 3xx that is left after redirects were
                    // followed.
                    if (200 <= responseCode && responseCode < 400) {
                        reachable = true
                    }
                } catch (e: Exception) {
                    // Any failure counts as unreachable.
                }
                return reachable
            }
            else -> {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                connection.instanceFollowRedirects = true
                // Only exactly 200 is accepted, so 204 or a leftover 3xx throws with the code in
                // the message.
                if (connection.responseCode != 200) {
                    throw Exception("Server error: " + connection.responseCode)
                }
                // The whole body is read into memory as UTF-8, and use closes the reader.
                return connection.inputStream.bufferedReader().use { it.readText() }
            }
        }
    }
}
