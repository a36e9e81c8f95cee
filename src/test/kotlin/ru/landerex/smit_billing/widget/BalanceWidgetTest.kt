/*
 * Checks what the balance widget draws from the cached summary, that its buttons refresh and open
 * the app, and how the shared time helper shapes the video widget's subtitle. Tests that change
 * the default time zone rely on the restore after each test.
 */
package ru.landerex.smit_billing.widget

import android.widget.ImageView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.landerex.smit_billing.R
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class BalanceWidgetTest : WidgetTest() {
    /**
     * Read when the test instance is built, before any test changes the zone, so restoreZone can
     * put it back.
     */
    private val zone = TimeZone.getDefault()

    @After fun restoreZone() = TimeZone.setDefault(zone)

    /**
     * The resource id that the status dot's drawable was created from, so the on and off states
     * can be told apart.
     */
    private fun dot(id: Int) = shadowOf((view(id, R.id.wb_dot) as ImageView).drawable).createdFromResId

    @Test fun placingShowsCachedSummary() {
        place(BalanceWidget::class.java, 1)
        assertEquals("Войдите в приложение", text(1, R.id.wb_balance))
        cache()
        place(BalanceWidget::class.java, 1)
        assertEquals("Загружаем…", text(1, R.id.wb_balance))

        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow"))
        // Moscow is three hours ahead of UTC, so 06:05Z must show as 09:05. The balance 1250.5 is
        // formatted with the Russian locale's decimal comma as 1250,50 ₽.
        cache("[]", "balance" to 1250.5, "contract" to "100234", "tariff" to "Домашний 100",
            "days" to 24, "online" to true, "updated" to "2026-12-16T06:05:00Z")
        place(BalanceWidget::class.java, 1)
        assertEquals("1250,50 ₽", text(1, R.id.wb_balance))
        assertEquals("Договор 100234", text(1, R.id.wb_contract))
        assertEquals("Домашний 100", text(1, R.id.wb_tariff))
        assertEquals("Хватит на 24 дн.", text(1, R.id.wb_days))
        assertEquals("Интернет подключён", text(1, R.id.wb_session))
        assertEquals(R.drawable.widget_dot_on, dot(1))
        assertEquals("09:05", text(1, R.id.wb_updated))

        // There is no updated field, so optString gives an empty string, time fails to parse it
        // and returns null, and the label stays empty. An integer balance of -3 still shows two
        // decimals.
        cache("[]", "balance" to -3, "online" to false)
        place(BalanceWidget::class.java, 1)
        assertEquals("-3,00 ₽", text(1, R.id.wb_balance))
        assertEquals("Интернет отключён", text(1, R.id.wb_session))
        assertEquals(R.drawable.widget_dot_off, dot(1))
        assertEquals("", text(1, R.id.wb_updated))
    }

    @Test fun refreshAndOpenApp() {
        cache("[]", "balance" to 10)
        place(BalanceWidget::class.java, 1)
        assertRefreshes(1, R.id.wb_progress, R.id.wb_refresh) { click(1, R.id.wb_refresh) }
        assertOpensApp(1, R.id.wb_root, "balance")
    }

    @Test fun videoSubtitleTime() {
        // Yekaterinburg is UTC+5, so 09:30:15.250+03:00, which is 06:30:15Z, shows as 11:30. With
        // a single camera the subtitle carries no position.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Yekaterinburg"))
        val cams = """[{"id":1,"name":"Двор","object":"Дом"}]"""
        cache(cams, "updated" to "2026-12-16T09:30:15.250+03:00")
        place(VideoWidget::class.java, 1)
        assertEquals("Дом · 11:30 · раз в 30 мин", text(1, R.id.wv_sub))
        // An empty or unreadable time drops only the time part of the subtitle.
        for (updated in listOf("", "вчера")) {
            cache(cams, "updated" to updated)
            place(VideoWidget::class.java, 1)
            assertEquals("Дом · раз в 30 мин", text(1, R.id.wv_sub))
        }
    }
}
