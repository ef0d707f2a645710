package com.tordevex.app

import android.graphics.Color
import kotlin.math.abs

/**
 * Stable colors for categories (chart slices, budget bars, category chips).
 *
 * Known canonical categories get a hand-picked color from a fixed palette.
 * Any other category gets a color derived deterministically from an FNV-1a
 * hash of its canonical key, so identical names always produce the identical
 * color on every device (no storage needed). Income categories are green-only
 * (100°–150°); expense categories stay out of the green band and are nudged
 * away from hues already used by the palette.
 *
 * Names are normalized (lowercase, non-alphanumerics → spaces, split into
 * words, "and" dropped, joined with "_") and known synonyms fold onto one
 * canonical key, so "Food", "FOOD" and "food " all resolve to the same color.
 */
object CategoryColors {

    private val EXPENSE: Map<String, Int> = mapOf(
        "food"           to 0xFFF97316.toInt(),
        "groceries"      to 0xFFF59E0B.toInt(),
        "transport"      to 0xFF0EA5E9.toInt(),
        "fuel"           to 0xFFEF4444.toInt(),
        "shopping"       to 0xFFEC4899.toInt(),
        "bills_utilities" to 0xFF8B5CF6.toInt(),
        "rent"           to 0xFF7C3AED.toInt(),
        "entertainment"  to 0xFFD946EF.toInt(),
        "health"         to 0xFFE11D48.toInt(),
        "travel"         to 0xFF06B6D4.toInt(),
        "education"      to 0xFF6366F1.toInt(),
        "investment"     to 0xFF1D4ED8.toInt(),
        "other"          to 0xFF64748B.toInt()
    )

    // Income categories use greens.
    private val INCOME: Map<String, Int> = mapOf(
        "salary"        to 0xFF16A34A.toInt(),
        "personal"      to 0xFF65A30D.toInt(),
        "income_others" to 0xFF22C55E.toInt()
    )

    /** Synonyms / common spellings (as slugs), folded onto canonical keys. */
    private val ALIASES: Map<String, String> = mapOf(
        "foods" to "food", "dining" to "food", "restaurant" to "food",
        "restaurants" to "food", "eating_out" to "food", "snacks" to "food",
        "swiggy" to "food", "zomato" to "food",
        "grocery" to "groceries", "kirana" to "groceries", "vegetables" to "groceries",
        "transportation" to "transport", "commute" to "transport", "cab" to "transport",
        "taxi" to "transport", "auto" to "transport", "metro" to "transport",
        "petrol" to "fuel", "diesel" to "fuel", "gas" to "fuel", "cng" to "fuel",
        "clothes" to "shopping", "clothing" to "shopping",
        "bill" to "bills_utilities", "bills" to "bills_utilities",
        "utility" to "bills_utilities", "utilities" to "bills_utilities",
        "recharge" to "bills_utilities", "electricity" to "bills_utilities",
        "house_rent" to "rent", "movie" to "entertainment", "movies" to "entertainment",
        "subscription" to "entertainment", "subscriptions" to "entertainment",
        "medical" to "health", "medicine" to "health", "medicines" to "health",
        "pharmacy" to "health", "doctor" to "health", "hospital" to "health",
        "trip" to "travel", "trips" to "travel", "flight" to "travel", "hotel" to "travel",
        "school" to "education", "college" to "education", "tuition" to "education",
        "course" to "education", "courses" to "education", "fees" to "education",
        "investments" to "investment", "sip" to "investment", "mutual_fund" to "investment",
        "mutual_funds" to "investment", "stocks" to "investment",
        "misc" to "other", "miscellaneous" to "other", "uncategorized" to "other",
        "uncategorised" to "other",
        "salaries" to "salary", "pay" to "salary", "payroll" to "salary", "wages" to "salary",
        "self" to "personal", "other_income" to "income_others",
        "others_income" to "income_others", "income_other" to "income_others"
    )

    /**
     * Every palette hue is included, greens too. It is lazy, so the HSV conversion runs only on
     * the first hashed expense color.
     */
    private val RESERVED_HUES: FloatArray by lazy {
        (EXPENSE.values + INCOME.values).map { hueOf(it) }.toFloatArray()
    }

    /** Color for the category [name]. An empty slug maps to "other" / "income_others". */
    fun of(name: String, isIncome: Boolean): Int {
        val key = canonicalKey(name, isIncome)
        return if (isIncome) {
            INCOME[key] ?: hashedGreen(key)
        } else {
            EXPENSE[key] ?: hashedNonGreen(key)
        }
    }

    /**
     * Fold the category name onto a canonical key via [slug] + [ALIASES].
     * An empty slug and "other"/"others" map to the generic "other" /
     * "income_others" keys; a slug with no alias mapping stays as-is and is
     * hashed by [hashedGreen] / [hashedNonGreen].
     */
    private fun canonicalKey(name: String, isIncome: Boolean): String {
        val s = slug(name)
        if (s.isEmpty()) {
            return if (isIncome) "income_others" else "other"
        }
        // This is checked before the alias lookup because neither "other" nor "others" is an alias
        // key.
        if (s == "other" || s == "others") {
            return if (isIncome) "income_others" else "other"
        }
        val alias = ALIASES[s]
        // An alias target looked up on the other side (e.g. "food" with isIncome) misses that
        // palette and gets a hashed color.
        return alias ?: s
    }

    /** Lowercase; non-alphanumeric → " "; split into words; drop blanks and "and"; join "_". */
    private fun slug(name: String): String {
        val lower = name.lowercase()
        // isLetterOrDigit is Unicode-aware, so non-Latin letters survive. Example: "Bills &
        // Utilities" → "bills   utilities" → "bills_utilities".
        val cleaned = lower.map { ch ->
            if (ch.isLetterOrDigit()) ch else ' '
        }.joinToString("")
        // Runs of spaces split into empty strings, which the blank filter removes.
        val tokens = cleaned.split(' ')
            .filter { it.isNotBlank() && it != "and" }
        return tokens.joinToString("_")
    }

    /** Hue (from FNV-1a hash of [seed]) in green's 100°–150° band. */
    private fun hashedGreen(seed: String): Int {
        val h = fnv1aHash(seed)
        // toUInt reads a negative hash as unsigned, so every remainder is non-negative. Example:
        // remainder 37 → hue 137°.
        val hue = 100f + ((h.toUInt() % 50u).toFloat()) // [100,150)
        // Other byte ranges of the hash give saturation 0.55–0.79 and value 0.58–0.83.
        val sat = 0.55f + ((h.toUInt() shr 8) % 25u).toFloat() / 100f
        val value = 0.58f + ((h.toUInt() shr 16) % 26u).toFloat() / 100f
        return Color.HSVToColor(floatArrayOf(hue, sat, value))
    }

    /**
     * Hue (from FNV-1a hash of [seed]) starting in 170°–429°, wrapped onto the
     * wheel. While it lies within 8° of a [RESERVED_HUES] swatch it is advanced
     * by 17° (jumping past the 71°–169° green band), at most 12 times.
     */
    private fun hashedNonGreen(seed: String): Int {
        val h = fnv1aHash(seed)
        // 170 + (0..259) spans 170°–429°. After wrapping, the start is 170°–359° or 0°–69°, never
        // inside 70°–169°. Example: remainder 230 → 400° → 40°.
        var hue = (((h.toUInt() % 260u)).toFloat()) + 170f
        if (hue >= 360f) hue -= 360f
        val sat = 0.62f + ((h.toUInt() shr 8) % 24u).toFloat() / 100f
        val value = 0.62f + ((h.toUInt() shr 16) % 24u).toFloat() / 100f

        // If all 12 steps still conflict, the last hue is returned anyway, so a color is always
        // produced.
        repeat(12) {
            val conflicts = RESERVED_HUES.any { hueGap(it, hue) < 8f }
            if (!conflicts) return Color.HSVToColor(floatArrayOf(hue, sat, value))
            hue += 17f
            if (hue >= 360f) hue -= 360f
            // A step landing in 71°–169° restarts at 170°.
            if (hue >= 71f && hue <= 169f) hue = 170f
        }
        return Color.HSVToColor(floatArrayOf(hue, sat, value))
    }

    private fun hueGap(a: Float, b: Float): Float {
        // This is the shortest distance around the wheel, 0–180. Example: 350° and 10° give 340,
        // reported as 20.
        val d = abs(a - b) % 360f
        return if (d > 180f) 360f - d else d
    }

    private fun hueOf(color: Int): Float {
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        return hsv[0]
    }

    /** FNV-1a (32-bit) over the string's chars — stable, cross-platform. */
    private fun fnv1aHash(text: String): Int {
        // These are the 32-bit FNV-1a offset basis and prime. Int multiplication wraps mod 2^32,
        // as the algorithm needs. Each step mixes in a UTF-16 code unit, not a byte.
        var hash = 0x811C9DC5.toInt()
        for (c in text) {
            hash = hash xor c.code
            hash *= 0x01000193
        }
        return hash
    }
}
