/*
 * Builds a pin signature from its id, its coordinates and values or counts taken from its context.
 * With no context, each context part renders as "null".
 */
package lk.gov.dmc.sldms.mobile

import lk.gov.dmc.sldms.mobile.data.PinnedPlaceItem

internal object PinSignatureFormatter : (PinnedPlaceItem) -> CharSequence {
        override fun invoke(p: PinnedPlaceItem): CharSequence {
            val ctx = p.context
            return "${p.id}:${p.latitude}:${p.longitude}:${ctx?.weather?.tempC}:${ctx?.weather?.hourly?.size}:${ctx?.weather?.daily?.size}:${ctx?.gauges?.size}:${ctx?.floodExposure?.atRisk}:${ctx?.alerts?.size}"
        }
    }
