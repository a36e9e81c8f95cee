/*
 * Runs the widgets against the stub server and small local HTTP servers. Signing in fills both
 * widgets and schedules their alarms, and a refused token signs them out. Failed refreshes keep
 * what was cached, and signing out while a refresh is in flight leaves nothing behind. Placing and
 * clicking go through WidgetTest, which waits for WidgetData's background queue.
 */
package ru.landerex.smit_billing.widget

import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.landerex.smit_billing.R
import stubs.WidgetServer
import java.net.InetSocketAddress
import java.nio.file.Path
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ServerJobsTest : WidgetTest() {
    /**
     * Port 0 lets the system pick a free port, and base reads the port back from the started
     * server.
     */
    private val server = WidgetServer(0, Path.of("stubs/accounts.properties"))
    private val base = "http://127.0.0.1:${server.port()}"

    @After fun stop() = server.stop()

    private fun placeAll() {
        place(BalanceWidget::class.java, 1)
        place(VideoWidget::class.java, 2, 3, 4, 5)
    }

    @Test fun signInHandOff() {
        // Widgets 4 and 5 are given cameras before placing, while 2 and 3 have none chosen.
        WidgetData.setCamera(ctx, 4, 12)
        WidgetData.setCamera(ctx, 5, 13)
        placeAll()
        WidgetData.setInterval(ctx, 4, 1)
        // The trailing slash is dropped when the address is stored, as the next assertion shows.
        WidgetData.configure(ctx, "$base/", "demo-token")
        assertEquals(base, prefs.getString("base", null))
        assertTrue(WidgetData.hasToken(ctx))
        awaitRefresh()

        assertEquals("1250,50 ₽", text(1, R.id.wb_balance))
        assertEquals("Договор 100234", text(1, R.id.wb_contract))
        assertEquals("Домашний 100", text(1, R.id.wb_tariff))
        assertEquals("Хватит на 24 дн.", text(1, R.id.wb_days))
        assertEquals("Интернет подключён", text(1, R.id.wb_session))
        assertTrue(shown(1, R.id.wb_logo))
        // Widgets 2 and 3 have no camera chosen, so both show the first one. Even so, frames 11
        // and 12 are each asked for only once, and camera 13, shown as unavailable, is never asked
        // for.
        for ((id, name) in listOf(2 to "Подъезд", 3 to "Подъезд", 4 to "Двор")) {
            assertEquals(name, text(id, R.id.wv_title))
            assertTrue(shown(id, R.id.wv_frame))
        }
        assertEquals("Камера недоступна", text(5, R.id.wv_empty))
        assertEquals(1, server.requests.count { it == "/widget/camera/11/frame" })
        assertEquals(1, server.requests.count { it == "/widget/camera/12/frame" })
        assertFalse(server.requests.contains("/widget/camera/13/frame"))
        // Alarm periods are in milliseconds. The 30-minute default is 1,800,000, and widget 4, set
        // to 1 minute after placing, ticks every 60,000.
        assertEquals(mapOf(2 to 1_800_000L, 3 to 1_800_000L, 4 to 60_000L, 5 to 1_800_000L),
            alarms().mapValues { it.value.interval })
    }

    /** A server on a free port that answers every request with the code and body of [reply]. */
    private fun answering(reply: () -> Pair<Int, String>) = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // Each request takes the reply current at that moment, so a test can change it between
        // refreshes.
        createContext("/") { ex ->
            val (code, body) = reply()
            // The length is that of the encoded bytes, which is what the response header must
            // state.
            ex.sendResponseHeaders(code, body.toByteArray().size.toLong())
            ex.responseBody.use { it.write(body.toByteArray()) }
        }
        start()
    }

    /** A summary, frame and logo as an earlier refresh left them. */
    private fun signedIn(base: String) {
        // Only the summary and files are written here. The base is set by the caller, so each case
        // can point at its own server.
        cache("""[{"id":11,"name":"Подъезд","viewable":true}]""", "balance" to 7)
        prefs.edit().putString("base", base).commit()
        writeJpeg(WidgetData.frameFile(ctx, 2))
        writeJpeg(WidgetData.logoFile(ctx))
    }

    @Test fun refusedTokenAndFailedRefreshes() {
        // The stub server has no account for the cached token t. The refresh that placing starts
        // is therefore refused, and both widgets sign out.
        signedIn(base)
        placeAll()
        assertFalse(WidgetData.hasToken(ctx))
        assertNull(WidgetData.summary(ctx))
        assertEquals("Войдите в приложение", text(1, R.id.wb_balance))
        assertEquals("Войдите в приложение", text(2, R.id.wv_empty))

        var answer = 500 to "oops"
        val failing = answering { answer }
        // Binds a free port and closes it at once, so nothing listens there and connecting fails.
        val down = java.net.ServerSocket(0).use { it.localPort }
        try {
            // Covers three failures: nothing listening, a 500 reply, and a 200 reply whose body is
            // not JSON.
            for ((url, reply) in listOf("http://127.0.0.1:$down" to (500 to "oops"),
                "http://127.0.0.1:${failing.address.port}" to (500 to "oops"),
                "http://127.0.0.1:${failing.address.port}" to (200 to "<html>"))) {
                answer = reply
                // Restores the token, summary, frame and logo that the refused token above
                // cleared.
                signedIn(url)
                val summary = prefs.getString("summary", null)
                click(2, R.id.wv_refresh)
                awaitRefresh()
                // Each failure keeps the cached summary and files, and still clears the loading
                // state.
                assertEquals(summary, prefs.getString("summary", null))
                assertTrue(WidgetData.frameFile(ctx, 2).exists() && WidgetData.logoFile(ctx).exists())
                assertFalse(WidgetData.isLoading(ctx))
                assertTrue(shown(2, R.id.wv_frame))
                assertFalse(shown(1, R.id.wb_progress))
            }
        } finally {
            failing.stop(0)
        }
    }

    @Test fun signOut() {
        signedIn(base)
        // Without a base, placing fetches nothing and only draws the cache.
        prefs.edit().remove("base").commit()
        WidgetData.setCamera(ctx, 2, 11)
        WidgetData.setInterval(ctx, 2, 15)
        placeAll()
        assertTrue(shown(2, R.id.wv_frame))

        // The server answers a refresh only once the user has signed out meanwhile.
        val asked = CountDownLatch(1)
        val signedOut = CountDownLatch(1)
        // Answers only once the test has signed out, or after 20 seconds, so the reply arrives
        // after clear.
        val slow = answering {
            asked.countDown()
            signedOut.await(20, TimeUnit.SECONDS)
            200 to """{"balance":9,"logo_url":"$base/widget/logo.png","cameras":[{"id":11,"viewable":true}]}"""
        }
        try {
            prefs.edit().putString("base", "http://127.0.0.1:${slow.address.port}").commit()
            click(2, R.id.wv_refresh)
            // Clearing only after the server has the request puts the sign-out in the middle of
            // the refresh.
            assertTrue(asked.await(20, TimeUnit.SECONDS))
            WidgetData.clear(ctx)
            signedOut.countDown()
            awaitRefresh()
        } finally {
            slow.stop(0)
        }
        assertFalse(WidgetData.hasToken(ctx))
        assertNull(WidgetData.summary(ctx))
        // The late reply writes nothing back, so no summary, frame or logo remains. The per-widget
        // camera and interval choices are kept.
        assertFalse(WidgetData.frameFile(ctx, 2).exists() || WidgetData.logoFile(ctx).exists())
        assertEquals(11, WidgetData.cameraFor(ctx, 2))
        assertEquals(15, WidgetData.intervalFor(ctx, 2))
        assertEquals("Войдите в приложение", text(1, R.id.wb_balance))
        assertEquals("Войдите в приложение", text(2, R.id.wv_empty))
    }
}
