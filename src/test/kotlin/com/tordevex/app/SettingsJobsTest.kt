/*
 * Covers the assistant's add-expense app function and the Settings rows for sync, update check,
 * long-press choice and contact support. Each test prepares state through Session, opens
 * SettingsActivity, clicks a row, and checks the toast, the dialog, the started intent or the
 * stored values. The update test serves version.json and an APK from a temporary folder named by a
 * system property. It runs two checks in order, the second only after the first check's busy state
 * clears.
 */
package com.tordevex.app

import android.content.Intent
import androidx.appfunctions.ExecuteAppFunctionResponse
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Jobs 17 to 20 and 22: the assistant's app function and the Settings rows. */
@RunWith(StandInTestRunner::class)
class SettingsJobsTest {

    @Before
    fun setUp() {
        Session.fresh()
    }

    /**
     * setup() moves the activity through create, start and resume, so its rows are ready to click.
     */
    private fun settings() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    @Test
    fun appFunctionSavesARowAndRefusesAZeroAmount() {
        Session.ready("agent@test.example")
        // Casting to Success makes an error response fail the test at once.
        fun addExpense(amount: Double) =
            (callAddExpense(amount, "Food", "Tea", "gpay") as ExecuteAppFunctionResponse.Success).returnValue
        val saved = addExpense(40.0)
        assertEquals(true, saved.getBooleanOrNull("success"))
        val row = Session.rows().single { it.id == saved.getStringOrNull("id") }
        // "gpay" is stored as Google Pay, and the row is marked as coming from the assistant.
        assertEquals(listOf("Food", "Google Pay", "Tea", "assistant", "expense"),
            listOf(row.category, row.paymentMode, row.comment, row.source, row.type))

        // A zero amount still returns Success, but with success false, an empty id and a reason.
        val refused = addExpense(0.0)
        assertEquals(false, refused.getBooleanOrNull("success"))
        assertEquals("", refused.getStringOrNull("id"))
        assertEquals("amount must be greater than 0", refused.getStringOrNull("message"))
    }

    @Test
    fun syncFindsTheWorkspaceAgain() {
        val sheet = Session.ready("sync@test.example")
        // A phone that lost the link: Sync finds the sheet in Drive and prepares it.
        NetworkHelper.prefs(Session.app).edit().remove(NetworkHelper.KEY_SPREADSHEET_ID).commit()
        val settings = settings()
        settings.click(R.id.syncRow)
        waitFor(120) { settings.toast() == "Synced" }
        // Sync restores the same id that ready() created.
        assertEquals(sheet, NetworkHelper.getSpreadsheetId(Session.app))
    }

    @Test
    fun updateCheckOffersANewerVersionRefusesAForeignApkAndSaysLatest() {
        Session.signIn("update@test.example")
        Session.pay()
        val updates = Files.createTempDirectory("updates").toFile()
        System.setProperty("standin.updates", updates.path)
        File(updates, "version.json").writeText("""{"versionCode":185,"versionName":"3.2.85","apkUrl":"https://downloads.example/TordeVex.apk"}""")
        // These 120,000 generated bytes are not an APK signed like the app, so installing ends in
        // a signature mismatch.
        File(updates, "TordeVex.apk").writeBytes(ByteArray(120_000) { it.toByte() })
        // Allowing unknown-source installs lets the install path run through to the download and
        // its check.
        shadowOf(Session.app.packageManager).setCanRequestPackageInstalls(true)
        val settings = settings()
        settings.click(R.id.checkUpdateRow)
        // versionCode 185 is offered as a newer version.
        waitFor(30) { dialogText(R.id.updateTitle) == "Update available · v3.2.85" }
        topDialog().findViewById<android.view.View>(R.id.updateInstall).performClick()
        waitFor(60) { settings.toast() == "Download failed: APK signature mismatch" }

        // With versionCode 184 and no APK link, the next check reports the app as already up to
        // date.
        File(updates, "version.json").writeText("""{"versionCode":184,"versionName":"3.2.84"}""")
        // The second click must wait until the row is no longer busy from the first check.
        waitFor(10) { !ThemeFx.isButtonBusy(settings.findViewById(R.id.checkUpdateRow)) }
        settings.click(R.id.checkUpdateRow)
        waitFor(30) { settings.toast() == "You’re on the latest version" }
    }

    @Test
    fun longPressPreferenceDecidesWhatHoldingAnEntryDoes() {
        Session.ready("press@test.example")
        val id = Session.save(15.0, "Food", "Hold Me")
        // Each pair sets one long-press choice in Settings and then checks what holding the row on
        // Home does.
        for ((choice, check) in listOf<Pair<Int, (android.app.Activity) -> Unit>>(
            R.id.actionDelete to { _ -> assertEquals("Delete entry?", dialogText(R.id.sheetTitle)) },
            R.id.actionSelect to { home -> assertTrue(home.shown(R.id.selectionBar)) },
            R.id.actionEdit to { home ->
                assertEquals(id, shadowOf(home).nextStartedActivity.getStringExtra("id"))
            },
        )) {
            val settings = settings()
            settings.click(R.id.longPressRow)
            topDialog().findViewById<android.view.View>(choice).performClick()
            // homeAt gives Home and the position of the saved row in its list.
            val (home, at) = homeAt(id)
            home.row(R.id.transactionList, at).performLongClick()
            check(home)
        }
        // The last choice applied, Edit, is the one left stored.
        assertEquals(ExpenseListActions.LongPressAction.EDIT, ExpenseListActions.longPressAction(Session.app))
    }

    @Test
    fun contactSupportOpensMailToTheSupportAddress() {
        Session.signIn("support@test.example")
        Session.pay()
        val settings = settings()
        settings.click(R.id.contactSupportRow)
        val mail = shadowOf(settings).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // The subject is URL-encoded, with %20 for each space.
        assertTrue(mail.dataString!!.startsWith("mailto:support@kharchlog.example?subject=Kharch%20Log%20support"))
        // The debug logs row stays hidden for this signed-in, paid user.
        assertFalse(settings.shown(R.id.debugLogsRow))
    }
}
