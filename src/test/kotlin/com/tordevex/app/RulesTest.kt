/*
 * Checks the pure rules the screens depend on: which month tabs a date range needs, which fetched
 * ranges the expense cache covers, local-day range tests on the different date forms a sheet may
 * hold, payment-mode guessing and the voice phrase parser. Each test calls the helper objects
 * directly with fixed inputs and compares their outputs, so no activity or network is involved.
 */
package com.tordevex.app

import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules the jobs rest on: month tabs, local day ranges, payment modes, the voice parser. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun monthTabsCoverEveryMonthTheRangeTouches() {
        // A range from 15 March to 2 May touches three months, partial ones included, listed in
        // calendar order.
        assertEquals(listOf("March 2026", "April 2026", "May 2026"), SheetMonthTabs.tabsForRange("2026-03-15", "2026-05-02"))
        val meta = mapOf("May 2026" to 1, "March 2026" to 2, "Config" to 3, "January 2026" to 4)
        // Only month tabs that exist in the metadata and fall in the range survive, so Config and
        // January drop out. They keep the map's order, May before March.
        assertEquals(listOf("May 2026", "March 2026"), SheetMonthTabs.dataTabsForFetch(meta, "2026-03-01", "2026-05-31"))
        // The tab name is wrapped in single quotes, with its own apostrophe doubled.
        assertEquals("'Bob''s tab'!A2:M", SheetMonthTabs.range("Bob's tab", "A2:M"))
        // No start: two years back up to the end's month, this one included at any hour.
        val upToToday = SheetMonthTabs.tabsForRange(null, DisplayTime.todayLocalKey())
        // 25 is 24 earlier months plus the current one.
        assertEquals(25, upToToday.size)
        assertEquals(SheetMonthTabs.tabNameForMillis(System.currentTimeMillis()), upToToday.last())
    }

    @Test
    fun expenseCacheCoversOnlyTheRangesItFetched() {
        ExpenseCache.clear()
        ExpenseCache.put(emptyList(), "2026-01-01", "2026-01-31", true)
        // Overlapping ranges join into 1 January to 10 February, so a query that spans both
        // fetches counts as covered.
        ExpenseCache.put(emptyList(), "2026-01-20", "2026-02-10", true)
        assertTrue(ExpenseCache.covers("2026-01-05", "2026-02-05"))
        ExpenseCache.put(emptyList(), "2026-04-01", "2026-04-30", true)
        // March lies in the gap between 10 February and 1 April and was never fetched.
        assertFalse(ExpenseCache.covers("2026-03-01", "2026-03-31"))
        assertTrue(ExpenseCache.covers("2026-04-10", "2026-04-20"))
    }

    @Test
    fun localDayRangesAreInclusiveAndReadSheetForms() {
        // 23:30 local must still key to the 10th, so the day comes from local time rather than
        // UTC.
        val cal = Calendar.getInstance().apply { set(2026, Calendar.APRIL, 10, 23, 30, 0) }
        val day = DisplayTime.dayKeyFromMillis(cal.timeInMillis)
        assertEquals("2026-04-10", day)
        // A 12-hour time with PM parses, and a one-day range includes both ends.
        assertTrue(DisplayTime.isWithinLocalRange("2026-04-10 11:30 PM", "2026-04-10", "2026-04-10"))
        // Ten past midnight on the 11th lies outside a range that ends on the 10th.
        assertFalse(DisplayTime.isWithinLocalRange("2026-04-11 00:10:00", "2026-04-01", "2026-04-10"))
        // A Sheets serial number: 45000 is 2023-03-15.
        assertTrue(DisplayTime.isWithinLocalRange("45000.5", "2023-03-15", "2023-03-15"))
    }

    @Test
    fun paymentModeGuessPrefersAppsOverCardsOverRails() {
        // The message names both UPI and PhonePe, and the app wins.
        assertEquals("PhonePe", PaymentModes.guess("rs 200 sent via upi using phonepe"))
        assertEquals("Credit Card", PaymentModes.guess("spent rs 499 on your credit card xx12"))
        assertEquals("UPI", PaymentModes.guess("a/c xx12 debited by upi ref 412345678901"))
        assertEquals("Cash", PaymentModes.guess("paid in cash"))
        // "cashback" does not count as Cash, so with no mode found the guess falls back to Other.
        assertEquals("Other", PaymentModes.guess("rs 120 credited, cashback"))
        // An unknown name maps to Other's index rather than to a missing one.
        assertEquals(PaymentModes.ALL.indexOf("Other"), PaymentModes.indexOf("barter"))
        // Matching a name to its index ignores case.
        assertEquals(PaymentModes.ALL.indexOf("Google Pay"), PaymentModes.indexOf("google pay"))
    }

    @Test
    fun voicePhraseFillsAmountCategoryAndPayment() {
        // "spent" sets expense, "food" sets Food, and "by upi" sets the payment mode.
        val draft = VoiceExpenseParser.parseFreeform("spent 250 on food by upi")
        assertEquals(250.0, draft.amount!!, 0.0)
        assertEquals("expense", draft.type)
        assertEquals("Food", draft.category)
        assertEquals("UPI", draft.paymentMode)
        // "received" sets income, and "in cash" sets Cash.
        val income = VoiceExpenseParser.parseFreeform("received 1200 from Ravi in cash")
        assertEquals("income", income.type)
        assertEquals("Cash", income.paymentMode)
        // Without a number the draft has no amount and is not ready.
        assertFalse(VoiceExpenseParser.parseFreeform("spent on tea").isReady())
    }
}
