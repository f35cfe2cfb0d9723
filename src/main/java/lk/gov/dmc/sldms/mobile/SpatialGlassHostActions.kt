/*
 * Lists the callbacks a host supplies to a UI layer: one method builds a state snapshot, and the
 * rest handle user actions such as navigation, settings, syncing, sign-in, place pinning,
 * geographic lookup, photo handling and form submissions. Most return nothing; the geo searches
 * return strings, and several submissions take their data as a JSON string.
 */
package lk.gov.dmc.sldms.mobile

interface SpatialGlassHostActions {
    fun buildHostSnapshot(): SpatialGlassHostSnapshot
    fun onSelectTab(tab: String)
    fun onSelectMission(missionId: String)
    fun onSetLanguage(lang: String)
    fun onSetThemeMode(mode: String)
    fun onSetTransportTier(tierName: String)
    fun onDismissBanner(text: String)
    fun onForceRefreshAll()
    fun onCheckAppUpdate(force: Boolean)
    fun onDownloadApk(url: String)
    fun onRequestAppPermissions()
    fun onTriggerEmnetPull()
    fun onFlushOutbox()
    fun onStartGoogleSignIn()
    fun onSubmitGnDecision(citizenId: String, decision: String, notes: String, votersPage: String)
    fun onRefreshFieldWorkspace()
    fun onOpenFieldWorkspace()
    fun onRefreshLocation()
    fun onOpenDirections(lat: Double, lon: Double, label: String)

    fun onAddPinnedPlace(
        label: String,
        gnPcode: String,
        gnName: String,
        dsName: String,
        districtName: String,
        lat: Double,
        lon: Double,
    )

    fun onRefreshPinnedPlace(pinId: String)
    fun onRemovePinnedPlace(pinId: String)
    /**
     * The lookups narrow by parent pcode: DS entries take a district pcode and GN entries take a
     * DS pcode, while the query variant takes free text.
     */
    fun onSearchGeoDistricts(): String
    fun onSearchGeoDs(districtPcode: String): String
    fun onSearchGeoGn(dsPcode: String): String
    fun onSearchGeoQuery(query: String): String
    fun onPickReportPhoto()
    fun onCaptureReportPhoto()
    fun onClearReportPhotos()
    fun onSubmitIncidentReport(jsonPayload: String)
    fun onSubmitAidPledge(jsonPayload: String)
    fun onSubmitAidRequest(jsonPayload: String)
    fun onSubmitShelterSync()
    fun onSubmitMissionCheckin(missionId: String, statusCode: String, note: String)
    fun onSignOut()
    fun onSubmitOnboarding(jsonPayload: String)
    fun onDialHotline(number: String)
}
