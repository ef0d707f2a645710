/*
 * Stand-in for androidx.appfunctions, which no registry here serves: the public types that
 * TordeVexAppFunctionService, its inventory and its result factory use, written from those callers.
 * The platform's app-function manager (the host that binds the service) is not part of it; a host
 * calls onExecuteFunction directly (see the README).
 */
package androidx.appfunctions

import android.app.Service
import android.content.Intent
import android.os.CancellationSignal
import android.os.IBinder
import java.util.function.Consumer

/** Typed values by key: an app function's parameters, or its result. */
class AppFunctionData private constructor(
    val qualifiedName: String,
    private val values: Map<String, Any>,
) {
    fun getBooleanOrNull(key: String): Boolean? = values[key] as? Boolean
    fun getStringOrNull(key: String): String? = values[key] as? String
    fun getDoubleOrNull(key: String): Double? = (values[key] as? Number)?.toDouble()

    override fun toString(): String = "AppFunctionData($qualifiedName, $values)"

    class Builder(private val qualifiedName: String) {
        private val values = LinkedHashMap<String, Any>()
        fun setBoolean(key: String, value: Boolean): Builder = apply { values[key] = value }
        fun setString(key: String, value: String): Builder = apply { values[key] = value }
        fun setDouble(key: String, value: Double): Builder = apply { values[key] = value }
        fun build(): AppFunctionData = AppFunctionData(qualifiedName, LinkedHashMap(values))
    }
}

class ExecuteAppFunctionRequest(
    val targetPackageName: String,
    val functionIdentifier: String,
    val functionParameters: AppFunctionData,
)

sealed class ExecuteAppFunctionResponse {
    class Success(val returnValue: AppFunctionData) : ExecuteAppFunctionResponse() {
        override fun toString(): String = "Success($returnValue)"
    }

    class Error(val error: Exception) : ExecuteAppFunctionResponse() {
        override fun toString(): String = "Error(${error.javaClass.simpleName}: ${error.message})"
    }
}

class AppFunctionFunctionNotFoundException(message: String) : Exception(message)

/** A service whose functions the host runs through [onExecuteFunction]. */
abstract class AppFunctionService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    abstract fun onExecuteFunction(
        request: ExecuteAppFunctionRequest,
        cancellationSignal: CancellationSignal,
        callback: Consumer<ExecuteAppFunctionResponse>,
    )
}
