package lk.gov.dmc.sldms.mobile

/** Default injectable clock for [SwarmNodeRouter] — real wall time. */
internal object ClockMsSupplier : () -> Long {
    /**
     * Wall-clock time, so it jumps if the device clock is changed.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
