/*
 * Covers adding an entry from Home, editing one from the detail sheet, and the detail sheet's
 * share and invoice actions. The tests check the rows and category lists Session reads back from
 * the sheet, and the files the app writes. Each test starts from Session.fresh() with a signed-in
 * user and a ready sheet. Saves and list loads finish asynchronously, so each check polls with
 * waitFor.
 */
package com.tordevex.app

import android.content.Intent
import android.graphics.Color
import android.os.Environment
import android.widget.EditText
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 7, 8 and 10: add, edit and the detail sheet, reached from Home as a user reaches them. */
@RunWith(StandInTestRunner::class)
class EntryJobsTest {

    @Before
    fun setUp() {
        Session.fresh()
    }

    @Test
    fun addPutsTheRowOnTheMonthTabUsesANewCategoryAndRefusesNoAmount() {
        // Session.ready returns the linked spreadsheet's id, used later for reading category
        // lists.
        val sheet = Session.ready("entries@test.example")
        val home = launchHome()
        home.click(R.id.addButton)
        val add = next(home, AddExpenseActivity::class.java)
        add.click(R.id.saveButton)
        assertEquals("Enter a valid amount", add.toast())
        add.findViewById<EditText>(R.id.amountInput).setText("0")
        add.click(R.id.saveButton)
        // A blank amount and "0" are refused with the same toast, because save needs an amount
        // above zero.
        assertEquals("Enter a valid amount", add.toast())
        add.findViewById<EditText>(R.id.amountInput).setText("180")
        // The new-category text wins over the spinner, so the row's category is "Pets".
        add.findViewById<EditText>(R.id.newCategoryInput).setText("Pets")
        add.findViewById<EditText>(R.id.payeeInput).setText("Dr Vet")
        add.click(R.id.saveButton)
        waitFor(60) { add.isFinishing }
        val row = Session.rows().single { it.payee == "Dr Vet" }
        assertEquals(180.0, row.amount, 0.0)
        assertEquals("Pets" to "manual", row.category to row.source)
        assertEquals(SheetMonthTabs.tabNameForMillis(System.currentTimeMillis()), row.sheetTab)
        // A new category is added to the sheet's expense list, the first of the pair
        // fetchCategories returns.
        assertTrue("Pets" in SheetsApi.fetchCategories(Session.token(), sheet).first)

        // An expired token fails the save but keeps the linked sheet; the next save lands on it.
        Session.expireToken()
        assertTrue(runCatching { Session.save(15.0, "Food", "Expired Token") }.isFailure)
        assertEquals(sheet, NetworkHelper.getSpreadsheetId(Session.app))
        Session.save(15.0, "Food", "Fresh Token")
        // Filtering payees on "Token" keeps just the two saves around the expiry, and only the
        // second one wrote a row.
        assertEquals(listOf("Fresh Token"), Session.rows().map { it.payee }.filter { "Token" in it })
    }

    @Test
    fun editFromTheDetailSheetChangesTheRow() {
        val sheet = Session.ready("entries@test.example")
        val id = Session.save(75.0, "Food", "Edit Me Cafe")
        val (home, at) = homeAt(id)
        home.row(R.id.transactionList, at).performClick()
        topDialog().findViewById<android.view.View>(R.id.detailEditButton).performClick()
        val edit = next(home, AddExpenseActivity::class.java)
        // The edit form fills in the stored amount as a Double's text, "75.0", and its save button
        // reads "Update".
        assertEquals("75.0", edit.findViewById<EditText>(R.id.amountInput).text.toString())
        assertEquals("Update", edit.text(R.id.saveButton))
        edit.findViewById<EditText>(R.id.amountInput).setText("95")
        edit.findViewById<EditText>(R.id.newCategoryInput).setText("Refund")
        edit.click(R.id.saveButton)
        waitFor(60) { edit.isFinishing }
        val row = Session.rows().single { it.id == id }
        assertEquals(95.0, row.amount, 0.0)
        assertEquals("Edit Me Cafe" to "Refund", row.payee to row.category)
        // The category list is polled because it may update after the edit screen has finished.
        waitFor(30) { "Refund" in SheetsApi.fetchCategories(Session.token(), sheet).first }
    }

    /**
     * With this shadow, each page drawn into a PDF is kept in PdfDocumentStandIn.pages for the
     * pixel check below.
     */
    @Test
    @Config(shadows = [PdfDocumentStandIn::class])
    fun detailSheetSharesAPictureAndSavesAnInvoiceWithTheUpiQrWhenAsked() {
        Session.ready("entries@test.example")
        // The profile name and UPI id are set so the detail sheet shows the person and the share
        // text carries the UPI id.
        NetworkHelper.setPersonName(Session.app, "Asha")
        NetworkHelper.setUpiId(Session.app, "asha@upi")
        val id = Session.save(340.0, "Shopping", "Book Nook")
        val (home, at) = homeAt(id)
        home.row(R.id.transactionList, at).performClick()
        val detail = topDialog()
        fun field(viewId: Int) = detail.findViewById<android.widget.TextView>(viewId).text.toString()
        assertEquals("-₹340", field(R.id.detailAmount))
        assertEquals("Book Nook", field(R.id.detailTitle))
        assertEquals(listOf("Shopping", "UPI", "Asha", "Manual entry", "Book Nook"),
            listOf(R.id.detailCategory, R.id.detailPayment, R.id.detailPerson, R.id.detailSource, R.id.detailPayee).map { field(it) })

        detail.findViewById<android.view.View>(R.id.detailShareButton).performClick()
        // Sharing asks whether to add the QR and UPI id. The app then starts a chooser wrapping an
        // ACTION_SEND of a PNG, written under the cache share folder and named from the first 8
        // characters of the entry id.
        sheetAction("Yes — add QR & UPI")
        val share = shadowOf(home).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND to "image/png", share.action to share.type)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("UPI: asha@upi"))
        assertTrue(File(Session.app.cacheDir, "share/tordevex-share-${id.take(8)}.png").length() > 0)

        val invoices = File(Session.app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "invoices")
        // Both answers are tried. Clearing the pages each time lets single() see only this
        // invoice's page, and the newest file in the invoices folder must start with the PDF
        // header.
        for (withQr in listOf(true, false)) {
            PdfDocumentStandIn.pages.clear()
            detail.findViewById<android.view.View>(R.id.detailInvoiceButton).performClick()
            sheetAction(if (withQr) "Yes — add QR & UPI" else "No — don’t add")
            val open = shadowOf(home).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals("application/pdf", open.type)
            val pdf = invoices.listFiles()!!.maxByOrNull { it.lastModified() }!!
            assertTrue(pdf.readBytes().decodeToString(0, 5) == "%PDF-")
            // The QR sits in the pay box: x 50..166, y 594..710 on the A4 page.
            val page = PdfDocumentStandIn.pages.single()
            // Counts pixels with red below 60 in the 116 × 116 box (13456 pixels); more than 2000
            // dark pixels means a QR was drawn.
            val dark = (594 until 710).sumOf { y -> (50 until 166).count { x -> Color.red(page.getPixel(x, y)) < 60 } }
            assertEquals(withQr, dark > 2000)
            // Deleting the file lets the next pass's newest-file lookup find the new invoice.
            pdf.delete()
        }
    }
}
