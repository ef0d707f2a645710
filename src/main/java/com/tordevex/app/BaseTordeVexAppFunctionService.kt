package com.tordevex.app

import androidx.appfunctions.AppFunctionService
import androidx.appfunctions.internal.AppFunctionInventory

/**
 * The app functions Kharch Log offers the assistant. TordeVexAppFunctionService dispatches the
 * host's requests here, using the inventory that describes them.
 */
abstract class BaseTordeVexAppFunctionService : AppFunctionService() {

    abstract fun resolveInventory(): AppFunctionInventory

    /** Saves one row to the linked sheet; on failure success is false, id is "" and message says why. */
    suspend fun addExpense(
        amount: Double,
        category: String,
        description: String,
        paymentMethod: String,
        type: String,
        person: String,
    ): AppFunctionAddExpenseResult {
        val result = AgentExpenseActions.addExpense(
            this, amount, category, description, paymentMethod, type, person,
        )
        return AppFunctionAddExpenseResult(result.success, result.id.orEmpty(), result.message)
    }
}
