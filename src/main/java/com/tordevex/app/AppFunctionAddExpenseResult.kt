package com.tordevex.app

/** Outcome of an add-expense action. */
data class AppFunctionAddExpenseResult(
    val success: Boolean,
    val id: String,
    val message: String
)
