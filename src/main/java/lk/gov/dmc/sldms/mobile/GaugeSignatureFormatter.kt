/*
 * Joins gauge id, level, status and trend with colons, so a change in any of them changes the
 * string.
 */
package lk.gov.dmc.sldms.mobile

import lk.gov.dmc.sldms.mobile.data.RiverGaugeReading

internal object GaugeSignatureFormatter : (RiverGaugeReading) -> CharSequence {
        override fun invoke(g: RiverGaugeReading): CharSequence = "${g.id}:${g.currentLevelM}:${g.status}:${g.trend}"
    }
