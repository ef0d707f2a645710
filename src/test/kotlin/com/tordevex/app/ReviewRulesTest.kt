/*
 * Checks the review queue's rules, how bank SMS are sorted, and the sign-in result against
 * ReviewQueue, SmsMoneyHandler and GoogleAuthHelper directly, with no activity involved. The tests
 * build Expense rows or raw SMS bodies, pass them to these objects with the Robolectric
 * application, and assert on the returned lists, counts and flags. Skipped SMS are stored per
 * application and keyed to the local day on which they arrived.
 */
package com.tordevex.app

import android.accounts.AccountManager
import android.content.Intent
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The review queue's rules, how bank SMS are sorted, and the sign-in stand-in's result. */
@RunWith(RobolectricTestRunner::class)
class ReviewRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Only id, approval, source and date vary; every row is a 100 expense. The 2099 default date
     * lies after any tracking start.
     */
    private fun row(id: String, approved: String, source: String = "sms", date: String = "2099-01-01T10:00:00.000Z") =
        Expense(id, date, 100.0, "", "UPI", "", source, "", "", "expense", "Shop", "", "December 2026", approved)

    @Test
    fun pendingMeansSmsRowNotApprovedSinceTrackingStartedAndHiddenFromTotals() {
        // Tracking starts now, so the 2001 row falls before it and is not pending.
        SmsTracking.ensureStarted(app)
        val waiting = row("a", "No")
        val legacy = row("b", "")
        val approved = row("c", "Yes")
        val manual = row("d", "No", source = "manual")
        val beforeTracking = row("e", "No", date = "2001-01-01T10:00:00.000Z")
        val all = listOf(waiting, legacy, approved, manual, beforeTracking)
        // Pending needs all three conditions: source sms, approval "No" or blank, and a date after
        // tracking started. That leaves the waiting and legacy rows.
        assertEquals(listOf(waiting, legacy), ReviewQueue.pendingOnSheet(app, all))
        // Visibility ignores source and date: every "No" row is hidden, while blank and "Yes" rows
        // are shown.
        assertEquals(listOf(legacy, approved), ReviewQueue.visibleInApp(all))
        // A manual row marked "No" counts as flagged but never needs approval, because it is not
        // an SMS row.
        assertTrue(ReviewQueue.flaggedUnapproved(manual) && !ReviewQueue.needsApproval(app, manual))
        ReviewQueue.addSkipped(app, "VM-BANK", "debited, amount unclear", "Could not read amount", System.currentTimeMillis())
        // 3 is the two pending sheet rows plus the one skipped SMS just added.
        assertEquals(3, ReviewQueue.pendingCount(app, all))
        // A NACH mandate debit arrives unapproved, while a plain account debit arrives approved.
        assertEquals("No", ReviewQueue.approvedForSms("NACH debit of Rs 1200 towards LIC, UMRN 123", "expense", ""))
        assertEquals("Yes", ReviewQueue.approvedForSms("Rs 250 debited from a/c XX12 to Chai Point", "expense", ""))
    }

    @Test
    fun skippedSmsAreKeptOnceAndListedByLocalDay() {
        // 23:50 local on 31 March; adding 20 minutes moves the third entry to 00:10 on 1 April.
        val day = Calendar.getInstance().apply { set(2026, Calendar.MARCH, 31, 23, 50, 0) }.timeInMillis
        ReviewQueue.addSkipped(app, "AX-HDFC", "same body", "Could not read amount", day)
        // Adding the same sender, body and time twice stores only one entry.
        ReviewQueue.addSkipped(app, "AX-HDFC", "same body", "Could not read amount", day)
        ReviewQueue.addSkipped(app, "AX-HDFC", "next day", "Could not read amount", day + 20 * 60_000)
        // The March range includes its end day and excludes the entry just after midnight.
        assertEquals(listOf("same body"), ReviewQueue.skippedInRange(app, "2026-03-01", "2026-03-31").map { it.body })
        // Null bounds leave the range open, and the newest entry comes first.
        assertEquals(listOf("next day", "same body"), ReviewQueue.skippedInRange(app, null, null).map { it.body })
        // single() makes the test fail unless exactly one entry falls from 1 April onward.
        ReviewQueue.dismissSkipped(app, ReviewQueue.skippedInRange(app, "2026-04-01", null).single().id)
        assertEquals(1, ReviewQueue.skippedInRange(app, null, null).size)
        ReviewQueue.clearSkipped(app)
        assertTrue(ReviewQueue.skippedInRange(app, null, null).isEmpty())
    }

    @Test
    fun otpGoesNowhereAndABankSmsWithoutAmountWaitsForReview() {
        val now = System.currentTimeMillis()
        // A message that reads as an OTP returns false and is not queued for review.
        assertFalse(SmsMoneyHandler.process(app, "483920 is your OTP for txn of Rs 500 at Amazon. Do not share.", "VM-HDFCBK", now) {})
        assertTrue(ReviewQueue.skippedInRange(app, null, null).isEmpty())
        // A debit with no readable amount also returns false, but it is queued with its sender and
        // a reason.
        assertFalse(SmsMoneyHandler.process(app, "Your A/c XX1234 has been debited. UPI Ref 412345678901", "VM-HDFCBK", now) {})
        val skipped = ReviewQueue.skippedInRange(app, null, null).single()
        assertEquals("VM-HDFCBK", skipped.sender)
        assertEquals("Could not read amount", skipped.reason)
        // Approving it from the queue cannot parse it either: the user has to edit it.
        assertEquals(null, SmsMoneyHandler.parseForApprove(app, skipped.body, skipped.sender))
    }

    @Test
    fun signInStandInResultSignsInAndSignOutForgets() {
        GoogleAuthHelper.signInIntent(app)
        // A null result fails and leaves the user signed out.
        assertTrue(GoogleAuthHelper.handleSignInResult(app, null).isFailure)
        assertFalse(GoogleAuthHelper.isSignedIn(app))
        // The chosen account arrives under AccountManager.KEY_ACCOUNT_NAME, the key the helper
        // reads the email from.
        val picked = Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "meera@test.example")
        assertEquals("meera@test.example", GoogleAuthHelper.handleSignInResult(app, picked).getOrThrow().email)
        assertTrue(GoogleAuthHelper.isSignedIn(app))
        assertEquals("meera@test.example", GoogleAuthHelper.signedInEmail(app))
        var done = false
        // Sign-out reports completion through a callback, so the test waits for it before checking
        // the state.
        GoogleAuthHelper.signOut(app) { done = true }
        waitFor(5) { done }
        assertFalse(GoogleAuthHelper.isSignedIn(app))
        assertEquals("", GoogleAuthHelper.signedInEmail(app))
    }
}
