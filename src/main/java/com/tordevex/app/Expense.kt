package com.tordevex.app

/**
 * One sheet row (columns A to M of a month tab) plus the tab it was read from. Approved holds
 * "Yes", "No" or "" for rows older than that column.
 */
data class Expense(
    val id: String,
    val date: String,
    val amount: Double,
    val category: String,
    val paymentMode: String,
    val comment: String,
    val source: String,
    val rawSms: String,
    val person: String,
    val type: String,
    val payee: String,
    val upiRef: String,
    val sheetTab: String,
    val approved: String,
) {
    /** Only type "income" is money in; every other type is spending. */
    val isIncome: Boolean get() = type == "income"
}
