package com.tordevex.app

import org.junit.Test
import org.junit.runner.RunWith

/**
 * Job 17's host, which Robolectric lacks (no app-function service manager on SDK 35): with a user
 * signed in (stand-in) and a sheet, sends addExpense with parameters to the service and prints the
 * response. Run it with the README's command.
 */
@RunWith(StandInTestRunner::class)
class AppFunctionHostExample {

    @Test
    fun addExpense() {
        Session.fresh()
        Session.ready("assistant-host@test.example")
        println("addExpense → ${callAddExpense(120.0, "Food", "Lunch", "UPI")}")
    }
}
