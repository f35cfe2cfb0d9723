/*
 * Fixed set of three provider types: individual, company or institution.
 */
package lk.gov.dmc.sldms.mobile

enum class ProviderType {
    INDIVIDUAL, COMPANY, INSTITUTION
}
