package lk.gov.dmc.sldms.mobile

internal object TrimNodeUrlGroup : (MatchResult) -> String {
    override fun invoke(it: MatchResult) = it.groupValues[1].trim().trimEnd('/')
}
