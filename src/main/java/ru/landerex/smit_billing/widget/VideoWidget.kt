/*
 * Draws a home-screen widget that shows a frame from one chosen camera, with buttons to switch
 * camera, refresh and open its settings. Each draw builds the view from cached `WidgetData` state,
 * so it can run at any time without network access. `onUpdate` and the custom broadcasts start
 * `WidgetData.refreshAll` under `goAsync`, which keeps the receiver alive until the refresh
 * callback calls `finish`. Per-widget choices (camera, interval) are keyed by the widget id, and
 * `onDeleted` clears them.
 */
package ru.landerex.smit_billing.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import ru.landerex.smit_billing.R

/**
 * «Видеонаблюдение»: кадр выбранной камеры, переключение камер и обновление по нажатию.
 */
class VideoWidget : AppWidgetProvider() {

    /**
     * Draws cached state first so the widget is never blank, then schedules periodic ticks for
     * every id. A network refresh starts only when a token exists.
     */
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        render(context, manager, ids)
        ids.forEach { id -> WidgetData.schedule(context, id) }
        if (WidgetData.hasToken(context)) {
            val pending = goAsync()
            WidgetData.refreshAll(context) { pending.finish() }
        }
    }

    /**
     * Clears stored per-widget state so removed ids leave nothing behind.
     */
    override fun onDeleted(context: Context, ids: IntArray) {
        ids.forEach { id -> WidgetData.forget(context, id) }
    }

    /**
     * Every custom action comes back here from `broadcast()` with the widget id as an extra.
     * Unknown actions fall through to the base class, which dispatches them to `onUpdate` and
     * `onDeleted`.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val appWidgetId = intent.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID,
        )
        when (intent.action) {
            ACTION_NEXT -> {
                // Without a valid id there is no camera to advance, but the refresh still runs.
                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    WidgetData.nextCamera(context, appWidgetId)
                }
                val pending = goAsync()
                WidgetData.refreshAll(context) { pending.finish() }
            }
            ACTION_REFRESH, ACTION_TICK -> {
                val pending = goAsync()
                WidgetData.refreshAll(context) { pending.finish() }
            }
            else -> super.onReceive(context, intent)
        }
    }

    companion object {
        const val ACTION_REFRESH = "ru.landerex.smit_billing.widget.VIDEO_REFRESH"
        const val ACTION_NEXT = "ru.landerex.smit_billing.widget.VIDEO_NEXT"
        const val ACTION_TICK = "ru.landerex.smit_billing.widget.VIDEO_TICK"

        /**
         * Rebuilds the whole view for each id and pushes it to the host. Nothing is changed in
         * place.
         */
        fun render(ctx: Context, manager: AppWidgetManager, ids: IntArray) {
            for (id in ids) manager.updateAppWidget(id, views(ctx, id))
        }

        /**
         * Loading state is shown by swapping the refresh button for a progress bar, so the two
         * views are never visible together.
         */
        private fun views(ctx: Context, id: Int): RemoteViews {
            val v = RemoteViews(ctx.packageName, R.layout.widget_video)
            v.setOnClickPendingIntent(R.id.wv_root, BalanceWidget.openApp(ctx, "video", 2))
            v.setOnClickPendingIntent(R.id.wv_refresh, broadcast(ctx, ACTION_REFRESH, id, 0))
            v.setOnClickPendingIntent(R.id.wv_next, broadcast(ctx, ACTION_NEXT, id, 1))
            v.setOnClickPendingIntent(R.id.wv_settings, settings(ctx, id))

            val loading = WidgetData.isLoading(ctx)
            v.setViewVisibility(R.id.wv_progress, if (loading) View.VISIBLE else View.GONE)
            v.setViewVisibility(R.id.wv_refresh, if (loading) View.GONE else View.VISIBLE)

            val summary = WidgetData.summary(ctx)
            val cameras = WidgetData.cameras(ctx)
            val camera = WidgetData.cameraOf(ctx, id)
            // Any missing prerequisite shows a placeholder instead of a frame. The checks run in
            // order: no token shows the sign-in hint, no summary yet shows loading, and otherwise
            // there is no camera.
            if (!WidgetData.hasToken(ctx) || summary == null || camera == null) {
                v.setViewVisibility(R.id.wv_frame, View.GONE)
                v.setViewVisibility(R.id.wv_empty, View.VISIBLE)
                v.setViewVisibility(R.id.wv_next, View.GONE)
                v.setTextViewText(
                    R.id.wv_empty,
                    when {
                        !WidgetData.hasToken(ctx) -> "Войдите в приложение"
                        summary == null -> "Загружаем…"
                        else -> "Камер пока нет"
                    },
                )
                v.setTextViewText(R.id.wv_title, "Видеонаблюдение")
                v.setTextViewText(R.id.wv_sub, "")
                return v
            }

            // Позиция текущей камеры в списке и число камер на связи.
            val count = cameras.length()
            // If the selected camera id is not found in the list, the index stays 0 and the
            // counter reads "1 of N".
            var index = 0
            var online = 0
            for (i in 0 until count) {
                val c = cameras.getJSONObject(i)
                if (c.optInt("id") == camera.optInt("id")) index = i
                if (c.optBoolean("viewable")) online++
            }

            v.setTextViewText(R.id.wv_title, camera.optString("name"))
            val interval = WidgetData.intervalFor(ctx, id)
            // Empty parts are dropped before joining. For example, object "Дом", 3 cameras, index
            // 1 and a 15-minute interval give "Дом · 2 из 3 · <time> · раз в 15 мин".
            v.setTextViewText(
                R.id.wv_sub,
                listOfNotNull(
                    camera.optString("object").ifEmpty { null },
                    if (count > 1) "${index + 1} из $count" else null,
                    BalanceWidget.time(summary.optString("updated")),
                    "раз в $interval мин",
                ).joinToString(" · "),
            )
            v.setViewVisibility(R.id.wv_next, if (count > 1) View.VISIBLE else View.GONE)

            // The stored frame is read only for a viewable camera. Otherwise the text explains why
            // there is no frame: unavailable first, then loading, then the online count.
            val frame =
                if (camera.optBoolean("viewable")) WidgetData.frameBitmap(ctx, id) else null
            if (frame != null) {
                v.setImageViewBitmap(R.id.wv_frame, frame)
                v.setViewVisibility(R.id.wv_frame, View.VISIBLE)
                v.setViewVisibility(R.id.wv_empty, View.GONE)
            } else {
                v.setViewVisibility(R.id.wv_frame, View.GONE)
                v.setViewVisibility(R.id.wv_empty, View.VISIBLE)
                v.setTextViewText(
                    R.id.wv_empty,
                    when {
                        !camera.optBoolean("viewable") -> "Камера недоступна"
                        loading -> "Загружаем кадр…"
                        else -> "Нет кадра · камер на связи: $online из $count"
                    },
                )
            }
            return v
        }

        /**
         * The request code `id * 4 + 20 + slot` keeps each widget's buttons apart. Widget 3 gets
         * 32 for refresh and 33 for next. Because of `FLAG_UPDATE_CURRENT`, a shared code would
         * overwrite another button's intent.
         */
        private fun broadcast(ctx: Context, action: String, id: Int, slot: Int): PendingIntent {
            val intent = Intent(ctx, VideoWidget::class.java)
                .setAction(action)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
            return PendingIntent.getBroadcast(
                ctx, id * 4 + 20 + slot, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }

        /**
         * Codes from 5000 up keep the settings intent separate from the broadcast codes above, for
         * ids below roughly 1245.
         */
        private fun settings(ctx: Context, id: Int): PendingIntent {
            val intent = Intent(ctx, VideoWidgetConfigActivity::class.java)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            return PendingIntent.getActivity(
                ctx, 5000 + id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }
    }
}
