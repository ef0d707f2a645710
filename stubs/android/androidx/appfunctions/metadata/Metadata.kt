/*
 * Stand-in for androidx.appfunctions.metadata (see ../AppFunctions.kt): the descriptions of a
 * function's parameters and result that the generated inventory builds.
 */
package androidx.appfunctions.metadata

abstract class AppFunctionDataTypeMetadata(val isNullable: Boolean, val description: String)

class AppFunctionStringTypeMetadata(isNullable: Boolean, description: String, val enum: Set<String>?) :
    AppFunctionDataTypeMetadata(isNullable, description)

class AppFunctionBooleanTypeMetadata(isNullable: Boolean, description: String) :
    AppFunctionDataTypeMetadata(isNullable, description)

class AppFunctionDoubleTypeMetadata(isNullable: Boolean, description: String) :
    AppFunctionDataTypeMetadata(isNullable, description)

class AppFunctionObjectTypeMetadata(
    val properties: Map<String, AppFunctionDataTypeMetadata>,
    val required: List<String>,
    val qualifiedName: String,
    isNullable: Boolean,
    description: String,
) : AppFunctionDataTypeMetadata(isNullable, description)

class AppFunctionReferenceTypeMetadata(val referenceDataType: String, isNullable: Boolean, description: String) :
    AppFunctionDataTypeMetadata(isNullable, description)

class AppFunctionParameterMetadata(
    val name: String,
    val isRequired: Boolean,
    val dataType: AppFunctionDataTypeMetadata,
    val description: String,
)

class AppFunctionResponseMetadata(val valueType: AppFunctionDataTypeMetadata, val description: String)

class AppFunctionComponentsMetadata(val dataTypes: Map<String, AppFunctionDataTypeMetadata>)

class CompileTimeAppFunctionMetadata(
    val id: String,
    val isEnabledByDefault: Boolean,
    val schema: Any?,
    val parameters: List<AppFunctionParameterMetadata>,
    val response: AppFunctionResponseMetadata,
)
