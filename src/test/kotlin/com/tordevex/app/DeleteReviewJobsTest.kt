/*
 * Drives Home's detail sheet, its select mode and the review screen through their views, then
 * checks the rows Session reports for the sheet. Each test starts from Session.fresh(), signs in
 * with a ready sheet and seeds rows with Session.save. Results arrive asynchronously, so each
 * check polls with waitFor. The review test mixes sheet rows marked Approved "No" with skipped SMS
 * kept by ReviewQueue, so the badge and the summary count both.
 */
package com.tordevex.app

import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** Jobs 9 and 14: deleting entries and the review queue, reached from Home. */
@RunWith(StandInTestRunner::class)
class DeleteReviewJobsTest {

    @Before
    fun setUp() {
        Session.fresh()
    }

    @Test
    fun deleteOneFromTheDetailSheetAndManyInSelectMode() {
        Session.ready("deleter@test.example")
        val one = Session.save(10.0, "Food", "One")
        Session.save(20.0, "Food", "Two")
        Session.save(30.0, "Food", "Three")
        // homeAt gives the Home activity and the list position of the row `one`.
        val (home, at) = homeAt(one)
        home.row(R.id.transactionList, at).performClick()
        topDialog().findViewById<android.view.View>(R.id.detailDeleteButton).performClick()
        // Deleting asks for confirmation in a sheet titled "Delete entry?" before sheetAction
        // confirms it.
        assertEquals("Delete entry?", topDialog().findViewById<android.widget.TextView>(R.id.sheetTitle).text)
        sheetAction("Delete")
        waitFor(60) { home.list().adapter!!.itemCount == 2 }
        // The payees are sorted, so row order on the sheet does not matter.
        assertEquals(listOf("Three", "Two"), Session.rows().map { it.payee }.sorted())

        // A long press opens the action sheet, and Select there shows the selection bar;
        // select-all then counts the two remaining rows.
        home.row(R.id.transactionList, 0).performLongClick()
        topDialog().findViewById<android.view.View>(R.id.actionSelect).performClick()
        assertTrue(home.shown(R.id.selectionBar))
        home.click(R.id.selectionSelectAllButton)
        assertEquals("2 selected", home.text(R.id.selectionCountText))
        home.click(R.id.selectionDeleteButton)
        sheetAction("Delete")
        waitFor(60) { home.list().adapter!!.itemCount == 0 && !home.shown(R.id.selectionBar) }
        assertTrue(Session.rows().isEmpty())
    }

    @Test
    fun reviewApprovesAndRejectsPendingEntriesAndSkippedSms() {
        Session.ready("review@test.example")
        val keep = Session.save(210.0, "", "Gym Autopay", source = "sms", approved = "No", rawSms = "NACH debit of Rs 210, UMRN 1")
        val drop = Session.save(99.0, "", "Unknown Shop", source = "sms", approved = "No", rawSms = "NACH debit of Rs 99, UMRN 2")
        val now = System.currentTimeMillis()
        // The two skipped SMS have different senders and bodies, so addSkipped keeps both; the
        // second is 1000 ms older and sorts after the first.
        ReviewQueue.addSkipped(Session.app, "VM-HDFCBK", "Rs 450 paid to Pizza Hut on 17-12-26. UPI Ref 123456789012", "Could not tell spent vs received", now)
        ReviewQueue.addSkipped(Session.app, "VM-ICICIB", "Your a/c is debited, see app for details", "Could not read amount", now - 1000)
        val home = launchHome()
        // The badge reads 4: two unapproved SMS rows plus two skipped SMS, as pendingCount adds
        // them.
        waitFor(60) { home.text(R.id.approvalBadge) == "4" }
        home.click(R.id.approvalButton)
        val review = next(home, ReviewActivity::class.java)
        waitFor(60) { review.text(R.id.summaryText) == "2 need approval · 2 skipped SMS" }

        // Finds a row by its title for sheet rows, or by skippedBody for skipped SMS; first throws
        // if no row matches.
        fun rowWith(text: String): android.view.View {
            val list = review.list(R.id.reviewList)
            return (0 until list.adapter!!.itemCount).map { review.row(R.id.reviewList, it) }
                .first { row -> listOf(R.id.titleText, R.id.skippedBody).any { row.findViewById<android.widget.TextView>(it)?.text?.toString() == text } }
        }
        rowWith("Gym Autopay").findViewById<android.view.View>(R.id.approveButton).performClick()
        waitFor(60) { Session.rows().single { it.id == keep }.approved == "Yes" }
        // The approved row had a blank category and is stored as "Other".
        assertEquals("Other", Session.rows().single { it.id == keep }.category)

        rowWith("Unknown Shop").findViewById<android.view.View>(R.id.deleteButton).performClick()
        sheetAction("Reject & delete")
        waitFor(60) { Session.rows().none { it.id == drop } }

        // Approving a skipped SMS writes a new row parsed from its body. Afterwards only one
        // skipped SMS is left to review.
        rowWith("Rs 450 paid to Pizza Hut on 17-12-26. UPI Ref 123456789012").findViewById<android.view.View>(R.id.approveButton).performClick()
        waitFor(60) { Session.rows().any { it.payee == "Pizza Hut" && it.amount == 450.0 } }
        waitFor(60) { review.text(R.id.summaryText) == "1 skipped SMS" }

        // Editing opens the add form with the SMS body as the comment, and the row stays in the
        // list until it is dismissed.
        rowWith("Your a/c is debited, see app for details").findViewById<android.view.View>(R.id.editButton).performClick()
        val edit = next(review, AddExpenseActivity::class.java)
        assertEquals("Your a/c is debited, see app for details", edit.findViewById<EditText>(R.id.commentInput).text.toString())
        rowWith("Your a/c is debited, see app for details").findViewById<android.view.View>(R.id.dismissButton).performClick()
        sheetAction("Reject")
        waitFor(10) { review.text(R.id.summaryText) == "All caught up — nothing needs review" }
    }
}
