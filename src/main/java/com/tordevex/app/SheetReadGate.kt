package com.tordevex.app

/**
 * Spaces out Sheets API reads by at least [MIN_GAP_MS].
 */
object SheetReadGate {
    private const val MIN_GAP_MS = 2000L

    @Volatile
    private var lastAt: Long = 0L

    /**
     * Callers queue on the lock. A read at 0 ms then 500 ms sleeps 1500 ms.
     */
    @Synchronized
    @Throws(InterruptedException::class)
    fun pauseBeforeRead() {
        val now = System.currentTimeMillis()
        val wait = lastAt + MIN_GAP_MS - now
        if (wait > 0) Thread.sleep(wait)
        lastAt = System.currentTimeMillis()
    }
}
