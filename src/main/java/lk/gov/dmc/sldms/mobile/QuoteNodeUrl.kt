/*
 * Wraps a node URL in double quotes after escaping it with SwarmNodeRouter.esc.
 */
package lk.gov.dmc.sldms.mobile

internal object QuoteNodeUrl : (String) -> CharSequence {
    override fun invoke(it: String) = "\"" + SwarmNodeRouter.esc(it) + "\""
}
