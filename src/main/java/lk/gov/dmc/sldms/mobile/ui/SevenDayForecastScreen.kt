package lk.gov.dmc.sldms.mobile.ui

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import java.util.Locale
import lk.gov.dmc.sldms.mobile.data.ActiveAlert
import lk.gov.dmc.sldms.mobile.data.WeatherFormatters
import lk.gov.dmc.sldms.mobile.data.WeatherSnapshot
import lk.gov.dmc.sldms.mobile.widgets.DaylightCardFactory
import lk.gov.dmc.sldms.mobile.widgets.EmptyStateFactory
import lk.gov.dmc.sldms.mobile.widgets.NordicCivicTheme
import lk.gov.dmc.sldms.mobile.widgets.StatusChipFactory

/**
 * SEVEN_DAY_FORECAST overlay: the place's alerts, then one card per forecast day. The second
 * argument is shown as the subtitle (MainActivity passes the place's division line in it).
 */
class SevenDayForecastScreen(
    private val locationLabel: String,
    private val dmcPcode: String,
    private val wx: WeatherSnapshot?,
    private val alerts: List<ActiveAlert>,
    private val onBack: () -> Unit
) {

    fun buildView(ctx: Context): View {
        val (scroll, root) = screenScroll(ctx)
        root.addView(overlayHeader(ctx, "7-Day Forecast · $locationLabel", dmcPcode, onBack))
        alerts.forEach { alert ->
            root.addView(LinearLayout(ctx).apply {
                setPadding(0, 0, 0, NordicCivicTheme.dp(ctx, 6f))
                addView(StatusChipFactory.createDangerChip(ctx, "⚠️ ${alert.titleEn}"))
            })
        }
        val days = wx?.daily.orEmpty()
        if (days.isEmpty()) {
            root.addView(EmptyStateFactory.createEmptyState(
                ctx, "📅", "Forecast not available yet",
                "The 7-day forecast appears once weather for this place has synced."
            ))
            return scroll
        }
        days.forEach { day ->
            root.addView(DaylightCardFactory.createCard(ctx).apply {
                addView(screenText(ctx, "${day.icon} ${day.dayLabel} · ${day.date}", 15f, NordicCivicTheme.COLOR_TEXT_MAIN, true))
                addView(screenText(ctx, "${day.conditionEn} · ${day.tempMaxC}° / ${day.tempMinC}°", 13.5f, NordicCivicTheme.COLOR_TEXT_MAIN))
                addView(screenText(ctx, String.format(
                    Locale.US, "🌧 %.1f mm (%d%%)  ·  💨 %d km/h %s, gusts %d km/h  ·  ☁️ %d%%  ·  ☀️ UV %.1f",
                    day.rainSumMm, day.rainProbPct, day.windMaxKmh, WeatherFormatters.compassDirection(day.windDirectionDeg),
                    day.windGustMaxKmh, day.cloudCoverPct, day.uvIndexMax
                )))
                addView(screenText(ctx, "🌅 ${WeatherFormatters.formatSunTime(day.sunrise)}  ·  🌇 ${WeatherFormatters.formatSunTime(day.sunset)}"))
            })
        }
        return scroll
    }
}
