package com.tordevex.app

import android.os.Build
import java.util.Locale

/** Phones whose makers stop background apps unless the user allows autostart. */
object AutostartHelper {
    private val MAKERS = setOf(
        "xiaomi", "redmi", "poco", "oppo", "realme", "vivo", "iqoo", "oneplus",
        "huawei", "honor", "letv", "asus", "meizu", "tecno", "infinix",
    )

    fun likelyNeedsAutostart(): Boolean =
        Build.MANUFACTURER.orEmpty().lowercase(Locale.ROOT) in MAKERS
}
