package lk.gov.dmc.sldms.mobile

/**
 * Kind of asset a provider registers.
 */
enum class AssetType { BOAT, HELICOPTER, VEHICLE, HEAVY_MACHINERY, GENERATOR }
