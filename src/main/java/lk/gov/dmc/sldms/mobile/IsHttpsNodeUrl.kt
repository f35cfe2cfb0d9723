package lk.gov.dmc.sldms.mobile

internal object IsHttpsNodeUrl : (String) -> Boolean {
    override fun invoke(it: String) = it.startsWith("https://")
}
