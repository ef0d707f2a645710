/*
 * Sends one money entry to a sheet through NetworkHelper as a WorkManager job. enqueue packs the
 * entry into input Data under the KEY_ constants, requires a network connection and names the work
 * after the fingerprint. doWork reads those keys back, rejects bad input and skips entries whose
 * duplicate keys or fingerprint are already recorded. It then waits up to 90 s for sendExpense's
 * callback. On success it records the entry in SmsMoneyHandler and may notify; on timeout or error
 * it retries or gives up.
 */
package com.tordevex.app

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.text.Regex

class SmsExpenseWorker(
    appContext: Context,
    params: WorkerParameters
) : Worker(appContext, params) {
    override fun doWork(): Result {
        // The -1.0 default makes a missing amount fail the positivity check below.
        val amount = inputData.getDouble(KEY_AMOUNT, -1.0)
        val type = inputData.getString(KEY_TYPE).orEmpty()
        // WorkManager counts from 0, so the first run has attempt 0; the count drives the error
        // notification and the give-up point below.
        val attempt = runAttemptCount
        SmsDebugLog.i(applicationContext, "WORKER",
            "start attempt=$attempt type=$type amount=$amount · ${SmsDebugLog.deviceState(applicationContext)}")

        if (amount <= 0 || type.isBlank()) {
            SmsDebugLog.i(applicationContext, "WORKER", "FAIL bad input")
            return Result.failure()
        }
        val category = inputData.getString(KEY_CATEGORY).orEmpty()
        val payment = inputData.getString(KEY_PAYMENT).orEmpty()
        val note = inputData.getString(KEY_COMMENT).orEmpty()
        val raw = inputData.getString(KEY_RAW).orEmpty()
        val payee = inputData.getString(KEY_PAYEE).orEmpty()
        val upi = inputData.getString(KEY_UPI).orEmpty()
        val fp = inputData.getString(KEY_FP).orEmpty()
        val duplicateKeys = inputData.getStringArray(KEY_DUP_KEYS)?.toList() ?: emptyList()
        val sender = inputData.getString(KEY_SENDER).orEmpty()
        // A missing date falls back to the time this attempt runs.
        val smsDate = inputData.getLong(KEY_DATE, System.currentTimeMillis())
        // A missing or blank approval counts as "Yes", which allows the success notification.
        val approved = inputData.getString(KEY_APPROVED).orEmpty().ifBlank { "Yes" }

        // Dedup checks
        if (duplicateKeys.isNotEmpty() && SmsMoneyHandler.isAnyDuplicate(applicationContext, duplicateKeys)) {
            SmsDebugLog.i(applicationContext, "WORKER", "already on sheet (same ref) — skip")
            return Result.success()
        }
        // This check still runs when duplicate keys were supplied but none matched; returning
        // success for an already recorded entry ends the job without a retry.
        if (fp.isNotBlank() && SmsMoneyHandler.isFingerprintDone(applicationContext, fp)) {
            SmsDebugLog.i(applicationContext, "WORKER", "already done fp")
            return Result.success()
        }

        Log.d(TAG, "worker write type=$type amount=$amount")
        SmsDebugLog.i(applicationContext, "WORKER", "calling Sheets append…")

        // sendExpense reports through a callback, so its outcome is passed back through an atomic
        // reference and a one-count latch; doWork blocks on the latch and reads the error only
        // after await returns.
        val error = AtomicReference<String?>(null)
        val latch = CountDownLatch(1)

        NetworkHelper.sendExpense(
            applicationContext,
            amount = amount,
            category = category,
            paymentMode = payment,
            comment = note,
            source = "sms",
            type = type,
            rawSms = raw,
            payee = payee,
            upiRef = upi,
            smsSender = sender,
            smsDateMillis = smsDate,
            approved = approved,
            callback = object : NetworkHelper.ResultCallback {
                override fun onSuccess(response: String) {
                    // Only one scheme is marked: duplicate keys take precedence, and the
                    // fingerprint is recorded only when no keys were given.
                    if (duplicateKeys.isNotEmpty()) {
                        SmsMoneyHandler.markDuplicateKeys(applicationContext, duplicateKeys)
                    } else if (fp.isNotBlank()) {
                        SmsMoneyHandler.markFingerprintDone(applicationContext, fp)
                    }
                    // The catch-up date is recorded after every successful write, whichever dedup
                    // scheme applied.
                    SmsMoneyHandler.markCatchUpDate(applicationContext, smsDate)
                    // No notification is sent when the response text contains "duplicate" or when
                    // the entry is not approved; approval is compared to "Yes" ignoring case.
                    if (!response.contains("duplicate") && approved.equals("Yes", true)) {
                        EntryNotifier.notifyEntry(applicationContext, type, amount, payee, payment)
                    }
                    SmsDebugLog.i(applicationContext, "WORKER", "SUCCESS sheet ok")
                    // The latch is counted down last, so the marks are stored before doWork
                    // resumes.
                    latch.countDown()
                }

                override fun onFailure(message: String) {
                    error.set(message)
                    SmsDebugLog.e(applicationContext, "WORKER", "Sheets FAIL: $message")
                    latch.countDown()
                }
            }
        )

        // await returns false when neither callback fires within 90 s, and a timeout always asks
        // for a retry, whatever the attempt count.
        if (!latch.await(90, TimeUnit.SECONDS)) {
            Log.e(TAG, "worker timeout")
            SmsDebugLog.i(applicationContext, "WORKER", "TIMEOUT 90s — will retry")
            return Result.retry()
        }

        val err = error.get()
        if (err != null) {
            Log.e(TAG, "worker fail: $err")
            // The user is told about an error only from the third run onward.
            if (attempt >= 2) {
                EntryNotifier.notifyError(applicationContext, "Couldn’t save to sheet", "$type ₹$amount — $err")
            }
            // Attempts 0 to 3 retry. On the fifth run (attempt 4), an error fails the work for
            // good.
            return if (attempt < 4) Result.retry() else Result.failure()
        }

        return Result.success()
    }

    companion object {
        private const val TAG = "SmsExpenseWorker"

        /**
         * doWork reads exactly these names back, so enqueue and doWork must use the same
         * constants.
         */
        const val KEY_AMOUNT = "amount"
        const val KEY_TYPE = "type"
        const val KEY_CATEGORY = "category"
        const val KEY_PAYMENT = "payment"
        const val KEY_COMMENT = "comment"
        const val KEY_RAW = "raw"
        const val KEY_PAYEE = "payee"
        const val KEY_UPI = "upi"
        const val KEY_SENDER = "sender"
        const val KEY_FP = "fp"
        const val KEY_DUP_KEYS = "dup_keys"
        const val KEY_DATE = "date"
        const val KEY_APPROVED = "approved"

        fun enqueue(
            context: Context,
            amount: Double,
            type: String,
            category: String,
            paymentMode: String,
            comment: String,
            rawSms: String,
            payee: String,
            upiRef: String,
            sender: String,
            fingerprint: String,
            duplicateKeys: List<String>,
            dateMillis: Long,
            approved: String
        ) {
            val data = workDataOf(
                KEY_AMOUNT to amount,
                KEY_TYPE to type,
                KEY_CATEGORY to category,
                KEY_PAYMENT to paymentMode,
                KEY_COMMENT to comment,
                KEY_RAW to rawSms,
                KEY_PAYEE to payee,
                KEY_UPI to upiRef,
                KEY_SENDER to sender,
                KEY_FP to fingerprint,
                KEY_DUP_KEYS to duplicateKeys.toTypedArray(),
                KEY_DATE to dateMillis,
                KEY_APPROVED to approved
            )

            // WorkManager holds the request until a network is connected. The expedited request
            // falls back to ordinary work when the expedited quota is exhausted.
            val request = OneTimeWorkRequestBuilder<SmsExpenseWorker>()
                .setInputData(data)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .build()

            // Any character other than a letter, digit, dot, underscore or hyphen becomes "_", and
            // at most 80 characters are kept. For example, "a b|c" gives "sms_exp_a_b_c", and
            // every blank fingerprint gives "sms_exp_".
            val uniqueId =
                "sms_exp_" + fingerprint.replace(Regex("[^a-zA-Z0-9._-]"), "_").take(80)
            // With KEEP, a request is dropped while unfinished work of the same name exists, so
            // enqueueing the same SMS twice yields one pending write.
            WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                uniqueId,
                ExistingWorkPolicy.KEEP,
                request
            )
            Log.d(TAG, "enqueued $uniqueId")
            SmsDebugLog.i(context, "QUEUE", "uniqueWork=$uniqueId")
        }
    }
}
