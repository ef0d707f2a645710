/*
 * Turns incoming SMS broadcasts into per-sender text and passes each sender's joined body to
 * SmsMoneyHandler.process on a background thread. onReceive checks the action, converts each PDU
 * part into a Snap and calls goAsync so the broadcast outlives the method; every exit path calls
 * finish on that pending result. The shared single-thread worker takes a partial wake lock, merges
 * parts in processSnaps, and waits up to 20 seconds for the started batches to report completion
 * through their callbacks.
 */
package com.tordevex.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.provider.Telephony
import android.util.Log
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * SMS receiver: joins message parts per sender and hands them to
 * [SmsMoneyHandler] on a background thread under a partial wake lock,
 * keeping the broadcast alive via goAsync until processing is done.
 */
class SmsReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext
        SmsDebugLog.i(app, "RECV", "broadcast action=${intent.action} · ${SmsDebugLog.deviceState(app)}")
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) {
            SmsDebugLog.i(app, "RECV", "ignored — wrong action")
            return
        }
        // From here on, each return and the worker's finally block must call pending.finish(), or
        // the broadcast stays held until the system times it out.
        val pending = goAsync()
        SmsDebugLog.i(app, "RECV", "goAsync held")
        val snaps = try {
            SmsTracking.ensureStarted(app)
            // A null result is treated as zero parts, which ends in the empty branch below.
            val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent) ?: emptyArray()
            SmsDebugLog.i(app, "RECV", "pdu parts=${messages.size}")
            messages.mapNotNull { sms ->
                val body = sms.messageBody ?: return@mapNotNull null
                Snap(
                    sender = sms.originatingAddress ?: "",
                    body = body,
                    date = sms.timestampMillis,
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "getMessages failed", e)
            SmsDebugLog.e(app, "RECV", "getMessages FAIL: ${e.message}")
            // The worker never runs on this path, so the pending result is finished here.
            pending.finish()
            return
        }
        if (snaps.isEmpty()) {
            SmsDebugLog.i(app, "RECV", "empty body — done")
            pending.finish()
            return
        }
        // One daemon thread handles every broadcast, so batches from separate broadcasts run one
        // after another in submission order.
        worker.execute {
            val pm = app.getSystemService(Context.POWER_SERVICE) as PowerManager
            val wl = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "TordeVex:SmsParse",
            )
            try {
                // The timed acquire lets the lock lapse after 90 seconds even if processing hangs.
                wl.acquire(90_000L)
                SmsDebugLog.i(app, "PARSE", "wakeLock + process ${snaps.size} snap(s)")
                processSnaps(app, snaps)
                SmsDebugLog.i(app, "PARSE", "processSnaps finished")
            } catch (e: Exception) {
                Log.e(TAG, "background handle failed", e)
                SmsDebugLog.e(app, "PARSE", "FAIL: ${e.message}")
            } finally {
                try {
                    if (wl.isHeld) wl.release()
                } catch (_: Exception) {}
                try {
                    pending.finish()
                    SmsDebugLog.i(app, "RECV", "goAsync finished")
                } catch (_: Exception) {}
            }
        }
    }

    private fun processSnaps(appCtx: Context, snaps: List<Snap>) {
        // LinkedHashMap keeps senders in first-seen order, so handlers are called in arrival
        // order.
        val parts = LinkedHashMap<String, StringBuilder>()
        val latestDateBySender = LinkedHashMap<String, Long>()
        snaps.forEach { snap ->
            parts.getOrPut(snap.sender) { StringBuilder() }.append(snap.body)
            // The newest part timestamp wins; parts dated 1000 and 1200 give 1200.
            latestDateBySender[snap.sender] =
                maxOf(latestDateBySender[snap.sender] ?: 0L, snap.date)
        }

        val remaining = AtomicInteger(0)
        val allDone = CountDownLatch(1)
        var started = 0
        parts.forEach { (sender, body) ->
            val smsDate = latestDateBySender[sender] ?: System.currentTimeMillis()
            // process returns whether a batch was started; its callback decrements remaining and
            // opens the latch once the count reaches zero or below.
            val batchStarted = SmsMoneyHandler.process(
                appCtx, body.toString(), sender, smsDate,
            ) {
                if (remaining.decrementAndGet() <= 0) allDone.countDown()
            }
            if (batchStarted) {
                started++
                remaining.incrementAndGet()
            }
        }
        // Nothing was started, so no callback would ever open the latch.
        if (started == 0) {
            allDone.countDown()
            return
        }
        // Returns after 20 seconds at most, whether or not all batches reported back.
        allDone.await(20, TimeUnit.SECONDS)
    }

    private data class Snap(
        val sender: String,
        val body: String,
        val date: Long,
    )

    companion object {
        private const val TAG = "SmsReceiver"

        /**
         * Created once for the class and shared by all receiver instances.
         */
        private val worker: ExecutorService = Executors.newSingleThreadExecutor { r ->
            Thread(r, "kharch-sms").apply { isDaemon = true }
        }
    }
}
