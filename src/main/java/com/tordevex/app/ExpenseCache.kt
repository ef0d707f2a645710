/*
 * Keeps one process-wide list of expenses merged by id, along with the time it was last filled and
 * the date range known to be fully loaded. put merges new results and, when the range is known,
 * widens or replaces the covered range through markCovered. filter answers only when recent finds
 * the list fresh and covers finds the requested range inside the coverage; otherwise it returns an
 * empty list. clear resets all of this state.
 */
package com.tordevex.app

/**
 * In-memory cache of recently loaded expenses.
 *
 * Cached entries are only returned while they are younger than the requested max age.
 */
object ExpenseCache {
    private var items: List<Expense> = emptyList()
    /**
     * Zero means the cache was never filled, and covers and recent both treat it that way.
     */
    private var fetchedAt: Long = 0L

    private var coveredFrom: String? = null
    private var coveredTo: String? = null
    /**
     * When true, the whole history counts as loaded and the covered bounds are ignored.
     */
    private var coversAll: Boolean = false

    fun put(expenses: List<Expense>, from: String? = null, to: String? = null, rangeKnown: Boolean = false) {
        // With nothing old or new the list stays empty, but the timestamp and coverage still
        // record that the range was fetched.
        if (expenses.isEmpty() && items.isEmpty()) {
            fetchedAt = System.currentTimeMillis()
            if (rangeKnown) {
                markCovered(from, to)
            }
            return
        }
        val merged = LinkedHashMap<String, Expense>()
        items.forEach { merged[it.id] = it }
        // A later entry overwrites an earlier one with the same id, and then everything is
        // re-sorted newest date first.
        expenses.forEach { merged[it.id] = it }
        items = merged.values.sortedByDescending { it.date }
        fetchedAt = System.currentTimeMillis()
        if (rangeKnown) {
            markCovered(from, to)
        }
    }

    private fun markCovered(from: String?, to: String?) {
        // No bounds at all means an unbounded fetch, so everything is covered.
        if (from.isNullOrBlank() && to.isNullOrBlank()) {
            coversAll = true
            coveredFrom = null
            coveredTo = null
            return
        }
        // Once everything is covered, a narrower range cannot change the coverage.
        if (coversAll) return
        val normalizedFrom = from?.takeIf { it.isNotBlank() }
        val normalizedTo = to?.takeIf { it.isNotBlank() }
        val previousFrom = coveredFrom
        val previousTo = coveredTo
        // A range apart from the covered one replaces it, as the gap between them was never
        // fetched.
        if ((normalizedFrom != null && previousTo != null && normalizedFrom > previousTo) ||
            (normalizedTo != null && previousFrom != null && normalizedTo < previousFrom)
        ) {
            // Covered "a".."c" followed by "e".."f" leaves only "e".."f".
            coveredFrom = normalizedFrom
            coveredTo = normalizedTo
            return
        }
        // Overlapping coverage grows to the outermost bounds seen, e.g. "b".."d" then "a".."c"
        // gives "a".."d"; bounds compare as strings.
        coveredFrom = when {
            normalizedFrom == null -> previousFrom
            previousFrom == null -> normalizedFrom
            else -> minOf(previousFrom, normalizedFrom)
        }
        coveredTo = when {
            normalizedTo == null -> previousTo
            previousTo == null -> normalizedTo
            else -> maxOf(previousTo, normalizedTo)
        }
    }

    fun covers(from: String?, to: String?): Boolean {
        if (fetchedAt == 0L) return false
        if (coversAll) return true
        if (coveredFrom == null && coveredTo == null) return false
        // A request with no bounds is answered only when everything is covered.
        if (from.isNullOrBlank() && to.isNullOrBlank()) return false

        val normalizedFrom = from?.takeIf { it.isNotBlank() }
        val normalizedTo = to?.takeIf { it.isNotBlank() }
        val lower = coveredFrom
        val upper = coveredTo
        // A missing bound on the request counts as satisfied; coverage "b".."d" accepts "c".."d"
        // but rejects "a".."c".
        val fromCovered = normalizedFrom == null || (lower != null && normalizedFrom >= lower)
        val toCovered = normalizedTo == null || (upper != null && normalizedTo <= upper)
        return fromCovered && toCovered
    }

    /**
     * Returns null rather than an empty list when nothing is held or the data is older than
     * maxAgeMs, 90 seconds by default.
     */
    fun recent(maxAgeMs: Long = 90_000L): List<Expense>? {
        if (items.isEmpty() || fetchedAt == 0L) return null
        if (System.currentTimeMillis() - fetchedAt > maxAgeMs) return null
        return items
    }

    fun filter(from: String?, to: String?, maxAgeMs: Long = 90_000L): List<Expense> {
        // Returns an empty list both when the cache is stale or does not cover the range and when
        // no cached row falls in it.
        val cached = recent(maxAgeMs) ?: return emptyList()
        if (!covers(from, to)) return emptyList()
        return cached.filter { DisplayTime.isWithinLocalRange(it.date, from, to) }
    }

    /**
     * Also resets coversAll, so covers returns false until the next put.
     */
    fun clear() {
        items = emptyList()
        fetchedAt = 0L
        coveredFrom = null
        coveredTo = null
        coversAll = false
    }
}
