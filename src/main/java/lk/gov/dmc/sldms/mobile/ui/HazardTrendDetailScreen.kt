package lk.gov.dmc.sldms.mobile.ui

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import java.util.Locale
import lk.gov.dmc.sldms.mobile.data.PublicContext
import lk.gov.dmc.sldms.mobile.data.RiverGaugeReading
import lk.gov.dmc.sldms.mobile.widgets.CountdownBannerFactory
import lk.gov.dmc.sldms.mobile.widgets.DaylightCardFactory
import lk.gov.dmc.sldms.mobile.widgets.LevelChartView
import lk.gov.dmc.sldms.mobile.widgets.NordicCivicTheme
import lk.gov.dmc.sldms.mobile.widgets.StatusChipFactory

/**
 * HAZARD_TREND_DETAIL overlay: one river gauge's status, level against its thresholds, the
 * -72 h / +72 h chart, projection and daily window, the flood countdown of the context it was
 * opened from, and the way to the shelters.
 */
class HazardTrendDetailScreen(
    private val gauge: RiverGaugeReading,
    private val public: PublicContext?,
    private val onBack: () -> Unit,
    private val onOpenShelters: () -> Unit
) {

    fun buildView(ctx: Context): View {
        val (scroll, root) = screenScroll(ctx)
        root.addView(overlayHeader(ctx, gauge.nameEn, "River ${gauge.river} · updated ${gauge.lastUpdated}", onBack))
        val label = gauge.status.replace('_', ' ')
        root.addView(LinearLayout(ctx).apply {
            setPadding(0, 0, 0, NordicCivicTheme.dp(ctx, 10f))
            addView(when (gauge.status) {
                "MAJOR_FLOOD" -> StatusChipFactory.createDangerChip(ctx, label)
                "MINOR_FLOOD", "ALERT" -> StatusChipFactory.createWarningChip(ctx, label)
                else -> StatusChipFactory.createSuccessChip(ctx, label)
            })
        })
        root.addView(DaylightCardFactory.createCard(ctx).apply {
            addView(screenText(ctx, String.format(Locale.US, "Current level %.2f m", gauge.currentLevelM), 18f, NordicCivicTheme.COLOR_TEXT_MAIN, true))
            addView(screenText(ctx, String.format(
                Locale.US, "Alert %.2f m · Minor flood %.2f m · Major flood %.2f m",
                gauge.alertLevelM, gauge.minorFloodM, gauge.majorFloodM
            )))
            val readings = gauge.history72hM + gauge.forecast72hM
            if (readings.isNotEmpty()) {
                addView(LevelChartView(ctx, readings, gauge.alertLevelM, gauge.majorFloodM).apply {
                    layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, NordicCivicTheme.dp(ctx, 180f))
                })
            }
            addView(screenText(ctx, "Trend: ${gauge.trend}", 13f, NordicCivicTheme.COLOR_TEXT_MAIN, true))
            gauge.projectedPeakM?.let {
                addView(screenText(ctx, String.format(Locale.US, "Projected peak %.2f m · %s", it, gauge.projectedTrend ?: gauge.trend)))
            }
            gauge.forecastBasis?.let { addView(screenText(ctx, "Forecast basis: $it")) }
        })
        if (gauge.dailyWindow.isNotEmpty()) {
            root.addView(DaylightCardFactory.createCard(ctx).apply {
                addView(screenText(ctx, "📅 Daily Window", 15f, NordicCivicTheme.COLOR_TEXT_MAIN, true))
                gauge.dailyWindow.forEach { day ->
                    addView(screenText(ctx, String.format(
                        Locale.US, "%s %s · %.2f m%s", if (day.isForecast) "🔮" else "📏", day.label, day.levelM,
                        day.status?.let { " · ${it.replace('_', ' ')}" } ?: ""
                    ), 12.5f, NordicCivicTheme.COLOR_TEXT_MAIN))
                }
            })
        }
        val exposure = public?.floodExposure
        val eta = exposure?.etaMinutes
        if (exposure?.atRisk == true && eta != null) {
            root.addView(CountdownBannerFactory.createBanner(ctx, eta, exposure.predictedDepthM))
        }
        root.addView(NordicCivicTheme.createPrimaryButton(ctx, "🏕️ Open Safe Shelters", 15f, onOpenShelters))
        return scroll
    }
}
