/*
 * Fixed set of five provider categories, from civilian to NGO.
 */
package lk.gov.dmc.sldms.mobile

enum class ProviderCategory {
    CIVILIAN, COMMERCIAL, MILITARY, GOVERNMENT, NGO
}
