/*
 * Stand-in for androidx.appfunctions.internal (see ../AppFunctions.kt): the inventory and factory
 * types the generated code implements, and the dispatcher that runs a request.
 */
package androidx.appfunctions.internal

import android.os.CancellationSignal
import androidx.appfunctions.AppFunctionData
import androidx.appfunctions.AppFunctionFunctionNotFoundException
import androidx.appfunctions.ExecuteAppFunctionRequest
import androidx.appfunctions.ExecuteAppFunctionResponse
import androidx.appfunctions.metadata.AppFunctionBooleanTypeMetadata
import androidx.appfunctions.metadata.AppFunctionComponentsMetadata
import androidx.appfunctions.metadata.AppFunctionDataTypeMetadata
import androidx.appfunctions.metadata.AppFunctionDoubleTypeMetadata
import androidx.appfunctions.metadata.AppFunctionObjectTypeMetadata
import androidx.appfunctions.metadata.AppFunctionReferenceTypeMetadata
import androidx.appfunctions.metadata.AppFunctionStringTypeMetadata
import androidx.appfunctions.metadata.CompileTimeAppFunctionMetadata
import java.util.function.Consumer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

interface AppFunctionInventory {
    val functionIdToMetadataMap: Map<String, CompileTimeAppFunctionMetadata>
    val componentsMetadata: AppFunctionComponentsMetadata
}

/** Turns a result class into AppFunctionData and back; one generated factory per class. */
interface AppFunctionSerializableFactory<T> {
    fun fromAppFunctionData(appFunctionData: AppFunctionData): T
    fun toAppFunctionData(appFunctionSerializable: T): AppFunctionData

    fun getAppFunctionDataBuilder(qualifiedName: String?): AppFunctionData.Builder =
        AppFunctionData.Builder(qualifiedName.orEmpty())

    fun getAppFunctionDataWithSpec(functionData: AppFunctionData, qualifiedName: String?): AppFunctionData =
        functionData
}

object Dispatchers {
    val Main: CoroutineDispatcher get() = kotlinx.coroutines.Dispatchers.Main
}

object AppFunctionExecutionDispatcher {

    /**
     * Reads the request's parameters by the function's metadata, runs [block] on [coroutineScope],
     * turns its result into AppFunctionData through the result class's factory and answers
     * [callback]; an unknown function, a missing parameter or a failing call answers with an error.
     */
    fun dispatchExecuteAppFunction(
        coroutineScope: CoroutineScope,
        request: ExecuteAppFunctionRequest,
        inventory: AppFunctionInventory,
        cancellationSignal: CancellationSignal,
        callback: Consumer<ExecuteAppFunctionResponse>,
        block: suspend (Map<String, Any?>) -> Any?,
    ) {
        val job = coroutineScope.launch {
            val response = try {
                val metadata = inventory.functionIdToMetadataMap[request.functionIdentifier]
                    ?: throw AppFunctionFunctionNotFoundException("${request.functionIdentifier} is not available")
                val parameters = metadata.parameters.associate { p ->
                    val value = read(request.functionParameters, p.name, p.dataType)
                    if (value == null && p.isRequired) {
                        throw IllegalArgumentException("Missing parameter ${p.name}")
                    }
                    p.name to value
                }
                val result = block(parameters)
                ExecuteAppFunctionResponse.Success(toData(result, metadata.response.valueType, inventory))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ExecuteAppFunctionResponse.Error(e)
            }
            callback.accept(response)
        }
        cancellationSignal.setOnCancelListener { job.cancel() }
    }

    private fun read(data: AppFunctionData, key: String, type: AppFunctionDataTypeMetadata): Any? = when (type) {
        is AppFunctionDoubleTypeMetadata -> data.getDoubleOrNull(key)
        is AppFunctionStringTypeMetadata -> data.getStringOrNull(key)
        is AppFunctionBooleanTypeMetadata -> data.getBooleanOrNull(key)
        else -> throw IllegalArgumentException("Unsupported parameter type for $key")
    }

    @Suppress("UNCHECKED_CAST")
    private fun toData(result: Any?, type: AppFunctionDataTypeMetadata, inventory: AppFunctionInventory): AppFunctionData {
        val objectType = when (type) {
            is AppFunctionReferenceTypeMetadata -> inventory.componentsMetadata.dataTypes[type.referenceDataType]
            else -> type
        } as? AppFunctionObjectTypeMetadata
            ?: throw IllegalStateException("Unsupported result type")
        // The generated factory of a.b.Result is a.b.$ResultFactory.
        val name = objectType.qualifiedName
        val factoryName = name.substringBeforeLast('.') + ".$" + name.substringAfterLast('.') + "Factory"
        val factory = Class.forName(factoryName).getDeclaredConstructor().newInstance()
            as AppFunctionSerializableFactory<Any?>
        return factory.toAppFunctionData(result)
    }
}
