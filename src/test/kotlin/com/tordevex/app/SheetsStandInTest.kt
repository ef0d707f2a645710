package com.tordevex.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** SheetsApi's and LicenseHelper's own calls against the stand-in server. */
@RunWith(StandInTestRunner::class)
class SheetsStandInTest {

    @Before
    fun setUp() {
        Session.fresh()
    }

    @Test
    fun workspaceRowsAndDriveSearchWorkThroughSheetsApi() {
        Session.signIn("sheets@test.example")
        var token: String? = null
        GoogleAuthHelper.getAccessToken(Session.app) { token = it }
        // The token arrives through a callback, so the test pumps the looper until it is set;
        // every token!! below depends on this wait.
        waitFor(10) { token != null }

        val id = SheetsApi.ensureAppWorkspace(Session.app, token!!)
        assertTrue(SheetsApi.getFolderId(Session.app).isNotBlank())
        val (expense, income) = SheetsApi.fetchCategories(token!!, id)
        assertTrue("Food" in expense && "Salary" in income)

        val rowId = SheetsApi.appendExpense(token!!, id, 250.0, "Food", "UPI", "lunch", "manual", "expense", "", "Asha", "Cafe", "")
        // single() also proves the append created exactly one row.
        val saved = SheetsApi.fetchExpenses(token!!, id, null, null).single()
        assertEquals(rowId, saved.id)
        assertEquals(250.0, saved.amount, 0.0)
        assertEquals("Cafe", saved.payee)
        assertEquals(SheetMonthTabs.tabNameForMillis(System.currentTimeMillis()), saved.sheetTab)

        SheetsApi.updateExpense(token!!, id, rowId, 300.0, "Travel", "Cash", "cab", "expense", "Cab Co", "", null)
        val changed = SheetsApi.fetchExpenses(token!!, id, null, null).single()
        assertEquals(300.0, changed.amount, 0.0)
        assertEquals("Cab Co", changed.payee)
        assertEquals(saved.date, changed.date)

        SheetsApi.deleteExpense(token!!, id, rowId)
        assertTrue(SheetsApi.fetchExpenses(token!!, id, null, null).isEmpty())

        // A title search finds only the workspace sheet, and a title no sheet has gives an empty
        // list.
        assertEquals(listOf(id), SheetsApi.listSpreadsheets(token!!, "Kharch").map { it.id })
        assertTrue(SheetsApi.listSpreadsheets(token!!, "Budget").isEmpty())
    }

    @Test
    fun licenceStandInAnswersUnpaid() {
        Session.signIn("licence@test.example")
        var paid: Boolean? = null
        LicenseHelper.check(Session.app, "licence@test.example", true, object : LicenseHelper.Callback {
            override fun onResult(isPaid: Boolean, plan: String) { paid = isPaid }
            override fun onFailure(error: String) { throw AssertionError(error) }
        })
        waitFor(20) { paid != null }
        assertFalse(paid!!)
        assertFalse(LicenseHelper.isPaidCached(Session.app))
        // An age under a minute shows that this check just stored its result, rather than an older
        // cached one being read.
        assertTrue(LicenseHelper.cacheAgeMs(Session.app) < 60_000)
    }
}
