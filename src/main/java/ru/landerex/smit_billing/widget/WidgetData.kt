package ru.landerex.smit_billing.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.SystemClock
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import kotlin.math.max

/**
 * Единая точка для обоих виджетов: настройки (base/token) в SharedPreferences,
 * снимок /widget/summary, кадры и логотип — в файлах в filesDir.
 */
object WidgetData {

    private const val PREFS = "smit_home_widgets"
    const val DEFAULT_INTERVAL = 30
    val INTERVALS = intArrayOf(1, 5, 15, 30, 60)
    private const val TAG = "SmitWidget"

    /** Одна фоновая очередь на все обновления (логотип+камеры+перерисовка). */
    private val io = Executors.newSingleThreadExecutor()

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // ── Настройки ─────────────────────────────────────────────────────────────

    fun configure(ctx: Context, base: String, token: String) {
        // The trailing slash is trimmed so URLs built as "$base/widget/..." do not contain "//".
        prefs(ctx).edit()
            .putString("base", base.trimEnd('/'))
            .putString("token", token)
            .apply()
        refreshAll(ctx)
        scheduleAll(ctx)
    }

    /** Выход: стираем токен, сводку, кадры и логотип. Под тем же замком, что и записи fetch. */
    @Synchronized
    fun clear(ctx: Context) {
        // Выбор камеры и интервал каждого виджета сохраняем — их переносим
        // через очистку настроек.
        val keep = prefs(ctx).all
            .filterKeys { it.startsWith("cam_") || it.startsWith("interval_") }
        // Everything is cleared, then only the Int values under cam_ and interval_ are written
        // back, so any other value under those prefixes is dropped.
        prefs(ctx).edit().clear().apply()
        // A second editor is used so the puts are applied after the clear, not merged into the
        // same commit.
        val editor = prefs(ctx).edit()
        for ((key, value) in keep) if (value is Int) editor.putInt(key, value)
        editor.apply()
        ctx.filesDir.listFiles()
            ?.filter { it.name.startsWith("widget_frame") }
            ?.forEach { it.delete() }
        logoFile(ctx).delete()
        redrawAll(ctx)
    }

    /**
     * An empty token counts as no token.
     */
    fun hasToken(ctx: Context) = !prefs(ctx).getString("token", null).isNullOrEmpty()

    // ── Снимок сервера (баланс + сводка по камерам) ───────────────────────────

    fun summary(ctx: Context): JSONObject? =
        prefs(ctx).getString("summary", null)?.let { runCatching { JSONObject(it) }.getOrNull() }

    fun cameras(ctx: Context): JSONArray = summary(ctx)?.optJSONArray("cameras") ?: JSONArray()

    /** Идёт ли сейчас фоновое обновление. */
    fun isLoading(ctx: Context) = prefs(ctx).getBoolean("loading", false)

    // ── Какую камеру и как часто показывает конкретный видео-виджет ──────────

    fun cameraFor(ctx: Context, widgetId: Int) = prefs(ctx).getInt("cam_$widgetId", 0)

    fun setCamera(ctx: Context, widgetId: Int, cameraId: Int) {
        prefs(ctx).edit().putInt("cam_$widgetId", cameraId).apply()
    }

    /** В минутах. */
    fun intervalFor(ctx: Context, widgetId: Int) =
        prefs(ctx).getInt("interval_$widgetId", DEFAULT_INTERVAL)

    fun setInterval(ctx: Context, widgetId: Int, minutes: Int) {
        // Intervals below one minute are stored as 1.
        prefs(ctx).edit().putInt("interval_$widgetId", max(1, minutes)).apply()
    }

    /** Виджет удалён: забываем его выбор, интервал, кадр и таймер. */
    fun forget(ctx: Context, widgetId: Int) {
        prefs(ctx).edit()
            .remove("cam_$widgetId")
            .remove("interval_$widgetId")
            .apply()
        frameFile(ctx, widgetId).delete()
        cancel(ctx, widgetId)
    }

    /** Какая камера сейчас показана. Выбранной нет в сводке —
     *  берём первую доступную для просмотра, иначе первую в списке. */
    fun cameraOf(ctx: Context, widgetId: Int): JSONObject? {
        val all = cameras(ctx)
        if (all.length() == 0) return null
        // With nothing stored, 0 is used, so only a camera with id 0 matches, otherwise the
        // fallback applies.
        val wanted = cameraFor(ctx, widgetId)
        var firstViewable: JSONObject? = null
        for (i in 0 until all.length()) {
            val c = all.getJSONObject(i)
            // An exact id match wins even when that camera is not viewable.
            if (c.optInt("id") == wanted) return c
            if (firstViewable == null && c.optBoolean("viewable")) firstViewable = c
        }
        return firstViewable ?: all.getJSONObject(0)
    }

    /** Переключатель: следующая по списку, по кругу. */
    fun nextCamera(ctx: Context, widgetId: Int) {
        val all = cameras(ctx)
        if (all.length() < 2) return
        // Uses the camera actually shown, including the fallback, not only the stored choice.
        val current = cameraOf(ctx, widgetId)?.optInt("id") ?: 0
        var idx = 0
        for (i in 0 until all.length()) if (all.getJSONObject(i).optInt("id") == current) idx = i
        // Wraps to the start, e.g. with 3 cameras index 2 moves to 0. If the current id is not
        // found, idx stays 0 and index 1 is chosen.
        setCamera(ctx, widgetId, all.getJSONObject((idx + 1) % all.length()).optInt("id"))
    }

    // ── Файлы (кадры — отдельно на виджет, логотип — один) ────────────────────

    fun frameFile(ctx: Context, widgetId: Int) = File(ctx.filesDir, "widget_frame_$widgetId.jpg")

    fun logoFile(ctx: Context) = File(ctx.filesDir, "widget_logo.img")

    /** Декод с sampling, чтобы не тянуть в RemoteViews мегапиксели. */
    private fun decode(f: File, maxSide: Int, byHeight: Boolean): Bitmap? {
        if (!f.exists() || f.length() == 0L) return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(f.path, bounds)
        // outWidth stays non-positive when the file cannot be decoded as an image.
        if (bounds.outWidth <= 0) return null
        var sample = 1
        val side = if (byHeight) bounds.outHeight else bounds.outWidth
        // Halving stops once the chosen side fits, e.g. a width of 2560 with maxSide 720 gives
        // sample 4 (640 px). Powers of two match how BitmapFactory applies inSampleSize.
        while (side / sample > maxSide) sample *= 2
        return BitmapFactory.decodeFile(
            f.path, BitmapFactory.Options().apply { inSampleSize = sample }
        )
    }

    fun frameBitmap(ctx: Context, widgetId: Int) = decode(frameFile(ctx, widgetId), 720, false)
    fun logoBitmap(ctx: Context) = decode(logoFile(ctx), 160, true)

    // ── Обновление ────────────────────────────────────────────────────────────

    /** Перерисоваться с тем, что на диске. */
    fun redrawAll(ctx: Context) {
        val mgr = AppWidgetManager.getInstance(ctx)
        val balanceIds = mgr.getAppWidgetIds(ComponentName(ctx, BalanceWidget::class.java))
        BalanceWidget.render(ctx, mgr, balanceIds)
        VideoWidget.render(ctx, mgr, videoIds(ctx))
    }

    /**
     * Полное обновление в фоне: вручную, по добавлению виджета, по таймеру.
     * Сеть — только в фоновой очереди.
     */
    fun refreshAll(ctx: Context, onDone: (() -> Unit)? = null) {
        val app = ctx.applicationContext          // не держим ссылку на Activity
        // The flag is set before the redraw so the widgets show the loading state at once.
        prefs(app).edit().putBoolean("loading", true).apply()
        redrawAll(app)                            // сразу показать, что идёт обновление
        io.execute {
            try {
                fetch(app)
            } catch (e: Exception) {
                Log.w(TAG, "refresh", e)
            } finally {
                // This runs in finally so the loading flag is cleared even when fetch throws.
                // onDone is called on the background thread.
                prefs(app).edit().putBoolean("loading", false).apply()
                redrawAll(app)
                onDone?.invoke()
            }
        }
    }

    private fun fetch(ctx: Context) {
        val prefs = prefs(ctx)
        // Without base or token nothing is fetched, and the loading flag is still reset by the
        // caller.
        val base = prefs.getString("base", null) ?: return
        val token = prefs.getString("token", null) ?: return

        val (code, body) = get("$base/widget/summary", token)
        // Only 403 drops the token. Other failures keep the previous summary and files.
        if (code == 403) {
            // Токен отвергнут — забываем его и сводку.
            prefs.edit().remove("token").remove("summary").apply()
            return
        }
        if (code != 200 || body == null) return
        // A malformed body throws here and ends up in refreshAll's catch, leaving the old summary
        // in place.
        val summary = JSONObject(String(body, Charsets.UTF_8))
        // Пока шёл запрос, пользователь мог выйти (clear): тогда ответ не записываем.
        synchronized(this) {
            if (prefs.getString("token", null) != token) return
            prefs.edit()
                .putString("summary", summary.toString())
                .putLong("fetched", System.currentTimeMillis())
                .apply()
        }

        // Логотип: качаем заново, только если url сменился или файла нет.
        val logoUrl = summary.optString("logo_url")
        when {
            logoUrl.isEmpty() -> {
                logoFile(ctx).delete(); prefs.edit().remove("logo_src").apply()
            }
            // If the download fails, logo_src is not updated, so the next refresh tries again.
            logoUrl != prefs.getString("logo_src", null) || !logoFile(ctx).exists() -> {
                val (lc, lb) = get(logoUrl, token)
                if (lc == 200 && lb != null && lb.isNotEmpty()) synchronized(this) {
                    if (prefs.getString("token", null) != token) return
                    logoFile(ctx).writeBytes(lb)
                    prefs.edit().putString("logo_src", logoUrl).apply()
                }
            }
        }

        // Кадры. Камера на двух виджетах — один запрос.
        val frames = HashMap<Int, ByteArray?>()
        for (wid in videoIds(ctx)) {
            val cam = cameraOf(ctx, wid)
            // Frames are removed for cameras that are missing or not viewable, so stale images are
            // not shown.
            if (cam == null || !cam.optBoolean("viewable")) { frameFile(ctx, wid).delete(); continue }
            val camId = cam.getInt("id")
            // Kotlin getOrPut treats a null value as absent, so a failed frame request is repeated
            // for every widget that shows the same camera.
            val bytes = frames.getOrPut(camId) {
                val (fc, fb) = get("$base/widget/camera/$camId/frame", token)
                if (fc == 200 && fb != null && fb.isNotEmpty()) fb else null
            }
            synchronized(this) {
                if (prefs.getString("token", null) != token) return
                if (bytes != null) frameFile(ctx, wid).writeBytes(bytes)
                else frameFile(ctx, wid).delete()
            }
        }
    }

    private fun get(url: String, token: String): Pair<Int, ByteArray?> {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 8000
            conn.readTimeout = 10000
            conn.setRequestProperty("X-Widget-Token", token)
            conn.setRequestProperty("Accept", "application/json, image/*")
            val code = conn.responseCode
            // Only a 200 response body is read. Any other code returns null bytes.
            val bytes = if (code == 200) conn.inputStream.use { it.readBytes() } else null
            return code to bytes
        } finally {
            conn.disconnect()
        }
    }

    // ── Таймеры видео-виджетов (AlarmManager) ─────────────────────────────────
    //
    // Свой будильник на каждый виджет (requestCode = appWidgetId + 1000), а не один
    // общий: интервал у каждого свой.

    fun videoIds(ctx: Context): IntArray =
        AppWidgetManager.getInstance(ctx).getAppWidgetIds(ComponentName(ctx, VideoWidget::class.java))

    private fun tickIntent(ctx: Context, widgetId: Int): PendingIntent {
        val intent = Intent(ctx, VideoWidget::class.java)
            .setAction("ru.landerex.smit_billing.widget.VIDEO_TICK")
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        // Each widget gets its own requestCode, and cancel rebuilds the same PendingIntent to
        // match it. FLAG_UPDATE_CURRENT replaces the extras.
        return PendingIntent.getBroadcast(
            ctx, widgetId + 1000, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    fun schedule(ctx: Context, widgetId: Int) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Minutes are converted to milliseconds, e.g. 30 gives 1 800 000.
        val interval = intervalFor(ctx, widgetId) * 60_000L
        // ELAPSED_REALTIME: таймер не зависит от перевода часов телефона.
        am.setRepeating(
            AlarmManager.ELAPSED_REALTIME,
            SystemClock.elapsedRealtime() + interval,
            interval,
            tickIntent(ctx, widgetId),
        )
    }

    fun cancel(ctx: Context, widgetId: Int) {
        (ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
            .cancel(tickIntent(ctx, widgetId))
    }

    /** Ставит таймеры всем видео-виджетам. */
    fun scheduleAll(ctx: Context) = videoIds(ctx).forEach { schedule(ctx, it) }
}
