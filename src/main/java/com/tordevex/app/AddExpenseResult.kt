/*
 * Carries an add-expense outcome: success flag, nullable id defaulting to empty, and message.
 */
package com.tordevex.app

data class AddExpenseResult(
    val success: Boolean,
    val id: String? = "",
    val message: String = "",
)
