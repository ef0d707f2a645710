package com.tordevex.app

/** Debug UI switches. */
object AppFlags {
    /**
     * These are const values, so changing either needs a rebuild.
     */
    const val SHOW_DEBUG_LOGS = true

    const val DEBUG_LOG_UI = false
}
