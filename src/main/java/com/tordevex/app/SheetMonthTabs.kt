/*
 * Turns dates and date ranges into month-named spreadsheet tab titles and chooses which tabs a
 * read should cover. One "MMMM yyyy" formatter names tabs from timestamps and also parses titles
 * back into sort keys, so every list here is ordered by the month a title encodes.
 * dataTabsForFetch takes month tabs, either all of those in the metadata or those in a date range,
 * adds "Expenses", sorts them newest first and caps the list at MAX_DATA_TABS_PER_READ. Other
 * helpers quote titles for A1 ranges and recognise "_conflict" copies.
 */
package com.tordevex.app

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Month tab in your sheet, e.g. "April 2026". */
object SheetMonthTabs {
    /** Max data tabs to read in one fetch. */
    const val MAX_DATA_TABS_PER_READ = 8
    private val locale: Locale = Locale("en", "IN")
    /**
     * This single instance is used both to format tab names and to parse them in tabSortKey, with
     * full month names, e.g. "April 2026".
     */
    private val tabFormat = SimpleDateFormat("MMMM yyyy", locale)

    const val CONFIG_TAB = "Config"
    val SYSTEM_TABS = setOf(
        "Expenses",
        "Config",
        "Categories",
        "IncomeCategories",
        "SalarySources",
        "PayeeRules"
    )

    /**
     * Checks shape only: letters, one space, four digits. "Budget 2026" passes here, but
     * tabSortKey then fails to parse it and gives it key 0.
     */
    private val monthTabPattern = Regex("""^[A-Za-z]+ \d{4}$""")

    fun isMonthTab(title: String): Boolean =
        monthTabPattern.matches(title.trim())

    fun tabNameForMillis(ms: Long): String =
        tabFormat.format(Date(ms))

    fun tabNameForDate(isoDate: String): String {
        // A date that cannot be parsed falls back to the current month.
        val d = DisplayTime.parse(isoDate) ?: Date()
        return tabFormat.format(d)
    }

    /** Quote tab name for A1 ranges (escapes single quotes). */
    fun quoteTab(tab: String): String = "'${tab.replace("'", "''")}'"

    /**
     * For example, range("April 2026", "A1:F") gives "'April 2026'!A1:F".
     */
    fun range(tab: String, cells: String): String = "${quoteTab(tab)}!$cells"

    fun monthTabsInMeta(meta: Map<String, Int>): List<String> =
        meta.keys.filter { isMonthTab(it) }
            .sortedByDescending { tabSortKey(it) }

    fun tabSortKey(tab: String): Long =
        try {
            // Gives the first instant of the parsed month. Titles that fail to parse get 0, so
            // they sort after every real month.
            tabFormat.parse(tab)?.time ?: 0L
        } catch (_: Exception) {
            0L
        }

    fun isConflictTab(title: String): Boolean =
        title.contains("_conflict", ignoreCase = true)

    /**
     * For example, "April 2026_conflict 2" gives "April 2026".
     */
    fun conflictBaseName(title: String): String =
        title.substringBefore("_conflict").trim()

    /** Month tabs that intersect [from, to] (YYYY-MM-DD). If from is blank, starts two years back. */
    fun tabsForRange(from: String?, to: String?): List<String> {
        // Defaults to now when to is blank or cannot be parsed.
        val end = Calendar.getInstance()
        if (!to.isNullOrBlank()) {
            ymdToCalendar(to)?.let { end.time = it.time }
        }
        val start = Calendar.getInstance()
        if (!from.isNullOrBlank()) {
            ymdToCalendar(from)?.let { start.time = it.time }
        } else {
            // From today's midnight, as the other bounds are, so the last month is not skipped.
            ymdToCalendar(DisplayTime.todayLocalKey())?.let { start.time = it.time }
            start.add(Calendar.YEAR, -2)
        }
        // Setting both ends to day 1 makes the loop step month by month: 2026-01-31 to 2026-03-05
        // gives January, February and March 2026.
        start.set(Calendar.DAY_OF_MONTH, 1)
        end.set(Calendar.DAY_OF_MONTH, 1)
        val out = mutableListOf<String>()
        val months = start.clone() as Calendar
        // Both ends are inclusive. If start falls after end, the result is empty.
        while (!months.after(end)) {
            out.add(tabNameForMillis(months.timeInMillis))
            months.add(Calendar.MONTH, 1)
        }
        return out
    }

    /**
     * Historical read: month tabs in range + Expenses, newest first, capped.
     */
    fun dataTabsForFetch(meta: Map<String, Int>, from: String?, to: String?): List<String> {
        // With no bounds, every month tab in the metadata is used. Otherwise only months in the
        // range that also exist as tabs are used.
        val months = if (from.isNullOrBlank() && to.isNullOrBlank()) {
            monthTabsInMeta(meta)
        } else {
            tabsForRange(from, to).filter { it in meta }
        }
        val withImports = buildList {
            addAll(months)
            // "Expenses" has sort key 0, so it comes after every month tab. With ten month tabs
            // present, the cap keeps the eight newest and drops Expenses.
            if ("Expenses" in meta) add("Expenses")
        }.distinct().filter { it in meta }.sortedByDescending { tabSortKey(it) }
        return withImports.take(MAX_DATA_TABS_PER_READ)
    }

    /**
     * Only the first 10 characters are read, so "2026-04-15T10:00" works, and the result is local
     * midnight. Calendar is lenient, so "2026-13-01" rolls over to January 2027.
     */
    private fun ymdToCalendar(ymd: String): Calendar? {
        val parts = ymd.take(10).split("-")
        if (parts.size != 3) return null
        val y = parts[0].toIntOrNull() ?: return null
        val m = (parts[1].toIntOrNull() ?: return null) - 1
        val d = parts[2].toIntOrNull() ?: return null
        return Calendar.getInstance().apply {
            set(y, m, d, 0, 0, 0)
            set(Calendar.MILLISECOND, 0)
        }
    }
}
