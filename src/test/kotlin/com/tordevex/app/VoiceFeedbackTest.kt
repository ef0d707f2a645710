package com.tordevex.app

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.ShortcutManager
import android.net.Uri
import android.speech.RecognizerIntent
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Jobs 16 and 21: voice add and feedback, reached from Settings. */
@RunWith(StandInTestRunner::class)
class VoiceFeedbackTest {

    @Before
    fun setUp() {
        Session.fresh()
    }

    /**
     * Text of the spinner's selected item, showing which payment mode or category the parsed
     * phrase chose.
     */
    private fun Activity.spinner(id: Int): String = findViewById<Spinner>(id).selectedItem.toString()

    @Test
    fun spokenPhraseAndAssistantQueryFillTheFormAndSave() {
        Session.ready("voice@test.example")
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.click(R.id.voiceRow)
        // The voice row opens a sheet of actions. This action asks for a pinned shortcut, and the
        // single pinned shortcut must open VoiceAddActivity.
        sheetAction("Add shortcut to home screen")
        val pinned = Session.app.getSystemService(ShortcutManager::class.java).pinnedShortcuts.single()
        assertEquals(VoiceAddActivity::class.java.name, pinned.intent!!.component!!.className)
        settings.click(R.id.voiceRow)
        sheetAction("Open Voice assistant")
        val listen = shadowOf(settings).nextStartedActivity
        val voice = Robolectric.buildActivity(VoiceAddActivity::class.java, listen).setup().get()
        // Building VoiceAddActivity from the intent the sheet started runs its setup, which at
        // once asks for speech recognition for a result.
        val speech = shadowOf(voice).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.intent.action)
        // Answering that request with one phrase fills the amount and payment mode at once, and
        // shows the raw phrase in the preview.
        shadowOf(voice).receiveResult(
            speech.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("spent 250 on food by upi")),
        )
        assertEquals("250", voice.findViewById<EditText>(R.id.amountInput).text.toString())
        assertEquals("UPI", voice.spinner(R.id.paymentModeSpinner))
        assertEquals("spent 250 on food by upi", voice.text(R.id.queryPreview))
        // The category reaches Food only later than the amount and payment mode do, so it is
        // checked after a wait.
        waitFor(30) { voice.spinner(R.id.categorySpinner) == "Food" }
        voice.click(R.id.saveButton)
        waitFor(60) { voice.isFinishing }

        // The assistant's search action carries a query; the manifest routes it here.
        val ask = Intent("com.google.android.gms.actions.SEARCH_ACTION").setPackage(Session.app.packageName)
            .putExtra("query", "received 1200 salary in cash")
        // Resolving the implicit intent shows that the manifest maps the search action to
        // VoiceAddActivity; setClassName then makes the intent explicit so Robolectric can build
        // the activity.
        val target = Session.app.packageManager.resolveActivity(ask, 0)!!.activityInfo.name
        assertEquals(VoiceAddActivity::class.java.name, target)
        val assistant = Robolectric.buildActivity(VoiceAddActivity::class.java, ask.setClassName(Session.app, target)).setup().get()
        assertEquals("received 1200 salary in cash", assistant.text(R.id.queryPreview))
        // Income shows with a plus sign and grouped thousands: 1200 becomes + ₹1,200.
        assertEquals("+ ₹1,200", assistant.text(R.id.heroAmount))
        assertEquals("Cash", assistant.spinner(R.id.paymentModeSpinner))
        assistant.click(R.id.saveButton)
        waitFor(60) { assistant.isFinishing }

        val rows = Session.rows().sortedBy { it.amount }
        assertEquals(listOf(250.0, 1200.0), rows.map { it.amount })
        // Salary and Cash come from the phrase alone; neither was picked by hand.
        assertEquals(listOf("Food" to "UPI", "Salary" to "Cash"), rows.map { it.category to it.paymentMode })
        assertEquals(listOf("expense", "income"), rows.map { it.type })

        // Heard without an amount: the form refuses to save.
        val noAmount = Robolectric.buildActivity(
            VoiceAddActivity::class.java, Intent(Session.app, VoiceAddActivity::class.java).putExtra("query", "spent on tea"),
        ).setup().get()
        noAmount.click(R.id.saveButton)
        assertEquals("Enter a valid amount", noAmount.toast())
    }

    @Test
    fun bugReportWithTwoScreenshotsStartsTheMailIntent() {
        // Only sign-in and payment are set up here; the report needs no linked sheet.
        Session.signIn("feedback@test.example")
        Session.pay()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.click(R.id.reportBugRow)
        val feedback = Robolectric.buildActivity(FeedbackActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        feedback.findViewById<EditText>(R.id.detailsInput).setText("Tapping Save twice adds the entry twice.")
        feedback.click(R.id.sendButton)
        assertEquals("Add a title", feedback.toast())
        assertTrue(shadowOf(feedback).nextStartedActivity == null)

        feedback.findViewById<EditText>(R.id.titleInput).setText("Double save")
        feedback.click(R.id.addImagesButton)
        val pick = shadowOf(feedback).nextStartedActivityForResult
        val shots = listOf(Uri.parse("content://com.android.externalstorage.documents/document/primary%3APictures%2Fshot1.png"), Uri.parse("content://com.android.externalstorage.documents/document/primary%3APictures%2Fshot2.png"))
        // The screenshots the picker returns can be read, as on a phone.
        shots.forEach { uri ->
            val png = java.io.ByteArrayOutputStream().also {
                android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it)
            }.toByteArray()
            // Each picked URI is given an 8×8 PNG in the shadow content resolver, so the screen
            // can open and read both.
            shadowOf(Session.app.contentResolver).registerInputStream(uri, java.io.ByteArrayInputStream(png))
        }
        // A multi-select picker returns its choices in ClipData: the first item goes in through
        // the constructor and the second is added to it.
        val picked = Intent().apply {
            clipData = ClipData.newRawUri("shots", shots[0]).also { it.addItem(ClipData.Item(shots[1])) }
        }
        shadowOf(feedback).receiveResult(pick.intent, Activity.RESULT_OK, picked)
        assertEquals("2 screenshots", feedback.text(R.id.reviewImages))
        assertEquals(2, feedback.findViewById<LinearLayout>(R.id.imageRow).childCount)
        assertEquals("Bug report: Double save", feedback.text(R.id.reviewTitle))

        feedback.click(R.id.sendButton)
        // The started intent carries the mail intent in EXTRA_INTENT, as a chooser does.
        val mail = shadowOf(feedback).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.action)
        assertEquals("[Kharch Log Bug] Double save", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Tapping Save twice adds the entry twice."))
        // Both attachments travel in EXTRA_STREAM, in the order they were picked.
        assertEquals(shots, mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java))
        assertEquals("support@kharchlog.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
    }
}
