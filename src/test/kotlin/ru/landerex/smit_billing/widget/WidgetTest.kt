package ru.landerex.smit_billing.widget

import android.app.AlarmManager
import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

/** What the tests share: the host's calls to the widgets and a look at what they show. */
abstract class WidgetTest {
    val ctx: Application = RuntimeEnvironment.getApplication()
    val prefs = ctx.getSharedPreferences("smit_home_widgets", 0)!!
    val manager: AppWidgetManager = AppWidgetManager.getInstance(ctx)

    /** Binds the ids to the provider and sends the host's APPWIDGET_UPDATE for them. */
    fun place(provider: Class<out AppWidgetProvider>, vararg ids: Int) {
        ids.forEach { shadowOf(manager).bindAppWidgetId(it, ComponentName(ctx, provider)) }
        host(provider, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids))
    }

    /**
     * Hands the host's broadcast to that provider alone, with a pending result for goAsync
     * (Robolectric would also hand it to the other provider, whose filter names the same action),
     * and waits for the refresh that it starts.
     */
    fun host(provider: Class<out AppWidgetProvider>, intent: Intent) {
        val receiver = provider.getDeclaredConstructor().newInstance()
        receiver.setPendingResult(BroadcastReceiver.PendingResult(0, null, null, 2, false, false, null, 0, 0))
        receiver.onReceive(ctx, intent.setClass(ctx, provider))
        awaitRefresh()
    }

    /** The scheduled alarms by the widget id that each one ticks. */
    fun alarms() = shadowOf(ctx.getSystemService(AlarmManager::class.java)).scheduledAlarms.associateBy {
        shadowOf(it.operation).savedIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Holds WidgetData's background queue until the returned latch is counted down. */
    fun holdRefresh(): CountDownLatch {
        val gate = CountDownLatch(1)
        io().execute { gate.await(20, TimeUnit.SECONDS) }
        return gate
    }

    private fun io() = WidgetData::class.java.getDeclaredField("io")
        .apply { isAccessible = true }.get(WidgetData) as ExecutorService

    /** Waits until WidgetData's background queue has run all that was handed to it. */
    fun awaitRefresh() {
        io().submit {}.get(20, TimeUnit.SECONDS)
        idle()
    }

    fun view(widgetId: Int, viewId: Int): View = shadowOf(manager).getViewFor(widgetId).findViewById<View>(viewId)!!
    fun click(widgetId: Int, viewId: Int) {
        view(widgetId, viewId).performClick()
        idle()
    }
    fun text(widgetId: Int, viewId: Int) = (view(widgetId, viewId) as TextView).text.toString()
    fun shown(widgetId: Int, viewId: Int) = view(widgetId, viewId).visibility == View.VISIBLE

    /** Runs [action] with the refresh held: meanwhile the progress bar stands in place of refresh. */
    fun assertRefreshes(widgetId: Int, progress: Int, refresh: Int, action: () -> Unit) {
        val gate = holdRefresh()
        action()
        assertTrue(shown(widgetId, progress) && !shown(widgetId, refresh))
        gate.countDown()
        awaitRefresh()
        assertTrue(!shown(widgetId, progress) && shown(widgetId, refresh))
    }

    fun assertOpensApp(widgetId: Int, root: Int, section: String) {
        click(widgetId, root)
        val app = shadowOf(ctx).nextStartedActivity
        assertEquals(Intent.ACTION_MAIN, app.action)
        assertEquals(ctx.packageName, app.`package`)
        assertEquals(section, app.getStringExtra("section"))
    }

    /** A token and a cached summary, as fetch leaves them; no server address, so refreshes fetch nothing. */
    fun cache(cameras: String? = null, vararg fields: Pair<String, Any>) {
        val edit = prefs.edit().putString("token", "t")
        if (cameras != null) {
            val summary = JSONObject().put("cameras", JSONArray(cameras))
            fields.forEach { (k, v) -> summary.put(k, v) }
            edit.putString("summary", summary.toString())
        }
        edit.commit()
    }
}

/** Writes a small real JPEG where the widget looks for its frame. */
fun writeJpeg(file: java.io.File) {
    javax.imageio.ImageIO.write(java.awt.image.BufferedImage(64, 36, 1), "jpg", file)
}
