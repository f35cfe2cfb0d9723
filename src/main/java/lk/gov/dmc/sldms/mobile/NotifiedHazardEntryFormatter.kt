/*
 * Renders a hazard entry as its key and Long value separated by a pipe, as "key|value".
 */
package lk.gov.dmc.sldms.mobile

internal object NotifiedHazardEntryFormatter : (Map.Entry<String, Long>) -> CharSequence {
            override fun invoke(entry: Map.Entry<String, Long>): CharSequence {
                val (k, v) = entry
                return "$k|$v"
            }
        }
