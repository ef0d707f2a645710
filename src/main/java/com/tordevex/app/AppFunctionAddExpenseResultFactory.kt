/*
 * Converts AppFunctionAddExpenseResult to and from AppFunctionData. It uses the qualified name as
 * the spec key and success, id and message as the data keys. Writing and reading must use the same
 * three keys, because fromAppFunctionData looks each one up by name.
 */
package com.tordevex.app

import androidx.appfunctions.AppFunctionData
import androidx.appfunctions.internal.AppFunctionSerializableFactory

class `$AppFunctionAddExpenseResultFactory` : AppFunctionSerializableFactory<AppFunctionAddExpenseResult> {
    /**
     * This override and the one below defer to the interface defaults unchanged.
     */
    public override fun getAppFunctionDataBuilder(qualifiedName: String?): AppFunctionData.Builder = super.getAppFunctionDataBuilder(qualifiedName)

    public override fun getAppFunctionDataWithSpec(functionData: AppFunctionData, qualifiedName: String?): AppFunctionData = super.getAppFunctionDataWithSpec(functionData, qualifiedName)

    public override fun fromAppFunctionData(appFunctionData: AppFunctionData):
            AppFunctionAddExpenseResult {
        val appFunctionDataWithSpec = getAppFunctionDataWithSpec(appFunctionData,
                "com.tordevex.app.AppFunctionAddExpenseResult")
        // Any absent key throws IllegalStateException through error, so a payload without id or
        // message fails even when the other fields are present.
        return AppFunctionAddExpenseResult(
            success = appFunctionDataWithSpec.getBooleanOrNull("success") ?: error("Required value was null."),
            id = appFunctionDataWithSpec.getStringOrNull("id") ?: error("Required value was null."),
            message = appFunctionDataWithSpec.getStringOrNull("message") ?: error("Required value was null."),
        )
    }

    public override fun toAppFunctionData(appFunctionSerializable: AppFunctionAddExpenseResult):
            AppFunctionData = getAppFunctionDataBuilder("com.tordevex.app.AppFunctionAddExpenseResult")
                    .apply {
                // These key strings must match the ones read in fromAppFunctionData, or a round
                // trip fails on the missing key.
                setBoolean("success", appFunctionSerializable.success)
                setString("id", appFunctionSerializable.id)
                setString("message", appFunctionSerializable.message)
            }.build()
}
