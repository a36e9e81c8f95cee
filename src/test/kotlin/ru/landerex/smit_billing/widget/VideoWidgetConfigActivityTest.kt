/*
 * Checks the video widget's settings screen. It lists cameras as radio buttons with the saved
 * choice checked, and on Готово it saves the camera and interval, refreshes and returns an OK
 * result. It also covers what the screen shows without a widget id, a token or a summary.
 */
package ru.landerex.smit_billing.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.RadioButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.WidgetServer
import java.nio.file.Path

@RunWith(RobolectricTestRunner::class)
class VideoWidgetConfigActivityTest : WidgetTest() {
    /**
     * Passing null leaves out the widget id extra.
     */
    private fun open(id: Int? = 1): VideoWidgetConfigActivity {
        val intent = Intent(ctx, VideoWidgetConfigActivity::class.java)
        if (id != null) intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        return Robolectric.buildActivity(VideoWidgetConfigActivity::class.java, intent).setup().get()
    }

    /**
     * Collects every view under the window whose text contains the given string.
     */
    private fun Activity.find(text: String) = ArrayList<View>()
        .also { window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }

    private fun Activity.radio(id: Int) = findViewById<RadioButton>(id)!!

    @Test fun choosingCameraAndInterval() {
        cache("""[{"id":5,"name":"Двор","object":"Дом","viewable":true},{"id":6,"name":"Вход"},
            {"id":7,"name":"Сад","viewable":true}]""")
        WidgetData.setCamera(ctx, 1, 6)
        WidgetData.setInterval(ctx, 1, 60)
        val screen = open()
        // Camera radios take ids from 100 in list order and are labelled name · object. A camera
        // not marked viewable gets (недоступна).
        assertEquals(listOf("Двор · Дом", "Вход (недоступна)", "Сад"), (100..102).map { screen.radio(it).text })
        assertTrue(screen.radio(101).isChecked)
        // Interval radios take ids from 200, and the saved 60 minutes checks the fifth.
        assertEquals(listOf(false, false, false, false, true), (200..204).map { screen.radio(it).isChecked })

        screen.radio(102).performClick()
        screen.radio(201).performClick()
        // Holding the queue lets the test see the loading state before the refresh runs.
        val gate = holdRefresh()
        screen.find("Готово").single().performClick()
        assertTrue(WidgetData.isLoading(ctx))
        gate.countDown()
        awaitRefresh()
        assertEquals(7, WidgetData.cameraFor(ctx, 1))
        assertEquals(5, WidgetData.intervalFor(ctx, 1))
        // Choosing 5 minutes reschedules widget 1's alarm at 300,000 ms, and the result carries
        // the widget id back.
        assertEquals(mapOf(1 to 5 * 60_000L), alarms().mapValues { it.value.interval })
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals(1, shadowOf(screen).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        assertTrue(screen.isFinishing)
    }

    @Test fun withoutIdOrTokenOrSummary() {
        // Without a widget id the screen finishes at once with RESULT_CANCELED.
        val noId = open(null)
        assertTrue(noId.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noId).resultCode)
        assertEquals(1, open().find("Войдите в приложение").size)

        val server = WidgetServer(0, Path.of("stubs/accounts.properties"))
        try {
            // With a token and base but no summary, the screen first waits for the camera list. It
            // then offers the server's cameras with the first one checked.
            prefs.edit().putString("base", "http://127.0.0.1:${server.port()}")
                .putString("token", "demo-token").commit()
            val screen = open()
            assertEquals(1, screen.find("Загружаем список камер…").size)
            awaitRefresh()
            assertEquals(listOf("Подъезд · ул. Садовая, 5", "Двор · ул. Садовая, 5", "Парковка · Дача (недоступна)"),
                (100..102).map { screen.radio(it).text })
            assertTrue(screen.radio(100).isChecked)
            assertFalse(screen.isFinishing)
        } finally {
            server.stop()
        }
    }
}
