/*
 * Sorts bank and payment SMS text into money spent or received, pulls out the amount, payee,
 * reference and card or account wording, and hands each match to SmsExpenseWorker for a background
 * write. process runs a fixed chain of checks: tracking start time, non-financial blockers,
 * mandate setup, failed or declined wording, direction, amount, then a reference-based duplicate
 * check, and only then enqueues. parseForApprove repeats the same parsing for a manual approve
 * flow but writes nothing. Duplicate detection is keyed only on a bank reference, stored as
 * "ref:<ref>" in a capped string set in NetworkHelper.prefs; the same preferences also hold a
 * high-water mark for catch-up scans. Most private helpers expect a body that the caller has
 * already lowercased.
 */
package com.tordevex.app

import android.content.Context
import android.util.Log
import java.security.MessageDigest
import java.util.Locale

/**
 * Holds no fields of its own; every value that must outlive a call is read from and written back
 * to the preferences returned by NetworkHelper.prefs.
 */
object SmsMoneyHandler {

    /**
     * Preference key for the set of remembered duplicate keys and fingerprints. Renaming it makes
     * every message look new again, because the new key reads as an empty set.
     */
    private const val PREFS_PROCESSED = "sms_sheet_confirmed_v3"
    /**
     * Preference key for the newest SMS timestamp, in epoch millis, recorded by catch-up.
     */
    private const val KEY_LAST_DATE = "sms_catchup_last_date"
    /**
     * Upper bound on the remembered set; rememberProcessed trims the set back to this size after
     * each add.
     */
    private const val MAX_FINGERPRINTS = 400

    /**
     * Returns 0 when no date has been marked yet, so any real timestamp compares as newer.
     */
    fun lastCatchUpDate(context: Context): Long =
        NetworkHelper.prefs(context).getLong(KEY_LAST_DATE, 0L)

    fun markCatchUpDate(context: Context, dateMillis: Long) {
        val prefs = NetworkHelper.prefs(context)
        // Moves only forward. If 1000 is stored, marking 900 is ignored and marking 1500 replaces
        // it, so calls that arrive out of order cannot rewind the mark.
        if (dateMillis > prefs.getLong(KEY_LAST_DATE, 0L)) {
            prefs.edit().putLong(KEY_LAST_DATE, dateMillis).apply()
        }
    }

    /** Bank reference used for duplicate checks (independent of the sender). */
    fun txnRef(body: String, upiRef: String = ""): String {
        // A UPI reference passed in wins over searching the body. Trimming keeps surrounding
        // whitespace from producing a different key for the same reference.
        if (upiRef.isNotBlank()) return upiRef.trim()
        return extractTxnRef(body).trim()
    }

    /**
     * The result depends only on the body. sender and dateMillis are not read, so two messages
     * with identical bodies give the same fingerprint.
     */
    fun fingerprint(sender: String, body: String, dateMillis: Long): String =
        workFingerprint(body, "")

    /**
     * Never returns an empty value. With a reference it returns the "ref:<ref>" key. Without one
     * it returns "hash:" followed by 32 hex characters from smsBodyHash.
     */
    fun workFingerprint(body: String, upiRef: String): String =
        buildDuplicateKeys(body, upiRef).firstOrNull() ?: "hash:${smsBodyHash(body)}"

    /** Only reference-based keys — never amount/date/hash. */
    fun buildDuplicateKeys(body: String, upiRef: String): List<String> {
        // Yields at most one key. An empty list means no reference was found, and process then
        // skips the duplicate lookup altogether.
        val ref = txnRef(body, upiRef)
        if (ref.isBlank()) return emptyList()
        return listOf("ref:$ref")
    }

    /**
     * Lowercases, collapses every whitespace run to one space and trims before hashing. Bodies
     * that differ only in case, spacing or line breaks therefore hash the same. The SHA-256 hex
     * digest is cut to its first 32 characters.
     */
    fun smsBodyHash(body: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(body.lowercase(Locale.ROOT).replace(Regex("\\s+"), " ").trim().toByteArray())
            .joinToString("") { "%02x".format(it) }
            .take(32)

    /**
     * Picks a short bank label. Example: sender "vm-abcbnk" is uppercased to "VM-ABCBNK" and the
     * two-character prefix is dropped, giving "ABCBNK". Any other non-blank sender is used whole.
     * Results are capped at 24 characters.
     */
    fun normalizeBank(sender: String, body: String): String {
        val s = sender.trim().uppercase(Locale.ROOT)
        // The prefix must be exactly two letters or digits followed by a dash; a sender without
        // that shape falls through to the plain sender below.
        Regex("^[A-Z0-9]{2}-(.+)$").find(s)?.groupValues?.getOrNull(1)?.let { return it.take(24) }
        if (s.isNotBlank()) return s.take(24)
        // The body is searched only when the sender is blank.
        val b = body.lowercase(Locale.ROOT)
        // Plain substring search in list order, so the first listed name found anywhere in the
        // body wins. "BANK" is returned when none is present.
        return listOf("HDFC","ICICI","SBI","AXIS","KOTAK","PNB","BOB","CANARA","PAYTM","PHONEPE","GPAY","BHIM","AMEX","FEDERAL","IDFC")
            .firstOrNull { b.contains(it.lowercase(Locale.ROOT)) } ?: "BANK"
    }

    /**
     * Search order: a UPI reference first, then a labelled reference (rrn, utr, txn, transaction
     * or ref) of six or more letters or digits, then any standalone run of twelve or more digits.
     * Example: "UTR: 412345678901" yields "412345678901" from the labelled pattern.
     */
    fun extractTxnRef(body: String): String {
        extractUpiRef(body).takeIf { it.isNotBlank() }?.let { return it }
        // A reference holds a digit, so an ordinary word after "transaction" is not taken for one.
        listOf(
            Regex("""(?:rrn|utr|txn(?:\s*id)?|transaction(?:\s*id)?|ref(?:\s*no\.?)?)\s*[:\-#]?\s*((?=[A-Z]*[0-9])[A-Z0-9]{6,})""", RegexOption.IGNORE_CASE),
            Regex("""\b([0-9]{12,})\b"""),
        ).forEach { regex ->
            regex.find(body)?.groupValues?.get(1)?.let { return it }
        }
        // An empty result means no reference. buildDuplicateKeys and matchesSheetDuplicate both
        // treat blank as "cannot be a duplicate".
        return ""
    }

    private fun alreadyProcessed(context: Context, fp: String): Boolean {
        // Reads the stored set again on every call, so writes made since the last lookup are seen;
        // a missing set counts as empty.
        val set = NetworkHelper.prefs(context).getStringSet(PREFS_PROCESSED, emptySet()) ?: emptySet()
        return set.contains(fp)
    }

    fun isAnyDuplicate(context: Context, keys: Collection<String>): Boolean {
        // No keys means no duplicate. Otherwise it returns true as soon as any one key is
        // remembered, with each key doing its own read of the set.
        if (keys.isEmpty()) return false
        return keys.any { alreadyProcessed(context, it) }
    }

    private fun rememberProcessed(context: Context, fp: String) {
        val prefs = NetworkHelper.prefs(context)
        // Works on a copy because the set is modified before it is written back; adding a key that
        // is already present leaves the size unchanged.
        val set = prefs.getStringSet(PREFS_PROCESSED, emptySet())?.toMutableSet() ?: mutableSetOf()
        set.add(fp)
        // Removes whichever element the set's iteration yields first until at most 400 remain.
        // Example: 400 stored plus one new gives 401, so exactly one element is dropped.
        while (set.size > MAX_FINGERPRINTS) {
            set.remove(set.firstOrNull() ?: break)
        }
        prefs.edit().putStringSet(PREFS_PROCESSED, set).apply()
    }

    fun markDuplicateKeys(context: Context, keys: Collection<String>) {
        // Each key does its own read-modify-write of the whole set, so a list of n keys causes n
        // separate writes.
        keys.forEach { rememberProcessed(context, it) }
    }

    /**
     * Reads the same set as the duplicate keys, so fingerprints and reference keys share one
     * namespace and one 400-entry cap.
     */
    fun isFingerprintDone(context: Context, fp: String): Boolean = alreadyProcessed(context, fp)

    /**
     * Writes into the same capped set that markDuplicateKeys uses.
     */
    fun markFingerprintDone(context: Context, fp: String) = rememberProcessed(context, fp)

    fun matchesSheetDuplicate(
        existing: List<Expense>,
        sender: String,
        body: String,
        dateMillis: Long,
        amount: Double,
        type: String,
        upiRef: String,
        payee: String,
    ): Boolean {
        // Only the reference is compared; the sender, date, amount, type and payee parameters do
        // not affect the result.
        val refOnly = txnRef(body, upiRef)
        // Without a reference a message never counts as already present in the list.
        if (refOnly.isBlank()) return false
        // Matches when any existing expense's trimmed upiRef equals the reference, ignoring case.
        // Example: " abc123456 " on an expense matches the reference "ABC123456".
        return existing.any { expense ->
            expense.upiRef.trim().equals(refOnly, ignoreCase = true)
        }
    }

    /**
     * Returns true only after the work has been enqueued and onDone has run. Every skip returns
     * false without calling onDone. dateMillis defaults to the current time, for live messages.
     */
    fun process(
        context: Context,
        body: String,
        sender: String,
        dateMillis: Long = System.currentTimeMillis(),
        onDone: () -> Unit,
    ): Boolean {
        SmsTracking.ensureStarted(context)
        // Messages that isLiveSms rejects for their dateMillis stop here, before any parsing,
        // logging of the body or review entry.
        if (!SmsTracking.isLiveSms(context, dateMillis)) {
            SmsDebugLog.i(context, "HANDLE", "SKIP old SMS (before tracking started)")
            return false
        }
        // The log keeps only the first 60 characters, with newlines flattened so the entry stays
        // on one line.
        SmsDebugLog.i(context, "HANDLE", "from=$sender len=${body.length} preview=${body.take(60).replace('\n', ' ')}")
        // Lowercased once here because every classifier helper below compares against lowercase
        // literals.
        val lower = body.lowercase(Locale.ROOT)
        // The filter order matters. Example: "otp for txn of rs 500" contains "otp" and is dropped
        // here, before the failure or direction checks could classify it as a payment.
        if (isNonFinancialSms(lower)) {
            Log.d("SmsMoneyHandler", "Skip non-financial SMS from $sender")
            SmsDebugLog.i(context, "HANDLE", "SKIP non-financial (otp/etc)")
            return false
        }
        if (isMandateSetupSms(lower)) {
            Log.d("SmsMoneyHandler", "Skip mandate/setup SMS from $sender")
            SmsDebugLog.i(context, "HANDLE", "SKIP mandate/autopay setup (not a payment)")
            return false
        }
        // Failure wording is ignored when there is strong credit wording. Example: "rs 500
        // credited for failed txn" trips the generic "failed" plus "txn" rule, but "rs 500
        // credited" is strong credit, so the message continues as a refund.
        if (isFailedOrDeclinedTxn(lower) && !hasStrongCredit(lower)) {
            Log.d("SmsMoneyHandler", "Skip declined/failed txn SMS from $sender")
            SmsDebugLog.i(context, "HANDLE", "SKIP declined/failed/rejected txn")
            return false
        }
        // Runs the same classification as the next step; when it finds no direction the message is
        // dropped without a review entry.
        if (!looksLikeMoneyMove(lower)) {
            Log.d("SmsMoneyHandler", "Skip SMS without transaction markers from $sender: ${body.take(80)}")
            SmsDebugLog.i(context, "HANDLE", "SKIP no transaction markers")
            return false
        }
        val classified = classifyMoneyMove(lower)
        if (classified == null) {
            Log.d("SmsMoneyHandler", "Skip: markers unclear for $sender")
            SmsDebugLog.i(context, "HANDLE", "SKIP unclear type")
            recordReviewSkip(context, sender, body, "Could not tell spent vs received", dateMillis)
            return false
        }
        val isIncome = classified == "income"
        // Reads from the original-case body; the first positive amount that does not follow a
        // balance word is used.
        val amount = extractAmount(body)
        if (amount == null || amount <= 0) {
            Log.d("SmsMoneyHandler", "Skip: no amount in SMS from $sender")
            SmsDebugLog.i(context, "HANDLE", "SKIP no amount")
            recordReviewSkip(context, sender, body, "Could not read amount", dateMillis)
            return false
        }
        // Always "expense" or "income" at this point.
        val type = classified
        val paymentMode = PaymentModes.guess(lower)
        val payee = extractPayee(body, isCredit = isIncome)
        // Extracted separately so it can be sent to the worker and passed into buildDuplicateKeys,
        // where it takes precedence over the wider reference search.
        val upiRef = extractUpiRef(body)
        val keys = buildDuplicateKeys(body, upiRef)
        // Only looks up keys and never records them. A message with no reference produces no keys
        // and is never treated as a duplicate here.
        if (keys.isNotEmpty() && isAnyDuplicate(context, keys)) {
            Log.d("SmsMoneyHandler", "Skip duplicate SMS ref")
            SmsDebugLog.i(context, "HANDLE", "SKIP duplicate ref on sheet")
            return false
        }
        val instrument = extractInstrument(body)
        val configuredSource = NetworkHelper.matchesSalarySource(context, body)
        // Income matching a configured salary source becomes "Salary"; other income uses
        // guessIncomeCategory. Expenses get "", and the ifBlank below leaves "" for them and turns
        // a blank income category into "Others".
        val category = when {
            isIncome && configuredSource != null -> "Salary"
            isIncome -> guessIncomeCategory(lower)
            else -> ""
        }.ifBlank { if (isIncome) "Others" else "" }
        // When no payee could be read, the configured source name is used, or "" when the body
        // matches none.
        val payeeOut = payee.ifBlank { configuredSource.orEmpty() }
        // Card or account wording found by extractInstrument is used as the comment; otherwise a
        // note naming the sender is stored.
        val comment = if (instrument.isNotBlank()) instrument else "Auto-detected from SMS ($sender)"
        val approved = ReviewQueue.approvedForSms(body, type, category)
        Log.d("SmsMoneyHandler", "Detected $type: $amount to=$payeeOut via=$paymentMode upi=$upiRef approved=$approved")
        SmsDebugLog.i(context, "HANDLE", "MATCH $type ₹$amount payee=$payeeOut mode=$paymentMode")
        // Checked after all parsing and just before enqueueing. Without an account the user gets
        // an error notification and false is returned; nothing is added to the review queue.
        if (GoogleAuthHelper.lastAccount(context) == null) {
            Log.e("SmsMoneyHandler", "No Google account — cannot save SMS expense")
            SmsDebugLog.i(context, "HANDLE", "FAIL not signed in")
            EntryNotifier.notifyError(context, "Not signed in", "Open Kharch Log → Settings → Sign in so SMS can sync")
            return false
        }
        // Built from the same body and upiRef as keys, so it equals the "ref:" key when a
        // reference exists and is the body hash otherwise.
        val fp = workFingerprint(body, upiRef)
        SmsExpenseWorker.enqueue(
            context = context,
            amount = amount,
            type = type,
            category = category,
            paymentMode = paymentMode,
            comment = comment,
            rawSms = body,
            payee = payeeOut,
            upiRef = upiRef,
            sender = sender,
            fingerprint = fp,
            duplicateKeys = keys,
            dateMillis = dateMillis,
            approved = approved,
        )
        SmsDebugLog.i(context, "HANDLE", "WorkManager enqueued")
        // Runs as soon as enqueue returns, so it signals that the work was queued, not that the
        // row has been written.
        onDone()
        return true
    }

    /** Mandate / NACH / autopay style messages that should be reviewed manually. */
    fun needsManualReview(body: String): Boolean {
        val lower = body.lowercase(Locale.ROOT)
        val markers = listOf(
            "nach", "enach", "e-nach", "ecs debit", "ecs credit", "ecs ",
            "ach debit", "ach credit", "standing instruction", " si debit", " si credit", " si has been",
            "autopay", "auto pay", "auto-pay", "e-mandate", "emandate", "e mandate",
            "mandate debit", "mandate executed", "mandate execution", "mandate is debited",
            "recurring debit", "recurring payment", "umrn", "unique mandate",
            "nach debit", "nach credit", "nach return", "nach dishonour",
        )
        if (markers.any { lower.contains(it) }) return true
        // Also flags a mandate quoted with a numeric range, e.g. "mandate from 01 ... to 31", even
        // when no marker above is present.
        return lower.contains("mandate") && lower.contains(Regex("mandate\\s+from\\s+\\d")) &&
            lower.contains(Regex("\\s+to\\s+\\d"))
    }

    /**
     * Any single phrase rejects the message whatever else it says. Example: a debit alert that
     * contains "valid for" is dropped here.
     */
    private fun isNonFinancialSms(lower: String): Boolean {
        val blocked = listOf(
            "otp", "one time password", "one-time password", "verification code",
            "verification otp", "auth code", "authentication code", "passcode",
            "do not share", "don't share", "dont share", "valid for",
            "is your secret", "login code", "sign-in code", "signin code",
            "use code", "enter the code", "2fa", "two-factor", "one time pin",
        )
        return blocked.any { lower.contains(it) }
    }

    /** Mandate / autopay setup or confirmation — not an actual debit. */
    private fun isMandateSetupSms(lower: String): Boolean {
        val setupPhrases = listOf(
            "autopay mandate", "auto pay mandate", "auto-pay mandate",
            "upi autopay", "upi auto pay", "e-mandate", "e mandate", "emandate",
            "mandate registration", "mandate registered", "mandate activated",
            "mandate created", "mandate is successfully created", "mandate has been successfully",
            "mandate successfully created", "successfully created towards",
            "recurring mandate", "standing instruction", "si registration", "si registered",
            "nach registration", "nach registered", "nach mandate", "nach setup",
            "nach has been set", "mandate set up", "mandate setup",
            "set up for autopay", "setup for autopay",
            "um no.", "um no ", "unique mandate",
            "mandate request", "authorize mandate", "authorise mandate",
        )
        if (setupPhrases.any { lower.contains(it) }) {
            return !hasActualPaymentExecution(lower)
        }
        // Without the word "mandate" only the phrase list above can mark a message as setup.
        if (!lower.contains("mandate")) return false
        // The numeric date-range form of a mandate follows the same rule: it is setup unless
        // execution wording also appears.
        if (lower.contains(Regex("mandate\\s+from\\s+\\d")) &&
            lower.contains(Regex("\\s+to\\s+\\d"))
        ) {
            return !hasActualPaymentExecution(lower)
        }
        return false
    }

    /**
     * Three checks in turn: a list of hard failure phrases, then a generic failure word together
     * with an amount or a transaction word, then a transaction word followed by a failure word
     * within 48 characters.
     */
    private fun isFailedOrDeclinedTxn(lower: String): Boolean {
        val hard = listOf(
            "txn declined", "transaction declined", "trxn declined", "payment declined",
            "txn failed", "transaction failed", "trxn failed", "payment failed",
            "txn rejected", "transaction rejected", "payment rejected",
            "not processed", "could not be processed", "unable to process", "cannot be processed",
            "can't be processed", "insufficient fund", "insufficient balance",
            "do not honour", "do not honor", "not permitted", "card is blocked",
            "card blocked", "blocked for", "disabled for", "is disabled",
            "are disabled", "limit exceeded", "exceeded the limit", "exceeds the limit",
            "expired card", "card expired", "invalid pin", "incorrect pin",
            "wrong pin", "authentication failed",
            "nach return", "nach returned", "nach bounce", "nach bounced",
            "nach dishonour", "nach dishonor", "ecs return", "ecs returned",
            "mandate failed", "mandate declined", "autopay failed", "autopay declined",
            "standing instruction failed", "si failed",
            "payment cancelled", "txn cancelled", "transaction cancelled",
            "has been cancelled", "was cancelled", "decline as", "declined as",
        )
        if (hard.any { lower.contains(it) }) return true
        val genericFail = listOf("declined", "failed", "rejected", "unsuccessful", "not successful")
        // Example: "rs 200 transfer unsuccessful" has no hard phrase, but "unsuccessful" plus the
        // amount "rs 200" returns true.
        if (genericFail.any { lower.contains(it) }) {
            if (hasMoneyAmount(lower) || listOf("txn", "trxn", "transaction", "payment", "debit", "upi")
                    .any { lower.contains(it) }
            ) return true
        }
        if (lower.contains(Regex("""(?:txn|trxn|transaction|payment).{0,48}(?:declined|failed|rejected|unsuccessful)""",
                RegexOption.IGNORE_CASE)))
            return true
        return false
    }

    /**
     * Any of these words means money actually moved, which overrides setup wording in
     * isMandateSetupSms.
     */
    private fun hasActualPaymentExecution(lower: String): Boolean =
        containsAny(
            lower,
            listOf(
                "debited", "credited", "has been debited", "has been credited",
                "was debited", "was credited", "executed", "processed",
                "charged", "paid to", "received from", "txn id", "transaction id",
                "utr", "rrn",
            ),
        )

    private fun looksLikeMoneyMove(lower: String): Boolean =
        classifyMoneyMove(lower) != null

    /** Returns "expense", "income", or null when the direction is unclear. */
    private fun classifyMoneyMove(lower: String): String? {
        val strongCredit = hasStrongCredit(lower)
        val strongDebit = hasStrongDebit(lower)
        if (strongCredit && !strongDebit) return "income"
        if (strongDebit && !strongCredit) return "expense"
        if (strongCredit && strongDebit) {
            return if (isOutgoingTransfer(lower)) "expense" else "income"
        }
        if (hasWeakCredit(lower)) return "income"
        if (hasWeakDebit(lower)) return "expense"
        // The fallback defaults to expense unless credit context is found.
        if (hasMoneyAmount(lower) && hasTransactionContext(lower)) {
            return if (isCreditContext(lower)) "income" else "expense"
        }
        return null
    }

    /**
     * An amount is recognised with the currency before the digits, after them, or after a verb
     * such as "paid 300" with no currency at all.
     */
    private fun hasMoneyAmount(lower: String): Boolean = listOf(
        """(?:rs\.?|inr|₹)\s*[0-9,]+\.?\d*""",
        """\b[0-9,]+\.?\d*\s*(?:rs\.?|inr|₹)\b""",
        """\b(?:spent|paid|pay|receive[ds]?|transfer(?:red)?)\s*(?:rs\.?|inr|₹)?\s*[0-9,]""",
    ).any { Regex(it, RegexOption.IGNORE_CASE).containsMatchIn(lower) }

    /**
     * A very broad list: even "@", "bank" or "pos" inside any word counts as transaction context.
     */
    private fun hasTransactionContext(lower: String): Boolean =
        listOf(
            "upi", "imps", "neft", "rtgs", "vpa", "txn", "trxn", "transaction",
            "payment", "paid", "pay ", "spent", "spend", "purchase", "merchant",
            "ref no", "ref:", "rrn", "utr", "a/c", "acct", "account", "successful",
            "successfully", "transfer", "transferred", "withdraw", "atm", "pos",
            "ecom", "debited", "credited", "received", "deposited", "phonepe",
            "paytm", "gpay", "google pay", "bhim", "@", "ybl", "payee", "beneficiary",
            "avl bal", "available balance", "bal:", "bank",
        ).any { lower.contains(it) }

    /**
     * Outgoing wording wins in classifyMoneyMove's tie-break and vetoes isCreditContext.
     */
    private fun isOutgoingTransfer(lower: String): Boolean {
        if (containsAny(
                lower,
                listOf(
                    "sent rs", "sent inr", "sent ₹", "debited", "paid to", "spent rs",
                    "you sent", "you've sent", "paid rs", "withdrawn",
                ),
            )
        ) return true
        // "sent rs" together with any "to " elsewhere in the text also counts as outgoing.
        if (Regex("""\bsent\s+(?:rs\.?|inr|₹)""", RegexOption.IGNORE_CASE).containsMatchIn(lower) &&
            Regex("""\bto\s+""", RegexOption.IGNORE_CASE).containsMatchIn(lower)
        ) return true
        return false
    }

    private fun isCreditContext(lower: String): Boolean {
        // Outgoing wording is checked first, so "debited ... refund" is still not treated as
        // credit context.
        if (isOutgoingTransfer(lower)) return false
        if (containsAny(
                lower,
                listOf(
                    "paid you", "sent you", "received from", "received payment",
                    "payment received", "money received", "got rs", "got inr", "got ₹",
                    "credited", "deposited", "money added", "refund", "cashback",
                    "transfer to your", "sent to your a/c", "sent to your account",
                    "added to your", "inward",
                ),
            )
        ) return true
        // "from <name>" counts as credit only with an amount present and none of the outgoing
        // words listed here.
        if (Regex("""\bfrom\s+[a-z0-9@.\s]{2,}""", RegexOption.IGNORE_CASE).containsMatchIn(lower) &&
            hasMoneyAmount(lower) &&
            !containsAny(lower, listOf("paid to", "sent to", "transfer to", "debited", "spent"))
        ) return true
        return false
    }

    private fun containsAny(lower: String, phrases: List<String>): Boolean =
        phrases.any { lower.contains(it) }

    /**
     * Two stages. Regex patterns return true unless one of three credit-card guards applies.
     * Example: "inr 1200 credit card xx12 used at store" matches "inr 1200 credit", but the
     * card-spend guard suppresses it and no credit phrase follows, so the result is false;
     * hasStrongDebit then finds "used at".
     */
    private fun hasStrongCredit(lower: String): Boolean {
        val strongPatterns = listOf(
            """\breceived\s*(?:rs\.?|inr|₹|inr\.?)\s*[0-9]""",
            """\breceived\s+(?:rs\.?|inr|₹)""",
            """(?:rs\.?|inr|₹)\s*[0-9,]+\.?\d*\s+(?:was\s+)?(?:received|credited|deposited)\b""",
            """\b(?:paid|sent|transferred)\s+you\s*(?:rs\.?|inr|₹)?\s*[0-9]""",
            """\byou\s+(?:have\s+)?(?:received|got)\b""",
            """\bgot\s*(?:rs\.?|inr|₹)\s*[0-9]""",
            """(?:\bcredit\b|\bcr\b|\bcrdt\b)\s*(?:of|:|/)?\s*(?:rs\.?|inr|₹)""",
            """(?:rs\.?|inr|₹)\s*[0-9,]+\.?\d*\s+(?:cr\b|credit\b)""",
            """\bcredited\s*(?:with|for|by|of|:)?\s*(?:rs\.?|inr|₹)?\s*[0-9]""",
            """\bdeposited\s*(?:with|for|of|:)?\s*(?:rs\.?|inr|₹)?\s*[0-9]""",
            """\binward\s+(?:neft|rtgs|imps|remittance)""",
            """\b(?:neft|rtgs|imps)\s+(?:credit|inward|received)""",
            """\bupi\s+(?:credit|cr\b|received)""",
            """\breceived\s+from\b""",
            """\bcredited\s+from\b""",
            """\b(?:rs\.?|inr|₹)\s*[0-9,]+\.?\d*\s+from\s+[a-z0-9@.]""",
            """\bamount\s+(?:of\s+)?(?:rs\.?|inr|₹)\s*[0-9,]+\.?\d*\s+(?:is\s+)?(?:credited|received|deposited)""",
            """\ba/c\s+\S+\s+(?:is\s+)?credited""",
            """\baccount\s+(?:is\s+)?credited""",
            """\bhas\s+been\s+(?:credited|deposited|received)""",
            """\bsuccessfully\s+received""",
            """\bmoney\s+added""",
            """\bwallet\s+(?:credited|loaded|recharged)""",
        )
        // Each flag below describes card wording with no money coming in. Any one of them sends
        // the message on to the phrase stage.
        if (strongPatterns.any { Regex(it, RegexOption.IGNORE_CASE).containsMatchIn(lower) }) {
            // Credit-card spend alerts mention "credit" without money coming in; those fall through to the phrase check.
            val cardSpend = lower.contains("credit card") &&
                containsAny(lower, listOf("spent", "purchase", "paid", "debited", "txn at", "used at"))
            val cardLabelOnly = lower.contains("credit card") &&
                Regex("""(?:\bcredit\b|\bcr\b)""", RegexOption.IGNORE_CASE).containsMatchIn(lower) &&
                !containsAny(lower, listOf("credited", "received", "deposited", "paid you", "sent you", "money added", "cashback", "refund"))
            val cardNoCredit = lower.contains("credit card") && !containsAny(
                lower,
                listOf("credited", "been credited", "is credited", "received", "deposited", "paid you", "sent you", "cashback", "refund"),
            )
            if (!cardSpend && !cardLabelOnly && !cardNoCredit) return true
        }
        if (containsAny(
                lower,
                listOf(
                    "credited", "been credited", "is credited", "was credited", "has been credited",
                    "has been credit", "credit alert", "credit notification", "cr alert",
                    "credited to", "credited with", "credited in", "credited into", "credited by",
                    "credited for", "credited successfully", "successfully credited",
                    "a/c credited", "ac credited", "acct credited", "account credited",
                    "your a/c is credited", "your account is credited", "your ac is credited",
                    "amt received", "amount received", "money received", "funds received",
                    "payment received", "received payment", "received money", "received funds",
                    "received in your", "received into", "received from", "received via",
                    "you received", "you've received", "you have received", "u received",
                    "got rs", "got inr", "got ₹", "you got", "you've got",
                    "rs received", "inr received", "₹ received", "deposited", "been deposited",
                    "is deposited", "was deposited", "deposit of", "deposit credited",
                    "cash deposit", "cheque deposited", "cheq deposited", "chq deposited",
                    "deposit successful", "deposited in your", "deposited to your", "deposited into your",
                    "inward remittance", "inward credit", "inward neft", "inward rtgs", "inward imps",
                    "neft credit", "neft credited", "neft received", "neft cr",
                    "rtgs credit", "rtgs credited", "rtgs received", "rtgs cr",
                    "imps credit", "imps credited", "imps received", "imps cr",
                    "upi credit", "upi credited", "upi received", "upi cr",
                    "ecs credit", "nach credit", "ach credit",
                    "transferred to your", "transfer to your", "transferred into your", "transfer into your",
                    "credited to your", "sent to your a/c", "sent to your account",
                    "added to your", "added in your wallet", "money added", "added to wallet",
                    "wallet credited", "wallet loaded", "balance added", "cash added",
                    "load successful", "recharge successful",
                    "cashback credited", "cashback received", "reward credited", "rewards credited",
                    "scratch card", "won rs", "won inr",
                    "salary credited", "sal credited", "salary received", "payroll credited",
                    "stipend credited", "pension credited", "interest credited", "dividend credited",
                    "refund credited", "refund received", "reversal credited", "chargeback",
                    "paid you", "sent you", "transferred you", "has paid you", "has sent you",
                    "someone paid you", "payment from", "credited rs", "cr: rs", "cr rs", "cr/rs",
                    "has credited your", "we have credited", "bank has credited",
                ),
            )
        ) {
            // A weaker card guard applies to the phrase stage. Card messages pass only with
            // credit, receipt, cashback, refund or wallet wording.
            if (lower.contains("credit card") && !containsAny(
                    lower,
                    listOf("credited", "received", "deposited", "paid you", "sent you", "cashback", "refund", "money added", "wallet"),
                )
            ) return false
            return true
        }
        return false
    }

    /**
     * Needs both an income-type word and a currency-prefixed digit. Example: "interest of rs 12
     * added" is weak credit when no strong marker decided the direction first.
     */
    private fun hasWeakCredit(lower: String): Boolean {
        val weakMarkers = listOf(
            "refund", "cashback", "cash back", "reversal", "reversed", "chargeback",
            "reward", "rewards", "interest", "dividend", "salary", "pension", "stipend",
            "bonus credited",
        )
        return weakMarkers.any { lower.contains(it) } &&
            Regex("""(?:rs\.?|inr|₹)\s*[0-9]""", RegexOption.IGNORE_CASE).containsMatchIn(lower)
    }

    /**
     * Regex matches are vetoed by "sent/paid/transferred you", which marks incoming money. A bare
     * "sent rs" counts unless "sent you" is present. Finally the phrase list applies, excluding
     * messages that contain inbound wording such as "transfer to your" or "paid you".
     */
    private fun hasStrongDebit(lower: String): Boolean {
        val strongPatterns = listOf(
            """\bsent\s*(?:rs\.?|inr|₹)\s*[0-9]""",
            """(?:rs\.?|inr|₹)\s*[0-9,]+\.?\d*\s+(?:was\s+)?(?:sent|debited|withdrawn|spent|paid)\b""",
            """(?:\bdebit\b|\bdr\b|\bdrdt\b)\s*(?:of|:|/)?\s*(?:rs\.?|inr|₹)""",
            """(?:rs\.?|inr|₹)\s*[0-9,]+\.?\d*\s+(?:dr\b|debit\b)""",
            """\bdebited\s*(?:with|for|by|of|:)?\s*(?:rs\.?|inr|₹)?\s*[0-9]""",
            """\bpaid\s*(?:rs\.?|inr|₹)\s*[0-9]""",
            """\bspent\s*(?:rs\.?|inr|₹)\s*[0-9]""",
            """\bwithdrawn\s*(?:rs\.?|inr|₹)?\s*[0-9]""",
            """\boutward\s+(?:neft|rtgs|imps)""",
            """\b(?:neft|rtgs|imps)\s+(?:debit|outward|paid)""",
            """\bupi\s+(?:debit|dr\b|paid|sent)""",
            """\bamount\s+(?:of\s+)?(?:rs\.?|inr|₹)\s*[0-9,]+\.?\d*\s+(?:is\s+)?(?:debited|spent|paid|withdrawn)""",
            """\ba/c\s+\S+\s+(?:is\s+)?debited""",
            """\baccount\s+(?:is\s+)?debited""",
            """\bhas\s+been\s+(?:debited|withdrawn|spent)""",
            """\bsuccessfully\s+(?:paid|sent)""",
            """\bpurchase\s+(?:of|for)\s*(?:rs\.?|inr|₹)""",
            """\batm\s+(?:wdr|withdrawal|cash\s*wdr)""",
            """\bcash\s+withdrawal""",
        )
        if (strongPatterns.any { Regex(it, RegexOption.IGNORE_CASE).containsMatchIn(lower) } &&
            !Regex("""\b(?:sent|paid|transferred)\s+you\b""", RegexOption.IGNORE_CASE).containsMatchIn(lower)
        ) return true
        if (Regex("""\bsent\s+(?:rs\.?|inr|₹)""", RegexOption.IGNORE_CASE).containsMatchIn(lower) &&
            !Regex("""\bsent\s+you\b""", RegexOption.IGNORE_CASE).containsMatchIn(lower)
        ) return true
        return containsAny(
            lower,
            listOf(
                "debited", "been debited", "is debited", "was debited", "has been debited",
                "has been debit", "debit alert", "debit notification", "dr alert",
                "debited for", "debited with", "debited by", "debited towards",
                "debited from", "successfully debited", "a/c debited", "ac debited",
                "acct debited", "account debited", "your a/c is debited",
                "your account is debited", "your ac is debited",
                "sent rs", "sent inr", "sent ₹", "you sent", "you've sent", "u sent",
                "paid to", "paid rs", "paid inr", "paid ₹", "you paid", "you've paid",
                "payment to", "payment made", "made a payment", "payment successful",
                "paid successfully", "sent successfully",
                "spent on", "spent at", "spent rs", "spent inr", "you spent",
                "purchase of", "purchase at", "purchased", "purchase for",
                "txn at", "transaction at", "trxn at", "pos purchase", "ecom purchase",
                "online purchase", "card used", "used at", "used for",
                "withdrawn", "withdrawal", "atm wdr", "atm withdrawal",
                "cash wdr", "cash withdrawal", "wdl of", "wdl rs", "cash withdrawn",
                "neft debit", "neft debited", "neft paid", "neft outward",
                "rtgs debit", "rtgs debited", "rtgs paid", "rtgs outward",
                "imps debit", "imps debited", "imps paid", "imps outward",
                "upi debit", "upi debited", "upi paid", "upi sent",
                "ecs debit", "nach debit", "ach debit",
                "emi debited", "emi paid", "autopay", "auto-pay", "auto pay",
                "mandate executed", "transferred to", "transfer to", "funds transferred",
                "money transferred", "sent to", "paid towards",
                "card payment", "card txn", "card transaction", "swiped",
                "wallet debited", "wallet paid", "paid via wallet",
                "bill paid", "recharge of", "recharge for", "dth recharge", "mobile recharge",
                "debited rs", "dr: rs", "dr rs", "dr/rs", "we have debited", "bank has debited",
                "has debited your",
            ),
        ) && !lower.contains("transferred to your") &&
            !lower.contains("transfer to your") &&
            !lower.contains("sent to your a/c") &&
            !lower.contains("sent to your account") &&
            !lower.contains("paid you") &&
            !lower.contains("sent you")
    }

    private fun hasWeakDebit(lower: String): Boolean {
        // Any inbound word vetoes a weak debit, so only messages with no credit vocabulary at all
        // reach the marker check.
        if (containsAny(
                lower,
                listOf(
                    "transferred to your", "transfer to your", "sent to your a/c",
                    "sent to your account", "credited", "received", "paid you", "sent you",
                ),
            )
        ) return false
        val weakMarkers = listOf(
            "payment of", "payment for", "payment towards", "txn of", "txn for",
            "transaction of", "transaction for", "trxn of", "trxn for",
            "outward remittance", "outward neft", "outward rtgs", "outward imps",
            "emi of", "emi for", "bill of", "bill for", "order of",
            "booking of", "fare of",
        )
        // Needs a marker plus a currency-prefixed digit. Example: "bill of rs 399 generated" is an
        // expense through this path.
        return weakMarkers.any { lower.contains(it) } &&
            Regex("""(?:rs\.?|inr|₹)\s*[0-9]""", RegexOption.IGNORE_CASE).containsMatchIn(lower)
    }

    /**
     * Patterns are tried in list order, and each pattern's matches in text order. Up to two
     * decimal places are read, and commas are removed, so "1,234.50" becomes 1234.5.
     */
    private fun extractAmount(body: String): Double? {
        val patterns = listOf(
            Regex("""(?:rs\.?|inr|₹)\s?([0-9,]+(?:\.[0-9]{1,2})?)""", RegexOption.IGNORE_CASE),
            Regex("""\b(?:spent|paid|pay|receive[ds]?|transfer(?:red)?|sent)\s*(?:rs\.?|inr|₹)?\s*([0-9,]+(?:\.[0-9]{1,2})?)""", RegexOption.IGNORE_CASE),
            Regex("""(?:credited|deposited|received|debited|spent|paid|sent|withdrawn)\s+(?:with|for|of|by|to)?\s*([0-9,]+(?:\.[0-9]{1,2})?)""", RegexOption.IGNORE_CASE),
            Regex("""(?:amt|amount|txn|trxn|transaction)\s*(?:is|:)?\s*([0-9,]+(?:\.[0-9]{1,2})?)""", RegexOption.IGNORE_CASE),
            Regex("""\b([0-9,]+(?:\.[0-9]{1,2})?)\s*(?:rs\.?|inr|₹)\b""", RegexOption.IGNORE_CASE),
        )
        for (p in patterns) {
            for (m in p.findAll(body)) {
                // The prefix is all text before the match, so once a balance word appears, every
                // later match is skipped. Example: "Avl bal Rs 10,000; Rs 500 debited" skips both
                // currency matches and no other pattern fits, so the result is null. "Rs 500
                // debited. Avl bal Rs 10,000" returns 500.
                val prefix = body.substring(0, m.range.first).lowercase(Locale.ROOT)
                if (prefix.contains("avl") || prefix.contains("available") ||
                    prefix.contains("bal ") || prefix.endsWith("bal") ||
                    prefix.contains("balance") || prefix.contains("bal:")
                ) continue
                // A match made only of commas becomes empty and parses to null, so it is skipped
                // like a zero value.
                val value = m.groupValues[1].replace(",", "").toDoubleOrNull()
                if (value != null && value > 0) return value
            }
        }
        return null
    }

    /**
     * Returns digits only, using the first pattern that matches. Example: "UPI Ref No 123456" uses
     * the first pattern, and "UPI/412345678901/..." uses the second, which needs at least ten
     * digits.
     */
    private fun extractUpiRef(body: String): String {
        val patterns = listOf(
            Regex("""upi\s*ref(?:erence)?(?:\s*no\.?)?\s*[:\-]?\s*([0-9]{6,})""", RegexOption.IGNORE_CASE),
            Regex("""upi[:/\-\s]+([0-9]{10,})""", RegexOption.IGNORE_CASE),
            Regex("""imps/p2a/([0-9]{6,})""", RegexOption.IGNORE_CASE),
            Regex("""ref:\s*[a-z0-9]+/[a-z0-9]+/([0-9]{6,})""", RegexOption.IGNORE_CASE),
        )
        for (p in patterns) {
            p.find(body)?.groupValues?.get(1)?.let { return it }
        }
        return ""
    }

    private fun extractPayee(body: String, isCredit: Boolean): String {
        // Drops links, and drops text from "not you", "tap" or balance wording to the end of that
        // line, because without DOTALL the ".*" stops at a newline. The payee patterns then cannot
        // pick up that trailing text.
        val cleaned = body
            .replace(Regex("""https?://\S+""", RegexOption.IGNORE_CASE), " ")
            .replace(Regex("""\b(?:not (?:you|done by you)|tap|avl\.?\s*bal|available balance)\b.*""", RegexOption.IGNORE_CASE), " ")
        // Incoming messages look for the sender, outgoing ones for the recipient. Example: "Rs 250
        // paid to Tea Stall on 5th" gives "Tea Stall" from the first debit pattern.
        val patterns = if (isCredit) {
            listOf(
                Regex("""imps/p2a/[0-9]+/([A-Za-z0-9]+)""", RegexOption.IGNORE_CASE),
                Regex("""ref:\s*\S+/([A-Za-z0-9]+)(?:\s|$)""", RegexOption.IGNORE_CASE),
                Regex("""(?:from|by)\s+(.+?)\s+(?:on\s+\d|via|upi|has been|\.)""", RegexOption.IGNORE_CASE),
            )
        } else {
            listOf(
                Regex("""\bto\s+(.+?)\s+on\s+\d""", RegexOption.IGNORE_CASE),
                Regex("""\bat\s+(.+?)\s+on\s+\d""", RegexOption.IGNORE_CASE),
                Regex("""(?:paid to|towards)\s+(.+?)(?:\s+on\s+\d|\.|$|upi)""", RegexOption.IGNORE_CASE),
                Regex("""\bto\s+(.+?)(?:\.|,|\s+upi|\s+not\b)""", RegexOption.IGNORE_CASE),
            )
        }
        for (p in patterns) {
            // A pattern that does not match, or whose capture tidies to blank, moves on to the
            // next pattern.
            val raw = p.find(cleaned)?.groupValues?.get(1) ?: continue
            tidyPayee(raw).takeIf { it.isNotBlank() }?.let { return it }
        }
        return ""
    }

    /**
     * Collapses whitespace and strips surrounding spaces and punctuation. Results shorter than 2
     * or longer than 60 characters become "", so the caller tries its next pattern.
     */
    private fun tidyPayee(raw: String): String =
        raw.replace(Regex("\\s+"), " ")
            .trim(' ', '.', ',', '-', ':')
            .takeIf { it.length in 2..60 } ?: ""

    /**
     * Tries "via X at", "from X to", then a card number such as "XX1234", and keeps the first
     * capture of 3 to 80 characters. Example: "from a/c xx1234 to" gives "a/c xx1234".
     */
    private fun extractInstrument(body: String): String {
        listOf(
            Regex("""via\s+(.+?)\s+at\b""", RegexOption.IGNORE_CASE),
            Regex("""from\s+(.+?)\s+to\b""", RegexOption.IGNORE_CASE),
            Regex("""(?:debit|credit)\s+card\s+(XX?\d{3,})""", RegexOption.IGNORE_CASE),
        ).forEach { p ->
            p.find(body)?.groupValues?.get(1)?.let { raw ->
                val tidy = raw.replace(Regex("\\s+"), " ").trim()
                if (tidy.length in 3..80) return tidy
            }
        }
        return ""
    }

    /**
     * Salary wording is checked before refund wording, so a salary message that mentions a
     * reversal is still "Salary". The result is never blank.
     */
    private fun guessIncomeCategory(lower: String): String = when {
        lower.contains("salary") || lower.contains("sal credited") -> "Salary"
        lower.contains("refund") || lower.contains("cashback") || lower.contains("reversal") -> "Personal"
        else -> "Others"
    }

    private fun recordReviewSkip(
        context: Context,
        sender: String,
        body: String,
        reason: String,
        dateMillis: Long,
    ) {
        // Every process skip that should be reviewed by hand goes through this one call with its
        // reason text.
        ReviewQueue.addSkipped(context, sender, body, reason, dateMillis)
    }

    /** Parse an SMS body for the manual approve flow (no Sheet write). */
    fun parseForApprove(context: Context, body: String, sender: String): SmsApproveDraft? {
        val lower = body.lowercase(Locale.ROOT)
        if (isNonFinancialSms(lower) || isMandateSetupSms(lower)) return null
        if (isFailedOrDeclinedTxn(lower) && !hasStrongCredit(lower)) return null
        val classified = classifyMoneyMove(lower) ?: return null
        val amount = extractAmount(body) ?: return null
        if (amount <= 0) return null
        val isIncome = classified == "income"
        val paymentMode = PaymentModes.guess(lower)
        // The payee fallback matches process: a configured source name is used when no payee is
        // read.
        val payee = extractPayee(body, isCredit = isIncome).ifBlank {
            NetworkHelper.matchesSalarySource(context, body) ?: ""
        }
        val upiRef = extractUpiRef(body)
        val configuredSource = NetworkHelper.matchesSalarySource(context, body)
        val category = when {
            isIncome && configuredSource != null -> "Salary"
            // Unlike process, an expense draft gets the category "Other" instead of "".
            isIncome -> guessIncomeCategory(lower).ifBlank { "Others" }
            else -> "Other"
        }
        val instrument = extractInstrument(body)
        // The fallback comment says the entry was approved from review, which tells it apart from
        // the automatic path's note.
        val comment = if (instrument.isNotBlank()) instrument else "Approved from review ($sender)"
        return SmsApproveDraft(
            amount = amount,
            type = classified,
            category = category,
            paymentMode = paymentMode,
            payee = payee,
            upiRef = upiRef,
            comment = comment,
        )
    }

    /**
     * Result of parseForApprove: type is "expense" or "income", amount is positive, and upiRef may
     * be "" when no UPI reference was found.
     */
    data class SmsApproveDraft(
        val amount: Double,
        val type: String,
        val category: String,
        val paymentMode: String,
        val payee: String,
        val upiRef: String,
        val comment: String,
    )
}
