package com.tordevex.app

import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.provider.Telephony
import androidx.work.Configuration
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.SynchronousExecutor
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import androidx.work.workDataOf
import com.android.internal.telephony.GsmAlphabet
import java.io.ByteArrayOutputStream
import java.util.Calendar
import java.util.TimeZone
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/** Job 15: bank SMS broadcasts become sheet rows, notifications and review entries. */
@RunWith(StandInTestRunner::class)
class SmsCaptureTest {
    /**
     * SynchronousExecutor runs each task on the calling thread. One config serves both the
     * WorkManager set up below and the worker factory of the hand-built worker.
     */
    private val config = Configuration.Builder().setExecutor(SynchronousExecutor()).setTaskExecutor(SynchronousExecutor()).build()

    @Before
    fun setUp() {
        Session.fresh()
        // The host's part: a phone online on Wi-Fi, and WorkManager as androidx.startup sets it up
        // (Robolectric starts no <provider>).
        val cm = Session.app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED),
        )
        // The capabilities are attached to the network just made active, so a NetworkCapabilities
        // check sees Wi-Fi with validated internet, in agreement with the NetworkInfo set above.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        WorkManagerImpl.setDelegate(WorkManagerImpl(Session.app, config, WorkManagerTaskExecutor(config.taskExecutor), true))
    }

    /** An SMS-DELIVER PDU (3GPP, 7-bit text) from a numeric sender, sent now. */
    private fun pdu(sender: String, body: String): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(0x00)
        out.write(0x04)
        out.write(sender.length)
        out.write(0x81)
        (if (sender.length % 2 == 1) sender + "F" else sender).chunked(2).forEach { out.write("${it[1]}${it[0]}".toInt(16)) }
        out.write(0x00)
        out.write(0x00)
        val c = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // The UTC timestamp is written the same swapped way, one byte per field, with a zero zone
        // last: a day of 18 gives (8 shl 4) or 1 = 0x81.
        listOf(c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
            c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), 0)
            .forEach { out.write(((it % 10) shl 4) or (it / 10)) }
        out.write(GsmAlphabet.stringToGsm7BitPacked(body))
        return out.toByteArray()
    }

    /**
     * Each call sends one single-part message from the same sender, using the extras layout of the
     * platform's SMS_RECEIVED broadcast.
     */
    private fun deliver(body: String) {
        Session.app.sendBroadcast(
            Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", arrayOf<Any>(pdu("5676766", body)))
                .putExtra("format", "3gpp"),
        )
    }

    /**
     * Titles of all posted notifications, read from the title extra; a notification with no title
     * gives "".
     */
    private fun notifications() =
        shadowOf(Session.app.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getString("android.title").orEmpty() }

    @Test
    fun bankSmsBecomeRowsNotificationsAndReviewEntries() {
        Session.ready("sms@test.example")
        val debit = "Rs.250.00 debited from A/c XX1234 to Chai Point on 18-12-26. UPI Ref 412345678901. Not you? Call 18002586161"
        deliver(debit)
        deliver("Rs.5000.00 credited to A/c XX1234 on 18-12-26 from ACME CORP. UPI Ref 998877665544.")
        // This OTP text mentions an amount but must produce no row and no review entry. The debit
        // after it has no amount and must land only in the review queue.
        deliver("483920 is your OTP for txn of Rs 500 at Amazon. Do not share.")
        deliver("Your A/c XX1234 has been debited. UPI Ref 556677889900")
        // Two notifications mean both money messages were saved. Rows are sorted by amount below
        // because their work may finish in any order.
        waitFor(120) { notifications().size >= 2 }

        val rows = Session.rows().sortedBy { it.amount }
        assertEquals(listOf(250.0, 5000.0), rows.map { it.amount })
        assertEquals(listOf("Chai Point", "ACME CORP"), rows.map { it.payee })
        assertEquals(listOf("412345678901", "998877665544"), rows.map { it.upiRef })
        assertEquals(listOf("expense", "income"), rows.map { it.type })
        assertTrue(rows.all { it.source == "sms" && it.approved == "Yes" && it.rawSms.isNotBlank() })
        assertEquals(setOf("Spent ₹250", "Got ₹5,000"), notifications().toSet())
        assertEquals("Your A/c XX1234 has been debited. UPI Ref 556677889900",
            ReviewQueue.skippedInRange(Session.app, null, null).single().body)

        // The same debit again: its bank reference is known, so nothing is saved twice.
        deliver(debit)
        // Nothing new should appear, so there is nothing to wait for. One looper pass and a fixed
        // sleep give background work time to save a duplicate if it were going to.
        waitFor(10) { true }
        Thread.sleep(1_000)
        assertEquals(2, Session.rows().size)
        assertEquals(2, notifications().size)

        val review = Robolectric.buildActivity(ReviewActivity::class.java).setup().get()
        // The summary counts the one message left in the review queue.
        waitFor(60) { review.text(R.id.summaryText).endsWith("1 skipped SMS") }

        // Two debits with no reference, each saying "transaction successful": both are saved.
        deliver("Rs.40.00 debited from A/c XX1234 to Metro Card on 18-12-26. Transaction successful.")
        deliver("Rs.70.00 debited from A/c XX1234 to Paper Shop on 18-12-26. Transaction successful.")
        waitFor(120) { notifications().size >= 4 }
        assertEquals(listOf(40.0, 70.0, 250.0, 5000.0), Session.rows().map { it.amount }.sorted())
    }

    @Test
    fun workerNotifiesWhenTheSheetKeepsRefusing() {
        // A signed-in account whose token the Sheets stand-in refuses.
        Session.signIn("no-such-account")
        Session.pay()
        val input = workDataOf(
            SmsExpenseWorker.KEY_AMOUNT to 99.0, SmsExpenseWorker.KEY_TYPE to "expense",
            SmsExpenseWorker.KEY_PAYEE to "Cafe", SmsExpenseWorker.KEY_PAYMENT to "UPI",
        )
        // Builds the worker directly with the given run-attempt count and runs it on this thread.
        // The two updater lambdas throw, so any progress or foreground update would break the run.
        fun run(attempt: Int) = SmsExpenseWorker(
            Session.app,
            WorkerParameters(
                UUID.randomUUID(), input, emptyList(), WorkerParameters.RuntimeExtras(), attempt, 0,
                SynchronousExecutor(), WorkManagerTaskExecutor(SynchronousExecutor()), config.workerFactory,
                { _, _, _ -> throw UnsupportedOperationException() }, { _, _, _ -> throw UnsupportedOperationException() },
            ),
        ).doWork()
        assertEquals(androidx.work.ListenableWorker.Result.retry(), run(0))
        assertTrue(notifications().isEmpty())
        // At attempt 0 the worker retries without notifying. By attempt 2 it still retries but
        // posts the failure notification. By attempt 4 it stops with failure.
        assertEquals(androidx.work.ListenableWorker.Result.retry(), run(2))
        assertEquals(listOf("Couldn’t save to sheet"), notifications())
        assertEquals(androidx.work.ListenableWorker.Result.failure(), run(4))
    }
}
