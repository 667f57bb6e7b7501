/*
 * Tests the reachability fetcher and network check against a LocalServer on the loopback address.
 * HttpFetcher with 0 gives true for a 2xx or 3xx answer and false otherwise; with 1 it gives the
 * body of a 200, and for any other status it throws "Server error" with the code. NetworkCheck is
 * true when any listed URL answers, and the raw socket server shows a slow answer counts as none.
 */
package app.net

import com.lornelor.tv.LocalServer
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    @Test
    fun httpFetcherTakes2xxOr3xxAsReachableAndDownloadsOnly200() = runBlocking {
        LocalServer().use { server ->
            server.pages["/empty"] = 204 to ""
            server.pages["/moved"] = 302 to ""
            server.pages["/down"] = 500 to ""
            server.pages["/config"] = 200 to "{}"
            // 500 counts as unreachable; 204 and 302 count as reachable.
            val reachable = listOf("/empty", "/moved", "/down").map { HttpFetcher(server.url(it), 0).invoke(this) }
            assertEquals(listOf(true, true, false), reachable)
            assertEquals("{}", HttpFetcher(server.url("/config"), 1).invoke(this))
            // runBlocking is needed inside assertThrows because its lambda cannot suspend.
            val error = assertThrows(Exception::class.java) { runBlocking { HttpFetcher(server.url("/empty"), 1).invoke(this) } }
            assertEquals("Server error: 204", error.message)
        }
    }

    @Test
    fun networkCheckNeedsAnyReachableUrlWithinFiveSeconds() = runBlocking(Dispatchers.IO) {
        LocalServer().use { server ->
            server.pages["/ok"] = 200 to "ok"
            // /missing gets LocalServer's 404, so true here rests on /ok alone.
            assertEquals(true, NetworkCheck(listOf(server.url("/missing"), server.url("/ok")), 1).invoke(this))
            assertEquals(false, NetworkCheck(listOf(server.url("/missing")), 1).invoke(this))
        }
        // Answers 200, but only after six seconds of headers.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { slow ->
            thread {
                // The thread serves one connection and ends.
                slow.accept().use { socket ->
                    val out = socket.getOutputStream()
                    out.write("HTTP/1.1 200 OK\r\n".toByteArray())
                    // Each header line comes within a second, so only a limit on the whole answer,
                    // not one on each read, can make the check below give false.
                    repeat(6) {
                        Thread.sleep(1000)
                        out.write("X-Wait: 1\r\n".toByteArray())
                        out.flush()
                    }
                    out.write("Content-Length: 0\r\n\r\n".toByteArray())
                }
            }
            assertEquals(false, NetworkCheck(listOf("http://127.0.0.1:${slow.localPort}/"), 1).invoke(this))
        }
    }
}
