/*
 * Exposes runAsync, whose body is empty, so calling it has no effect.
 */
package com.tordevex.app

import android.content.Context

object SmsCatchUp {
    fun runAsync(context: Context) {
        // No-op.
    }
}
