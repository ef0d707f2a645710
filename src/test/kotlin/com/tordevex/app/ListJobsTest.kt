/*
 * Drives the list screens end to end from Home. Each test seeds rows through Session, launches
 * Home, clicks through to a screen, and polls with waitFor until that screen shows the expected
 * count or text. The transactions test chains a search and three filter-dialog changes on one
 * screen. The lists test compares Home's cached month against all-time lists, and the report test
 * checks totals, category shares and the start date under an Arabic locale. setUp runs before each
 * test, so no test relies on rows saved by another.
 */
package com.tordevex.app

import android.widget.EditText
import android.widget.Spinner
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** Jobs 11, 12 and 13: all transactions, the spent and got lists, the report, reached from Home. */
@RunWith(StandInTestRunner::class)
class ListJobsTest {

    @Before
    fun setUp() {
        Session.fresh()
    }

    @Test
    fun transactionsSearchAndFilterTheirPeriod() {
        Session.ready("tx@test.example")
        Session.save(60.0, "Transport", "Metro")
        Session.save(450.0, "Food", "Pizza Place")
        Session.save(2000.0, "Salary", "Acme", type = "income")
        val home = launchHome()
        home.click(R.id.detailsButton)
        val tx = next(home, TransactionsActivity::class.java)
        assertEquals("This month", tx.text(R.id.titleText))
        // The first load gets the longest wait; all three rows fall in the current month, which
        // the title names.
        waitFor(60) { tx.list().adapter!!.itemCount == 3 }
        tx.findViewById<EditText>(R.id.searchInput).setText("pizza")
        // "pizza" matches only "Pizza Place", so the search ignores case.
        waitFor(5) { tx.list().adapter!!.itemCount == 1 }
        tx.findViewById<EditText>(R.id.searchInput).setText("")
        // Clearing the search restores all three rows at once, with no polling needed.
        assertEquals(3, tx.list().adapter!!.itemCount)

        tx.click(R.id.filterButton)
        // Type position 2 leaves one row, and with two expenses and one income the single result
        // can only be the income.
        topDialog().findViewById<Spinner>(R.id.filterType).setSelection(2)
        topDialog().findViewById<android.view.View>(R.id.applyFilterButton).performClick()
        waitFor(10) { tx.list().adapter!!.itemCount == 1 }
        // The badge shows while any filter is applied.
        assertTrue(tx.shown(R.id.filterBadge))

        tx.click(R.id.filterButton)
        topDialog().findViewById<Spinner>(R.id.filterType).setSelection(0)
        // Amount operator position 1 with 100 keeps 450 and 2000 but drops 60, so it acts as
        // greater-than here.
        topDialog().findViewById<Spinner>(R.id.filterAmountOp).setSelection(1)
        topDialog().findViewById<EditText>(R.id.filterAmountValue).setText("100")
        topDialog().findViewById<android.view.View>(R.id.applyFilterButton).performClick()
        waitFor(10) { tx.list().adapter!!.itemCount == 2 }

        tx.click(R.id.filterButton)
        // Reset clears both the type and amount filters, bringing back every row and hiding the
        // badge.
        topDialog().findViewById<android.view.View>(R.id.resetFilterButton).performClick()
        waitFor(10) { tx.list().adapter!!.itemCount == 3 }
        assertFalse(tx.shown(R.id.filterBadge))
    }

    @Test
    fun spentAndGotListsShowTheirTypeWithTotals() {
        Session.ready("lists@test.example")
        Session.save(120.0, "Food", "Tea Stall")
        Session.save(80.0, "Transport", "Bus")
        // An SMS row with approved "No" and a blank category is counted as an entry but left out
        // of the totals below.
        Session.save(55.0, "", "Unapproved", source = "sms", approved = "No", rawSms = "NACH debit of Rs 55")
        Session.save(3000.0, "Salary", "Client A", type = "income")
        // 40 days of 86,400,000 ms puts this row in an earlier month than the others.
        Session.save(400.0, "Rent", "Last Month", dateMillis = System.currentTimeMillis() - 40L * 86_400_000)
        // Home's ₹200 is 120 + 80: the unapproved 55 and the earlier month's 400 stay out.
        val home = launchHome()
        // Home's month is cached; the all-time list still counts the earlier month's row.
        waitFor(60) { home.text(R.id.spentValue) == "₹200" }
        home.click(R.id.spentCard)
        val spent = next(home, TypeListActivity::class.java)
        // Four entries are 120, 80, 55 and 400, while the ₹600 total is 120 + 80 + 400 without the
        // unapproved row.
        waitFor(60) { spent.text(R.id.countText) == "4 entries · all time" }
        assertEquals("Total ₹600", spent.text(R.id.totalText))
        // Home stays open behind the list, so the same activity can launch the received list next.
        home.click(R.id.receivedCard)
        val got = next(home, TypeListActivity::class.java)
        // One row gives the singular "entry".
        waitFor(60) { got.text(R.id.countText) == "1 entry · all time" }
        assertEquals("Total ₹3,000", got.text(R.id.totalText))
    }

    @Test
    fun reportTotalsChartsAndCategoryShares() {
        Session.ready("report@test.example")
        Session.save(300.0, "Food", "Cafe")
        Session.save(100.0, "Food", "Bakery")
        Session.save(600.0, "Rent", "Landlord")
        Session.save(2000.0, "Salary", "Acme", type = "income")
        val home = launchHome()
        home.click(R.id.navReport)
        val report = next(home, ReportActivity::class.java)
        // ₹1,000 is 300 + 100 + 600, and income is shown separately.
        waitFor(60) { report.text(R.id.expenseTotalText) == "₹1,000" }
        assertEquals("₹2,000", report.text(R.id.incomeTotalText))
        assertEquals(2, report.list(R.id.categoryList).adapter!!.itemCount)
        val rows = (0..1).map { report.row(R.id.categoryList, it) }
        // This local extension reads text from a row view rather than from an activity.
        fun android.view.View.text(id: Int) = findViewById<android.widget.TextView>(id).text.toString()
        // Food's two rows merge: 600 of 1,000 is 60.0% for Rent and 400 is 40.0% for Food, listed
        // largest first.
        assertEquals(listOf("Rent" to "60.0% of total", "Food" to "40.0% of total"),
            rows.map { it.text(R.id.categoryName) to it.text(R.id.categoryMeta) })

        // A device language with its own digits still gives the report its dates.
        val language = Locale.getDefault()
        // The locale is changed only while the report launches, and finally restores it even if
        // the launch throws, so later tests keep the usual locale.
        Locale.setDefault(Locale("ar", "EG"))
        home.click(R.id.navReport)
        val arabic = try {
            next(home, ReportActivity::class.java)
        } finally {
            Locale.setDefault(language)
        }
        // \d matches only ASCII digits in Java regexes, so this proves the start date, the 1st of
        // the month, is written with Western digits.
        assertTrue(arabic.text(R.id.fromDateButton).matches(Regex("01/\\d\\d/\\d{4}")))
        waitFor(60) { arabic.text(R.id.expenseTotalText) == "₹1,000" }
    }
}
