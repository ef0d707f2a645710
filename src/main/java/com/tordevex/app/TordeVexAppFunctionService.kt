/*
 * Serves app function calls by handing each request to the dispatcher, along with a coroutine
 * scope that lives as long as the service. The dispatcher's lambda then matches the function
 * identifier to the addExpense handler. onCreate must run before any request, because the scope is
 * only assigned there. onDestroy cancels the scope, so work still running stops with the service.
 */
package com.tordevex.app

import android.os.CancellationSignal
import androidx.appfunctions.AppFunctionFunctionNotFoundException
import androidx.appfunctions.ExecuteAppFunctionRequest
import androidx.appfunctions.ExecuteAppFunctionResponse
import androidx.appfunctions.internal.AppFunctionExecutionDispatcher
import androidx.appfunctions.internal.AppFunctionInventory
import androidx.appfunctions.internal.Dispatchers
import java.util.function.Consumer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

public class TordeVexAppFunctionService : BaseTordeVexAppFunctionService() {
    /**
     * Builds a new inventory object on each call, including once per executed request.
     */
    public override fun resolveInventory(): AppFunctionInventory =
        `$BaseTordeVexAppFunctionService_AppFunctionInventory`()

    private lateinit var scope: CoroutineScope

    public override fun onCreate() {
        super.onCreate()
        // SupervisorJob keeps one failed call from cancelling the scope for later calls. Work runs
        // on the main dispatcher.
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    }

    public override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    public override fun onExecuteFunction(
        request: ExecuteAppFunctionRequest,
        cancellationSignal: CancellationSignal,
        callback: Consumer<ExecuteAppFunctionResponse>
    ) {
        AppFunctionExecutionDispatcher.dispatchExecuteAppFunction(
            coroutineScope = scope,
            request = request,
            inventory = resolveInventory(),
            cancellationSignal = cancellationSignal,
            callback = callback
        ) { parameters ->
            when (request.functionIdentifier) {
                // Each parameter is cast straight from the map, so a missing key or a value of
                // another type throws inside the dispatched block.
                FUNCTION_ID_ADD_EXPENSE -> addExpense(
                    amount = parameters["amount"] as Double,
                    category = parameters["category"] as String,
                    description = parameters["description"] as String,
                    paymentMethod = parameters["paymentMethod"] as String,
                    type = parameters["type"] as String,
                    person = parameters["person"] as String
                )
                else -> throw AppFunctionFunctionNotFoundException("${request.functionIdentifier} is not available")
            }
        }
    }

    public companion object {
        /**
         * Request identifiers are compared against this string. It names the base class, not this
         * subclass.
         */
        public const val FUNCTION_ID_ADD_EXPENSE: String =
            "com.tordevex.app.BaseTordeVexAppFunctionService#addExpense"
    }
}
