/*
 * Turns one Expense into either a shareable PNG card or a one-page PDF invoice, and optionally
 * adds the user's UPI ID and QR so the other party can pay. Both public entry points first show
 * the payment question sheet and continue only from its callback. The card is written to the
 * cache, exposed through FileProvider and sent with ACTION_SEND. The invoice is saved to
 * Downloads, or to app storage if that fails, and then offered to a viewer. The card body is laid
 * out twice by layoutShareBody, once with a null canvas to measure the height and once to draw it,
 * so both passes must get the same inputs and start Y.
 */
package com.tordevex.app

import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.graphics.drawable.toBitmap
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ExpenseShareHelper {
    /**
     * Card width in pixels. The height is not fixed; buildShareCard measures it for each item and
     * never lets it fall below 1500.
     */
    private const val SHARE_W = 1080
    /**
     * Page size in PDF points, 595 x 842, which is A4. PDF_LEFT and PDF_RIGHT leave a 40-point
     * margin on each side, so the content width is 515.
     */
    private const val PDF_W = 595f
    private const val PDF_H = 842f
    private const val PDF_LEFT = 40f
    private const val PDF_RIGHT = 555f
    /**
     * Highest baseline the payment block may start at. The details section pushes it lower only
     * when the details end below 516, because the code takes maxOf(y + 24, 540). When pinned here,
     * the pay box ends at 720, above the footer band at 748.
     */
    private const val PDF_PAY_TOP = 540f
    private const val PDF_FOOTER_TOP = 748f
    // Share card layout
    private const val LEFT = 104f
    /**
     * Reused in the card header, the rotated watermark, the promo footer and the PDF footer.
     */
    private const val TAGLINE = "100% Free Expense Tracker for Android"
    private const val SITE = "expense-app.example"
    /**
     * Appended after the transaction lines in the share text. PROMO_SHORT is the shorter variant
     * that is word-wrapped inside the card's promo band.
     */
    private const val PROMO_SHARE = "Hey! I’ve been using Kharch Log to track my expenses — it’s really good.\n\n" +
        "✅ $TAGLINE\n" +
        "✅ Auto-detect bank/UPI SMS\n" +
        "✅ Saves to your own Google Sheet\n" +
        "✅ Voice add · no ads · private\n\n" +
        "Download free → https://$SITE"
    private const val PROMO_SHORT = "Hey! I’ve been using Kharch Log for expense tracking — it’s really good. 100% free · SMS auto-detect · your Google Sheet. Give it a try → $SITE"

    /**
     * Indian-locale currency format with the rupee sign and lakh grouping, for example 150000.0
     * gives "₹1,50,000.00" before trimming.
     */
    private val moneyIn = NumberFormat.getCurrencyInstance(Locale("en", "IN"))
    /**
     * Strips every ".00" from the formatted value, so 1500.0 shows as "₹1,500" while 1250.5 keeps
     * "₹1,250.50".
     */
    private fun formatMoney(amount: Double): String =
        moneyIn.format(amount).replace(".00", "")

    /**
     * Shows the payment question, then builds and shares the image card with the chosen setting.
     */
    fun shareTransaction(activity: AppCompatActivity, item: Expense) {
        askCollectPayment(activity) { includePayment ->
            doShare(activity, item, includePayment)
        }
    }

    /**
     * Shows the same payment question, then builds the PDF, saves it and offers to open it.
     */
    fun saveInvoicePdf(activity: AppCompatActivity, item: Expense) {
        askCollectPayment(activity) { includePayment ->
            doSaveInvoicePdf(activity, item, includePayment)
        }
    }

    /**
     * Reads the saved UPI ID once and shows it in the prompt text. Only the two actions defined
     * here call onChoice, with true only when an ID exists.
     */
    private fun askCollectPayment(activity: AppCompatActivity, onChoice: (Boolean) -> Unit) {
        val upiId = NetworkHelper.getUpiId(activity)
        val msg = if (upiId.isNotBlank())
            "Include your UPI QR and ID so they can pay you?\n\nUPI: $upiId"
        else
            "Include your UPI QR and ID so they can pay you?\n\nNo UPI ID saved yet — add one in Profile first if you want Yes."
        AppSheets.show(activity, "Collect payment?", msg, listOf(
            AppSheets.Action("Yes — add QR & UPI", primary = true) {
                // Choosing Yes without a saved ID does not stop the flow: the user gets a hint and
                // the output is still built, just without payment details.
                if (upiId.isBlank()) {
                    AppToast.info(activity, "Add your UPI ID in Profile first")
                    onChoice(false)
                } else {
                    onChoice(true)
                }
            },
            AppSheets.Action("No — don’t add") { onChoice(false) }
        ), cancelLabel = "Cancel")
    }

    /**
     * Renders the card, saves it as PNG, wraps it in a content URI and opens a chooser. Every
     * failure along the way ends as a single error toast.
     */
    private fun doShare(activity: AppCompatActivity, item: Expense, includePayment: Boolean) {
        try {
            val bmp = buildShareCard(activity, item, includePayment)
            // A dedicated cache subfolder; mkdirs does nothing when the folder already exists.
            val shareDir = File(activity.cacheDir, "share").apply { mkdirs() }
            // The name comes from the first 8 characters of the id, so sharing the same item again
            // overwrites the earlier PNG.
            val file = File(shareDir, "tordevex-share-${item.id.take(8)}.png")
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // The authority must match the FileProvider declared for this package. getUriForFile
            // throws when the file's path is not covered, and the catch below turns that into a
            // toast.
            val uri: Uri = FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.fileprovider",
                file
            )
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_TEXT, shareText(activity, item, includePayment))
                putExtra(Intent.EXTRA_SUBJECT, "Kharch Log expense")
                // The read grant plus the ClipData let the app picked from the chooser open the
                // image URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                clipData = ClipData.newUri(activity.contentResolver, "Kharch Log", uri)
            }
            activity.startActivity(Intent.createChooser(send, "Share expense"))
        } catch (e: Exception) {
            AppToast.error(activity, "Share failed: ${e.message}")
        }
    }

    /**
     * Builds the PDF bytes in memory, stores them and opens a viewer chooser. A failure in
     * building or storing shows one error toast.
     */
    private fun doSaveInvoicePdf(activity: AppCompatActivity, item: Expense, includePayment: Boolean) {
        try {
            val pdfBytes = buildInvoicePdf(activity, item, includePayment)
            // The minute-resolution stamp keeps successive saves apart, but two saves of the same
            // item within the same minute produce the same name.
            val fileName = "TordeVex-Invoice-${item.id.take(8)}-${stamp()}.pdf"
            // Public Downloads comes first; a null result from it, on any failure, falls back to
            // the app's own files folder.
            val savedUri = savePdfToDownloads(activity, fileName, pdfBytes)
                ?: savePdfToAppFiles(activity, fileName, pdfBytes)
            // Success is reported before the viewer is tried, because the file is already stored
            // by this point.
            AppToast.success(activity, "Invoice saved")
            val open = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(savedUri, "application/pdf")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // Having no app that can show the PDF is not an error here; the user is only told the
            // file name.
            try {
                activity.startActivity(Intent.createChooser(open, "Open invoice"))
            } catch (_: Exception) {
                AppToast.info(activity, "Saved as $fileName")
            }
        } catch (e: Exception) {
            AppToast.error(activity, "Invoice failed: ${e.message}")
        }
    }

    /**
     * Builds the plain-text body that goes with the card: amount and payee, date, an optional
     * payment block, then the promo text.
     */
    private fun shareText(context: Context, item: Expense, includePayment: Boolean): String {
        // Falls back from payee to category, and then to "Payment" when both are blank.
        val payee = item.payee.ifBlank { item.category }.ifBlank { "Payment" }
        val upiId = NetworkHelper.getUpiId(context)
        val myName = NetworkHelper.getPersonName(context)
        val sb = StringBuilder()
        sb.append("${formatMoney(item.amount)} — $payee").append('\n')
        sb.append(DisplayTime.formatDetail(item.date)).append('\n')
        // The payment block needs both the user's choice and a saved ID, matching the condition
        // used for the QR on the card.
        if (includePayment && upiId.isNotBlank()) {
            sb.append('\n')
            sb.append("Pay to: ${myName.ifBlank { "me" }}").append('\n')
            sb.append("UPI: $upiId").append('\n')
            // Appends whatever UpiQrHelper.paymentUri returns for this ID, name and amount as its
            // own line.
            val uri = UpiQrHelper.paymentUri(upiId, myName, item.amount)
            sb.append(uri).append('\n')
        }
        sb.append("\n$PROMO_SHARE")
        return sb.toString()
    }

    /**
     * Minute-resolution local timestamp. Locale.US keeps the digits ASCII in file names.
     */
    private fun stamp(): String =
        SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(Date())

    /** Shared layout for bitmap draw + height measure. Returns the Y below the last drawn block. */
    private fun layoutShareBody(
        canvas: Canvas?,
        context: Context,
        item: Expense,
        upiId: String,
        qr: Bitmap?,
        w: Int,
        startY: Float
    ): Float {
        val textColor = ContextCompat.getColor(context, R.color.text)
        val mutedColor = ContextCompat.getColor(context, R.color.muted)
        val primaryColor = ContextCompat.getColor(context, R.color.primary)
        val isIncome = item.isIncome
        val accentColor = if (isIncome) ContextCompat.getColor(context, R.color.income)
        else ContextCompat.getColor(context, R.color.expense)

        val paintLabel = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = mutedColor; textSize = 34f }
        val paintBody = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = textColor; textSize = 40f; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD) }
        val paintAmount = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = accentColor; textSize = 92f; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD) }
        val paintBig = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = textColor; textSize = 50f; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD) }

        // With a null canvas these helpers draw nothing, so the measure pass runs exactly the same
        // y advances as the draw pass.
        fun drawTextOrMeasure(text: String, x: Float, y: Float, paint: Paint) {
            canvas?.drawText(text, x, y, paint)
        }
        fun rectOrMeasure(rect: RectF, rx: Float, ry: Float, paint: Paint) {
            canvas?.drawRoundRect(rect, rx, ry, paint)
        }

        // Income/Expense badge
        val accentLabel = if (item.isIncome) "I GOT" else "PAY TO"
        // Keeps the accent's RGB and replaces its alpha with 0x1F, about 12% opacity, to make a
        // faint badge fill.
        val badgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = accentColor and 0x00FFFFFF or 0x1F000000 }
        val accentPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = accentColor; textSize = 30f; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD) }
        // The badge is the label width plus 56, which gives 28 px of padding on each side because
        // the text starts at LEFT + 28. It spans from 34 above the baseline to 14 below it.
        val labelW = accentPaint.measureText(accentLabel) + 56f
        rectOrMeasure(RectF(LEFT, startY - 34f, LEFT + labelW, startY + 14f), 24f, 24f, badgePaint)
        canvas?.drawText(accentLabel, LEFT + 28f, startY, accentPaint)

        // The amount baseline sits 104 px below the badge baseline. Every later block moves y by a
        // fixed step.
        var y = startY + 104f
        drawTextOrMeasure("${if (item.isIncome) "+" else "-"}${formatMoney(item.amount)}", LEFT, y, paintAmount)
        y += 74f

        // The fallback here is "Transaction", while shareText uses "Payment".
        val payee = item.payee.ifBlank { item.category }.ifBlank { "Transaction" }
        // On the 1080 px card, the text is cut to fit 1080 - 2 * 104 = 872 px.
        drawTextOrMeasure(ellipsize(payee, paintBig, w - LEFT * 2), LEFT, y, paintBig)
        y += 54f
        drawTextOrMeasure(DisplayTime.formatDetail(item.date), LEFT, y, paintLabel)
        y += 56f

        // Divider
        val divPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x14000000; strokeWidth = 2f }
        canvas?.drawLine(LEFT, y, w - LEFT, y, divPaint)
        y += 60f

        // Detail grid
        val gridLeft = LEFT
        // The second column starts at 540 + 12 = 552 on a 1080 px card.
        val gridMid = w / 2f + 12f
        val lefts = floatArrayOf(gridLeft, gridMid)
        // Blank values are dropped before indexing, so the remaining pairs fill the grid with no
        // gaps.
        val pairs = listOf(
            "Category" to item.category,
            "Payment" to item.paymentMode,
            "Person" to item.person,
            "Payee" to item.payee,
            "UPI ref" to item.upiRef
        ).filter { it.second.isNotBlank() }
        // Each column is 540 - 104 - 12 = 424 px wide, which keeps the left column clear of
        // gridMid.
        val colW = (w / 2f) - LEFT - 12f
        // Pairs fill two per row, left then right. With 5 pairs, index 3 lands in the right column
        // on row 1, at cy = y + 116.
        for ((i, kv) in pairs.withIndex()) {
            val cx = lefts[i % 2]
            val cy = y + (i / 2) * 116f
            drawTextOrMeasure(kv.first, cx, cy, paintLabel)
            drawTextOrMeasure(ellipsize(kv.second, paintBody, colW), cx, cy + 46f, paintBody)
        }
        // Advances by the number of rows, which is half the pairs rounded up: 5 pairs give 3 rows,
        // or 348 px. Zero pairs add nothing.
        if (pairs.isNotEmpty()) y += ((pairs.size + 1) / 2) * 116f

        // QR section
        if (qr != null && upiId.isNotBlank()) {
            y += 24f
            canvas?.drawLine(LEFT, y, w - LEFT, y, divPaint)
            y += 62f
            val qrHeaderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = primaryColor
                textSize = 40f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            }
            drawTextOrMeasure("PAY TO", LEFT, y, qrHeaderPaint)
            y += 54f
            val myName = NetworkHelper.getPersonName(context)
            if (myName.isNotBlank()) {
                drawTextOrMeasure(myName, LEFT, y, paintBody)
                y += 48f
            }
            drawTextOrMeasure(upiId, LEFT, y, paintLabel)
            y += 44f

            // A 300 px QR with 28 px padding gives a 356 px box, centred at x = (1080 - 356) / 2 =
            // 362. The extra 54 px of box height makes room for the caption.
            val qrSize = 300
            val pad = 28f
            val boxSize = qrSize + pad * 2
            val boxLeft = (w - boxSize) / 2f
            val boxRect = RectF(boxLeft, y, boxLeft + boxSize, y + boxSize + 54f)
            rectOrMeasure(
                boxRect, 32f, 32f,
                Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.surface) }
            )
            rectOrMeasure(
                boxRect, 32f, 32f,
                Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    style = Paint.Style.STROKE
                    strokeWidth = 3f
                    color = 0x330085FF
                }
            )
            // A safe call skips its arguments, so the scaled copy is only made in the draw pass.
            canvas?.drawBitmap(Bitmap.createScaledBitmap(qr, qrSize, qrSize, true), boxLeft + pad, y + pad, null)
            // The caption baseline is y + 28 + 300 + 46 = y + 374, inside the box bottom at y +
            // 410.
            canvas?.drawText(
                "Scan to pay via UPI",
                w / 2f, y + pad + qrSize + 46f,
                Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = mutedColor
                    textSize = 30f
                    textAlign = Paint.Align.CENTER
                }
            )
            // The result is the box bottom plus a 20 px gap, which buildShareCard adds into the
            // card height.
            return boxRect.bottom + 20f
        }
        return y
    }

    /**
     * Measures the body, sizes the bitmap, then paints the layers in order: background, header
     * gradient, logo, card, rotated watermark, body and promo band. Later layers cover earlier
     * ones.
     */
    private fun buildShareCard(
        context: Context,
        item: Expense,
        includePayment: Boolean
    ): Bitmap {
        val upiId = NetworkHelper.getUpiId(context)
        val qr = if (includePayment && upiId.isNotBlank())
            UpiQrHelper.qrForProfile(context, item.amount) else null

        // Measure total height
        var h = 416f
        h = layoutShareBody(null, context, item, upiId, qr, SHARE_W, h)
        val headerH = 300f
        val promoH = 300f
        // The body end plus 72 gap, 300 promo and 48 bottom margin, with a floor of 1500. A body
        // ending at 1000 gives 1420, which rises to 1500, and the promo band is then placed at
        // 1152 to 1452.
        val h2 = (h + 72f + promoH + 48f).toInt().coerceAtLeast(1500)
        val promoTop = h2 - 48f - promoH
        val promoBottom = h2 - 48f

        // ARGB_8888 uses 4 bytes per pixel, so a 1080 x 1500 card takes about 6.5 MB.
        val bmp = Bitmap.createBitmap(SHARE_W, h2, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val w = SHARE_W
        val primary = ContextCompat.getColor(context, R.color.primary)
        val secondary = ContextCompat.getColor(context, R.color.secondary)
        val surface = ContextCompat.getColor(context, R.color.surface)
        c.drawColor(ContextCompat.getColor(context, R.color.bg))

        // A 300 px gradient header. The card drawn later starts at 236, so it covers the header's
        // lowest 64 px.
        c.drawRect(
            0f, 0f, w.toFloat(), headerH,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader = LinearGradient(0f, 0f, w.toFloat(), headerH, primary, secondary, Shader.TileMode.CLAMP)
            }
        )

        val logoPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 58f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        // Any exception while loading or rasterising the logo falls back to drawing the text only.
        try {
            ContextCompat.getDrawable(context, R.drawable.ic_app_logo)?.let { dw ->
                val iconH = 104
                // Scales the icon to 104 px high while keeping its aspect ratio: a 200 x 100
                // drawable gives 208 px wide. The coerceAtLeast calls stop a zero division for
                // drawables that report no intrinsic size.
                val iconW = (iconH.toFloat() * dw.intrinsicWidth.coerceAtLeast(1) / dw.intrinsicHeight.coerceAtLeast(1)).toInt().coerceAtLeast(1)
                val pad = 5
                // Puts the icon on a white tile with a 5 px border so it stands out on the
                // gradient.
                val iconBmp = Bitmap.createBitmap(iconW + pad * 2, iconH + pad * 2, Bitmap.Config.ARGB_8888)
                iconBmp.eraseColor(Color.WHITE)
                Canvas(iconBmp).run {
                    drawBitmap(dw.toBitmap(width = iconW, height = iconH), pad.toFloat(), pad.toFloat(), null)
                }
                c.drawBitmap(iconBmp, LEFT, 74f, null)
                c.drawText("Kharch Log", LEFT + iconBmp.width + 24f, 132f, logoPaint)
                val taglinePaint = Paint(logoPaint).apply {
                    textSize = 28f
                    typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
                    color = 0xE6FFFFFF.toInt()
                }
                c.drawText(TAGLINE, LEFT + iconBmp.width + 24f, 180f, taglinePaint)
            }
                ?: run {
                    c.drawText("Kharch Log", LEFT + 128f, 132f, logoPaint)
                    c.drawText(
                        TAGLINE,
                        LEFT + 128f, 180f,
                        Paint(logoPaint).apply {
                            textSize = 28f
                            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
                            color = 0xE6FFFFFF.toInt()
                        }
                    )
                }
        } catch (_: Exception) {
            c.drawText("Kharch Log", LEFT + 128f, 132f, logoPaint)
            c.drawText(
                TAGLINE,
                LEFT + 128f, 180f,
                Paint(logoPaint).apply {
                    textSize = 28f
                    typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
                    color = 0xE6FFFFFF.toInt()
                }
            )
        }

        // Card + watermark
        val cardTop = 236f
        // The card spans from 236 down to promoBottom, and the promo band is painted over its
        // lower part afterwards.
        c.drawRoundRect(
            RectF(48f, cardTop, w - 48f, promoBottom),
            48f, 48f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply { color = surface }
        )
        val wmPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0x1F0085FF
            textSize = 44f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
        // Saving and restoring confine the rotation to the watermark, so the body and footer are
        // drawn upright.
        c.save()
        // The pivot is the centre of the whole bitmap, not of the card.
        val cardMidY = h2 / 2f
        c.rotate(-18f, w / 2f, cardMidY)
        c.drawText("Kharch Log", w / 2f, cardMidY - 30f, wmPaint)
        // apply changes wmPaint itself, so its size stays 28 after this call.
        c.drawText(TAGLINE, w / 2f, cardMidY + 40f, wmPaint.apply { textSize = 28f })
        c.restore()

        // The draw pass uses the same inputs as the measure pass, so its end Y matches h.
        layoutShareBody(c, context, item, upiId, qr, w, headerH + 68f + 48f)

        // Promo footer
        c.drawRoundRect(
            RectF(48f, promoTop, w - 48f, promoBottom),
            48f, 48f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader = LinearGradient(48f, promoTop, w - 48f, promoBottom, primary, secondary, Shader.TileMode.CLAMP)
            }
        )
        // Paints square corners over the band's top 48 px with the same gradient coordinates, so
        // the band has a flat top edge and rounded bottom corners.
        c.drawRect(
            48f, promoTop, w - 48f, promoTop + 48f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader = LinearGradient(48f, promoTop, w - 48f, promoBottom, primary, secondary, Shader.TileMode.CLAMP)
            }
        )
        c.drawText(
            TAGLINE, LEFT, promoTop + 76f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                textSize = 36f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            }
        )
        // Lines are spaced 40 px apart from promoTop + 132, which leaves room for baselines up to
        // promoTop + 292 inside the 300 px band. The returned Y is not used here.
        drawWrapped(
            c,
            PROMO_SHORT,
            LEFT, promoTop + 132f,
            w - LEFT * 2,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0xF2FFFFFF.toInt()
                textSize = 30f
            },
            40f
        )
        return bmp
    }

    /**
     * Cuts one character at a time until the text plus an ellipsis fits. It never keeps fewer than
     * 4 characters, so a very narrow limit can still be exceeded.
     */
    private fun ellipsize(text: String, paint: Paint, maxWidth: Float): String {
        if (paint.measureText(text) <= maxWidth) return text
        var end = text
        while (end.length > 4 && paint.measureText("$end…") > maxWidth) {
            end = end.dropLast(1)
        }
        return "$end…"
    }

    /**
     * Greedy word wrap split on single spaces. A single word wider than maxWidth is put on its own
     * line unbroken, and a null canvas makes this a measure-only run.
     */
    private fun drawWrapped(
        c: Canvas?,
        text: String,
        x: Float,
        startY: Float,
        maxWidth: Float,
        paint: Paint,
        lineHeight: Float
    ): Float {
        var y = startY
        val words = text.split(" ")
        var line = ""
        for (word in words) {
            val test = if (line.isEmpty()) word else "$line $word"
            if (paint.measureText(test) > maxWidth && line.isNotEmpty()) {
                c?.drawText(line, x, y, paint)
                y += lineHeight
                line = word
            } else {
                line = test
            }
        }
        if (line.isNotEmpty()) c?.drawText(line, x, y, paint)
        // Returns the baseline of the last line, not the Y below it.
        return y
    }

    /**
     * Draws one A4 page at fixed positions, serialises it to bytes and closes the document. Only
     * the start of the payment block moves with the number of detail rows.
     */
    private fun buildInvoicePdf(context: Context, item: Expense, includePayment: Boolean): ByteArray {
        val doc = PdfDocument()
        val pageInfo = PdfDocument.PageInfo.Builder(PDF_W.toInt(), PDF_H.toInt(), 1).create()
        val page = doc.startPage(pageInfo)
        val canvas = page.canvas
        val primary = ContextCompat.getColor(context, R.color.primary)
        val secondary = ContextCompat.getColor(context, R.color.secondary)
        val textColor = ContextCompat.getColor(context, R.color.text)
        val muted = ContextCompat.getColor(context, R.color.muted)
        val accent = if (item.isIncome) ContextCompat.getColor(context, R.color.income)
        else ContextCompat.getColor(context, R.color.expense)

        val fmt = formatMoney(item.amount)

        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = textColor; textSize = 14f; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val whiteBoldPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE; textSize = 21f; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = muted; textSize = 9f }
        val bodyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = textColor; textSize = 11f }
        val bigPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = accent; textSize = 30f; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        // Hairline divider paint shared by the details rule and the payment rule.
        val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x330085FF; strokeWidth = 1f }

        // Header
        canvas.drawRect(
            0f, 0f, PDF_W, 96f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader = LinearGradient(0f, 0f, PDF_W, 96f, primary, secondary, Shader.TileMode.CLAMP)
            }
        )
        // Same logo tile as the card at a 46 pt height, so a square icon gives a 46 x 46 image on
        // a 56 x 56 white tile.
        try {
            ContextCompat.getDrawable(context, R.drawable.ic_app_logo)?.let { dw ->
                val iconH = 46
                val iconW = (iconH.toFloat() * dw.intrinsicWidth.coerceAtLeast(1) / dw.intrinsicHeight.coerceAtLeast(1)).toInt().coerceAtLeast(1)
                val pad = 5
                val iconBmp = Bitmap.createBitmap(iconW + pad * 2, iconH + pad * 2, Bitmap.Config.ARGB_8888)
                iconBmp.eraseColor(Color.WHITE)
                Canvas(iconBmp).drawBitmap(dw.toBitmap(width = iconW, height = iconH), pad.toFloat(), pad.toFloat(), null)
                canvas.drawBitmap(iconBmp, PDF_LEFT, 26f, null)
                canvas.drawText("Kharch Log", PDF_LEFT + iconBmp.width + 12f, 52f, whiteBoldPaint)
                canvas.drawText(
                    TAGLINE,
                    PDF_LEFT + iconBmp.width + 12f, 70f,
                    Paint(whiteBoldPaint).apply {
                        textSize = 9f
                        typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
                        color = 0xE6FFFFFF.toInt()
                    }
                )
            }
                ?: run {
                    canvas.drawText("Kharch Log", PDF_LEFT + 58f, 52f, whiteBoldPaint)
                    canvas.drawText(
                        TAGLINE,
                        PDF_LEFT + 58f, 70f,
                        Paint(whiteBoldPaint).apply {
                            textSize = 9f
                            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
                            color = 0xE6FFFFFF.toInt()
                        }
                    )
                }
        } catch (_: Exception) {
            // When the logo code throws, only the app name is drawn, with no tagline.
            canvas.drawText("Kharch Log", PDF_LEFT + 58f, 52f, whiteBoldPaint)
        }
        canvas.drawText(
            "INVOICE", PDF_RIGHT, 48f,
            Paint(whiteBoldPaint).apply {
                textSize = 16f
                textAlign = Paint.Align.RIGHT
                letterSpacing = 0.14f
            }
        )
        // Shows the first 10 characters of the id in upper case as the reference number.
        val invRef = "#${item.id.take(10).uppercase()}"
        canvas.drawText(
            invRef, PDF_RIGHT, 66f,
            Paint(whiteBoldPaint).apply {
                textSize = 9f
                textAlign = Paint.Align.RIGHT
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
                color = 0xE6FFFFFF.toInt()
            }
        )

        // Amount hero
        val payee = item.payee.ifBlank { item.category }.ifBlank { "Transaction" }
        val heroRect = RectF(PDF_LEFT, 130f, PDF_RIGHT, 214f)
        // The accent colour at alpha 0x14, about 8% opacity, used as the hero background tint.
        canvas.drawRoundRect(heroRect, 10f, 10f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = (accent and 0x00FFFFFF) or 0x14000000 })
        canvas.drawText(
            if (item.isIncome) "MONEY RECEIVED" else "PAY TO", PDF_LEFT + 18f, 156f,
            Paint(labelPaint).apply { color = accent; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); letterSpacing = 0.1f }
        )
        val amt = "${if (item.isIncome) "+" else "-"}$fmt"
        canvas.drawText(amt, PDF_LEFT + 18f, 194f, bigPaint)
        val payeeMaxW = 220f
        // Right-aligned and limited to 220 pt, so a long payee cannot run into the amount on the
        // left.
        canvas.drawText(ellipsize(payee, titlePaint, payeeMaxW), PDF_RIGHT - 18f, 162f, Paint(titlePaint).apply { textAlign = Paint.Align.RIGHT })
        canvas.drawText(DisplayTime.formatDetail(item.date), PDF_RIGHT - 18f, 182f, Paint(labelPaint).apply { textAlign = Paint.Align.RIGHT })

        // Section: details
        var y = heroRect.bottom + 40f
        canvas.drawText(
            "TRANSACTION DETAILS", PDF_LEFT, y,
            Paint(labelPaint).apply { color = primary; textSize = 11f; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); letterSpacing = 0.12f }
        )
        y += 10f
        canvas.drawLine(PDF_LEFT, y, PDF_RIGHT, y, linePaint)
        y += 26f

        // Known source codes get readable labels, and any other value is shown as it is. Blank
        // values are dropped, so up to 6 rows appear.
        val detailRows = listOf(
            "Category" to item.category,
            "Payment mode" to item.paymentMode,
            "Person" to item.person,
            "Payee / merchant" to item.payee,
            "UPI reference" to item.upiRef,
            "Source" to when (item.source) {
                "sms" -> "SMS auto-detect"
                "manual" -> "Manual entry"
                "web" -> "Web dashboard"
                else -> item.source
            }
        ).filter { it.second.isNotBlank() }
        val colLeft = PDF_LEFT
        // The second column starts at 40 + 257.5 + 8 = 305.5, and each cell is cut to 249.5 pt.
        val col2X = PDF_LEFT + (PDF_RIGHT - PDF_LEFT) / 2f + 8f
        val colW = (PDF_RIGHT - PDF_LEFT) / 2f - 8f
        for ((i, row) in detailRows.withIndex()) {
            val cx = if (i % 2 == 0) colLeft else col2X
            val cy = y + (i / 2) * 36f
            canvas.drawText(row.first.uppercase(), cx, cy, labelPaint)
            canvas.drawText(ellipsize(row.second, bodyPaint, colW), cx, cy + 15f, bodyPaint)
        }
        if (detailRows.isNotEmpty()) y += ((detailRows.size + 1) / 2) * 36f

        // UPI / QR
        val upiId = NetworkHelper.getUpiId(context)
        // The QR is built only on request and only with an ID, so the payment block is skipped
        // otherwise.
        val qr = if (includePayment && upiId.isNotBlank()) UpiQrHelper.qrForProfile(context, item.amount) else null
        if (qr != null) {
            y = maxOf(y + 24f, PDF_PAY_TOP)
            canvas.drawLine(PDF_LEFT, y, PDF_RIGHT, y, linePaint)
            y += 28f
            canvas.drawText(
                "PAY TO", PDF_LEFT, y,
                Paint(labelPaint).apply { color = primary; textSize = 12f; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); letterSpacing = 0.12f }
            )
            y += 16f

            val qrSize = 116
            val payBoxH = qrSize + 20f
            // A 116 pt QR with 10 pt padding makes a 136 pt square box. Pinned at 540, the box
            // runs from 584 to 720.
            val payBox = RectF(PDF_LEFT, y, PDF_LEFT + qrSize + 20f, y + payBoxH)
            canvas.drawRoundRect(payBox, 8f, 8f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE })
            canvas.drawRoundRect(payBox, 8f, 8f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE; strokeWidth = 1f; color = 0x330085FF
            })
            val qrScaled = Bitmap.createScaledBitmap(qr, qrSize, qrSize, true)
            canvas.drawBitmap(qrScaled, PDF_LEFT + 10f, y + 10f, null)

            // Payee details start at 40 + 136 + 22 = 198 and stack downward from 24 pt below the
            // box top.
            val detX = payBox.right + 22f
            var detY = y + 24f
            val myName = NetworkHelper.getPersonName(context)
            if (myName.isNotBlank()) {
                canvas.drawText(myName, detX, detY, titlePaint)
                detY += 20f
            }
            canvas.drawText(upiId, detX, detY, bodyPaint)
            detY += 22f
            canvas.drawText("Amount: $fmt", detX, detY, bodyPaint)
            detY += 20f
            canvas.drawText(
                "Scan the QR with any UPI app to pay", detX, detY,
                Paint(bodyPaint).apply { color = muted; textSize = 9f }
            )
        }

        // Footer band
        canvas.drawRect(
            0f, PDF_FOOTER_TOP, PDF_W, PDF_H,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader = LinearGradient(0f, PDF_FOOTER_TOP, PDF_W, PDF_H, primary, secondary, Shader.TileMode.CLAMP)
            }
        )
        // Footer baselines fall at 776, 794, 808 and 830, all inside the band that ends at 842.
        canvas.drawText(
            TAGLINE, PDF_LEFT, PDF_FOOTER_TOP + 28f,
            Paint(whiteBoldPaint).apply { textSize = 12f; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD) }
        )
        canvas.drawText(
            "• Auto-detect bank & UPI SMS   • Syncs to your own Google Sheet   • Voice add",
            PDF_LEFT, PDF_FOOTER_TOP + 46f,
            Paint(bodyPaint).apply { color = 0xE6FFFFFF.toInt(); textSize = 9f }
        )
        canvas.drawText(
            "• No ads   • Private — your data stays yours",
            PDF_LEFT, PDF_FOOTER_TOP + 60f,
            Paint(bodyPaint).apply { color = 0xE6FFFFFF.toInt(); textSize = 9f }
        )
        canvas.drawText(
            "Download free → https://$SITE",
            PDF_LEFT, PDF_FOOTER_TOP + 82f,
            Paint(whiteBoldPaint).apply { textSize = 11f }
        )

        // The page must be finished before writeTo. The bytes are fully collected in memory before
        // the document is closed.
        doc.finishPage(page)
        val bytes = ByteArrayOutputStream().use { doc.writeTo(it); it.toByteArray() }
        doc.close()
        return bytes
    }

    /**
     * The same greedy word wrap as drawWrapped, but on a required canvas and with no return value.
     */
    private fun drawMultilinePdf(
        c: Canvas,
        text: String,
        x: Float,
        startY: Float,
        maxWidth: Float,
        paint: Paint,
        lineHeight: Float
    ) {
        var y = startY
        val words = text.split(" ")
        var line = ""
        for (word in words) {
            val test = if (line.isEmpty()) word else "$line $word"
            if (paint.measureText(test) > maxWidth && line.isNotEmpty()) {
                c.drawText(line, x, y, paint)
                y += lineHeight
                line = word
            } else {
                line = test
            }
        }
        if (line.isNotEmpty()) c.drawText(line, x, y, paint)
    }

    /**
     * Returns a URI for the saved PDF, or null on any failure so the caller can fall back to app
     * storage.
     */
    private fun savePdfToDownloads(context: Context, fileName: String, bytes: ByteArray): Uri? {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                    put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf")
                    // On Q and later the file lands in Downloads/TordeVex through MediaStore,
                    // without a storage permission.
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/TordeVex")
                }
                // A failed MediaStore insert gives null, which sends the caller to the fallback.
                val uri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return null
                context.contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
                uri
            } else {
                // Before Android Q the file is written straight into public Downloads, which needs
                // storage permission on those versions. A write failure falls into the catch and
                // returns null.
                @Suppress("DEPRECATION")
                val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "TordeVex")
                dir.mkdirs()
                val file = File(dir, fileName)
                file.outputStream().use { it.write(bytes) }
                // The same FileProvider authority as the share path, so the viewer gets a content
                // URI instead of a file path.
                FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Stores the file under the app's own external documents folder, which needs no storage
     * permission. Exceptions here are not caught and reach doSaveInvoicePdf's error toast.
     */
    private fun savePdfToAppFiles(context: Context, fileName: String, bytes: ByteArray): Uri {
        val dir = File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "invoices").apply { mkdirs() }
        val file = File(dir, fileName)
        file.outputStream().use { it.write(bytes) }
        return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    }
}
