package app.net

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Starts a reachability check per URL and awaits them in order; once one reports reachable,
 * all checks are cancelled.
 */
class AnyUrlReachable(val urls: List<String>) : suspend (CoroutineScope) -> Boolean {

    override suspend fun invoke(scope: CoroutineScope): Boolean {
        // All checks start at once.
        val checks = urls.map { url -> scope.async(block = HttpFetcher(url, 0)) }
        // Awaits in list order, so a slow early URL delays a later success. An empty list gives
        // false.
        val found = checks.firstOrNull { it.await() as Boolean } != null
        if (found) {
            checks.forEach { it.cancel() }
        }
        return found
    }
}
