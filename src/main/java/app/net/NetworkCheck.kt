package app.net

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Connectivity check with three modes: 0 checks a list of URLs, 1 does the same under a
 * timeout, 2 probes public endpoints on the IO dispatcher and passes the result to a callback.
 */
class NetworkCheck(val input: Any, val mode: Int) : suspend (CoroutineScope) -> Any? {

    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(scope: CoroutineScope): Any? {
        when (mode) {
            0 -> {
                // coroutineScope returns only after every check, cancelled ones included, has
                // finished.
                return coroutineScope(AnyUrlReachable(input as List<String>))
            }
            1 -> {
                var reachable = false
                try {
                    // The limit covers the whole list; on timeout the result is false.
                    reachable = withTimeout(5000, NetworkCheck(input as List<*>, 0)) as Boolean
                } catch (e: TimeoutCancellationException) {
                    // Timed out: reported as unreachable.
                }
                return reachable
            }
            else -> {
                // One reachable endpoint is enough.
                val urls = listOf(
                    "https://www.cloudflare.com/cdn-cgi/trace",
                    "https://clients3.google.com/generate_204"
                )
                // IO dispatcher because HttpURLConnection blocks its thread.
                val reachable = withContext(Dispatchers.IO, NetworkCheck(urls, 1)) as Boolean
                (input as (Boolean) -> Unit)(reachable)
                return Unit
            }
        }
    }
}
