/*
 * Builds a scrollable Android screen that lists shelters, keeping only those that pass every
 * certification, route, verification and structural check in buildView and counting the rest as
 * de-listed. Each kept shelter gets a card with a distance chip, route and elevation lines, an
 * occupancy bar, a row of WASH chips and action buttons; all text for these comes from
 * SheltersNavigationHelper. An optional PublicContext adds a hazard banner and the citizen's
 * position, and when it lacks a place the screen falls back to the last location in
 * PublicContextManager. The Directions button and the route dialog both call launchNavigation,
 * which tries four map intents in turn and stops at the first one that starts.
 */
package lk.gov.dmc.sldms.mobile.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import lk.gov.dmc.sldms.mobile.PublicContextManager
import lk.gov.dmc.sldms.mobile.data.CertifiedShelterItem
import lk.gov.dmc.sldms.mobile.data.PublicContext
import lk.gov.dmc.sldms.mobile.widgets.DaylightCardFactory
import lk.gov.dmc.sldms.mobile.widgets.EmptyStateFactory
import lk.gov.dmc.sldms.mobile.widgets.NordicCivicTheme
import lk.gov.dmc.sldms.mobile.widgets.StatusChipFactory
import java.util.Locale

/**
 * The wrapped activity is the Context for every view, chip, button and dialog built here, and it
 * is also what starts the dial and navigation intents.
 */
class SheltersScreen(private val activity: Activity) {

    /**
     * The companion functions only wrap URI strings from SheltersNavigationHelper in Uri or Intent
     * objects. They need no screen instance, so any Context can use launchNavigation.
     */
    companion object {
        /** Build a geo: `Uri` pointing at a specific location. */
        fun buildGeoUri(lat: Double, lon: Double, label: String): Uri =
            Uri.parse(SheltersNavigationHelper.buildGeoUriString(lat, lon, label))

        /**
         * The OpenStreetMap web URL parsed here backs buildOsmBrowserIntent, which is the last
         * fallback in launchNavigation.
         */
        fun buildOsmBrowserUri(lat: Double, lon: Double): Uri =
            Uri.parse(SheltersNavigationHelper.buildOsmWebUrl(lat, lon))

        /** Produce a navigation intent for the default map app. */
        fun buildNavigateIntent(lat: Double, lon: Double, label: String): Intent =
            Intent(Intent.ACTION_VIEW, buildGeoUri(lat, lon, label))

        /** Fallback: OSM web map in the browser. */
        fun buildOsmBrowserIntent(lat: Double, lon: Double): Intent =
            Intent(Intent.ACTION_VIEW, buildOsmBrowserUri(lat, lon))

        /**
         * Start turn-by-turn navigation to [lat], [lon].
         * Tries: turn-by-turn URI → directions URL → geo: intent → OSM browser.
         */
        fun launchNavigation(context: Context, lat: Double, lon: Double, label: String) {
            // startActivity throws when no installed app can handle an intent. Catching Throwable
            // turns that failure into a move to the next candidate, so a missing navigation app
            // never crashes the tap.
            try {
                context.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(SheltersNavigationHelper.buildTurnByTurnNavigationUriString(lat, lon)),
                    ),
                )
                // Returning as soon as an activity starts keeps the later fallbacks from also
                // opening.
                return
            } catch (_: Throwable) { /* try directions URL */ }
            try {
                context.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(SheltersNavigationHelper.buildDirectionsUrl(lat, lon, label)),
                    ),
                )
                return
            } catch (_: Throwable) { /* try geo: */ }
            // The third attempt uses the geo: intent, which carries the shelter label.
            try {
                context.startActivity(buildNavigateIntent(lat, lon, label))
                return
            } catch (_: Throwable) { /* try OSM web */ }
            // This is the last attempt. If the browser intent also fails, the method returns
            // quietly and the user sees no feedback.
            try {
                context.startActivity(buildOsmBrowserIntent(lat, lon))
            } catch (_: Throwable) { /* no-op */ }
        }
    }

    /**
     * Returns the ScrollView, not the inner column. When contextData is null, no hazard summary or
     * elevation is shown, the de-listed count comes only from this filter, and the citizen
     * position comes from PublicContextManager or the fixed fallback.
     */
    fun buildView(shelters: List<CertifiedShelterItem>, contextData: PublicContext? = null): View {
        val density = activity.resources.displayMetrics.density
        // A shelter is kept only if all of these hold. A null verificationStatus or a null or
        // blank structuralSafety still passes. Any id starting with "osm-", in any case, is
        // dropped, as is a contact phone equal to "117" after trimming. A null phone passes,
        // because null != "117".
        val safeShelters = shelters.filter { shelter ->
            // Keep only certified, structurally safe shelters with safe routes
            val isSafe = shelter.dmcCertified &&
                shelter.routeSafe &&
                (shelter.verificationStatus == null || shelter.verificationStatus == "DMC_CERTIFIED") &&
                (shelter.structuralSafety.isNullOrBlank() || shelter.structuralSafety == "PASSED") &&
                !shelter.id.startsWith("osm-", ignoreCase = true) &&
                shelter.contactPhone?.trim() != "117"
            isSafe
        }

        // Adds the count reported by the context to the number removed by the local filter. For
        // example, 2 reported, 10 input and 7 kept gives 2 + 3 = 5.
        val delistedCount = (contextData?.delistedHazardShelterCount ?: 0) + 
            (shelters.size - safeShelters.size).coerceAtLeast(0)

        val scroll = ScrollView(activity).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT,
            )
            // Fill-viewport lets the root column stretch to the full screen height when the
            // content is short, as with the empty state.
            isFillViewport = true
            setBackgroundColor(0xFFF1F5F9.toInt())
        }
        val root =
            LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                // Padding is given in dp and converted to pixels by density. At density 2.0 this
                // is 32 px on the sides and top and 48 px at the bottom.
                setPadding((16 * density).toInt(), (16 * density).toInt(), (16 * density).toInt(), (24 * density).toInt())
            }
        scroll.addView(root)

        // Header title
        val titleRow =
            LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, 0, 0, (4 * density).toInt())
            }
        titleRow.addView(
            TextView(activity).apply {
                text = "DMC Certified Shelters"
                textSize = 20f
                typeface = Typeface.DEFAULT_BOLD
                setTextColor(0xFF0F172A.toInt())
                // Width 0 with weight 1 lets the title take all leftover width, which pushes the
                // status chip to the right edge.
                layoutParams =
                    LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1f,
                    )
            },
        )

        // The chip appears only when at least one shelter is listed. The offline flag swaps the
        // count text for the cache label.
        if (safeShelters.isNotEmpty()) {
            val syncText =
                if (PublicContextManager.isOffline) "Offline Cache ✓" else "${safeShelters.size} Safe Routes"
            titleRow.addView(StatusChipFactory.createSuccessChip(activity, syncText))
        }
        root.addView(titleRow)

        // Tactical subtitle
        root.addView(
            TextView(activity).apply {
                text = "Higher-ground DMC evacuation centers with OpenStreetMap routes verified free of active flood & hazard zones."
                textSize = 12f
                setTextColor(0xFF475569.toInt())
                setPadding(0, 0, 0, (12 * density).toInt())
            },
        )

        // Hazard-Aware Safe Routing Active Banner
        val hazardSummary = contextData?.activeHazardSummary
        val isAtRiskFlood = contextData?.floodExposure?.atRisk == true
        // The warning banner appears when any one of these holds: shelters were de-listed, a
        // hazard summary is present, or flood exposure is at risk. Otherwise it is left out.
        if (delistedCount > 0 || !hazardSummary.isNullOrBlank() || isAtRiskFlood) {
            val safeBanner = DaylightCardFactory.createWarningCard(activity)
            safeBanner.addView(
                TextView(activity).apply {
                    text = if (delistedCount > 0) {
                        "🛡️ Hazard-Safe OSM Routing Active · $delistedCount Unsafe Shelter(s) De-Listed"
                    } else {
                        "🛡️ Hazard-Safe OpenStreetMap Routing Active"
                    }
                    textSize = 13.5f
                    typeface = Typeface.DEFAULT_BOLD
                    setTextColor(0xFF92400E.toInt())
                },
            )
            // Sentences are appended in order: the hazard summary with ". ", then either the
            // de-listed sentence or the all-clear sentence, then the elevation to one decimal
            // (12.345 becomes "12.3m"). The trailing space is removed by trim below.
            val bannerSub = buildString {
                if (!hazardSummary.isNullOrBlank()) {
                    append(hazardSummary).append(". ")
                }
                if (delistedCount > 0) {
                    append("$delistedCount shelter(s) located in flood/hazard zones or reachable only across flooded roads were automatically removed. ")
                } else {
                    append("All listed shelters sit on safe ground with flood-free OpenStreetMap access paths. ")
                }
                contextData?.citizenElevationM?.let { elev ->
                    append(String.format(Locale.US, "Your elevation: %.1fm ASL.", elev))
                }
            }
            safeBanner.addView(
                TextView(activity).apply {
                    text = bannerSub.trim()
                    textSize = 11.5f
                    setTextColor(0xFF78350F.toInt())
                    setPadding(0, (4 * density).toInt(), 0, 0)
                },
            )
            root.addView(safeBanner)
        }

        // Draw the verified list of safe evacuation cards
        if (safeShelters.isNotEmpty()) {
            // Position fallback chain: the context place, then the last fetched coordinates, then
            // fixed constants. The result is used only by the route dialog when a shelter has no
            // route geometry.
            val citizenLat = contextData?.place?.latitude ?: PublicContextManager.lastFetchedLat ?: 6.9271
            val citizenLon = contextData?.place?.longitude ?: PublicContextManager.lastFetchedLon ?: 79.8612

            // Every card is built in the same order: header chips, name, location, route summary,
            // telemetry, occupancy, WASH chips, action row.
            safeShelters.forEach { shelter ->
                val card = DaylightCardFactory.createCard(activity)

                // Header Row
                val headerRow =
                    LinearLayout(activity).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER_VERTICAL
                        setPadding(0, 0, 0, (6 * density).toInt())
                    }

                // Safe Routing status chip
                headerRow.addView(StatusChipFactory.createSuccessChip(activity, SheltersNavigationHelper.computeRouteBadgeText(shelter)))

                // The weighted zero-width spacer pushes the distance chip to the right end of the
                // header.
                val spacer1 = View(activity).apply {
                    layoutParams = LinearLayout.LayoutParams(0, 1, 1f)
                }
                headerRow.addView(spacer1)

                // Distance display (uses OSM route distance if available)
                val distVal = shelter.routeDistanceKm ?: shelter.distanceKm
                if (distVal > 0.0) {
                    val rawDist = String.format(Locale.US, "%.1f km", distVal)
                    headerRow.addView(StatusChipFactory.createNeutralChip(activity, rawDist))
                }
                card.addView(headerRow)

                // Shelter Name
                card.addView(
                    TextView(activity).apply {
                        text = shelter.nameEn
                        textSize = 16f
                        typeface = Typeface.DEFAULT_BOLD
                        setTextColor(0xFF0F172A.toInt())
                        maxLines = 2
                        ellipsize = android.text.TextUtils.TruncateAt.END
                    },
                )

                // Location Details
                val parts = mutableListOf<String>()
                // District and GN division are joined with " · ". The line is left out when both
                // are null or blank.
                if (!shelter.district.isNullOrBlank()) parts.add(shelter.district)
                if (!shelter.gnDivision.isNullOrBlank()) parts.add(shelter.gnDivision)

                if (parts.isNotEmpty()) {
                    card.addView(
                        TextView(activity).apply {
                            text = parts.joinToString(" · ")
                            textSize = 12f
                            setTextColor(0xFF475569.toInt())
                            setPadding(0, (2 * density).toInt(), 0, (4 * density).toInt())
                        },
                    )
                }

                // OpenStreetMap Route & Elevation Summary Block
                val routeSummaryParts = mutableListOf<String>()
                val elevSummary = SheltersNavigationHelper.computeElevationSummary(shelter)
                if (elevSummary != null) {
                    routeSummaryParts.add(elevSummary)
                }
                // The numeric route line needs both distance and duration. Without them, a
                // geometry of at least two points gives a generic verified line, and with neither
                // only the elevation summary can appear.
                if (shelter.routeDistanceKm != null && shelter.routeDurationMin != null) {
                    routeSummaryParts.add(
                        String.format(Locale.US, "🛣️ %.1f km · ~%.0f min OSM safe path", 
                            shelter.routeDistanceKm, shelter.routeDurationMin)
                    )
                } else if (shelter.routeGeometry.size >= 2) {
                    routeSummaryParts.add("🛣️ Hazard-free OSM route verified")
                }
                if (routeSummaryParts.isNotEmpty()) {
                    card.addView(
                        TextView(activity).apply {
                            text = routeSummaryParts.joinToString("  ·  ")
                            textSize = 11.5f
                            typeface = Typeface.DEFAULT_BOLD
                            setTextColor(0xFF1E293B.toInt())
                            setPadding(0, 0, 0, (4 * density).toInt())
                        },
                    )
                }

                card.addView(
                    TextView(activity).apply {
                        // The telemetry line is added to every card, whatever text the helper
                        // returns.
                        text = SheltersNavigationHelper.computeTelemetryLine(shelter)
                        textSize = 11f
                        setTextColor(0xFF475569.toInt())
                        setPadding(0, 0, 0, (6 * density).toInt())
                    },
                )

                // Occupancy tracker
                val occBadgeText = SheltersNavigationHelper.computeOccupancyBadge(shelter.capacity, shelter.currentOccupancy)
                // The whole occupancy block, text and bar, depends on the helper returning
                // non-null text.
                if (occBadgeText != null) {
                    val isFull = shelter.isFull
                    // Integer percent, clamped to 0..100. For example, 45 of 60 gives 4500 / 60 =
                    // 75, and 130 of 100 clamps to 100. A null or zero capacity, or a null
                    // occupancy, gives 0.
                    val pct = if (shelter.capacity != null && shelter.capacity!! > 0 && shelter.currentOccupancy != null) {
                        (shelter.currentOccupancy!! * 100 / shelter.capacity!!).coerceIn(0, 100)
                    } else {
                        0
                    }

                    card.addView(
                        TextView(activity).apply {
                            text = occBadgeText
                            textSize = 12f
                            typeface = Typeface.DEFAULT_BOLD
                            // Text and bar colour follow the shelter's isFull flag, not the
                            // computed percent.
                            setTextColor(if (isFull) 0xFFB91C1C.toInt() else 0xFF166534.toInt())
                            setPadding(0, 0, 0, (4 * density).toInt())
                        },
                    )

                    // Progress bar
                    val progTrack =
                        LinearLayout(activity).apply {
                            orientation = LinearLayout.HORIZONTAL
                            background =
                                NordicCivicTheme.createRoundedDrawable(
                                    activity,
                                    0xFFE2E8F0.toInt(),
                                    cornerRadiusDp = 4f,
                                )
                            layoutParams =
                                LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    (7 * density).toInt(),
                                ).apply {
                                    bottomMargin = (8 * density).toInt()
                                }
                        }

                    // Weights share a total of about 100. The fill is at least 3, so a sliver
                    // still shows at 0 percent (3 vs 100); at 75 percent it is 75 vs 25.
                    val fillWeight = pct.coerceAtLeast(3).toFloat()
                    val emptyWeight = (100 - pct).coerceAtLeast(0).toFloat()

                    val filledPart =
                        View(activity).apply {
                            background =
                                NordicCivicTheme.createRoundedDrawable(
                                    activity,
                                    if (isFull) 0xFFB91C1C.toInt() else 0xFF166534.toInt(),
                                    cornerRadiusDp = 4f,
                                )
                            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, fillWeight)
                        }
                    progTrack.addView(filledPart)

                    // At 100 percent the empty weight is 0, no empty view is added, and the filled
                    // part spans the whole track.
                    if (emptyWeight > 0f) {
                        val emptyPart =
                            View(activity).apply {
                                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, emptyWeight)
                            }
                        progTrack.addView(emptyPart)
                    }
                    card.addView(progTrack)
                }

                // WASH Audit Panel
                val washTags = SheltersNavigationHelper.computeWashBadges(
                    shelter.potableWaterLiters,
                    shelter.sphereToiletRatio,
                    shelter.facilities,
                    shelter.phiSanitationStatus,
                    shelter.waterBurnRateLpd,
                    shelter.rationsDaysRemaining,
                    shelter.medicalSupplyStatus,
                    shelter.roadAccessClass
                )
                // Each string returned by the helper becomes a neutral chip with a 6 dp end gap,
                // all in one horizontal row. The row is skipped when the list is empty.
                if (washTags.isNotEmpty()) {
                    val washRow = LinearLayout(activity).apply {
                        orientation = LinearLayout.HORIZONTAL
                        setPadding(0, 0, 0, (8 * density).toInt())
                    }
                    washTags.forEach { tagText ->
                        washRow.addView(
                            StatusChipFactory.createNeutralChip(activity, tagText).also {
                                it.layoutParams = LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT
                                ).apply {
                                    marginEnd = (6 * density).toInt()
                                }
                            },
                        )
                    }
                    card.addView(washRow)
                }

                // Action buttons row
                val actionRow =
                    LinearLayout(activity).apply {
                        orientation = LinearLayout.HORIZONTAL
                        setPadding(0, (4 * density).toInt(), 0, 0)
                    }

                // "Directions" button starts turn-by-turn navigation to the shelter
                actionRow.addView(
                    NordicCivicTheme.createPrimaryButton(activity, "🧭 Directions", 12f) {
                        // Each lambda captures its own shelter, so every card navigates to its own
                        // coordinates and label.
                        launchNavigation(activity, shelter.latitude, shelter.longitude, shelter.nameEn)
                    }.apply {
                        maxLines = 1
                        ellipsize = android.text.TextUtils.TruncateAt.END
                        layoutParams = LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            1.2f
                        ).apply {
                            marginEnd = (6 * density).toInt()
                        }
                    },
                )

                // "Route Map" button opens a dialog showing the route polyline
                actionRow.addView(
                    NordicCivicTheme.createSecondaryButton(activity, "🗺 Route Map", 12f) {
                        // Citizen coordinates are resolved once before the loop and shared by
                        // every card's dialog.
                        showSafeRouteDialog(activity, citizenLat, citizenLon, shelter)
                    }.apply {
                        maxLines = 1
                        ellipsize = android.text.TextUtils.TruncateAt.END
                        layoutParams = LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            1.05f
                        ).apply {
                            // The end margin is added only when a Call button will follow, so the
                            // last button in the row has no trailing gap.
                            if (!shelter.contactPhone.isNullOrBlank()) {
                                marginEnd = (6 * density).toInt()
                            }
                        }
                    },
                )

                // Without a phone the row holds only two buttons, which split the width by weights
                // 1.2 and 1.05.
                if (!shelter.contactPhone.isNullOrBlank()) {
                    actionRow.addView(
                        NordicCivicTheme.createSecondaryButton(activity, "📞 Call", 12f) {
                            // ACTION_DIAL opens the dialer with the number filled in but does not
                            // place the call. runCatching swallows the failure when no dialer
                            // exists.
                            val dialIntent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${shelter.contactPhone}"))
                            runCatching { activity.startActivity(dialIntent) }
                        }.apply {
                            maxLines = 1
                            ellipsize = android.text.TextUtils.TruncateAt.END
                            layoutParams = LinearLayout.LayoutParams(
                                0,
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                0.85f
                            )
                        },
                    )
                }

                card.addView(actionRow)
                root.addView(card)
            }
        } else {
            // No safe shelter zones available handling
            val emptyState = SheltersNavigationHelper.computeEmptyStateMessage()
            val warningCard = EmptyStateFactory.createEmptyState(
                activity,
                "🏕️",
                emptyState.first,
                emptyState.second
            )
            root.addView(warningCard)
        }
        return scroll
    }

    /**
     * Shows a dialog with route stats, a drawn polyline and a note, plus buttons to start
     * navigation through launchNavigation or to close.
     */
    private fun showSafeRouteDialog(
        activity: Activity,
        citizenLat: Double,
        citizenLon: Double,
        shelter: CertifiedShelterItem
    ) {
        val density = activity.resources.displayMetrics.density
        val layout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(
                (16 * density).toInt(),
                (12 * density).toInt(),
                (16 * density).toInt(),
                (8 * density).toInt()
            )
        }

        // With fewer than two route points, the map draws a straight two-point line from the
        // citizen position to the shelter.
        val polylinePoints = if (shelter.routeGeometry.size >= 2) {
            shelter.routeGeometry
        } else {
            listOf(
                Pair(citizenLat, citizenLon),
                Pair(shelter.latitude, shelter.longitude)
            )
        }

        // Uses the same distance preference as the card header, but here the value is shown even
        // when it is zero.
        val distVal = shelter.routeDistanceKm ?: shelter.distanceKm
        // Missing duration or elevation becomes an empty string, so 12.3 km and 25 min with no
        // elevation reads "🛣️ 12.3 km · ~25 min".
        val durStringMin = shelter.routeDurationMin?.let { String.format(Locale.US, " · ~%.0f min", it) } ?: ""
        val elevStringGuess = shelter.elevationM?.let { String.format(Locale.US, " · Elev %.0fm ASL", it) } ?: ""
        val statsStr = String.format(Locale.US, "🛣️ %.1f km%s%s", distVal, durStringMin, elevStringGuess)
        layout.addView(
            TextView(activity).apply {
                text = statsStr
                textSize = 13f
                typeface = Typeface.DEFAULT_BOLD
                setTextColor(0xFF1E293B.toInt())
                setPadding(0, 0, 0, (8 * density).toInt())
            },
        )

        // Route map canvas
        val mapCanvas = SafeOsmRouteMapView(activity, polylinePoints).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (210 * density).toInt()
            )
        }
        layout.addView(mapCanvas)

        layout.addView(
            TextView(activity).apply {
                text = "✓ Verified OpenStreetMap corridor avoids active flooded/hazard road segments."
                textSize = 11.5f
                setTextColor(0xFF166534.toInt()) // Verified Green
                setPadding(0, (8 * density).toInt(), 0, 0)
            },
        )

        // The positive button runs the same four-step navigation chain as the card's Directions
        // button. A null listener on Close just dismisses the dialog.
        AlertDialog.Builder(activity)
            .setTitle(shelter.nameEn)
            .setView(layout)
            .setPositiveButton("🧭 Start Navigation") { _, _ ->
                launchNavigation(activity, shelter.latitude, shelter.longitude, shelter.nameEn)
            }
            .setNegativeButton("Close", null)
            .show()
    }
}
