package com.tordevex.app

/**
 * Sealed, so a `when` over rows must handle the header, expense and skipped-SMS cases.
 */
private sealed class ReviewRow {
    data class Header(val title: String) : ReviewRow()
    data class ExpenseRow(val expense: Expense) : ReviewRow()
    data class SkippedRow(val skipped: SkippedSms) : ReviewRow()
}
