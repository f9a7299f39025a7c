/*
 * Runs RequestQueueManager against a local HTTP server. A GET that answers is delivered, one that
 * meets a 404 ends cancelled with no callback, and cancelAll stops a request in flight. The queue
 * still serves requests after shutdown. setUp builds a fresh server for each test, and tearDown
 * releases any held request and stops the server.
 */
package app.trail

import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import solutions.trilobite.geologymapslibrary.TestSupport
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RequestQueueManagerTest {
    private lateinit var server: HttpServer
    private lateinit var base: String
    /**
     * The first latch tells the test that the slow GET reached the server; the second holds that
     * handler until it is released.
     */
    private val slowGetArrived = CountDownLatch(1)
    private val releaseSlow = CountDownLatch(1)

    @Before fun setUp() {
        TestSupport.reset()
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val path = ex.requestURI.path
            // /missing is a 404 for every method; other HEAD requests get 200 with no body.
            if (path == "/missing") ex.sendResponseHeaders(404, -1)
            else if (ex.requestMethod == "HEAD") ex.sendResponseHeaders(200, -1)
            else {
                // Holds the /slow handler for up to ten seconds so that cancelAll runs while the
                // request is in flight.
                if (path == "/slow") { slowGetArrived.countDown(); releaseSlow.await(10, TimeUnit.SECONDS) }
                val body = "body of $path".toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.write(body)
            }
            ex.close()
        }
        // A cached pool, so the held /slow handler does not block other requests.
        server.executor = java.util.concurrent.Executors.newCachedThreadPool()
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
    }

    /**
     * Counting down here frees a /slow handler that is still waiting when a test ends early.
     */
    @After fun tearDown() { releaseSlow.countDown(); server.stop(0) }

    private val manager get() = RequestQueueManager.getInstance(TestSupport.context)

    /** Queues a GET and collects what the queue delivers on the main looper. */
    private fun send(path: String): Pair<Request<String>, MutableList<String>> {
        val got = ArrayList<String>()
        val request = StringRequest("$base$path", { got.add(it) }, { got.add("error") })
        manager.addToRequestQueue(request)
        return request to got
    }

    /**
     * Polls for up to ten seconds and runs the main looper on each turn, since results are
     * delivered there.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < end) { TestSupport.idle(); Thread.sleep(20) }
    }

    @Test fun answeringUrlIsDeliveredAndSilentOneCancelled() {
        assertSame(manager, RequestQueueManager.getInstance(TestSupport.context))
        val (_, got) = send("/list")
        val (missing, missingGot) = send("/missing")
        // For /missing, neither the response listener nor the error listener is called.
        waitFor { got.isNotEmpty() && missing.isCanceled }
        assertEquals(listOf("body of /list"), got)
        assertTrue(missing.isCanceled)
        assertTrue(missingGot.isEmpty())
    }

    @Test fun cancelAllStopsARequestInFlightAndTheQueueWorksAfterShutdown() {
        val (slow, slowGot) = send("/slow")
        assertTrue(slowGetArrived.await(10, TimeUnit.SECONDS))
        manager.cancelAll()
        // Released only after cancelAll, so the response reaches a request that is already
        // cancelled.
        releaseSlow.countDown()
        assertTrue(slow.isCanceled)

        // After shutdown a new request still goes through and gets its body.
        manager.shutdown()
        val (_, got) = send("/after")
        waitFor { got.isNotEmpty() }
        assertEquals(listOf("body of /after"), got)
        assertTrue(slowGot.isEmpty())
    }
}
