package lk.gov.dmc.sldms.mobile

/**
 * PKCE verifier/challenge pair.
 *
 * @param verifier           PKCE code verifier
 * @param challenge          PKCE code challenge derived from the verifier
 * @param method             Challenge method, "S256" by default
 */
data class PKCEPair(
    val verifier: String,
    val challenge: String,
    val method: String = "S256",
)
