/*
 * Provides the settings screen for one video widget, where the user picks a camera and how often
 * its frame refreshes. The UI is built in code from cached `WidgetData`. If the cache is still
 * empty but a token exists, a refresh is started and the screen is built again when it completes.
 * Pressing the button saves both choices, schedules updates and returns `RESULT_OK`. Until then
 * the result stays cancelled, and the widget host treats that as the user backing out of setup.
 */
package ru.landerex.smit_billing.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView

/**
 * The colours are fixed dark-theme values used for the background, the main text, secondary text
 * and accents.
 */
class VideoWidgetConfigActivity : Activity() {
    private var widgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    private val bg = Color.parseColor("#0D1B20")
    private val textColor = Color.parseColor("#E6F2F4")
    private val muted = Color.parseColor("#93A3AD")
    private val brand = Color.parseColor("#5BA89D")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        widgetId = intent?.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID,
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID
        // The cancelled result is set before anything else, so leaving early by back or a missing
        // id cancels widget placement.
        setResult(RESULT_CANCELED, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }
        // Данных ещё нет, но токен есть: загрузим список камер и перестроим экран.
        if (WidgetData.summary(this) == null && WidgetData.hasToken(this)) {
            WidgetData.refreshAll(this) { runOnUiThread { build() } }
        }
        build()
    }

    /**
     * Converts dp to pixels and truncates. At density 2.0, `dp(20)` is 40 px.
     */
    private fun dp(value: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()

    private fun label(value: String, size: Float, color: Int, bold: Boolean = false) =
        TextView(this).apply {
            text = value
            setTextColor(color)
            textSize = size
            if (bold) setTypeface(typeface, Typeface.BOLD)
        }

    /**
     * Each button's view id must be unique within its group, because `RadioGroup.check` and
     * `checkedRadioButtonId` use it.
     */
    private fun radio(value: String, id: Int) = RadioButton(this).apply {
        text = value
        this.id = id
        setTextColor(textColor)
        textSize = 15f
        buttonTintList = ColorStateList.valueOf(brand)
        setPadding(dp(4), dp(10), dp(4), dp(10))
    }

    private fun build() {
        val ctx: Context = this
        val pad = dp(20)
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, dp(28), pad, pad)
            setBackgroundColor(bg)
        }
        root.addView(label("Видеонаблюдение", 22f, textColor, true))
        root.addView(label("Настройка виджета", 13f, muted).apply { setPadding(0, dp(2), 0, dp(18)) })

        val cameras = WidgetData.cameras(ctx)
        val cameraGroup = RadioGroup(ctx)
        if (!WidgetData.hasToken(ctx)) {
            root.addView(label("Войдите в приложение — после этого здесь появятся ваши камеры.", 15f, muted))
        } else if (cameras.length() == 0) {
            root.addView(label(
                if (WidgetData.summary(ctx) == null) "Загружаем список камер…" else "Камер пока нет.",
                15f, muted,
            ))
        } else {
            root.addView(label("Камера", 13f, muted, true).apply { setPadding(0, 0, 0, dp(4)) })
            // `current` is the camera that the widget shows, so with no stored choice the camera
            // picked by `cameraOf`'s fallback is preselected.
            val current = WidgetData.cameraOf(ctx, widgetId)?.optInt("id") ?: 0
            for (i in 0 until cameras.length()) {
                val cam = cameras.getJSONObject(i)
                val name = listOf(cam.optString("name"), cam.optString("object"))
                    .filter { it.isNotEmpty() }.joinToString(" · ")
                // Camera buttons use ids 100+i and interval buttons 200+i, so the two groups do
                // not clash with up to 100 cameras. The real camera id is kept in `tag`.
                val option = radio(
                    name + if (cam.optBoolean("viewable")) "" else " (недоступна)",
                    100 + i,
                )
                option.tag = cam.optInt("id")
                cameraGroup.addView(option)
                if (cam.optInt("id") == current) cameraGroup.check(option.id)
            }
            // Should no button match, the first camera (id 100) is selected, so pressing the
            // button always saves a camera.
            if (cameraGroup.checkedRadioButtonId == View.NO_ID && cameraGroup.childCount > 0) {
                cameraGroup.check(100)
            }
            root.addView(cameraGroup)
        }

        root.addView(
            label("Обновлять кадр", 13f, muted, true).apply { setPadding(0, dp(18), 0, dp(4)) },
        )
        val intervalGroup = RadioGroup(ctx)
        // Each interval button's `tag` holds its minutes. No option is preselected when the stored
        // interval is not in `INTERVALS`.
        val current = WidgetData.intervalFor(ctx, widgetId)
        WidgetData.INTERVALS.forEachIndexed { i, minutes ->
            val option = radio(
                when (minutes) {
                    1 -> "Каждую минуту"
                    60 -> "Раз в час"
                    else -> "Раз в $minutes минут"
                },
                200 + i,
            )
            option.tag = minutes
            intervalGroup.addView(option)
            if (minutes == current) intervalGroup.check(option.id)
        }
        root.addView(intervalGroup)
        root.addView(
            label(
                "Чаще — свежее кадр, но больше трафика и заряда. Пока экран выключен, кадр не обновляется.",
                12f, muted,
            ).apply { setPadding(0, dp(6), 0, dp(20)) },
        )

        root.addView(
            Button(ctx).apply {
                text = "Готово"
                setTextColor(Color.parseColor("#04120F"))
                textSize = 16f
                isAllCaps = false
                background = GradientDrawable().apply {
                    setColor(brand)
                    cornerRadius = dp(14).toFloat()
                }
                setPadding(0, dp(14), 0, dp(14))
                // Each setting is saved only if its group has a checked button. When the camera
                // list was empty, only the interval is saved. The refresh is started without a
                // completion callback because the activity finishes right away.
                setOnClickListener {
                    cameraGroup.findViewById<RadioButton>(cameraGroup.checkedRadioButtonId)
                        ?.let { WidgetData.setCamera(ctx, widgetId, it.tag as Int) }
                    intervalGroup.findViewById<RadioButton>(intervalGroup.checkedRadioButtonId)
                        ?.let { WidgetData.setInterval(ctx, widgetId, it.tag as Int) }
                    WidgetData.schedule(ctx, widgetId)
                    WidgetData.refreshAll(ctx)
                    setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
                    finish()
                }
            },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT),
        )

        // `isFillViewport` stretches the content to at least the screen height, so the background
        // covers the whole screen.
        val scroll = ScrollView(ctx).apply {
            setBackgroundColor(bg)
            isFillViewport = true
            addView(root)
        }
        setContentView(scroll)
        window.statusBarColor = bg
        window.navigationBarColor = bg
        root.gravity = Gravity.TOP
    }
}
