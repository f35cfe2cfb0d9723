package lk.gov.dmc.sldms.mobile

/** Default injectable sleep — real [Thread.sleep]. */
internal object SleepMs : (Long) -> Unit {
    /**
     * Blocks the caller and can throw InterruptedException.
     */
    override fun invoke(it: Long) = Thread.sleep(it)
}
