/*
 * Draws the home-screen balance widget from the cached `WidgetData` summary: the provider's logo,
 * balance, contract, tariff, the days the balance lasts, whether the internet session is up and
 * the time of the summary. `onUpdate` and the refresh button start `WidgetData.refreshAll` under
 * `goAsync`. The helpers `openApp` and `time` are shared with the video widget.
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
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * «Баланс»: сводка по лицевому счёту и обновление по нажатию.
 */
class BalanceWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        render(context, manager, ids)
        if (WidgetData.hasToken(context)) {
            val pending = goAsync()
            WidgetData.refreshAll(context) { pending.finish() }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == ACTION_REFRESH) {
            val pending = goAsync()
            WidgetData.refreshAll(context) { pending.finish() }
        } else {
            super.onReceive(context, intent)
        }
    }

    companion object {
        const val ACTION_REFRESH = "ru.landerex.smit_billing.widget.BALANCE_REFRESH"

        /** Пересобирает вид целиком для каждого id. */
        fun render(ctx: Context, manager: AppWidgetManager, ids: IntArray) {
            for (id in ids) manager.updateAppWidget(id, views(ctx))
        }

        private fun views(ctx: Context): RemoteViews {
            val v = RemoteViews(ctx.packageName, R.layout.widget_balance)
            v.setOnClickPendingIntent(R.id.wb_root, openApp(ctx, "balance", 1))
            val refresh = Intent(ctx, BalanceWidget::class.java).setAction(ACTION_REFRESH)
            v.setOnClickPendingIntent(
                R.id.wb_refresh,
                PendingIntent.getBroadcast(
                    ctx, 10, refresh,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )

            val loading = WidgetData.isLoading(ctx)
            v.setViewVisibility(R.id.wb_progress, if (loading) View.VISIBLE else View.GONE)
            v.setViewVisibility(R.id.wb_refresh, if (loading) View.GONE else View.VISIBLE)

            val summary = WidgetData.summary(ctx)
            if (!WidgetData.hasToken(ctx) || summary == null) {
                v.setTextViewText(
                    R.id.wb_balance,
                    if (!WidgetData.hasToken(ctx)) "Войдите в приложение" else "Загружаем…",
                )
                return v
            }

            WidgetData.logoBitmap(ctx)?.let {
                v.setImageViewBitmap(R.id.wb_logo, it)
                v.setViewVisibility(R.id.wb_logo, View.VISIBLE)
            }
            v.setTextViewText(
                R.id.wb_balance,
                String.format(Locale("ru"), "%.2f ₽", summary.optDouble("balance", 0.0)),
            )
            v.setTextViewText(R.id.wb_contract, "Договор ${summary.optString("contract")}")
            v.setTextViewText(R.id.wb_tariff, summary.optString("tariff"))
            v.setTextViewText(R.id.wb_days, "Хватит на ${summary.optInt("days")} дн.")
            val online = summary.optBoolean("online")
            v.setTextViewText(R.id.wb_session, if (online) "Интернет подключён" else "Интернет отключён")
            v.setImageViewResource(
                R.id.wb_dot,
                if (online) R.drawable.widget_dot_on else R.drawable.widget_dot_off,
            )
            v.setTextViewText(R.id.wb_updated, time(summary.optString("updated")) ?: "")
            return v
        }

        /**
         * Opens the main app (this package's launch activity) on the given section. The request
         * code keeps the intents of the two widgets apart.
         */
        fun openApp(ctx: Context, section: String, requestCode: Int): PendingIntent {
            val intent = Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(ctx.packageName)
                .putExtra("section", section)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            return PendingIntent.getActivity(
                ctx, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }

        /** ISO-8601 время сводки как «HH:mm» в часовом поясе телефона; null — если не прочитать. */
        fun time(updated: String): String? = runCatching {
            OffsetDateTime.parse(updated)
                .atZoneSameInstant(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("HH:mm"))
        }.getOrNull()
    }
}
