/*
 * Follows a user from first launch through sign-in, payment, sheet linking, saving the profile and
 * reading the Home dashboard. Each test starts from Session.fresh(), whose server records each
 * sign-in report the app sends. The tests drive ProfileActivity and Home through their views and
 * answer started activities through Robolectric shadows. Licence checks, sign-in reports, sheet
 * work and dashboard loads finish asynchronously, so checks poll with waitFor on the licence
 * cache, prefs, toasts or DashboardCache. The dashboard test reads NetworkHelper's in-flight flag
 * by reflection, so that each period's load finishes before the next tab is tapped.
 */
package com.tordevex.app

import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

/** Jobs 1 to 6: start, sign-in, pay, link a sheet, save the profile, the Home dashboard. */
@RunWith(StandInTestRunner::class)
class HomeProfileTest {
    /**
     * The server from Session.fresh(), checked for the sign-in report afterSignIn sends.
     */
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = Session.fresh()
    }

    @Test
    fun startShowsSetupCardToProfileWhenNobodyIsSignedIn() {
        // The launcher intent resolves to MainActivity. With no one signed in, Home shows the
        // setup card without a pay button, and its settings button opens ProfileActivity.
        val launcher = Session.app.packageManager.getLaunchIntentForPackage(Session.app.packageName)!!
        assertEquals(MainActivity::class.java.name, launcher.component!!.className)
        val home = launchHome()
        assertTrue(home.shown(R.id.setupCard))
        assertEquals("Set up Kharch Log", home.text(R.id.setupTitleText))
        assertFalse(home.shown(R.id.setupPayButton))
        home.click(R.id.setupSettingsButton)
        assertEquals(ProfileActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun signInReportsToTrackerChecksLicenceOffersPayAndSignsOut() {
        // setup() takes the activity through create, start and resume, so onCreate's account text
        // is in place.
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        assertEquals("Not signed in", profile.text(R.id.googleAccountText))
        profile.click(R.id.googleSignInButton)
        waitFor(10) { shadowOf(profile).peekNextStartedActivityForResult() != null }
        val picker = shadowOf(profile).nextStartedActivityForResult
        // Answers the started activity as an account chooser would, with the account name and type
        // extras.
        shadowOf(profile).receiveResult(
            picker.intent, Activity.RESULT_OK,
            Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "asha@test.example").putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"),
        )
        // A fresh licence cache shows the check has finished, and this account is unpaid.
        waitFor(30) { LicenseHelper.isCacheFresh(Session.app) }
        assertFalse(LicenseHelper.isPaidCached(Session.app))
        waitFor(10) { server.signIns.any { "asha@test.example" in it && "\"signIn\"" in it } }
        assertTrue(profile.text(R.id.googleAccountText).contains("asha@test.example"))

        // A signed-in but unpaid user sees the unlock title and the pay button on Home.
        val home = launchHome()
        assertEquals("Unlock Kharch Log", home.text(R.id.setupTitleText))
        assertTrue(home.shown(R.id.setupPayButton))

        profile.click(R.id.googleSignOutButton)
        waitFor(10) { !GoogleAuthHelper.isSignedIn(Session.app) }
        assertEquals("Not signed in", profile.text(R.id.googleAccountText))
        // Signing out leaves the licence cache no longer fresh.
        assertFalse(LicenseHelper.isCacheFresh(Session.app))
    }

    @Test
    fun payOpensThePayPageForTheSignedInEmail() {
        Session.signIn("ravi@test.example")
        val home = launchHome()
        home.click(R.id.setupPayButton)
        val pay = shadowOf(Session.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, pay.action)
        // The email is query-encoded in the pay link, so "@" becomes "%40".
        assertEquals("https://shop.example/pay/?email=ravi%40test.example", pay.dataString)

        // Pulling down asks the licence server again; it answers unpaid, so the card stays.
        val swipe = home.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe)
            as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The refresh listener is private inside SwipeRefreshLayout, so the test reads it by
        // reflection and calls it without a gesture. Idling the main looper then runs Home's
        // posted updates before the asserts.
        waitFor(30) { LicenseHelper.isCacheFresh(Session.app) }
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("Unlock Kharch Log", home.text(R.id.setupTitleText))
        assertTrue(home.shown(R.id.setupPayButton))
    }

    @Test
    fun pickerCreatesPicksAndLinksSheetsWithTabsAndConfigPrepared() {
        Session.signIn("linker@test.example")
        Session.pay()
        // Paid with no sheet, so ProfileActivity's onCreate opens the picker by itself.
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        // Paid and no sheet yet: the picker opens, and creating a new sheet links it.
        waitFor(10) { topDialog().findViewById<View>(R.id.createNewSheetButton) != null }
        topDialog().findViewById<View>(R.id.createNewSheetButton).performClick()
        waitFor(120) { NetworkHelper.isReady(Session.app) && profile.toast() == "Sheet linked" }
        val created = NetworkHelper.getSpreadsheetId(Session.app)
        val month = SheetMonthTabs.tabNameForMillis(System.currentTimeMillis())
        // A newly created sheet has exactly the current month's tab, followed by Config.
        assertEquals(listOf(month, "Config"), Session.tabs(created))

        // Another spreadsheet in Drive, found by search and picked from the list.
        val other = Session.driveSpreadsheet("Budget 2026")
        profile.click(R.id.accountBar)
        topDialog().findViewById<EditText>(R.id.sheetSearchInput).setText("Budget")
        waitFor(30) { (topDialog().findViewById<RecyclerView>(R.id.sheetPickerList).adapter?.itemCount ?: 0) == 1 }
        val list = topDialog().findViewById<RecyclerView>(R.id.sheetPickerList)
        // Measuring and laying out the list makes the RecyclerView create view holders; without
        // that, findViewHolderForAdapterPosition returns null.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 1000)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitFor(120) { NetworkHelper.getSpreadsheetId(Session.app) == other && profile.toast() == "Sheet linked" }
        assertTrue(Session.tabs(other).containsAll(listOf(month, "Config")))
        // After linking, the picked sheet's income list reads Salary, Personal, Others.
        assertEquals(listOf("Salary", "Personal", "Others"), SheetsApi.fetchCategories(Session.token(), other).second)

        // Paste the first sheet's link.
        profile.click(R.id.accountBar)
        // The URL built by spreadsheetUrl is parsed back to the first sheet's id when linked.
        topDialog().findViewById<EditText>(R.id.sheetUrlInput).setText(SheetsApi.spreadsheetUrl(created))
        topDialog().findViewById<View>(R.id.linkUrlButton).performClick()
        waitFor(120) { NetworkHelper.getSpreadsheetId(Session.app) == created }

        // Linking with an expired token offers the reconnect instead of a link error.
        profile.click(R.id.accountBar)
        waitFor(30) { (topDialog().findViewById<RecyclerView>(R.id.sheetPickerList).adapter?.itemCount ?: 0) == 2 }
        Session.expireToken()
        topDialog().findViewById<EditText>(R.id.sheetUrlInput).setText(SheetsApi.spreadsheetUrl(other))
        topDialog().findViewById<View>(R.id.linkUrlButton).performClick()
        // With the token expired, linking starts the consent activity for a result, and the linked
        // id stays the earlier sheet.
        waitFor(60) { shadowOf(profile).peekNextStartedActivityForResult() != null }
        assertEquals(created, NetworkHelper.getSpreadsheetId(Session.app))
    }

    @Test
    fun savedProfileReachesConfigOnTheSheet() {
        val sheet = Session.ready("profile@test.example")
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        profile.findViewById<EditText>(R.id.nameInput).setText("Asha")
        profile.findViewById<EditText>(R.id.salaryNameInput).setText("Acme Corp")
        profile.findViewById<EditText>(R.id.upiIdInput).setText("asha@upi")
        profile.click(R.id.saveButton)
        waitFor(60) { profile.toast() == "Saved" }
        // The name is checked on the phone, while the salary keyword and UPI id are read back from
        // the sheet's Config.
        assertEquals("Asha", NetworkHelper.getPersonName(Session.app))
        assertEquals("Acme Corp", SheetsApi.getSalarySource(Session.token(), sheet))
        assertEquals("asha@upi", SheetsApi.getUpiId(Session.token(), sheet))
    }

    @Test
    fun homeShowsTotalsChartRecentRowsSearchAndReviewBadgeForEachPeriod() {
        Session.ready("home@test.example")
        NetworkHelper.setPersonName(Session.app, "Asha")
        Session.save(250.0, "Food", "Chai Point")
        Session.save(5000.0, "Salary", "Acme Corp", type = "income")
        // This NACH row is marked "No", so it stays out of every total but counts once in the
        // review badge.
        Session.save(120.0, "", "Autopay Gym", source = "sms", approved = "No", rawSms = "NACH debit of Rs 120")
        val jan1 = Calendar.getInstance().apply { set(Calendar.DAY_OF_YEAR, 1); set(Calendar.HOUR_OF_DAY, 12) }
        // Jan 1 at noon counts only in periods that reach back to it; the 999 row from 400 days
        // ago is outside all three periods.
        Session.save(80.0, "Transport", "Metro", dateMillis = jan1.timeInMillis)
        Session.save(999.0, "Shopping", "Old Store", dateMillis = System.currentTimeMillis() - 400L * 86_400_000)

        val home = launchHome()
        assertFalse(home.shown(R.id.setupCard))
        assertEquals("Hi, Asha", home.text(R.id.greetingText))
        val today = Calendar.getInstance()
        // Each load, Home's first one included, ends before the next tab is tapped: while one runs,
        // Home refuses another.
        val inFlight = NetworkHelper::class.java.getDeclaredField("dashFetchInFlight").apply { isAccessible = true }
        // A period has loaded when no dashboard fetch is running and DashboardCache holds an entry
        // from its first day to today.
        fun loaded(from: Calendar) = !inFlight.getBoolean(null) &&
            DashboardCache.get(from = DisplayTime.dayKeyFromMillis(from.timeInMillis), to = DisplayTime.todayLocalKey()) != null
        waitFor(60) { loaded(Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1) }) }
        for ((tab, from) in listOf(
            R.id.periodWeek to Calendar.getInstance().apply {
                val dow = get(Calendar.DAY_OF_WEEK)
                // Steps back to Monday: Sunday goes back 6 days and any other day goes back dow −
                // 2; for example, Wednesday (4) goes back 2 days.
                add(Calendar.DAY_OF_MONTH, -(if (dow == Calendar.SUNDAY) 6 else dow - 2))
            },
            R.id.periodMonth to Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1) },
            R.id.periodYear to Calendar.getInstance().apply { set(Calendar.DAY_OF_YEAR, 1) },
        )) {
            home.click(tab)
            // Jan 1 counts when it is on or after the period's first day at midnight and not after
            // now.
            val withMetro = !jan1.before(from.apply { set(Calendar.HOUR_OF_DAY, 0) }) && !jan1.after(today)
            // In the year period spent is 250 + 80 = 330, so net reads "+₹4,670"; when Jan 1 is
            // outside the period it is 250 and "+₹4,750".
            val spent = 250 + (if (withMetro) 80 else 0)
            waitFor(60) { loaded(from) && home.text(R.id.spentValue) == "₹$spent" }
            assertEquals("₹5,000", home.text(R.id.receivedValue))
            assertEquals("+₹${"%,d".format(5000 - spent)}", home.text(R.id.netValue))
            assertEquals("₹${"%,d".format(5000 - spent)} left", home.text(R.id.balanceValue))
            assertEquals("Today you spent ₹250", home.text(R.id.todaySpentSummary))
            // The badge counts only the NACH row, as no skipped SMS were added.
            assertEquals("1", home.text(R.id.approvalBadge))
            val legend = home.findViewById<android.widget.LinearLayout>(R.id.legendGrid)
            // One legend entry per spent category: Food, plus Transport when the Jan 1 row is in
            // the period.
            assertEquals(if (withMetro) 2 else 1, legend.childCount)
            // The list holds the food, salary and NACH rows, plus the Jan 1 row when it is in the
            // period.
            assertEquals(if (withMetro) 4 else 3, home.findViewById<RecyclerView>(R.id.transactionList).adapter!!.itemCount)
        }
        // The search "chai" leaves one row and shows the active-filters text.
        home.findViewById<EditText>(R.id.searchInput).setText("chai")
        assertEquals(1, home.findViewById<RecyclerView>(R.id.transactionList).adapter!!.itemCount)
        assertTrue(home.shown(R.id.activeFiltersText))

        // An expired token fails the load as a sign-in matter and is dropped, so the next load works.
        fun refresh(): String? {
            // Stays null until a callback arrives; an empty string marks success and any other
            // value is the error message.
            var outcome: String? = null
            NetworkHelper.fetchDashboard(Session.app, force = true, callback = object : NetworkHelper.DashboardCallback {
                override fun onSuccess(data: NetworkHelper.DashboardBundle) { outcome = "" }
                override fun onFailure(error: String) { outcome = error }
            })
            waitFor(60) { outcome != null }
            return outcome
        }
        Session.expireToken()
        assertEquals("Google sign-in expired — open Settings and sign in again", refresh())
        // The same call made right after the failure succeeds.
        assertEquals("", refresh())
    }
}
