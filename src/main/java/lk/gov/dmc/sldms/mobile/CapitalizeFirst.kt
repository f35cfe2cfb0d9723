/*
 * Function object that uppercases only the first character and leaves the rest unchanged; an empty
 * string passes through.
 */
package lk.gov.dmc.sldms.mobile

internal object CapitalizeFirst : (String) -> CharSequence {
	override fun invoke(w: String): CharSequence = w.replaceFirstChar { it.uppercase() }
}
