/*
 * Checks the video widget's message for each cached state, and its title and subtitle for each
 * camera. It also checks one repeating alarm per widget and the next, refresh, settings and
 * open-app buttons. Deleting one widget must forget only that widget's settings, frame and alarm.
 */
package ru.landerex.smit_billing.widget

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.landerex.smit_billing.R

@RunWith(RobolectricTestRunner::class)
class VideoWidgetTest : WidgetTest() {
    /**
     * Camera 6 is not viewable, so two of the three cameras are.
     */
    private val cams = """[{"id":5,"name":"Двор","object":"Дом","viewable":true},
        {"id":6,"name":"Вход","viewable":false},{"id":7,"name":"Сад","viewable":true}]"""

    @Test fun placingDrawsCachedStateAndSetsAlarms() {
        // Starts with no token, then a token with no summary, then an empty camera list.
        place(VideoWidget::class.java, 1)
        assertEquals("Войдите в приложение", text(1, R.id.wv_empty))
        assertEquals("Видеонаблюдение", text(1, R.id.wv_title))
        cache()
        place(VideoWidget::class.java, 1)
        assertEquals("Загружаем…", text(1, R.id.wv_empty))
        cache("[]")
        place(VideoWidget::class.java, 1)
        assertEquals("Камер пока нет", text(1, R.id.wv_empty))
        assertFalse(shown(1, R.id.wv_frame))

        cache(cams)
        WidgetData.setCamera(ctx, 2, 6)
        WidgetData.setInterval(ctx, 2, 5)
        writeJpeg(WidgetData.frameFile(ctx, 1))
        writeJpeg(WidgetData.frameFile(ctx, 2))
        // Widget 1 has no camera chosen and shows the first, Двор. Widget 2 shows camera 6, and
        // widget 3 has no frame file.
        place(VideoWidget::class.java, 1, 2, 3)
        assertEquals("Двор", text(1, R.id.wv_title))
        // The subtitle holds the object if there is one, the position in the list, and the
        // interval, which defaults to 30 minutes.
        assertEquals("Дом · 1 из 3 · раз в 30 мин", text(1, R.id.wv_sub))
        assertTrue(shown(1, R.id.wv_frame))
        assertFalse(shown(1, R.id.wv_empty))
        assertEquals("Вход", text(2, R.id.wv_title))
        assertEquals("2 из 3 · раз в 5 мин", text(2, R.id.wv_sub))
        // Camera 6 can't be viewed, so its frame stays hidden even though the file exists.
        assertEquals("Камера недоступна", text(2, R.id.wv_empty))
        assertFalse(shown(2, R.id.wv_frame))
        // With no frame file, the message counts the viewable cameras: 2 of 3.
        assertEquals("Нет кадра · камер на связи: 2 из 3", text(3, R.id.wv_empty))

        val byWidget = alarms()
        assertEquals(setOf(1, 2, 3), byWidget.keys)
        // Intervals in minutes become alarm periods in milliseconds, so 30 gives 1,800,000 and 5
        // gives 300,000.
        assertEquals(30 * 60_000L, byWidget[1]!!.interval)
        assertEquals(5 * 60_000L, byWidget[2]!!.interval)
        assertEquals(VideoWidget.ACTION_TICK, shadowOf(byWidget[2]!!.operation).savedIntent.action)
    }

    @Test fun buttons() {
        cache(cams)
        place(VideoWidget::class.java, 1)
        // Next steps through the list in order and wraps from the last camera back to the first,
        // starting a refresh each time.
        for (name in listOf("Вход", "Сад", "Двор")) {
            assertRefreshes(1, R.id.wv_progress, R.id.wv_refresh) { click(1, R.id.wv_next) }
            assertEquals(name, text(1, R.id.wv_title))
        }
        assertRefreshes(1, R.id.wv_progress, R.id.wv_refresh) { click(1, R.id.wv_refresh) }
        assertRefreshes(1, R.id.wv_progress, R.id.wv_refresh) {
            // Firing the widget's single alarm refreshes it the same way the button does.
            shadowOf(ctx.getSystemService(AlarmManager::class.java)).fireAlarm(alarms().values.single())
            idle()
        }

        click(1, R.id.wv_settings)
        val settings = shadowOf(ctx).nextStartedActivity
        assertEquals(VideoWidgetConfigActivity::class.java.name, settings.component!!.className)
        assertEquals(1, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        assertOpensApp(1, R.id.wv_root, "video")
    }

    @Test fun removingForgetsOnlyThatWidget() {
        cache(cams)
        for (id in 1..2) {
            WidgetData.setCamera(ctx, id, 7)
            WidgetData.setInterval(ctx, id, 15)
            writeJpeg(WidgetData.frameFile(ctx, id))
        }
        place(VideoWidget::class.java, 1, 2)
        // Sends the host's delete broadcast for widget 1 alone.
        host(VideoWidget::class.java, Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1))
        // Widget 1's prefs keys, frame file and alarm are removed, and widget 2 keeps all of its
        // own.
        assertFalse(prefs.contains("cam_1") || prefs.contains("interval_1"))
        assertFalse(WidgetData.frameFile(ctx, 1).exists())
        assertEquals(7, WidgetData.cameraFor(ctx, 2))
        assertEquals(15, WidgetData.intervalFor(ctx, 2))
        assertTrue(WidgetData.frameFile(ctx, 2).exists())
        assertEquals(setOf(2), alarms().keys)
    }
}
