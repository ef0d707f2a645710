/*
 * Publishes the AppFunctions metadata for a single callable function, addExpense, keyed by its
 * function id. The per-function object describes six required parameters. It also describes a
 * response that refers by qualified name to the result object type, whose full shape of three
 * required properties is registered in componentsMetadata. That qualified name must stay identical
 * here and in the serializable factory for the response type to resolve. Properties initialize top
 * to bottom, so each value must be declared after the values it uses.
 */
package com.tordevex.app

import androidx.appfunctions.internal.AppFunctionInventory
import androidx.appfunctions.metadata.AppFunctionBooleanTypeMetadata
import androidx.appfunctions.metadata.AppFunctionComponentsMetadata
import androidx.appfunctions.metadata.AppFunctionDataTypeMetadata
import androidx.appfunctions.metadata.AppFunctionDoubleTypeMetadata
import androidx.appfunctions.metadata.AppFunctionObjectTypeMetadata
import androidx.appfunctions.metadata.AppFunctionParameterMetadata
import androidx.appfunctions.metadata.AppFunctionReferenceTypeMetadata
import androidx.appfunctions.metadata.AppFunctionResponseMetadata
import androidx.appfunctions.metadata.AppFunctionStringTypeMetadata
import androidx.appfunctions.metadata.CompileTimeAppFunctionMetadata

class `$BaseTordeVexAppFunctionService_AppFunctionInventory` : AppFunctionInventory {
    /**
     * Reading AddExpenseMetadata here initializes that object on first use. The map holds exactly
     * one entry, so addExpense is the only function listed.
     */
    public override val functionIdToMetadataMap: Map<String, CompileTimeAppFunctionMetadata> =
            mapOf("com.tordevex.app.BaseTordeVexAppFunctionService#addExpense" to AddExpenseMetadata.APP_FUNCTION_METADATA)

    /**
     * Each result property is declared non-nullable, and its description text travels with the
     * metadata.
     */
    private val idMetadata: AppFunctionStringTypeMetadata = AppFunctionStringTypeMetadata(
    isNullable = false,
    description = "New sheet row id when success is true; empty string otherwise. ",
    enum = null,
    )

    private val messageMetadata: AppFunctionStringTypeMetadata = AppFunctionStringTypeMetadata(
    isNullable = false,
    description = "Human-readable status or error. ",
    enum = null,
    )

    private val successMetadata: AppFunctionBooleanTypeMetadata = AppFunctionBooleanTypeMetadata(
    isNullable = false,
    description = "True when the row was written to the Google Sheet. ",
    )

    /**
     * Keys here must equal the field names the factory reads and writes: id, message and success.
     */
    private val resultPropertiesMetadata: Map<String, AppFunctionDataTypeMetadata> = mapOf(
    "id" to idMetadata,
    "message" to messageMetadata,
    "success" to successMetadata,
    )

    /**
     * Marks all three properties as required; each name must also appear as a key in
     * resultPropertiesMetadata.
     */
    private val resultRequiredProperties: List<String> = listOf("success", "id", "message")

    /**
     * The object type itself is marked nullable, while the response reference to it is not; the
     * qualified name links the two.
     */
    private val resultObjectMetadata: AppFunctionObjectTypeMetadata = AppFunctionObjectTypeMetadata(
    properties = resultPropertiesMetadata,
    required = resultRequiredProperties,
    qualifiedName = "com.tordevex.app.AppFunctionAddExpenseResult",
    isNullable = true,
    description = "Result returned to Gemini / agents after [BaseTordeVexAppFunctionService.addExpense].",
    )

    /**
     * Registers the object under the same qualified name that referenceResponseValueType points
     * to, so that reference can be resolved through componentsMetadata.
     */
    private val componentsMetadataDataTypesMap: Map<String, AppFunctionDataTypeMetadata> = mapOf(
    "com.tordevex.app.AppFunctionAddExpenseResult" to resultObjectMetadata,
    )

    /**
     * Must stay below componentsMetadataDataTypesMap; if declared earlier, it would read that
     * property before it is initialized.
     */
    public override val componentsMetadata: AppFunctionComponentsMetadata =
            AppFunctionComponentsMetadata(componentsMetadataDataTypesMap)

    /**
     * Describes the addExpense function as a Kotlin object, built the first time
     * APP_FUNCTION_METADATA is read.
     */
    private object AddExpenseMetadata {
        // Type-level descriptions are empty throughout this object; the caller-facing text sits on
        // each parameter instead.
        private val amountTypeMetadata: AppFunctionDoubleTypeMetadata = AppFunctionDoubleTypeMetadata(
        isNullable = false,
        description = "",
        )

        // The greater-than-zero rule is only stated in this description; nothing in this metadata
        // checks it.
        private val amountParameter: AppFunctionParameterMetadata = AppFunctionParameterMetadata(name =
                "amount", isRequired = true, dataType = amountTypeMetadata, description =
                "Amount in INR. Must be greater than 0.")

        private val categoryTypeMetadata: AppFunctionStringTypeMetadata =
                AppFunctionStringTypeMetadata(
        isNullable = false,
        description = "",
        enum = null,
        )

        private val categoryParameter: AppFunctionParameterMetadata = AppFunctionParameterMetadata(name =
                "category", isRequired = true, dataType = categoryTypeMetadata, description =
                "Category such as Food, Groceries, Transport, or Salary.")

        private val descriptionTypeMetadata: AppFunctionStringTypeMetadata =
                AppFunctionStringTypeMetadata(
        isNullable = false,
        description = "",
        enum = null,
        )

        private val descriptionParameter: AppFunctionParameterMetadata = AppFunctionParameterMetadata(name =
                "description", isRequired = true, dataType = descriptionTypeMetadata, description =
                "Optional note, e.g. Tea or merchant name.")

        private val paymentMethodTypeMetadata: AppFunctionStringTypeMetadata =
                AppFunctionStringTypeMetadata(
        isNullable = false,
        description = "",
        enum = null,
        )

        private val paymentMethodParameter: AppFunctionParameterMetadata =
                AppFunctionParameterMetadata(name = "paymentMethod", isRequired = true, dataType =
                paymentMethodTypeMetadata, description =
                "How it was paid: Cash, UPI, Google Pay, PhonePe, etc.")

        private val typeTypeMetadata: AppFunctionStringTypeMetadata = AppFunctionStringTypeMetadata(
        isNullable = false,
        description = "",
        enum = null,
        )

        // The text describes blank as a default, but the parameter is still required and
        // non-nullable, so callers pass an empty string rather than leave it out.
        private val typeParameter: AppFunctionParameterMetadata = AppFunctionParameterMetadata(name =
                "type", isRequired = true, dataType = typeTypeMetadata, description =
                "Use \"expense\" for money out or \"income\" for money in. Defaults to expense when blank.")

        private val personTypeMetadata: AppFunctionStringTypeMetadata = AppFunctionStringTypeMetadata(
        isNullable = false,
        description = "",
        enum = null,
        )

        // Uses the same required-but-blankable pattern as type, with a blank value described as
        // falling back to the profile name.
        private val personParameter: AppFunctionParameterMetadata = AppFunctionParameterMetadata(name =
                "person", isRequired = true, dataType = personTypeMetadata, description =
                "Whose name to store on the row (paid by). Defaults to the signed-in profile name when blank.")

        // Lists the six parameters in the order amount, category, description, paymentMethod,
        // type, person; every entry must be declared above this line.
        private val parameterMetadataList: List<AppFunctionParameterMetadata> =
                listOf(amountParameter,categoryParameter,descriptionParameter,
                paymentMethodParameter,typeParameter,personParameter)

        // Points at the result object by qualified name instead of embedding it; the string must
        // match the key in componentsMetadataDataTypesMap.
        private val referenceResponseValueType: AppFunctionReferenceTypeMetadata =
                AppFunctionReferenceTypeMetadata(
        referenceDataType = "com.tordevex.app.AppFunctionAddExpenseResult",
        isNullable = false,
        description = "",
        )

        private val responseMetadata: AppFunctionResponseMetadata = AppFunctionResponseMetadata(valueType =
                referenceResponseValueType, description =
                "[AppFunctionAddExpenseResult] with success flag and sheet row id when saved.")

        // Declared last because it reads parameterMetadataList and responseMetadata. The id string
        // must equal the key used in functionIdToMetadataMap. The function is enabled by default,
        // with no schema attached.
        public val APP_FUNCTION_METADATA: CompileTimeAppFunctionMetadata =
                CompileTimeAppFunctionMetadata(id = "com.tordevex.app.BaseTordeVexAppFunctionService#addExpense",
                isEnabledByDefault = true, schema = null, parameters = parameterMetadataList, response =
                responseMetadata)
    }
}
