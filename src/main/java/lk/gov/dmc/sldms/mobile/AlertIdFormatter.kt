/*
 * Renders an alert as its id and severity joined by a colon.
 */
package lk.gov.dmc.sldms.mobile

import lk.gov.dmc.sldms.mobile.data.ActiveAlert

internal object AlertIdFormatter : (ActiveAlert) -> CharSequence {
    override fun invoke(a: ActiveAlert): CharSequence = "${a.id}:${a.severity}"
}
