package lk.gov.dmc.sldms.mobile

/**
 * TermsMode — pure data, zero Android imports.
 */
enum class TermsMode { VOLUNTARY, PAID, REQUISITIONED }
