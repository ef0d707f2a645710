/*
 * Builds a UPI payment link and renders it as a square black-and-white QR bitmap. qrForProfile
 * reads the stored UPI ID and person name through NetworkHelper and passes them to paymentUri.
 * encodeBitmap then turns the resulting string into pixels. Each step returns null instead of
 * throwing: when no UPI ID is stored, when the content is blank, or when encoding fails.
 */
package com.tordevex.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.util.Locale
import kotlin.math.absoluteValue

object UpiQrHelper {
    const val MARKETING_NOTE = "Kharch Log - Expense Tracker"

    fun paymentUri(
        upiId: String,
        payeeName: String,
        amount: Double? = null,
        note: String = MARKETING_NOTE
    ): String {
        // The ID and name are percent-encoded so spaces or '&' cannot split the query, and a blank
        // name falls back to the fixed label.
        val pa = Uri.encode(upiId.trim())
        val pn = Uri.encode(payeeName.trim().ifBlank { "Kharch Log" })
        val sb = StringBuilder("upi://pay?pa=$pa&pn=$pn&cu=INR")
        // Only a positive amount is added; the sign is dropped
        val safeAmount = amount?.absoluteValue?.takeIf { it > 0.0 }
        if (safeAmount != null) {
            sb.append("&am=")
            // Locale.US keeps a dot as the decimal separator, so an amount of -250.5 is written as
            // "250.50".
            sb.append(String.format(Locale.US, "%.2f", safeAmount))
        }
        if (note.isNotBlank()) {
            // Transaction note is limited to 40 characters
            sb.append("&tn=")
            sb.append(Uri.encode(note.take(40)))
        }
        return sb.toString()
    }

    fun encodeBitmap(content: String, sizePx: Int = 512): Bitmap? {
        if (content.isBlank()) return null
        return try {
            val hints = mapOf(
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                EncodeHintType.MARGIN to 1,
                EncodeHintType.CHARACTER_SET to "UTF-8"
            )
            val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, sizePx, sizePx, hints)
            Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888).apply {
                for (x in 0 until sizePx) {
                    for (y in 0 until sizePx) {
                        setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
                    }
                }
            }
        } catch (e: Exception) {
            // Any encoder exception gives the same null as blank content, so callers check for one
            // failure value.
            null
        }
    }

    fun qrForProfile(
        context: Context,
        amount: Double? = null,
        note: String = MARKETING_NOTE
    ): Bitmap? {
        val upiId = NetworkHelper.getUpiId(context)
        // With no UPI ID there is nothing to pay to, so no QR is built.
        if (upiId.isBlank()) return null
        val name = NetworkHelper.getPersonName(context)
        return encodeBitmap(paymentUri(upiId, name, amount, note))
    }
}
