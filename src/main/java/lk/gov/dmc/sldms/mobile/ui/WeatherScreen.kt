/*
 * Builds the weather tab as one scrolling column of cards. From top to bottom it shows a header
 * with an optional EMNet refresh button, a live weather card and a 7-day strip for the current
 * place, a river hydrograph for a single gauge, and a list of pinned places. Data comes in only
 * through buildView's arguments, plus a few PublicContextManager and fixed fallbacks. User actions
 * leave the screen only through the constructor callbacks. Most callbacks are optional, and a null
 * one hides its button or hint. When the supplied weather has no daily forecast, the screen
 * fetches weather itself and redraws just the two weather containers on the UI thread, while
 * pinned cards work out their coordinates only when tapped.
 */
package lk.gov.dmc.sldms.mobile.ui

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.Locale
import lk.gov.dmc.sldms.mobile.PublicContextManager
import lk.gov.dmc.sldms.mobile.data.ActiveAlert
import lk.gov.dmc.sldms.mobile.data.GeoUnitsRepository
import lk.gov.dmc.sldms.mobile.data.PinnedPlaceItem
import lk.gov.dmc.sldms.mobile.data.PublicContext
import lk.gov.dmc.sldms.mobile.data.RiverGaugeReading
import lk.gov.dmc.sldms.mobile.data.WeatherFormatters
import lk.gov.dmc.sldms.mobile.data.WeatherSnapshot
import lk.gov.dmc.sldms.mobile.widgets.DaylightCardFactory
import lk.gov.dmc.sldms.mobile.widgets.EmptyStateFactory
import lk.gov.dmc.sldms.mobile.widgets.LevelChartView
import lk.gov.dmc.sldms.mobile.widgets.NordicCivicTheme
import lk.gov.dmc.sldms.mobile.widgets.StatusChipFactory

/**
 * Weather, river gauge and pinned place screen.
 */
class WeatherScreen(
    private val activity: Activity,
    private val onPinLocationRequested: () -> Unit,
    private val onDeletePinRequested: ((String) -> Unit)? = null,
    private val onEmnetRefreshRequested: (() -> Unit)? = null,
    private val onOpenWeatherDetail: ((String, String, String, Double, Double, PublicContext?) -> Unit)? = null,
    private val onOpenSevenDayForecast: ((String, String, WeatherSnapshot?, List<ActiveAlert>) -> Unit)? = null,
    private val onOpenHazardTrend: ((RiverGaugeReading, PublicContext?) -> Unit)? = null
) {

    /**
     * Builds a fresh view tree on every call and returns the outer ScrollView, which the caller
     * must attach. Nothing is kept between calls. A null contextData makes every current-place
     * value fall back to a default. An empty pinnedPlaces list produces the empty-state card
     * instead of pin cards.
     */
    fun buildView(contextData: PublicContext?, pinnedPlaces: List<PinnedPlaceItem>): View {
        val metrics = activity.resources.displayMetrics
        // Density turns the dp values below into pixels, truncated by toInt. For example, 16dp at
        // density 2.0 gives 32px, and 14dp at 1.5 gives 21px.
        val density = metrics.density

        val scrollView = ScrollView(activity).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
            // Stretches the root column to at least the viewport height, so short content still
            // fills the screen over the background colour.
            isFillViewport = true
            setBackgroundColor(0xFFF1F5F9.toInt())
        }

        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(
                (16 * density).toInt(),
                (14 * density).toInt(),
                (16 * density).toInt(),
                (24 * density).toInt()
            )
        }
        // A ScrollView takes a single direct child, so every section is added to root rather than
        // to the scroll view.
        scrollView.addView(root)

        // 1. Header Context Title Bar + EMNet Refresh Trigger
        root.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            setPadding(0, 0, 0, (12 * density).toInt())

            addView(TextView(activity).apply {
                text = "Weather & Gauges"
                textSize = 19.5f
                setTypeface(Typeface.DEFAULT_BOLD)
                setTextColor(0xFF0F172A.toInt())
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                // Zero width with weight 1 lets the title take all remaining width and ellipsize,
                // while the refresh button keeps its natural width.
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f
                ).apply { marginEnd = (8 * density).toInt() }
            })

            // The button appears only when a refresh callback was given. The null check also lets
            // the lambda call it directly.
            if (onEmnetRefreshRequested != null) {
                addView(NordicCivicTheme.createSecondaryButton(activity, "📡 EMNet Pull", 11.5f) {
                    onEmnetRefreshRequested()
                }.apply {
                    maxLines = 1
                    minimumHeight = (38 * density).toInt()
                    setPadding(
                        (10 * density).toInt(),
                        (7 * density).toInt(),
                        (10 * density).toInt(),
                        (7 * density).toInt()
                    )
                })
            }
        })

        // 2. Current Location Weather
        val curPlaceTitle = contextData?.place?.gnDivision?.takeIf { it.isNotBlank() } ?: "Current Location"
        // The title above falls back to "Current Location" when gnDivision is null or blank. The
        // subtitle and code below fall back only on null, so an empty displayName is shown as it
        // is.
        val curPlaceSub = contextData?.place?.displayName ?: "Live GPS Telemetry"
        val curPCode = contextData?.place?.gnPcode ?: "LK11"
        // A latitude of exactly 0.0 counts as missing. After it, the last latitude fetched by
        // PublicContextManager is tried, then a fixed point. Example: place latitude 0.0 and
        // lastFetchedLat null give 6.9271.
        val curLat = contextData?.place?.latitude?.takeIf { it != 0.0 } ?: PublicContextManager.lastFetchedLat ?: 6.9271
        // Longitude picks its source on its own, so one of the two values can come from the place
        // while the other comes from the manager or the fixed default.
        val curLon = contextData?.place?.longitude?.takeIf { it != 0.0 } ?: PublicContextManager.lastFetchedLon ?: 79.8612

        // Container layouts for weather sections so they can be refreshed instantly upon async fetch fulfill
        val weatherSectionContainer = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        }
        // Both weather containers are added to root here, before the gauge and pin sections. A
        // later re-render only swaps their children, so the weather cards keep their position
        // above the gauge card.
        root.addView(weatherSectionContainer)

        val weeklyForecastContainer = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        }
        root.addView(weeklyForecastContainer)

        // Starts as the supplied weather and is replaced by the fetched snapshot when the direct
        // fetch returns one.
        var loadedWeather: WeatherSnapshot? = contextData?.weather

        // Rebuilds both weather containers from wx. It runs once during the build and again from
        // the fetch callback, so it must clear the old children first or the cards would appear
        // twice. It closes over the current-place values computed above, which stay the same
        // across re-renders.
        fun renderWeatherSections(wx: WeatherSnapshot?) {
            weatherSectionContainer.removeAllViews()
            weeklyForecastContainer.removeAllViews()

            // Live Current Weather & Wind/UV block
            val liveWeatherCard = DaylightCardFactory.createCard(activity).apply {
                // The detail screen receives contextData with its weather replaced by wx, so after
                // a direct fetch it sees the fetched snapshot. With no contextData it receives
                // null, and with a null wx it receives the original context unchanged.
                setOnClickListener {
                    onOpenWeatherDetail?.invoke(
                        curPlaceTitle,
                        curPlaceSub,
                        curPCode,
                        curLat,
                        curLon,
                        if (contextData != null && wx != null) contextData.copy(weather = wx) else contextData
                    )
                }
            }
            liveWeatherCard.addView(TextView(activity).apply {
                text = "📍 $curPlaceSub"
                textSize = 11.5f
                setTypeface(Typeface.DEFAULT_BOLD)
                setTextColor(0xFF475569.toInt())
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                setPadding(0, 0, 0, (4 * density).toInt())
            })

            if (wx != null) {
                val tempC = wx.tempC
                val cond = wx.conditionEn
                val wmoCode = wx.weatherCode
                val isDay = wx.isDay
                val precipMm = wx.precipCurrentMm
                // The icon depends on the WMO code, the day/night flag and the current
                // precipitation, not on the English condition text.
                val emoji = WeatherFormatters.wmoIcon(wmoCode, isDay, precipMm)

                liveWeatherCard.addView(LinearLayout(activity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = android.view.Gravity.CENTER_VERTICAL
                    addView(TextView(activity).apply {
                        text = "$emoji $tempC°C · $cond"
                        textSize = 21f
                        setTypeface(Typeface.DEFAULT_BOLD)
                        setTextColor(0xFF0F172A.toInt())
                        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    })
                    // The feels-like label is added only when that value is present, so the row
                    // otherwise holds just the main line.
                    if (wx.feelsLikeC != null) {
                        addView(TextView(activity).apply {
                            text = "Feels ${wx.feelsLikeC}°C"
                            textSize = 12f
                            setTextColor(0xFF475569.toInt())
                        })
                    }
                })

                val compassDir = WeatherFormatters.compassDirection(wx.windDirectionDeg)
                // UV falls back to today's (the first daily entry's) uvIndexMax. Cloud cover falls
                // back to today's value, then to 50. Example: uvIndex null with
                // daily[0].uvIndexMax 7.0 gives "7.0 (label)" using uvRiskLabel, while no UV from
                // either source gives "—".
                val uvIndexVal = wx.uvIndex ?: wx.daily.firstOrNull()?.uvIndexMax
                val cloudCoverVal = wx.cloudCoverPct ?: wx.daily.firstOrNull()?.cloudCoverPct ?: 50
                val uvClass = uvIndexVal?.let { WeatherFormatters.uvRiskLabel(it) } ?: "—"
                // Locale.US keeps a dot as the decimal separator whatever the device locale is.
                val uvDisp = uvIndexVal?.let { "%.1f (%s)".format(Locale.US, it, uvClass) } ?: "—"

                liveWeatherCard.addView(TextView(activity).apply {
                    // Gusts fall back to the sustained wind speed when absent, so 20 km/h with no
                    // gust value reads "Gusts 20 km/h".
                    text = "💨 Wind: ${wx.windKmh} km/h $compassDir (Gusts ${wx.windGustKmh ?: wx.windKmh} km/h)  ·  🌧 Rain: ${wx.rain24hMm} mm"
                    textSize = 12f
                    setTextColor(0xFF475569.toInt())
                    setPadding(0, (6 * density).toInt(), 0, 0)
                })

                liveWeatherCard.addView(TextView(activity).apply {
                    text = "☁️ Cloud: $cloudCoverVal%  ·  ☀️ UV: $uvDisp  ·  💧 Humidity: ${wx.humidityPct}%"
                    textSize = 12f
                    setTextColor(0xFF475569.toInt())
                    setPadding(0, (3 * density).toInt(), 0, 0)
                })

                // The row is shown when at least one of sunrise or sunset is non-blank. The other
                // value still goes through formatSunTime, and pressure reads 1010 when missing.
                if (!wx.sunrise.isNullOrBlank() || !wx.sunset.isNullOrBlank()) {
                    liveWeatherCard.addView(TextView(activity).apply {
                        text = "🌅 Sunrise ${WeatherFormatters.formatSunTime(wx.sunrise)}   ·   🌇 Sunset ${WeatherFormatters.formatSunTime(wx.sunset)}   ·   🧭 ${wx.pressureHpa ?: 1010} hPa"
                        textSize = 11.5f
                        setTextColor(0xFF475569.toInt())
                        setPadding(0, (3 * density).toInt(), 0, 0)
                    })
                }
            } else {
                // Placeholder shown while wx is null. A successful fetch replaces it because
                // renderWeatherSections runs again.
                liveWeatherCard.addView(TextView(activity).apply {
                    text = "Weather Data Syncing..."
                    textSize = 16f
                    setTypeface(Typeface.DEFAULT_BOLD)
                    setTextColor(0xFF0F172A.toInt())
                })
                liveWeatherCard.addView(TextView(activity).apply {
                    text = "Fetching live rain, wind, cloud, sun & 7-day Open-Meteo telemetry."
                    textSize = 12f
                    setTextColor(0xFF475569.toInt())
                    setPadding(0, (4 * density).toInt(), 0, 0)
                })
            }
            // Only the hint text depends on the callback. The card's click listener is always set
            // and simply does nothing when the callback is null.
            if (onOpenWeatherDetail != null) {
                liveWeatherCard.addView(TextView(activity).apply {
                    text = "🗺 Tap for Interactive Weather Map, Hourly & Applicable Warnings →"
                    textSize = 12f
                    setTypeface(Typeface.DEFAULT_BOLD)
                    setTextColor(0xFF1E293B.toInt())
                    setPadding(0, (8 * density).toInt(), 0, 0)
                })
            }
            weatherSectionContainer.addView(liveWeatherCard)

            // 7-day forecast strip
            val dailyForecasts = wx?.daily ?: emptyList()
            // A null wx gives the strip an empty list, so the card shows the loading text in place
            // of day cells.
            weeklyForecastContainer.addView(DaylightCardFactory.createCard(
                context = activity,
                bgColor = Color.WHITE,
                strokeColor = 0xFFCBD5E1.toInt(),
                paddingDp = 13
            ).apply {
                setOnClickListener {
                    // A non-null callback invoked through ?. returns Unit, not null. So the elvis
                    // branch runs only when onOpenSevenDayForecast is null, and then opens the
                    // detail screen with the same payload as the live card. Alerts default to an
                    // empty list without contextData.
                    onOpenSevenDayForecast?.invoke(curPlaceTitle, curPlaceSub, wx, contextData?.alerts ?: emptyList())
                        ?: onOpenWeatherDetail?.invoke(
                            curPlaceTitle,
                            curPlaceSub,
                            curPCode,
                            curLat,
                            curLon,
                            if (contextData != null && wx != null) contextData.copy(weather = wx) else contextData
                        )
                }

                addView(LinearLayout(activity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = android.view.Gravity.CENTER_VERTICAL
                    setPadding(0, 0, 0, (8 * density).toInt())
                    addView(TextView(activity).apply {
                        text = "📅 7-Day Forecast"
                        textSize = 15f
                        setTypeface(Typeface.DEFAULT_BOLD)
                        setTextColor(0xFF0F172A.toInt())
                        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    })
                    // The chip is only a label. The tap itself is handled by the card's listener
                    // above.
                    addView(StatusChipFactory.createNeutralChip(activity, "Full 7-Day Details ›"))
                })

                if (dailyForecasts.isNotEmpty()) {
                    addView(LinearLayout(activity).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = android.view.Gravity.CENTER_VERTICAL
                        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

                        // Shows at most seven days. The first two cells read "Today" and "Tmr",
                        // and later ones use the first three characters of dayLabel, so a dayLabel
                        // of "Wednesday" gives "Wed".
                        dailyForecasts.take(7).forEachIndexed { index, daily ->
                            val shortDayName = when(index) {
                                0 -> "Today"
                                1 -> "Tmr"
                                else -> daily.dayLabel.take(3)
                            }

                            addView(LinearLayout(activity).apply {
                                orientation = LinearLayout.VERTICAL
                                gravity = android.view.Gravity.CENTER_HORIZONTAL
                                // The first cell, today, gets its own fill and border colours to
                                // stand out from the rest.
                                background = NordicCivicTheme.createRoundedDrawable(
                                    activity,
                                    if (index == 0) 0xFFEFF6FF.toInt() else 0xFFF8FAFC.toInt(),
                                    if (index == 0) 0xFF93C5FD.toInt() else 0xFFE2E8F0.toInt(),
                                    1f,
                                    8f,
                                    null
                                )
                                setPadding((2 * density).toInt(), (6 * density).toInt(), (2 * density).toInt(), (6 * density).toInt())
                                // Equal weights split the row evenly among however many cells
                                // exist. The first six cells get a trailing margin, so the seventh
                                // has no gap after it.
                                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                                    if (index < 6) marginEnd = (3 * density).toInt()
                                }

                                addView(TextView(activity).apply {
                                    text = shortDayName
                                    textSize = 10f
                                    setTypeface(Typeface.DEFAULT_BOLD)
                                    setTextColor(if (index == 0) 0xFF1E293B.toInt() else 0xFF475569.toInt())
                                    maxLines = 1
                                })

                                addView(TextView(activity).apply {
                                    text = daily.icon
                                    textSize = 16.5f
                                    gravity = android.view.Gravity.CENTER
                                    setPadding(0, (2 * density).toInt(), 0, (2 * density).toInt())
                                })

                                addView(TextView(activity).apply {
                                    text = "${daily.tempMaxC}°/${daily.tempMinC}°"
                                    textSize = 10f
                                    setTypeface(Typeface.DEFAULT_BOLD)
                                    setTextColor(0xFF0F172A.toInt())
                                    maxLines = 1
                                })

                                addView(TextView(activity).apply {
                                    text = "💧${daily.rainProbPct}%"
                                    textSize = 9.5f
                                    // A rain chance of 60% or more switches to the darker text
                                    // colour, so 60 is darkened and 59 is not.
                                    setTextColor(if (daily.rainProbPct >= 60) 0xFF1E293B.toInt() else 0xFF475569.toInt())
                                    maxLines = 1
                                })
                            })
                        }
                    })

                    addView(TextView(activity).apply {
                        text = "Touch card for full-screen daily breakdown (rain mm, wind gusts, UV, cloud & sun) →"
                        textSize = 11f
                        setTypeface(Typeface.DEFAULT_BOLD)
                        setTextColor(0xFF1E293B.toInt())
                        setPadding(0, (8 * density).toInt(), 0, 0)
                    })
                } else {
                    // Also shown when wx exists but its daily list is empty.
                    addView(TextView(activity).apply {
                        text = "Loading 7-day forecast icons..."
                        textSize = 12f
                        setTextColor(0xFF475569.toInt())
                    })
                }
            })
        }

        // Initial render
        renderWeatherSections(loadedWeather)

        // Without a daily forecast, fetch Open-Meteo weather directly for in-bounds coordinates
        if ((loadedWeather == null || loadedWeather!!.daily.isEmpty()) && curLat in 5.5..10.0 && curLon in 79.5..82.0) {
            // The fetch runs only when no daily forecast is available and the point lies in
            // latitude 5.5..10.0 and longitude 79.5..82.0. For example, 6.9271, 79.8612 with null
            // weather fetches, while a longitude of 83.0 keeps the loading text.
            PublicContextManager.fetchDirectOpenMeteoWeather(curLat, curLon) { richWx ->
                if (richWx != null) {
                    // A null result leaves the placeholder cards as they are. A non-null snapshot
                    // is stored and drawn.
                    loadedWeather = richWx
                    // runOnUiThread runs the redraw on the main thread whichever thread delivers
                    // the callback, as Android views must be changed there.
                    activity.runOnUiThread {
                        renderWeatherSections(richWx)
                    }
                }
            }
        }

        // 3. River hydrograph for the first gauge with history, else the first gauge
        val activeGauges = contextData?.gauges ?: emptyList()
        // Prefers the first gauge with 72-hour history so a chart can be drawn. Otherwise it takes
        // the first gauge, whose card then has no chart. An empty or missing gauge list leads to
        // the no-gauge card.
        val primaryGauge = activeGauges.firstOrNull { it.history72hM.isNotEmpty() }
            ?: activeGauges.firstOrNull()

        if (primaryGauge != null) {
            val gaugeCard = DaylightCardFactory.createCard(
                context = activity,
                bgColor = Color.WHITE,
                strokeColor = 0xFFCBD5E1.toInt(),
                paddingDp = 14
            )
            // The tap passes the chosen gauge and the whole context, and does nothing when the
            // callback is null.
            gaugeCard.setOnClickListener {
                onOpenHazardTrend?.invoke(primaryGauge, contextData)
            }

            val gaugeHeader = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER_VERTICAL
                addView(TextView(activity).apply {
                    text = "📈 River Hydrograph · ${primaryGauge.river}"
                    textSize = 15f
                    setTypeface(Typeface.DEFAULT_BOLD)
                    setTextColor(0xFF0F172A.toInt())
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                })
                addView(StatusChipFactory.createNeutralChip(activity, "-3d / +3d ›"))
            }
            gaugeCard.addView(gaugeHeader)

            gaugeCard.addView(TextView(activity).apply {
                // Levels are shown with two decimals, so 3.456 reads 3.46.
                text = "Station: ${primaryGauge.nameEn} · Current: %.2fm · Alert: %.2fm".format(
                    primaryGauge.currentLevelM,
                    primaryGauge.alertLevelM
                )
                textSize = 12f
                setTextColor(0xFF475569.toInt())
                setPadding(0, (2 * density).toInt(), 0, (8 * density).toInt())
            })

            // The chart is added only with history. A gauge chosen by the fallback gets just the
            // header and station line.
            if (primaryGauge.history72hM.isNotEmpty()) {
                val chartView = LevelChartView(
                    context = activity,
                    readings = primaryGauge.history72hM,
                    alertLevelM = primaryGauge.alertLevelM,
                    majorFloodM = primaryGauge.majorFloodM
                ).apply {
                    // The chart spans the card width at a fixed 135dp height.
                    layoutParams = LinearLayout.LayoutParams(
                        android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                        (135 * density).toInt()
                    )
                }
                gaugeCard.addView(chartView)
            }
            root.addView(gaugeCard)
        } else {
            // Lighter card shown when contextData is null or lists no gauges.
            val noGaugeCard = DaylightCardFactory.createCard(
                context = activity,
                bgColor = 0xFFF8FAFC.toInt(),
                strokeColor = 0xFFE2E8F0.toInt(),
                paddingDp = 13
            )
            noGaugeCard.addView(TextView(activity).apply {
                text = "📈 River Basin Gauges"
                textSize = 14.5f
                setTypeface(Typeface.DEFAULT_BOLD)
                setTextColor(0xFF0F172A.toInt())
            })
            noGaugeCard.addView(TextView(activity).apply {
                text = "No river flood gauges apply to this watershed ($curPlaceSub)."
                textSize = 12f
                setTextColor(0xFF475569.toInt())
                setPadding(0, (4 * density).toInt(), 0, 0)
            })
            root.addView(noGaugeCard)
        }

        // 4. Pinned Locations Header
        root.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            setPadding(0, (14 * density).toInt(), 0, (10 * density).toInt())

            addView(TextView(activity).apply {
                text = "Pinned Locations"
                textSize = 17f
                setTypeface(Typeface.DEFAULT_BOLD)
                setTextColor(0xFF0F172A.toInt())
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            })

            // Always shown, because onPinLocationRequested is a required callback.
            addView(NordicCivicTheme.createPrimaryButton(activity, "+ Pin Place", 12.5f) {
                onPinLocationRequested()
            }.apply {
                minimumHeight = (38 * density).toInt()
                setPadding((12 * density).toInt(), (8 * density).toInt(), (12 * density).toInt(), (8 * density).toInt())
            })
        })

        // 5. Pinned places with their weather, flood exposure and alerts
        if (pinnedPlaces.isNotEmpty()) {
            // Called once before the loop, and only when pins exist. The click handlers below
            // later call resolvePinCoords, which reads the repository's Instant getters.
            GeoUnitsRepository.initialize(activity)
            pinnedPlaces.forEach { pin ->
                val pinCard = DaylightCardFactory.createCard(context = activity).apply {
                    setOnClickListener {
                        // Resolved synchronously from stored coordinates or the cached hierarchy
                        val (resLat, resLon) = resolvePinCoords(pin)
                        // Coordinates are worked out at tap time, not at build time. The title
                        // joins label and GN division, the subtitle joins district, DS division
                        // and code, and the pin's own stored context is passed as it is.
                        onOpenWeatherDetail?.invoke(
                            "${pin.label} · ${pin.gnDivision}",
                            "${pin.district} · ${pin.dsDivision} (${pin.gnPcode})",
                            pin.gnPcode,
                            resLat,
                            resLon,
                            pin.context
                        )
                    }
                }

                pinCard.addView(LinearLayout(activity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = android.view.Gravity.CENTER_VERTICAL
                    addView(TextView(activity).apply {
                        text = "📌 ${pin.label} · ${pin.gnDivision}"
                        textSize = 15f
                        setTypeface(Typeface.DEFAULT_BOLD)
                        setTextColor(0xFF0F172A.toInt())
                        maxLines = 1
                        ellipsize = TextUtils.TruncateAt.END
                        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                            marginEnd = (8 * density).toInt()
                        }
                    })

                    if (onDeletePinRequested != null) {
                        // Removal is requested by pin.id. The button exists only when a delete
                        // callback was given.
                        addView(NordicCivicTheme.createSecondaryButton(activity, "Remove", 11f, 0xFFB91C1C.toInt()) {
                            onDeletePinRequested.invoke(pin.id)
                        }.apply {
                            minimumHeight = (34 * density).toInt()
                            setPadding((10 * density).toInt(), (5 * density).toInt(), (10 * density).toInt(), (5 * density).toInt())
                        })
                    }
                })
                
                pinCard.addView(TextView(activity).apply {
                    text = "${pin.district} · ${pin.dsDivision} (${pin.gnPcode})"
                    textSize = 12f
                    setTextColor(0xFF475569.toInt())
                    setPadding(0, (2f * density).toInt(), 0, (2f * density).toInt())
                })

                // Stored pin coordinates
                if (pin.latitude != null && pin.longitude != null) {
                    // Shown only when both stored values exist, with five decimals in Locale.US,
                    // so 7.123456 reads "7.12346".
                    pinCard.addView(TextView(activity).apply {
                        text = "Coordinates: %.5f, %.5f".format(Locale.US, pin.latitude, pin.longitude)
                        textSize = 11f
                        setTextColor(0xFF475569.toInt())
                        setPadding(0, 0, 0, (4 * density).toInt())
                    })
                }
                
                val pinCtx = pin.context
                val pWx = pinCtx?.weather
                // A one-line summary comes from the pin's stored context weather. Without it, a
                // monitoring message naming the GN division is shown.
                if (pWx != null) {
                    val emoji = WeatherFormatters.wmoIcon(pWx.weatherCode, pWx.isDay, pWx.precipCurrentMm)
                    pinCard.addView(TextView(activity).apply {
                        text = "$emoji ${pWx.tempC}°C · ${pWx.conditionEn} · Rain ${pWx.rain24hMm}mm · Wind ${pWx.windKmh} km/h"
                        textSize = 12.5f
                        setTypeface(Typeface.DEFAULT_BOLD)
                        setTextColor(0xFF1E293B.toInt())
                    })
                } else {
                    pinCard.addView(TextView(activity).apply {
                        text = "Monitoring live weather & flood alerts for ${pin.gnDivision}"
                        textSize = 12.5f
                        setTypeface(Typeface.DEFAULT_BOLD)
                        setTextColor(0xFF1E293B.toInt())
                    })
                }

                // Comparing with true treats a missing context or a missing exposure as not at
                // risk.
                if (pinCtx?.floodExposure?.atRisk == true) {
                    pinCard.addView(TextView(activity).apply {
                        text = "⚠️ FLOOD EXPOSURE RISK DETECTED AT PINNED LOCATION"
                        textSize = 12f
                        setTextColor(0xFFB91C1C.toInt())
                        setTypeface(Typeface.DEFAULT_BOLD)
                        setPadding(0, (4 * density).toInt(), 0, 0)
                    })
                }

                // Only the first alert in the list is shown, however many the context holds.
                val activeAlert = pinCtx?.alerts?.firstOrNull()
                if (activeAlert != null) {
                    pinCard.addView(TextView(activity).apply {
                        text = "⚠️ ${activeAlert.titleEn}"
                        textSize = 12f
                        setTextColor(0xFFB91C1C.toInt())
                        setTypeface(Typeface.DEFAULT_BOLD)
                        setPadding(0, (4 * density).toInt(), 0, 0)
                    })
                }
                
                // Hint only. The card's click listener is set whether or not the callback exists.
                if (onOpenWeatherDetail != null) {
                    pinCard.addView(TextView(activity).apply {
                        text = "🗺 View Full Weather, 7-Day Forecast & Warnings →"
                        textSize = 11.5f
                        setTypeface(Typeface.DEFAULT_BOLD)
                        setTextColor(0xFF1E293B.toInt())
                        setPadding(0, (6 * density).toInt(), 0, 0)
                    })
                }
                root.addView(pinCard)
            }
        } else {
            // Shown in place of any pin cards when the list is empty.
            val emptyCard = EmptyStateFactory.createEmptyState(
                context = activity,
                icon = "📌",
                title = "Pin a place to watch",
                description = "Add family homes, relatives, or agricultural plots to monitor 7-day weather, river gauges, and flood risks remotely."
            )
            root.addView(emptyCard)
        }

        return scrollView
    }

    /**
     * Resolve a pinned place's coordinates without network access.
     * Order: stored coordinates (falling back to the embedded context's) when inside the
     * expected bounds -> cached district / DS / GN hierarchy -> a fixed default point.
     */
    private fun resolvePinCoords(place: PinnedPlaceItem): Pair<Double, Double> {
        // Each axis falls back to the embedded context on its own, so latitude may come from the
        // pin and longitude from its context.
        val sLat = place.latitude ?: place.context?.place?.latitude
        val sLon = place.longitude ?: place.context?.place?.longitude
        // Both values must be present and inside the box. For example, a stored 0.0, 0.0 fails the
        // check and falls through to the name lookup.
        if (sLat != null && sLon != null && sLat in 5.5..10.0 && sLon in 79.5..82.0) {
            return sLat to sLon
        }

        // The district is matched by English name, ignoring case. No match goes straight to the
        // fixed default point.
        val dist = GeoUnitsRepository
            .getDistrictsInstant()
            .find { it.nameEn.equals(place.district, ignoreCase = true) }
        if (dist != null) {
            // The DS division is searched only under the matched district's pcode, so a name
            // repeated in another district can't match.
            val ds = GeoUnitsRepository
                .getDsDivisionsInstant(dist.pcode)
                .find { it.nameEn.equals(place.dsDivision, ignoreCase = true) }
            if (ds != null) {
                val gn = GeoUnitsRepository
                    .getGnDivisionsInstant(ds.pcode)
                    .find {
                        // A GN division matches on normalized pcode or on name, ignoring case, and
                        // the first match wins.
                        GeoUnitsRepository.normalizePcode(it.pcode) ==
                            GeoUnitsRepository.normalizePcode(place.gnPcode) ||
                            it.nameEn.equals(place.gnDivision, ignoreCase = true)
                    }
                // At the GN, DS and district levels, only latitude is checked against 5.5..10.0. A
                // GN found with its latitude out of range falls back to its DS division's point.
                if (gn != null && gn.latitude in 5.5..10.0) return gn.latitude to gn.longitude
                if (ds.latitude in 5.5..10.0) return ds.latitude to ds.longitude
            }
            // Also reached when no DS division matched. If the district's latitude is out of
            // range, the same fixed point as buildView's default is returned.
            if (dist.latitude in 5.5..10.0) return dist.latitude to dist.longitude
        }

        // Last resort when neither coordinates nor a known name resolve
        return 6.9271 to 79.8612
    }
}
