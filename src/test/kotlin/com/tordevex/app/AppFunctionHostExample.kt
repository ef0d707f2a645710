package com.tordevex.app

import android.os.CancellationSignal
import androidx.appfunctions.AppFunctionData
import androidx.appfunctions.ExecuteAppFunctionRequest
import androidx.appfunctions.ExecuteAppFunctionResponse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

/**
 * Job 17's host, which Robolectric lacks (no app-function service manager on SDK 35): creates the
 * service through Robolectric's service controller, sends addExpense with parameters for a user
 * signed in (stand-in) with a sheet, and prints the response. Run it with the README's command.
 */
@RunWith(StandInTestRunner::class)
class AppFunctionHostExample {

    @Test
    fun addExpense() {
        Session.fresh()
        Session.ready("assistant-host@test.example")
        val service = Robolectric.buildService(TordeVexAppFunctionService::class.java).create().get()
        val parameters = AppFunctionData.Builder("")
            .setDouble("amount", 120.0).setString("category", "Food").setString("description", "Lunch")
            .setString("paymentMethod", "UPI").setString("type", "expense").setString("person", "")
            .build()
        var response: ExecuteAppFunctionResponse? = null
        service.onExecuteFunction(
            ExecuteAppFunctionRequest(Session.app.packageName, TordeVexAppFunctionService.FUNCTION_ID_ADD_EXPENSE, parameters),
            CancellationSignal(),
        ) { response = it }
        waitFor(60) { response != null }
        println("addExpense → $response")
    }
}
