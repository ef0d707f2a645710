/*
 * Wraps the Google Sheets v4 and Drive v3 REST APIs for an expense log that keeps one tab per
 * month plus a Config tab. ensureAppWorkspace or linkSpreadsheet picks the workbook, stores its id
 * in NetworkHelper preferences, and calls prepareSheetStructure. That pass merges conflict tabs,
 * moves legacy rows into month tabs, reorders tabs and folds old category tabs into Config. The
 * fetch, append, update and delete methods then read and write rows A to M, whose columns follow
 * expenseHeaders. Tab titles and sheet ids come from a five-minute cache in getSheetMeta.
 * invalidateMetaCache clears that cache together with the Config-ready marker.
 */
package com.tordevex.app

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object SheetsApi {

    /**
     * Thrown when Drive lookups, folder or workbook creation, listing or the existence check get
     * HTTP 401. The catch blocks in ensureTabsAndFormat and ensureUnifiedConfigTab rethrow it, so
     * it reaches the caller instead of being logged.
     */
    class AuthRequiredException : Exception("AUTH_REQUIRED")

    private const val SHEETS = "https://sheets.googleapis.com/v4/spreadsheets"
    private const val DRIVE = "https://www.googleapis.com/drive/v3/files"
    const val APP_FOLDER_NAME = "Kharch Log"
    private const val APP_SHEET_NAME = "Kharch Log"
    /**
     * Used as a fallback name when looking for both the Drive folder and the workbook, after the
     * current name finds nothing.
     */
    private const val LEGACY_WORKSPACE_NAME = "Kharchi Log"

    /**
     * index is the tab's position in the workbook. getSheetInfos sorts by it and
     * reorderMonthTabsFirst compares against it.
     */
    private data class SheetInfo(val title: String, val sheetId: Int, val index: Int)

    private const val CONFIG_TAB = "Config"
    /**
     * Joined with a spreadsheet id, so each workbook has its own "structure done" flag.
     */
    private const val KEY_STRUCTURE_READY_PREFIX = "sheet_structure_ready_"
    /**
     * Unlike the ready flag, this key has no spreadsheet id in it, so once set it skips legacy
     * migration for every workbook on the device.
     */
    private const val KEY_LEGACY_MIGRATED = "legacy_expenses_migrated_v1"
    @Volatile
    private var sessionVerifiedId: String? = null

    private val JSON: MediaType = "application/json; charset=utf-8".toMediaType()
    /**
     * One client is shared by every request. The read timeout is longer than the connect timeout
     * so slow batch reads and writes can finish.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(25, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .build()
    /**
     * Produces UTC timestamps with milliseconds and a literal Z suffix. It supplies the default
     * date for new and updated rows and the fallback date when a cell is blank.
     */
    private val isoOut = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    /** URL-encodes an A1 range, using %20 instead of + for spaces. */
    private fun encodeRangeForUrl(range: String): String =
        URLEncoder.encode(range, Charsets.UTF_8.name()).replace("+", "%20")

    /**
     * Returns "" when no workbook has been linked, and callers test isNotBlank/isBlank on that.
     */
    fun getSpreadsheetId(context: Context): String =
        NetworkHelper.prefs(context).getString(NetworkHelper.KEY_SPREADSHEET_ID, "") ?: ""

    fun setSpreadsheetId(context: Context, id: String) =
        NetworkHelper.prefs(context).edit().putString(NetworkHelper.KEY_SPREADSHEET_ID, id.trim()).apply()

    /**
     * Clears the folder id together with the workbook id, so the next ensureAppWorkspace looks up
     * the folder again.
     */
    fun clearSpreadsheetId(context: Context) {
        NetworkHelper.prefs(context).edit()
            .remove(NetworkHelper.KEY_SPREADSHEET_ID)
            .remove(NetworkHelper.KEY_FOLDER_ID)
            .apply()
    }

    fun getFolderId(context: Context): String =
        NetworkHelper.prefs(context).getString(NetworkHelper.KEY_FOLDER_ID, "") ?: ""

    fun setFolderId(context: Context, id: String) =
        NetworkHelper.prefs(context).edit().putString(NetworkHelper.KEY_FOLDER_ID, id.trim()).apply()

    fun spreadsheetUrl(id: String): String =
        "https://docs.google.com/spreadsheets/d/$id/edit"

    /**
     * Accepts a full sheet URL or a bare id and returns "" for blank input.
     */
    fun parseSpreadsheetId(idOrUrl: String): String {
        val s = idOrUrl.trim()
        if (s.isBlank()) return ""
        // For a link such as ".../spreadsheets/d/abc123/edit" the group captures "abc123", the
        // path segment after /d/.
        Regex("/spreadsheets/d/([a-zA-Z0-9-_]+)").find(s)?.groupValues?.getOrNull(1)?.let { return it }
        // Text with no /spreadsheets/d/ part is returned as is when it is 20 or more id
        // characters. Any other text also falls through unchanged, and spreadsheetExists in
        // linkSpreadsheet then decides whether it opens.
        Regex("^[a-zA-Z0-9-_]{20,}$").find(s)?.value?.let { return it }
        return s
    }

    /**
     * Returns the id of the workbook to use, finding or creating it as needed, and always runs
     * prepareSheetStructure on it first. A stored id is reused only while spreadsheetExists still
     * answers true for it.
     */
    fun ensureAppWorkspace(context: Context, accessToken: String): String {
        val existing = getSpreadsheetId(context)
        if (existing.isNotBlank()) {
            // spreadsheetExists throws on 401, 429 and 5xx, so a stored link is dropped only when
            // the API actually answers that the sheet cannot be opened.
            if (spreadsheetExists(accessToken, existing)) {
                prepareSheetStructure(context, accessToken, existing)
                sessionVerifiedId = existing
                return existing
            }
            // Clears both stored ids before searching again, so a stale folder id is not kept
            // either.
            clearSpreadsheetId(context)
            sessionVerifiedId = null
        }

        // The folder is resolved and stored even when the workbook is later found outside it.
        val folderId = findOrCreateFolder(accessToken)
        setFolderId(context, folderId)

        // Search order is: current name in the folder, legacy name in the folder, current name
        // anywhere, legacy name anywhere, and only then a new workbook. A workbook found outside
        // the folder is used where it is and not moved.
        val id =
            findSpreadsheetInFolder(accessToken, folderId, APP_SHEET_NAME)
                ?: findSpreadsheetInFolder(accessToken, folderId, LEGACY_WORKSPACE_NAME)
                ?: findSpreadsheetAnywhere(accessToken, APP_SHEET_NAME)
                ?: findSpreadsheetAnywhere(accessToken, LEGACY_WORKSPACE_NAME)
                ?: createSpreadsheetInFolder(accessToken, folderId)
        setSpreadsheetId(context, id)
        prepareSheetStructure(context, accessToken, id)
        sessionVerifiedId = id
        return id
    }

    /** One-time tab cleanup/migration per spreadsheet, then makes sure the Config tab is unified. */
    fun prepareSheetStructure(context: Context, token: String, spreadsheetId: String) {
        // Key is the prefix plus this id, so linking a different workbook runs the full pass for
        // it once.
        val readyKey = KEY_STRUCTURE_READY_PREFIX + spreadsheetId
        val prefs: SharedPreferences = NetworkHelper.prefs(context)
        // The heavy one-time pass. Because the ready flag is written last, an exception from any
        // step above it leaves the flag unset and the whole pass runs again on the next call.
        if (!prefs.getBoolean(readyKey, false)) {
            cleanupConflictAndLegacyTabs(token, spreadsheetId)
            ensureTabsAndFormat(token, spreadsheetId, false)
            // The && short-circuits, so once the global migrated flag is set,
            // migrateLegacyExpensesTab is not called again on any workbook.
            if (!prefs.getBoolean(KEY_LEGACY_MIGRATED, false) &&
                migrateLegacyExpensesTab(token, spreadsheetId)
            ) {
                prefs.edit().putBoolean(KEY_LEGACY_MIGRATED, true).apply()
            }
            // The cleanup runs again after tabs may have been added, merged or deleted above.
            // reorderMonthTabsFirst then works on the final tab set.
            cleanupConflictAndLegacyTabs(token, spreadsheetId)
            reorderMonthTabsFirst(token, spreadsheetId)
            invalidateMetaCache()
            // The cache is dropped before the flag is set, so later calls fetch the tab list as it
            // now stands.
            prefs.edit().putBoolean(readyKey, true).apply()
        }
        // Runs on every call, outside the one-time block. It returns at once when configReadyFor
        // already matches this id.
        ensureUnifiedConfigTab(token, spreadsheetId)
    }

    /**
     * Unlike getSheetMeta this is not cached and also returns each tab's position. A failed
     * request gives an empty list.
     */
    private fun getSheetInfos(token: String, spreadsheetId: String): List<SheetInfo> {
        val req = Request.Builder()
            .url("$SHEETS/$spreadsheetId?fields=sheets.properties(sheetId,title,index)")
            .header("Authorization", "Bearer $token")
            .get()
            .build()
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) return emptyList()
            val sheets = JSONObject(text).optJSONArray("sheets") ?: return emptyList()
            return (0 until sheets.length()).map { i ->
                val props = sheets.getJSONObject(i).getJSONObject("properties")
                // A missing index falls back to the tab's position in the response array. The list
                // is then sorted by index.
                SheetInfo(props.getString("title"), props.getInt("sheetId"), props.optInt("index", i))
            }.sortedBy { it.index }
        }
    }

    /** Merges or renames conflict copies of month tabs and drops an empty legacy Expenses tab. */
    private fun cleanupConflictAndLegacyTabs(token: String, spreadsheetId: String) {
        // var because the map is fetched again after the batch below changes the tab set.
        var meta = getSheetMeta(token, spreadsheetId)
        val requests = JSONArray()
        // For each conflict copy there are three outcomes. If its base is a month tab that exists,
        // rows are merged and the copy deleted. If the base is a month tab that is missing, the
        // copy is renamed to it. If the base is not a month tab, the copy is just deleted.
        for ((title, sheetId) in meta.toList()) {
            if (SheetMonthTabs.isConflictTab(title)) {
                val base = SheetMonthTabs.conflictBaseName(title)
                if (SheetMonthTabs.isMonthTab(base)) {
                    // mergeTabRows sends its writes right away, while the delete only joins the
                    // batch posted after the loop. Rows are therefore copied before the tab
                    // holding them is removed.
                    if (meta.containsKey(base)) {
                        mergeTabRows(token, spreadsheetId, title, base)
                        requests.put(deleteSheetRequest(sheetId))
                    } else {
                        requests.put(renameSheetRequest(sheetId, base))
                    }
                } else {
                    requests.put(deleteSheetRequest(sheetId))
                }
            }
        }
        // Setting metaCache to null only drops cached titles. The refetch then sees deleted and
        // renamed tabs before the Expenses check.
        if (requests.length() > 0) {
            postBatchUpdate(token, spreadsheetId, requests)
            metaCache = null
            meta = getSheetMeta(token, spreadsheetId)
        }

        val legacyDeletes = JSONArray()
        // The legacy Expenses tab is deleted here only when no row in A2:M has a non-blank id. A
        // tab that still holds rows is left for migrateLegacyExpensesTab.
        meta["Expenses"]?.let { gid ->
            val hasRows = getValues(token, spreadsheetId, "Expenses!A2:M")
                .any { it.length() > 0 && it.optString(0).isNotBlank() }
            if (!hasRows) legacyDeletes.put(deleteSheetRequest(gid))
        }
        // postBatchUpdate returns at once for an empty request list, so this sends nothing when
        // Expenses is absent or still has rows.
        postBatchUpdate(token, spreadsheetId, legacyDeletes)
    }

    private fun mergeTabRows(token: String, spreadsheetId: String, fromTab: String, toTab: String) {
        // Only rows with a non-blank id in column A are copied.
        val rows = getValues(token, spreadsheetId, SheetMonthTabs.range(fromTab, "A2:M"))
            .filter { it.length() > 0 && it.optString(0).isNotBlank() }
        // When there is nothing to copy, the target tab is not created.
        if (rows.isEmpty()) return
        ensureMonthTab(token, spreadsheetId, toTab)
        // Ids already in the target tab are skipped, so repeating a merge does not duplicate rows.
        val existingIds = getValues(token, spreadsheetId, SheetMonthTabs.range(toTab, "A2:A"))
            .map { it.optString(0) }
            .filter { it.isNotBlank() }
            .toSet()
        appendRowsToTab(token, spreadsheetId, toTab, rows.filter { it.optString(0) !in existingIds })
    }

    /** Puts month tabs first, followed by Config and any remaining legacy tabs. */
    private fun reorderMonthTabsFirst(token: String, spreadsheetId: String) {
        val infos = getSheetInfos(token, spreadsheetId)
        if (infos.isEmpty()) return
        // Month tabs are placed in descending title order. The fixed names follow, and any other
        // tab gets no move request.
        val monthTabs = infos.filter { SheetMonthTabs.isMonthTab(it.title) }
            .sortedByDescending { it.title }
        // Only the names in this list that exist in the workbook are placed, in the list's order,
        // right after the month tabs.
        val otherTabs = listOf(CONFIG_TAB, "Categories", "IncomeCategories", "SalarySources", "PayeeRules")
            .mapNotNull { name -> infos.firstOrNull { it.title == name } }
        val ordered = monthTabs + otherTabs
        val requests = JSONArray()
        // A request is sent only for tabs whose index differs from the target. For example, with
        // three month tabs at 0 to 2 and Config at 4, the only request moves Config to 3.
        ordered.forEachIndexed { i, info ->
            if (info.index != i) {
                requests.put(updateSheetIndexRequest(info.sheetId, i))
            }
        }
        postBatchUpdate(token, spreadsheetId, requests)
    }

    private fun deleteSheetRequest(sheetId: Int): JSONObject =
        JSONObject().put("deleteSheet", JSONObject().put("sheetId", sheetId))

    private fun renameSheetRequest(sheetId: Int, newTitle: String): JSONObject =
        JSONObject().put(
            "updateSheetProperties",
            JSONObject()
                .put("properties", JSONObject().put("sheetId", sheetId).put("title", newTitle))
                .put("fields", "title")
        )

    /**
     * The "fields" mask limits the update to index, so the tab's title and grid settings stay
     * untouched.
     */
    private fun updateSheetIndexRequest(sheetId: Int, index: Int): JSONObject =
        JSONObject().put(
            "updateSheetProperties",
            JSONObject()
                .put("properties", JSONObject().put("sheetId", sheetId).put("index", index))
                .put("fields", "index")
        )

    /** Moves rows of the old single Expenses tab into month tabs, then deletes it. */
    private fun migrateLegacyExpensesTab(token: String, spreadsheetId: String): Boolean {
        // A workbook without an Expenses tab counts as migrated.
        val legacyId = getSheetMeta(token, spreadsheetId)["Expenses"] ?: return true
        val rows = getValues(token, spreadsheetId, "Expenses!A2:M")
            .filter { it.length() > 0 && it.optString(0).isNotBlank() }
        if (rows.isEmpty()) return true
        // Rows are grouped by the tab name SheetMonthTabs derives from the date in column B. Each
        // group goes to its own month tab.
        val byTab = rows.groupBy { SheetMonthTabs.tabNameForDate(it.optString(1)) }
        for ((tab, tabRows) in byTab) {
            ensureMonthTab(token, spreadsheetId, tab)
            // Ids already present in the month tab are skipped, so a migration that stopped
            // halfway and ran again does not duplicate rows.
            val existingIds = getValues(token, spreadsheetId, SheetMonthTabs.range(tab, "A2:A"))
                .map { it.optString(0) }
                .filter { it.isNotBlank() }
                .toSet()
            appendRowsToTab(token, spreadsheetId, tab, tabRows.filter { it.optString(0) !in existingIds })
        }
        // Deletes data rows 2 to rows.size + 1 and then the tab itself. If an append throws
        // earlier, neither delete runs and the legacy tab keeps its rows.
        clearSheetDataRows(token, spreadsheetId, legacyId, rows.size)
        postBatchUpdate(token, spreadsheetId, JSONArray().put(deleteSheetRequest(legacyId)))
        // Every return path in this method returns true, and failures leave by exception.
        return true
    }

    /**
     * Appends after the last filled row of columns A to M. INSERT_ROWS inserts new rows instead of
     * writing over cells below the table, and USER_ENTERED parses values as if typed.
     */
    private fun appendRowsToTab(token: String, spreadsheetId: String, tab: String, rows: List<JSONArray>) {
        if (rows.isEmpty()) return
        val values = JSONArray()
        rows.forEach { values.put(it) }
        val body = JSONObject().put("values", values)
        val range = SheetMonthTabs.range(tab, "A:M")
        val req = Request.Builder()
            .url("$SHEETS/$spreadsheetId/values/${encodeRangeForUrl(range)}:append?valueInputOption=USER_ENTERED&insertDataOption=INSERT_ROWS")
            .header("Authorization", "Bearer $token")
            .post(body.toString().toRequestBody(JSON))
            .build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                // Throws with the response body, which stops a migration or merge before its
                // source tab is deleted.
                throw IllegalStateException("Copy to $tab failed: ${resp.body?.string()}")
            }
        }
    }

    private fun clearSheetDataRows(token: String, spreadsheetId: String, sheetId: Int, rowCount: Int) {
        if (rowCount <= 0) return
        // Indexes are zero-based with the end excluded. For rowCount 3 the range is 1 to 4, which
        // removes sheet rows 2 to 4 and keeps the header in row 1.
        val requests = JSONArray().put(
            JSONObject().put(
                "deleteDimension",
                JSONObject().put(
                    "range",
                    JSONObject()
                        .put("sheetId", sheetId)
                        .put("dimension", "ROWS")
                        .put("startIndex", 1)
                        .put("endIndex", rowCount + 1)
                )
            )
        )
        postBatchUpdate(token, spreadsheetId, requests)
    }

    /**
     * The next prepareSheetStructure call for this id then runs the full one-time pass again.
     */
    fun clearStructureReady(context: Context, spreadsheetId: String) {
        NetworkHelper.prefs(context).edit().remove(KEY_STRUCTURE_READY_PREFIX + spreadsheetId).apply()
        invalidateMetaCache()
    }

    fun linkedSpreadsheetId(context: Context): String =
        getSpreadsheetId(context).trim()

    /**
     * Searches all of the user's Drive for a spreadsheet with exactly this name. name is placed
     * inside the query's single quotes as given.
     */
    private fun findSpreadsheetAnywhere(accessToken: String, name: String): String? {
        val q =
            "mimeType='application/vnd.google-apps.spreadsheet' and name='$name' and trashed=false"
        return findDriveFile(accessToken, q)
    }

    /**
     * Same as ensureAppWorkspace, so it may create a workbook and always runs the structure pass.
     */
    fun requireSpreadsheet(context: Context, accessToken: String): String =
        ensureAppWorkspace(context, accessToken)

    /**
     * Tries the current folder name, then the legacy one. Only when both miss does it create a
     * folder, which carries no parent and so lands in the user's Drive root.
     */
    private fun findOrCreateFolder(accessToken: String): String {
        findDriveFile(
            accessToken,
            "mimeType='application/vnd.google-apps.folder' and name='$APP_FOLDER_NAME' and trashed=false"
        )?.let { return it }
        findDriveFile(
            accessToken,
            "mimeType='application/vnd.google-apps.folder' and name='$LEGACY_WORKSPACE_NAME' and trashed=false"
        )?.let { return it }

        // Creates a Drive folder by posting metadata with the folder mime type and no file
        // content. The response's id becomes the stored folder id.
        val body = JSONObject()
            .put("name", APP_FOLDER_NAME)
            .put("mimeType", "application/vnd.google-apps.folder")
        val req = Request.Builder()
            .url("$DRIVE?fields=id,name")
            .header("Authorization", "Bearer $accessToken")
            .post(body.toString().toRequestBody(JSON))
            .build()
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (resp.code == 401) throw AuthRequiredException()
            if (!resp.isSuccessful) {
                throw IllegalStateException(friendlyApiError("Could not create $APP_FOLDER_NAME folder", text))
            }
            return JSONObject(text).getString("id")
        }
    }

    private fun findSpreadsheetInFolder(accessToken: String, folderId: String, name: String): String? {
        val q =
            "mimeType='application/vnd.google-apps.spreadsheet' and name='$name' and '$folderId' in parents and trashed=false"
        return findDriveFile(accessToken, q)
    }

    /**
     * The query is URL-encoded into q. Up to five matches are requested, but only the first file's
     * id is returned, and null when there is none.
     */
    private fun findDriveFile(accessToken: String, query: String): String? {
        val encoded = URLEncoder.encode(query, "UTF-8")
        val req = Request.Builder()
            .url("$DRIVE?q=$encoded&spaces=drive&fields=files(id,name)&pageSize=5")
            .header("Authorization", "Bearer $accessToken")
            .get()
            .build()
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (resp.code == 401) throw AuthRequiredException()
            if (!resp.isSuccessful) {
                throw IllegalStateException(friendlyApiError("Drive lookup failed", text))
            }
            // A response without a files array is treated like an empty result.
            val files = JSONObject(text).optJSONArray("files") ?: return null
            if (files.length() == 0) return null
            return files.getJSONObject(0).getString("id")
        }
    }

    /**
     * Creates the workbook with two tabs, the current month and Config. It then moves the file
     * into the app folder, writes headers and default categories, and applies the full formatting
     * pass.
     */
    private fun createSpreadsheetInFolder(accessToken: String, folderId: String): String {
        // The first tab is named for the month of the current time, as SheetMonthTabs builds it.
        val sheetTitle = SheetMonthTabs.tabNameForMillis(System.currentTimeMillis())
        val payload = JSONObject()
        payload.put("properties", JSONObject().put("title", APP_SHEET_NAME))
        payload.put(
            "sheets",
            JSONArray()
                .put(sheetProps(sheetTitle))
                .put(sheetProps(CONFIG_TAB))
        )
        val req = Request.Builder()
            .url(SHEETS)
            .header("Authorization", "Bearer $accessToken")
            .post(payload.toString().toRequestBody(JSON))
            .build()
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (resp.code == 401) throw AuthRequiredException()
            if (!resp.isSuccessful) {
                throw IllegalStateException(friendlyApiError("Create sheet failed", text))
            }
            val id = JSONObject(text).getString("spreadsheetId")
            // Sheets creates the file outside the folder, so the move happens after creation,
            // using the id from the create response.
            moveFileToFolder(accessToken, id, folderId)
            seedDefaults(accessToken, id, sheetTitle, includeCategoryDefaults = true)
            applySetupFormatting(accessToken, id)
            return id
        }
    }

    /**
     * Drive moves a file by adding the new parent and removing the current ones in one PATCH. The
     * current parents are read first for that reason.
     */
    private fun moveFileToFolder(accessToken: String, fileId: String, folderId: String) {
        val getReq = Request.Builder()
            .url("$DRIVE/$fileId?fields=parents")
            .header("Authorization", "Bearer $accessToken")
            .get()
            .build()
        // A failed read or a response without parents makes the whole method return, and the file
        // stays where it is.
        val currentParents = client.newCall(getReq).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) return
            val parents = JSONObject(text).optJSONArray("parents") ?: return
            (0 until parents.length()).joinToString(",") { parents.getString(it) }
        }
        // Several parents are joined with commas, as removeParents expects.
        if (currentParents.isBlank()) return
        val patchReq = Request.Builder()
            .url("$DRIVE/$fileId?addParents=$folderId&removeParents=$currentParents&fields=id,parents")
            .header("Authorization", "Bearer $accessToken")
            .patch("{}".toRequestBody(JSON))
            .build()
        // The PATCH response is closed without checking its status.
        client.newCall(patchReq).execute().close()
    }

    /**
     * Lists non-trashed spreadsheets, newest modification first, and optionally filters by a name
     * fragment. pageSize caps how many come back in one request.
     */
    fun listSpreadsheets(token: String, query: String? = null, pageSize: Int = 50): List<DriveSheet> {
        val q = buildString {
            append("mimeType='application/vnd.google-apps.spreadsheet' and trashed=false")
            if (!query.isNullOrBlank()) {
                // Backslashes are escaped before quotes, so the backslash added for a quote is not
                // doubled. For example, it's becomes it\'s inside the query's quoted string.
                val safe = query.trim().replace("\\", "\\\\").replace("'", "\\'")
                append(" and name contains '$safe'")
            }
        }
        val encoded = URLEncoder.encode(q, "UTF-8")
        val req = Request.Builder()
            .url("$DRIVE?q=$encoded&spaces=drive&fields=files(id,name,modifiedTime)&orderBy=modifiedTime desc&pageSize=$pageSize")
            .header("Authorization", "Bearer $token")
            .get()
            .build()
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (resp.code == 401) throw AuthRequiredException()
            if (!resp.isSuccessful) {
                throw IllegalStateException(friendlyApiError("Could not list sheets", text))
            }
            val files = JSONObject(text).optJSONArray("files") ?: return emptyList()
            return (0 until files.length()).map { i ->
                val f = files.getJSONObject(i)
                DriveSheet(
                    id = f.getString("id"),
                    name = f.optString("name", "Untitled"),
                    modified = f.optString("modifiedTime", "")
                )
            }
        }
    }

    /**
     * Despite the name, it returns an existing linked or found workbook when there is one. A new
     * one is made only when every lookup misses.
     */
    fun createSpreadsheet(context: Context, token: String): String =
        ensureAppWorkspace(context, token)

    fun linkSpreadsheet(context: Context, accessToken: String, idOrUrl: String): String {
        val id = parseSpreadsheetId(idOrUrl)
        if (id.isBlank()) throw IllegalStateException("Invalid sheet link")
        // spreadsheetExists is false for a missing or unshared sheet, so a bad link is rejected
        // before anything is stored.
        if (!spreadsheetExists(accessToken, id)) {
            throw IllegalStateException("Could not open that sheet — pick one $APP_FOLDER_NAME created for you")
        }
        setSpreadsheetId(context, id)
        prepareSheetStructure(context, accessToken, id)
        sessionVerifiedId = id
        return id
    }

    /**
     * HTTP 401, 429 and 5xx throw. Any other status answers whether the request succeeded, so 403
     * or 404 gives false. Only the spreadsheetId field is requested, to keep the response small.
     */
    private fun spreadsheetExists(accessToken: String, id: String): Boolean {
        val req = Request.Builder()
            .url("$SHEETS/$id?fields=spreadsheetId")
            .header("Authorization", "Bearer $accessToken")
            .get()
            .build()
        client.newCall(req).execute().use {
            // An expired token, a rate limit or a server error throws instead of answering false,
            // so a stored link is not dropped for it.
            if (it.code == 401) throw AuthRequiredException()
            if (it.code == 429 || it.code >= 500) throw IllegalStateException("Sheet check failed HTTP ${it.code}")
            return it.isSuccessful
        }
    }

    private fun sheetProps(title: String) =
        JSONObject().put("properties", JSONObject().put("title", title))

    /**
     * Thirteen column titles for A to M. appendExpense and updateExpense build rows in this same
     * order, and the widths and validations in appendExpenseSheetFormatting index into it.
     */
    private val expenseHeaders = listOf(
        "ID", "Date", "Amount", "Category", "PaymentMode", "Comment",
        "Source", "RawSMS", "Person", "Type", "Payee", "UpiRef", "Approved"
    )

    /**
     * Written to Config column A for new workbooks. They are also the fallback whenever Config
     * column A holds no non-blank value.
     */
    val defaultExpenseCats = listOf(
        "Food", "Groceries", "Transport", "Fuel", "Shopping",
        "Bills & Utilities", "Rent", "Entertainment", "Health",
        "Travel", "Education", "Investment", "Other"
    )
    /**
     * Fallback and seed values for Config column B.
     */
    val defaultIncomeCats = listOf("Salary", "Personal", "Others")

    /**
     * Becomes the dropdown list on column E (PaymentMode) of every expense tab.
     */
    val paymentModes = listOf(
        "Cash",
        "UPI",
        "PhonePe",
        "Paytm",
        "Google Pay",
        "BHIM",
        "Amazon Pay",
        "WhatsApp Pay",
        "CRED",
        "Mobikwik",
        "Freecharge",
        "Airtel Payments Bank",
        "Navi",
        "Super.money",
        "ICICI Pockets",
        "YONO SBI",
        "Debit Card",
        "Credit Card",
        "Net Banking",
        "NEFT",
        "IMPS",
        "RTGS",
        "Wallet",
        "Bank Transfer",
        "Cheque",
        "Other"
    )

    /**
     * Makes sure Config and the current month's tab exist, that the Approved header is present,
     * and that formatting matches the header state. Any error except AuthRequiredException is
     * logged and swallowed, so structure setup continues.
     */
    private fun ensureTabsAndFormat(token: String, id: String, forceFormat: Boolean = false) {
        try {
            val sheets = getSheetMeta(token, id)
            val existing = sheets.keys.toSet()
            val sheetRequests = JSONArray()
            for (name in listOf(CONFIG_TAB)) {
                if (!existing.contains(name)) {
                    sheetRequests.put(
                        JSONObject().put(
                            "addSheet",
                            JSONObject().put("properties", JSONObject().put("title", name))
                        )
                    )
                }
            }
            // The current month's tab is added at position 0 so it shows first.
            val currentMonth = SheetMonthTabs.tabNameForMillis(System.currentTimeMillis())
            if (!existing.contains(currentMonth)) {
                sheetRequests.put(addSheetAtIndex(currentMonth, 0))
            }
            if (sheetRequests.length() > 0) {
                postBatchUpdate(token, id, sheetRequests)
            }

            // Writes headers and per-tab formatting when the metadata it reads lacks the tab.
            // Otherwise it returns at once.
            ensureMonthTab(token, id, currentMonth)
            ensureApprovedHeader(token, id)
            val firstRow = getValues(token, id, SheetMonthTabs.range(currentMonth, "A1:M1"))
            val headerRow = firstRow.firstOrNull()?.optString(0).orEmpty()
            // A blank A1 on the current month tab means the headers were never written. The Config
            // headers and default categories are then seeded, followed by the full formatting
            // pass.
            if (headerRow.isBlank()) {
                seedDefaults(token, id, currentMonth, includeCategoryDefaults = true)
                applySetupFormatting(token, id)
            } else if (forceFormat) {
                applySetupFormatting(token, id)
            } else {
                // When headers already exist and no full pass was asked for, only the header and
                // data-row colours are reapplied.
                applyHeaderAndDataColors(token, id)
            }
        } catch (e: AuthRequiredException) {
            throw e
        } catch (e: Exception) {
            Log.w("SheetsApi", "ensureTabsAndFormat soft-fail: ${e.message}")
        }
    }

    /**
     * Writes every range in one values:batchUpdate. The month tab header goes to A1:M1 and the
     * Config titles to A1:D1. With includeCategoryDefaults, the default lists go down columns A
     * and B from row 2.
     */
    private fun seedDefaults(
        token: String,
        id: String,
        monthTab: String = SheetMonthTabs.tabNameForMillis(System.currentTimeMillis()),
        includeCategoryDefaults: Boolean = true
    ) {
        val data = JSONObject().put("valueInputOption", "USER_ENTERED")
        val entries = JSONArray()
        entries.put(rowRange(SheetMonthTabs.range(monthTab, "A1:M1"), expenseHeaders))
        entries.put(rowRange("$CONFIG_TAB!A1:D1", listOf(
            "ExpenseCategory", "IncomeCategory", "SalarySource", "UpiId"
        )))
        // For example, the three income defaults land in B2, B3 and B4.
        if (includeCategoryDefaults) {
            entries.put(colRange("$CONFIG_TAB!A2", defaultExpenseCats))
            entries.put(colRange("$CONFIG_TAB!B2", defaultIncomeCats))
        }
        data.put("data", entries)
        val req = Request.Builder()
            .url("$SHEETS/$id/values:batchUpdate")
            .header("Authorization", "Bearer $token")
            .post(data.toString().toRequestBody(JSON))
            .build()
        // The response is closed without checking its status.
        client.newCall(req).execute().close()
    }

    /** Full formatting pass for the expense tabs and the Config tab. */
    fun applySetupFormatting(token: String, spreadsheetId: String) {
        // Builds every formatting request first and sends them in a single batch.
        val meta = getSheetMeta(token, spreadsheetId)
        val requests = JSONArray()

        for (sheetId in expenseSheetIds(meta)) {
            appendExpenseSheetFormatting(requests, sheetId)
        }

        // Config gets header styling and white data rows on its four columns, a frozen header row,
        // and widths of 180, 180, 160 and 200 pixels for A to D.
        meta[CONFIG_TAB]?.let { gid ->
            requests.put(headerStyleRequest(gid, 4))
            requests.put(dataRowStyleRequest(gid, 4))
            requests.put(freezeRowRequest(gid))
            requests.put(colWidthRequest(gid, 0, 180))
            requests.put(colWidthRequest(gid, 1, 180))
            requests.put(colWidthRequest(gid, 2, 160))
            requests.put(colWidthRequest(gid, 3, 200))
        }

        postBatchUpdate(token, spreadsheetId, requests)
    }

    /**
     * Collects the legacy Expenses tab and every month tab. When there are none, it falls back to
     * the current month's tab if that exists. distinct drops ids added twice.
     */
    private fun expenseSheetIds(meta: Map<String, Int>): List<Int> {
        val ids = mutableListOf<Int>()
        meta["Expenses"]?.let { ids.add(it) }
        SheetMonthTabs.monthTabsInMeta(meta).forEach { name ->
            meta[name]?.let { ids.add(it) }
        }
        if (ids.isEmpty()) {
            meta[SheetMonthTabs.tabNameForMillis(System.currentTimeMillis())]?.let { ids.add(it) }
        }
        return ids.distinct()
    }

    /**
     * Appends all formatting for one expense tab to requests without sending them. Callers decide
     * whether to batch one tab or many.
     */
    private fun appendExpenseSheetFormatting(requests: JSONArray, expensesId: Int) {
        // 13 limits the styling to columns A to M.
        requests.put(headerStyleRequest(expensesId, 13))
        requests.put(dataRowStyleRequest(expensesId, 13))
        requests.put(
            JSONObject().put(
                "updateSheetProperties",
                JSONObject()
                    .put(
                        "properties",
                        JSONObject()
                            .put("sheetId", expensesId)
                            .put("gridProperties", JSONObject().put("frozenRowCount", 1))
                    )
                    .put("fields", "gridProperties.frozenRowCount")
            )
        )

        // One width per column in expenseHeaders order. For example, c = 0 (ID) gets 280 px, c = 2
        // (Amount) gets 100 px and c = 12 (Approved) gets 90 px.
        listOf(280, 160, 100, 150, 130, 220, 90, 280, 120, 100, 180, 160, 90).forEachIndexed { c, px ->
            requests.put(
                JSONObject().put(
                    "updateDimensionProperties",
                    JSONObject()
                        .put(
                            "range",
                            JSONObject()
                                .put("sheetId", expensesId)
                                .put("dimension", "COLUMNS")
                                .put("startIndex", c)
                                .put("endIndex", c + 1)
                        )
                        .put("properties", JSONObject().put("pixelSize", px))
                        .put("fields", "pixelSize")
                )
            )
        }

        // Column indexes follow expenseHeaders. 1 is Date, 2 is Amount, 4 is PaymentMode, 9 is
        // Type and 12 is Approved.
        requests.put(numberFormatRequest(expensesId, 1, DisplayTime.SHEET_DATE_TIME_PATTERN, "DATE_TIME"))
        requests.put(numberFormatRequest(expensesId, 2, "₹#,##0.00", "NUMBER"))
        // With strict false, a value outside the list is still accepted and only flagged.
        // showCustomUi shows the dropdown.
        requests.put(dataValidationRequest(expensesId, 9, listOf("expense", "income")))
        requests.put(dataValidationRequest(expensesId, 4, paymentModes))
        requests.put(dataValidationRequest(expensesId, 12, listOf("Yes", "No")))

        // Any existing basic filter is cleared before a new one is set over the first 1000 rows
        // and the 13 columns.
        requests.put(JSONObject().put("clearBasicFilter", JSONObject().put("sheetId", expensesId)))
        requests.put(
            JSONObject().put(
                "setBasicFilter",
                JSONObject().put(
                    "filter",
                    JSONObject().put(
                        "range",
                        JSONObject()
                            .put("sheetId", expensesId)
                            .put("startRowIndex", 0)
                            .put("endRowIndex", 1000)
                            .put("startColumnIndex", 0)
                            .put("endColumnIndex", 13)
                    )
                )
            )
        )
    }

    /**
     * Besides the cached tab map, this resets configReadyFor, so the next ensureUnifiedConfigTab
     * checks Config again.
     */
    fun invalidateMetaCache() {
        metaCache = null
        metaCacheAt = 0L
        metaCacheId = null
        configReadyFor = null
    }

    /**
     * Adds a missing month tab at position 0 and writes its header row. It then looks the tab up
     * again to learn the sheetId the API assigned, and formats that tab.
     */
    private fun ensureMonthTab(token: String, spreadsheetId: String, tabName: String) {
        val existing = getSheetMeta(token, spreadsheetId)
        if (existing.containsKey(tabName)) return

        val addCall = JSONArray().put(addSheetAtIndex(tabName, 0))
        postBatchUpdate(token, spreadsheetId, addCall)
        // The cached map is dropped so the lookup below fetches titles that include the new tab.
        metaCache = null

        val tabRange = SheetMonthTabs.range(tabName, "A1:M1")
        val data = JSONObject().put("valueInputOption", "USER_ENTERED")
        data.put("data", JSONArray().put(rowRange(tabRange, expenseHeaders)))
        val req = Request.Builder()
            .url("$SHEETS/$spreadsheetId/values:batchUpdate")
            .header("Authorization", "Bearer $token")
            .post(data.toString().toRequestBody(JSON))
            .build()
        client.newCall(req).execute().close()

        // When the second lookup still lacks the tab, for example because the add failed and
        // postBatchUpdate only logged it, formatting is skipped.
        getSheetMeta(token, spreadsheetId)[tabName]?.let { sid ->
            formatSingleExpenseTab(token, spreadsheetId, sid)
        }
    }

    private fun formatSingleExpenseTab(token: String, spreadsheetId: String, sheetId: Int) {
        val requests = JSONArray()
        appendExpenseSheetFormatting(requests, sheetId)
        postBatchUpdate(token, spreadsheetId, requests)
    }

    /**
     * Lighter than applySetupFormatting: only header and data-row styling for each expense tab,
     * with no widths, formats, validation or filter.
     */
    private fun applyHeaderAndDataColors(token: String, spreadsheetId: String) {
        val meta = getSheetMeta(token, spreadsheetId)
        val requests = JSONArray()
        for (sheetId in expenseSheetIds(meta)) {
            requests.put(headerStyleRequest(sheetId, 13))
            requests.put(dataRowStyleRequest(sheetId, 13))
        }
        postBatchUpdate(token, spreadsheetId, requests)
    }

    /**
     * Styles row 1 across columns 0 to endCol-1. The fields mask limits the write to background,
     * text format and alignment, so number formats and validation in those cells stay.
     */
    private fun headerStyleRequest(sheetId: Int, endCol: Int) = JSONObject().put(
        "repeatCell",
        JSONObject()
            .put(
                "range",
                JSONObject()
                    .put("sheetId", sheetId)
                    .put("startRowIndex", 0)
                    .put("endRowIndex", 1)
                    .put("startColumnIndex", 0)
                    .put("endColumnIndex", endCol)
            )
            .put(
                "cell",
                JSONObject().put(
                    "userEnteredFormat",
                    JSONObject()
                        .put(
                            "backgroundColor",
                            JSONObject()
                                .put("red", 0.10588235294117647)
                                .put("green", 0.3686274509803922)
                                .put("blue", 0.2901960784313726)
                        )
                        .put(
                            "textFormat",
                            JSONObject()
                                .put("bold", true)
                                .put(
                                    "foregroundColor",
                                    JSONObject().put("red", 1).put("green", 1).put("blue", 1)
                                )
                        )
                        .put("horizontalAlignment", "CENTER")
                )
            )
            .put("fields", "userEnteredFormat(backgroundColor,textFormat,horizontalAlignment)")
    )

    /**
     * Resets rows 2 to 2000 (indexes 1 to 1999) to plain white with black non-bold text. Only the
     * three masked properties are touched.
     */
    private fun dataRowStyleRequest(sheetId: Int, endCol: Int): JSONObject {
        return JSONObject().put(
            "repeatCell",
            JSONObject()
                .put(
                    "range",
                    JSONObject()
                        .put("sheetId", sheetId)
                        .put("startRowIndex", 1)
                        .put("endRowIndex", 2000)
                        .put("startColumnIndex", 0)
                        .put("endColumnIndex", endCol)
                )
                .put(
                    "cell",
                    JSONObject().put(
                        "userEnteredFormat",
                        JSONObject()
                            .put(
                                "backgroundColor",
                                JSONObject().put("red", 1).put("green", 1).put("blue", 1)
                            )
                            .put(
                                "textFormat",
                                JSONObject()
                                    .put("bold", false)
                                    .put(
                                        "foregroundColor",
                                        JSONObject().put("red", 0).put("green", 0).put("blue", 0)
                                    )
                            )
                            .put("horizontalAlignment", "LEFT")
                    )
                )
                .put("fields", "userEnteredFormat(backgroundColor,textFormat,horizontalAlignment)")
        )
    }

    private fun freezeRowRequest(sheetId: Int) = JSONObject().put(
        "updateSheetProperties",
        JSONObject()
            .put(
                "properties",
                JSONObject().put("sheetId", sheetId).put(
                    "gridProperties",
                    JSONObject().put("frozenRowCount", 1)
                )
            )
            .put("fields", "gridProperties.frozenRowCount")
    )

    /**
     * Sets one column's width. col is zero-based and the end index col + 1 excludes the next
     * column.
     */
    private fun colWidthRequest(sheetId: Int, col: Int, px: Int) = JSONObject().put(
        "updateDimensionProperties",
        JSONObject()
            .put(
                "range",
                JSONObject()
                    .put("sheetId", sheetId)
                    .put("dimension", "COLUMNS")
                    .put("startIndex", col)
                    .put("endIndex", col + 1)
            )
            .put("properties", JSONObject().put("pixelSize", px))
            .put("fields", "pixelSize")
    )

    /**
     * No endRowIndex is given, so the format applies from row 2 to the bottom of the tab.
     */
    private fun numberFormatRequest(sheetId: Int, col: Int, pattern: String, type: String) =
        JSONObject().put(
            "repeatCell",
            JSONObject()
                .put(
                    "range",
                    JSONObject()
                        .put("sheetId", sheetId)
                        .put("startRowIndex", 1)
                        .put("startColumnIndex", col)
                        .put("endColumnIndex", col + 1)
                )
                .put(
                    "cell",
                    JSONObject().put(
                        "userEnteredFormat",
                        JSONObject().put(
                            "numberFormat",
                            JSONObject().put("type", type).put("pattern", pattern)
                        )
                    )
                )
                .put("fields", "userEnteredFormat.numberFormat")
        )

    /**
     * Builds a ONE_OF_LIST rule for one column from row 2 down. Each list entry becomes a
     * userEnteredValue.
     */
    private fun dataValidationRequest(sheetId: Int, col: Int, values: List<String>): JSONObject {
        val conditionValues = JSONArray()
        values.forEach { v ->
            conditionValues.put(JSONObject().put("userEnteredValue", v))
        }
        return JSONObject().put(
            "setDataValidation",
            JSONObject()
                .put(
                    "range",
                    JSONObject()
                        .put("sheetId", sheetId)
                        .put("startRowIndex", 1)
                        .put("startColumnIndex", col)
                        .put("endColumnIndex", col + 1)
                )
                .put(
                    "rule",
                    JSONObject()
                        .put(
                            "condition",
                            JSONObject()
                                .put("type", "ONE_OF_LIST")
                                .put("values", conditionValues)
                        )
                        .put("showCustomUi", true)
                        .put("strict", false)
                )
        )
    }

    /**
     * The cache holds a single workbook. metaCacheId says which one, and metaCacheAt is when it
     * was fetched.
     */
    @Volatile private var metaCache: Map<String, Int>? = null
    @Volatile private var metaCacheAt = 0L
    @Volatile private var metaCacheId: String? = null
    /**
     * Spreadsheet id whose Config tab ensureUnifiedConfigTab last finished. It is cleared by
     * invalidateMetaCache.
     */
    @Volatile private var configReadyFor: String? = null

    /**
     * Maps tab title to sheetId. The result is served from cache when it belongs to the same
     * workbook and is under five minutes (300,000 ms) old.
     */
    private fun getSheetMeta(token: String, spreadsheetId: String): Map<String, Int> {
        val now = System.currentTimeMillis()
        val cached = metaCache
        if (metaCacheId == spreadsheetId && cached != null &&
            now - metaCacheAt < 5 * 60_000L
        ) {
            return cached
        }
        // SheetReadGate.pauseBeforeRead is called only on a cache miss, before the network read.
        SheetReadGate.pauseBeforeRead()
        val req = Request.Builder()
            .url("$SHEETS/$spreadsheetId?fields=sheets.properties(sheetId,title)")
            .header("Authorization", "Bearer $token")
            .get()
            .build()
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // A failed request returns an empty map and leaves the cache untouched. Callers then
            // see "no tabs" for this call only.
            if (!resp.isSuccessful) return emptyMap()
            val sheets = JSONObject(text).optJSONArray("sheets") ?: return emptyMap()
            val out = mutableMapOf<String, Int>()
            for (i in 0 until sheets.length()) {
                val props = sheets.getJSONObject(i).getJSONObject("properties")
                out[props.getString("title")] = props.getInt("sheetId")
            }
            // The id, map and timestamp are written one after another. The timestamp is taken
            // after the response is parsed.
            metaCacheId = spreadsheetId
            metaCache = out
            metaCacheAt = System.currentTimeMillis()
            return out
        }
    }

    private fun postBatchUpdate(token: String, spreadsheetId: String, requests: JSONArray): Boolean {
        // An empty request list sends nothing. A failed batch is logged and answers false, which
        // only deleteExpense acts on.
        if (requests.length() == 0) return true
        // All requests go in one POST to the workbook's :batchUpdate endpoint.
        val body = JSONObject().put("requests", requests)
        val req = Request.Builder()
            .url("$SHEETS/$spreadsheetId:batchUpdate")
            .header("Authorization", "Bearer $token")
            .post(body.toString().toRequestBody(JSON))
            .build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                Log.w("SheetsApi", "format: ${resp.body?.string()}")
            }
            return resp.isSuccessful
        }
    }

    /**
     * One row of values. For example, the 13 headers fill A1:M1.
     */
    private fun rowRange(range: String, values: List<String>): JSONObject {
        val entry = JSONObject()
        entry.put("range", range)
        entry.put("majorDimension", "ROWS")
        val row = JSONArray()
        values.forEach { row.put(it) }
        entry.put("values", JSONArray().put(row))
        return entry
    }

    /**
     * Each value is wrapped in its own one-cell row, so the list runs down a column starting at
     * range.
     */
    private fun colRange(range: String, values: List<String>): JSONObject {
        val entry = JSONObject()
        entry.put("range", range)
        entry.put("majorDimension", "ROWS")
        val rows = JSONArray()
        values.forEach { rows.put(JSONArray().put(it)) }
        entry.put("values", rows)
        return entry
    }

    /**
     * One Drive search hit from listSpreadsheets. modified is Drive's modifiedTime text, or ""
     * when absent.
     */
    data class DriveSheet(val id: String, val name: String, val modified: String = "")

    /**
     * The expense list plus the expense and income category lists, read in the same batch request.
     */
    data class DashboardData(
        val expenses: List<Expense>,
        val expenseCategories: List<String>,
        val incomeCategories: List<String>
    )

    /**
     * Reads every month tab that SheetMonthTabs.dataTabsForFetch picks for from/to, plus Config,
     * in one batchGet. With no data tabs it returns no expenses and the default categories without
     * reading Config.
     */
    fun fetchDashboard(token: String, spreadsheetId: String, from: String?, to: String?): DashboardData {
        ensureUnifiedConfigTab(token, spreadsheetId)
        val meta = getSheetMeta(token, spreadsheetId)
        val monthTabs = SheetMonthTabs.dataTabsForFetch(meta, from, to)
        if (monthTabs.isEmpty()) {
            return DashboardData(emptyList(), defaultExpenseCats, defaultIncomeCats)
        }
        /**
         * Config is requested last, so its values sit at index monthTabs.size in batches. The
         * cfgRows lookup below relies on that.
         */
        val ranges = monthTabs.map { SheetMonthTabs.range(it, "A2:M") } + listOf("$CONFIG_TAB!A2:B")
        val batches = batchGetValues(token, spreadsheetId, ranges)
        /**
         * Rows are tagged with their tab, then kept when DisplayTime.isWithinLocalRange accepts
         * their date. Rows that repeat an id keep only the first one found, and the list is sorted
         * by date text, newest first.
         */
        val expenses = monthTabs.indices.flatMap { idx ->
            batches.getOrElse(idx) { emptyList() }
                .mapNotNull { parseExpenseRow(it, monthTabs[idx]) }
        }.filter { DisplayTime.isWithinLocalRange(it.date, from, to) }
            .distinctBy { it.id }
            .sortedByDescending { it.date }
        /**
         * An empty Config column falls back to the defaults. For example, if column B has no
         * non-blank cell, incomeCategories becomes Salary, Personal, Others.
         */
        val cfgRows = batches.getOrElse(monthTabs.size) { emptyList() }
        val expCats = nonBlankColumn(cfgRows, 0).ifEmpty { defaultExpenseCats }
        val incCats = nonBlankColumn(cfgRows, 1).ifEmpty { defaultIncomeCats }
        return DashboardData(expenses, expCats, incCats)
    }

    /** Rows from the data tabs only; the Config tab is not read. */
    fun fetchExpenseRows(
        token: String,
        spreadsheetId: String,
        from: String?,
        to: String?
    ): List<Expense> {
        // Unlike fetchDashboard, this does not call ensureUnifiedConfigTab first.
        val meta = getSheetMeta(token, spreadsheetId)
        val monthTabs = SheetMonthTabs.dataTabsForFetch(meta, from, to)
        if (monthTabs.isEmpty()) return emptyList()
        val ranges = monthTabs.map { SheetMonthTabs.range(it, "A2:M") }
        val batches = batchGetValues(token, spreadsheetId, ranges)
        // Same parse, range filter, de-duplication by id and date ordering as fetchDashboard.
        return monthTabs.indices.flatMap { idx ->
            batches.getOrElse(idx) { emptyList() }
                .mapNotNull { parseExpenseRow(it, monthTabs[idx]) }
        }.filter { DisplayTime.isWithinLocalRange(it.date, from, to) }
            .distinctBy { it.id }
            .sortedByDescending { it.date }
    }

    /**
     * Scans the legacy Expenses tab first, then the month tabs, reading each tab in full. It
     * returns the first row whose column A equals id, or null.
     */
    private fun findExpenseRow(token: String, spreadsheetId: String, id: String): RowLocation? {
        val meta = getSheetMeta(token, spreadsheetId)
        val tabs = buildList {
            if (meta.containsKey("Expenses")) add("Expenses")
            addAll(SheetMonthTabs.monthTabsInMeta(meta))
        }.distinct()
        for (tab in tabs) {
            val rows = getValues(token, spreadsheetId, SheetMonthTabs.range(tab, "A2:M"))
            rows.forEachIndexed { idx, row ->
                if (row.optString(0) == id) {
                    val sid = meta[tab] ?: return@forEachIndexed
                    // Reads start at A2, so list index idx is sheet row idx + 2. For example, the
                    // first data row (idx 0) is row 2.
                    return RowLocation(tab, idx + 2, sid)
                }
            }
        }
        return null
    }

    /**
     * Saves one row to the tab for its month and returns the new row's id. A failed append throws
     * "Save failed" with the response body.
     */
    fun appendExpense(
        token: String,
        spreadsheetId: String,
        amount: Double,
        category: String,
        paymentMode: String,
        comment: String,
        source: String,
        type: String,
        rawSms: String,
        person: String,
        payee: String,
        upiRef: String,
        dateIso: String? = null,
        approved: String = "Yes"
    ): String {
        // A null or blank dateIso uses the current UTC time, and the month tab is chosen from that
        // timestamp.
        val ts = dateIso?.takeIf { it.isNotBlank() } ?: isoOut.format(Date())
        val monthTab = SheetMonthTabs.tabNameForDate(ts)
        ensureMonthTab(token, spreadsheetId, monthTab)
        ensureApprovedHeader(token, spreadsheetId)
        // The metadata is checked again because ensureMonthTab does not report failure. When the
        // tab is still missing, the method throws before any row is written.
        if (!getSheetMeta(token, spreadsheetId).containsKey(monthTab)) {
            throw IllegalStateException("Month tab missing: $monthTab")
        }
        // A random UUID goes in column A. findExpenseRow, updateExpense and deleteExpense locate
        // the row by it.
        val id = java.util.UUID.randomUUID().toString()
        // The order must match expenseHeaders. RawSMS and Person come before Type, even though the
        // parameters list type earlier.
        val row = JSONArray()
            .put(id).put(ts).put(amount).put(category).put(paymentMode)
            .put(comment).put(source).put(rawSms).put(person).put(type).put(payee).put(upiRef)
            .put(approved)

        val body = JSONObject().put("values", JSONArray().put(row))
        val range = SheetMonthTabs.range(monthTab, "A:M")
        val req = Request.Builder()
            .url("$SHEETS/$spreadsheetId/values/${encodeRangeForUrl(range)}:append?valueInputOption=USER_ENTERED&insertDataOption=INSERT_ROWS")
            .header("Authorization", "Bearer $token")
            .post(body.toString().toRequestBody(JSON))
            .build()
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw IllegalStateException("Save failed: $text")
        }
        // Runs after a successful save. A failure while recording the category is ignored, so the
        // row's id is still returned.
        if (category.isNotBlank()) {
            try {
                addCategoryIfNew(token, spreadsheetId, category, type)
            } catch (_: Exception) { }
        }
        return id
    }

    /**
     * Overwrites the whole row A to M in place. Date, source, raw SMS and person are taken from
     * the stored row, so they cannot be changed through this call.
     */
    fun updateExpense(
        token: String,
        spreadsheetId: String,
        id: String,
        amount: Double,
        category: String,
        paymentMode: String,
        comment: String,
        type: String,
        payee: String,
        upiRef: String,
        approved: String? = null
    ) {
        val loc = findExpenseRow(token, spreadsheetId, id)
            ?: throw IllegalStateException("Row not found")
        val rowNum = loc.rowIndex
        // The row is read again by its 1-based row number. An empty read throws the same "Row not
        // found" as a missing id.
        val existing = getValues(token, spreadsheetId, SheetMonthTabs.range(loc.tab, "A$rowNum:M$rowNum"))
            .firstOrNull() ?: throw IllegalStateException("Row not found")
        // A blank stored date is replaced with the current time.
        val ts = existing.optString(1).ifBlank { isoOut.format(Date()) }
        val source = existing.optString(6)
        val rawSms = existing.optString(7)
        val person = existing.optString(8)
        // Priority: a non-blank approved argument, then the stored Approved cell, then
        // defaultApproved for the row's source, type, category and SMS text.
        val approvedVal = approved?.trim()?.takeIf { it.isNotBlank() }
            ?: existing.optString(12).ifBlank { defaultApproved(source, type, category, rawSms) }
        val row = JSONArray()
            .put(id).put(ts).put(amount).put(category).put(paymentMode).put(comment)
            .put(source).put(rawSms).put(person).put(type).put(payee).put(upiRef).put(approvedVal)

        val body = JSONObject().put("values", JSONArray().put(row))
        val range = SheetMonthTabs.range(loc.tab, "A$rowNum:M$rowNum")
        val req = Request.Builder()
            .url("$SHEETS/$spreadsheetId/values/${encodeRangeForUrl(range)}?valueInputOption=USER_ENTERED")
            .header("Authorization", "Bearer $token")
            .put(body.toString().toRequestBody(JSON))
            .build()
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw IllegalStateException("Update failed: $text")
        }
    }

    fun deleteExpense(token: String, spreadsheetId: String, id: String) {
        val loc = findExpenseRow(token, spreadsheetId, id)
            ?: throw IllegalStateException("Row not found")
        val rowNum = loc.rowIndex
        // deleteDimension uses zero-based indexes with the end excluded. Sheet row 5 becomes start
        // 4 and end 5, and the rows below move up.
        val request = JSONObject().put(
            "deleteDimension",
            JSONObject().put("range", JSONObject()
                .put("sheetId", loc.sheetId)
                .put("dimension", "ROWS")
                .put("startIndex", rowNum - 1)
                .put("endIndex", rowNum)
            )
        )
        if (!postBatchUpdate(token, spreadsheetId, JSONArray().put(request))) throw IllegalStateException("Delete failed")
    }

    /**
     * Same as fetchExpenseRows.
     */
    fun fetchExpenses(token: String, spreadsheetId: String, from: String?, to: String?): List<Expense> =
        fetchExpenseRows(token, spreadsheetId, from, to)

    /**
     * Returns (expense, income) lists from Config columns A and B, each falling back to its
     * defaults when empty.
     */
    fun fetchCategories(token: String, spreadsheetId: String): Pair<List<String>, List<String>> {
        ensureUnifiedConfigTab(token, spreadsheetId)
        val values = getValues(token, spreadsheetId, "$CONFIG_TAB!A2:B")
        val exp = nonBlankColumn(values, 0)
        val inc = nonBlankColumn(values, 1)
        return (exp.ifEmpty { defaultExpenseCats }) to (inc.ifEmpty { defaultIncomeCats })
    }

    /**
     * Reads every data tab with no date bounds. Names are trimmed, blanks dropped, duplicates
     * removed, and the rest sorted.
     */
    fun fetchPeople(token: String, spreadsheetId: String): List<String> {
        val expenses = fetchExpenses(token, spreadsheetId, null, null)
        return expenses.map { it.person.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .sorted()
    }

    /**
     * Only the first non-blank cell under C1 counts. "" when there is none.
     */
    fun getSalarySource(token: String, spreadsheetId: String): String {
        ensureUnifiedConfigTab(token, spreadsheetId)
        return nonBlankColumn(getValues(token, spreadsheetId, "$CONFIG_TAB!C2:C"), 0).firstOrNull() ?: ""
    }

    fun getUpiId(token: String, spreadsheetId: String): String {
        ensureUnifiedConfigTab(token, spreadsheetId)
        return nonBlankColumn(getValues(token, spreadsheetId, "$CONFIG_TAB!D2:D"), 0).firstOrNull() ?: ""
    }

    /**
     * A blank name is ignored and leaves the stored value as is. The value always goes to C2.
     */
    fun saveSalarySource(token: String, spreadsheetId: String, name: String) {
        val trimmed = name.trim()
        if (trimmed.isBlank()) return
        ensureUnifiedConfigTab(token, spreadsheetId)
        putSingleCell(token, spreadsheetId, "$CONFIG_TAB!C2", trimmed)
    }

    /**
     * Unlike the salary source, a blank UPI id is written to D2 too.
     */
    fun saveUpiId(token: String, spreadsheetId: String, upiId: String) {
        ensureUnifiedConfigTab(token, spreadsheetId)
        putSingleCell(token, spreadsheetId, "$CONFIG_TAB!D2", upiId.trim())
    }

    /**
     * Writes one value with PUT and USER_ENTERED. Failure throws with the response body as the
     * message.
     */
    private fun putSingleCell(token: String, spreadsheetId: String, range: String, value: String) {
        val payload = JSONObject()
            .put("values", JSONArray().put(JSONArray().put(value)))
        val req = Request.Builder()
            .url("$SHEETS/$spreadsheetId/values/${encodeRangeForUrl(range)}?valueInputOption=USER_ENTERED")
            .header("Authorization", "Bearer $token")
            .put(payload.toString().toRequestBody(JSON))
            .build()
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw IllegalStateException(text)
        }
    }

    /**
     * income goes to column B and any other type to column A. The check ignores case, so an
     * existing "Food" stops "food" from being added.
     */
    fun addCategoryIfNew(token: String, spreadsheetId: String, category: String, type: String) {
        ensureUnifiedConfigTab(token, spreadsheetId)
        val col = if (type == "income") "B" else "A"
        val range = "$CONFIG_TAB!$col" + "2:$col"
        val existing = getValues(token, spreadsheetId, range)
            .map { it.optString(0) }
        if (existing.any { it.equals(category, ignoreCase = true) }) return
        // The value goes directly under the last row the read returned. For example, with 13
        // categories in A2:A14 it is written to A15.
        val row = existing.size + 2
        putSingleCell(token, spreadsheetId, "$CONFIG_TAB!$col$row", category)
    }

    /**
     * Makes sure Config exists and is filled, then deletes the old separate tabs. configReadyFor
     * is set only when every step finishes, so a logged failure makes the next call try again.
     */
    fun ensureUnifiedConfigTab(token: String, spreadsheetId: String) {
        if (configReadyFor == spreadsheetId) return
        try {
            var meta = getSheetMeta(token, spreadsheetId)
            // When Config is missing it is created first. The whole cache is dropped so the new
            // tab's id is fetched.
            if (!meta.containsKey(CONFIG_TAB)) {
                val add = JSONArray().put(
                    JSONObject().put(
                        "addSheet",
                        JSONObject().put("properties", JSONObject().put("title", CONFIG_TAB))
                    )
                )
                postBatchUpdate(token, spreadsheetId, add)
                invalidateMetaCache()
                meta = getSheetMeta(token, spreadsheetId)
            }

            val existing = getValues(token, spreadsheetId, "$CONFIG_TAB!A2:D")
            // A need flag is true when that column has no non-blank value in any row from row 2
            // down.
            val needExp = existing.none { it.optString(0).isNotBlank() }
            val needInc = existing.none { it.optString(1).isNotBlank() }
            val needSalary = existing.none { it.optString(2).isNotBlank() }
            val needUpi = existing.none { it.optString(3).isNotBlank() }

            // The old tabs are read even when Config is filled, because fullyPopulated depends on
            // whether a legacy salary exists.
            val legacyExp = if (meta.containsKey("Categories")) {
                nonBlankColumn(getValues(token, spreadsheetId, "Categories!A2:A"), 0)
            } else emptyList()
            val legacyInc = if (meta.containsKey("IncomeCategories")) {
                nonBlankColumn(getValues(token, spreadsheetId, "IncomeCategories!A2:A"), 0)
            } else emptyList()
            val legacySalary = if (meta.containsKey("SalarySources")) {
                nonBlankColumn(
                    getValues(token, spreadsheetId, "SalarySources!A2:A"),
                    0
                ).firstOrNull().orEmpty()
            } else ""

            // For each column: Config's own values win, then the legacy tab, then the defaults.
            // The UPI id has no legacy source, so a missing one stays "".
            val expCats = if (!needExp) nonBlankColumn(existing, 0)
            else legacyExp.ifEmpty { defaultExpenseCats }
            val incCats = if (!needInc) nonBlankColumn(existing, 1)
            else legacyInc.ifEmpty { defaultIncomeCats }
            val salary = if (!needSalary) nonBlankColumn(existing, 2).firstOrNull().orEmpty()
            else legacySalary
            val upi = if (!needUpi) nonBlankColumn(existing, 3).firstOrNull().orEmpty() else ""

            // Config counts as done when both category columns are filled and the salary column is
            // either filled or has no legacy salary to copy. A blank header row also forces the
            // rewrite.
            val fullyPopulated = !needExp && !needInc &&
                (legacySalary.isBlank() || !needSalary)
            if (!fullyPopulated || getValues(token, spreadsheetId, "$CONFIG_TAB!A1:D1").isEmpty()) {
                val rows = mutableListOf<List<String>>()
                rows.add(listOf("ExpenseCategory", "IncomeCategory", "SalarySource", "UpiId"))
                // Row count is the longer category list, at least 1. With 13 expense and 3 income
                // categories that is 14 data rows, and the write covers A1:D15 with the header.
                // Salary and UPI sit only in the first data row.
                val maxRows = maxOf(expCats.size, incCats.size, 1)
                for (i in 0 until maxRows) {
                    rows.add(
                        listOf(
                            expCats.getOrElse(i) { "" },
                            incCats.getOrElse(i) { "" },
                            if (i == 0) salary else "",
                            if (i == 0) upi else ""
                        )
                    )
                }
                val lastRow = rows.size
                val valueArray = JSONArray()
                rows.forEach { row ->
                    val rowArr = JSONArray()
                    row.forEach { rowArr.put(it) }
                    valueArray.put(rowArr)
                }
                val data = JSONObject()
                    .put("range", "$CONFIG_TAB!A1:D$lastRow")
                    .put("majorDimension", "ROWS")
                    .put("values", valueArray)
                val body = JSONObject()
                    .put("valueInputOption", "USER_ENTERED")
                    .put("data", JSONArray().put(data))
                val req = Request.Builder()
                    .url("$SHEETS/$spreadsheetId/values:batchUpdate")
                    .header("Authorization", "Bearer $token")
                    .post(body.toString().toRequestBody(JSON))
                    .build()
                client.newCall(req).execute().close()
                // Styling and a frozen header are applied only when Config was rewritten.
                meta[CONFIG_TAB]?.let { gid ->
                    val fmt = JSONArray()
                    fmt.put(headerStyleRequest(gid, 4))
                    fmt.put(dataRowStyleRequest(gid, 4))
                    fmt.put(freezeRowRequest(gid))
                    postBatchUpdate(token, spreadsheetId, fmt)
                }
            }

            // Drop legacy category/salary/payee tabs; everything lives in the Config tab now.
            meta = getSheetMeta(token, spreadsheetId)
            // By this point any legacy values Config lacked have been written into it above, so
            // the old tabs are deleted in one batch.
            val dels = JSONArray()
            for (old in listOf(
                "Categories",
                "IncomeCategories",
                "SalarySources",
                "PayeeRules"
            )) {
                meta[old]?.let { gid ->
                    dels.put(JSONObject().put("deleteSheet", JSONObject().put("sheetId", gid)))
                }
            }
            if (dels.length() > 0) {
                postBatchUpdate(token, spreadsheetId, dels)
                invalidateMetaCache()
            }

            // Reached only when nothing above threw. An error leaves the marker unset, and the
            // next call runs the checks again.
            configReadyFor = spreadsheetId
        } catch (e: AuthRequiredException) {
            throw e
        } catch (e: Exception) {
            // Other failures are logged and swallowed, so callers go on with whatever Config now
            // holds.
            Log.w("SheetsApi", "ensureUnifiedConfigTab: ${e.message}")
            return
        }
    }

    /**
     * First range's rows, or an empty list when the read returned nothing for it.
     */
    private fun getValues(token: String, spreadsheetId: String, range: String): List<JSONArray> =
        batchGetValues(token, spreadsheetId, listOf(range)).firstOrNull() ?: emptyList()

    /** Reads several ranges in one request; HTTP 429 is retried up to three times with a growing delay. */
    private fun batchGetValues(token: String, spreadsheetId: String, ranges: List<String>, attempt: Int = 0): List<List<JSONArray>> {
        // Returns one list of rows per requested range, in request order. Each row is a JSONArray
        // of cell values.
        if (ranges.isEmpty()) return emptyList()
        SheetReadGate.pauseBeforeRead()
        val query = ranges.joinToString("&") { "ranges=${encodeRangeForUrl(it)}" }
        val req = Request.Builder()
            .url("$SHEETS/$spreadsheetId/values:batchGet?$query&valueRenderOption=UNFORMATTED_VALUE&dateTimeRenderOption=FORMATTED_STRING")
            .header("Authorization", "Bearer $token")
            .get()
            .build()
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                // For attempts 0, 1 and 2 it waits 2 s, 4 s and 6 s and tries again. A fourth 429
                // falls through to the throw below.
                if (resp.code == 429 && attempt < 3) {
                    val waitMs = 2_000L * (attempt + 1)
                    Thread.sleep(waitMs)
                    return batchGetValues(token, spreadsheetId, ranges, attempt + 1)
                }
                // A range the API rejects, or a workbook it cannot find, reads as empty for every
                // range instead of failing.
                if (resp.code == 400 || resp.code == 404) {
                    return ranges.map { emptyList() }
                }
                val rangeHint = ranges.joinToString(", ") { it.take(48) }
                throw IllegalStateException("Read failed HTTP ${resp.code} ranges=[$rangeHint] body=$text")
            }
            // A missing valueRanges array also gives one empty list per range.
            val valueRanges = JSONObject(text).optJSONArray("valueRanges")
                ?: return ranges.map { emptyList() }
            // Results are matched to ranges by position. A range with no values array, which
            // happens for blank ranges, gives an empty list.
            return ranges.indices.map { i ->
                if (i >= valueRanges.length()) emptyList()
                else {
                    val values = valueRanges.getJSONObject(i).optJSONArray("values")
                        ?: return@map emptyList()
                    (0 until values.length()).map { values.getJSONArray(it) }
                }
            }
        }
    }

    /**
     * Maps one A to M row to an Expense, with sheetTab recording where it came from. Rows with a
     * blank id, such as empty rows in the range, give null and are skipped by callers.
     */
    private fun parseExpenseRow(arr: JSONArray, sheetTab: String = "Expenses"): Expense? {
        if (arr.length() == 0) return null
        val id = arr.optString(0)
        if (id.isBlank()) return null
        // Missing cells read as "". A blank date becomes the current time, and any type other than
        // "income" is treated as "expense".
        return Expense(
            id = id,
            date = normalizeDate(cellDate(arr, 1)),
            amount = cellDouble(arr, 2, 0.0),
            category = arr.optString(3),
            paymentMode = arr.optString(4),
            comment = arr.optString(5),
            source = arr.optString(6),
            rawSms = arr.optString(7),
            person = arr.optString(8),
            type = if (arr.optString(9) == "income") "income" else "expense",
            payee = arr.optString(10),
            upiRef = arr.optString(11),
            sheetTab = sheetTab,
            approved = arr.optString(12)
        )
    }

    /**
     * Category of the first rule whose payee the given payee equals or contains, ignoring case;
     * rules come newest first. No match gives "".
     */
    fun matchPayeeCategory(payee: String, rules: List<Pair<String, String>>): String {
        // A blank payee matches nothing.
        val p = payee.trim()
        if (p.isBlank()) return ""
        // For example, payee "City Store Ltd" matches a rule whose payee is "store". Rules with a
        // blank payee are skipped.
        return rules.firstOrNull { (rulePayee, _) ->
            rulePayee.isNotBlank() && p.contains(rulePayee.trim(), ignoreCase = true)
        }?.second.orEmpty()
    }

    /**
     * Rows that came from SMS let ReviewQueue.approvedForSms decide, with type narrowed to income
     * or expense. Every other source is approved with "Yes".
     */
    private fun defaultApproved(
        source: String,
        type: String,
        category: String,
        rawSms: String
    ): String = when {
        source == "sms" ->
            ReviewQueue.approvedForSms(rawSms, if (type == "income") "income" else "expense", category)
        else -> "Yes"
    }

    /**
     * Makes sure M1 of each expense tab reads "Approved", writing only the tabs that lack it in
     * one batch.
     */
    private fun ensureApprovedHeader(token: String, spreadsheetId: String) {
        val meta = getSheetMeta(token, spreadsheetId)
        // Sheet ids are mapped back to titles by reverse lookup in the metadata. When none are
        // found, the current month's tab name is tried.
        val tabs = expenseSheetIds(meta)
            .mapNotNull { sid -> meta.entries.firstOrNull { it.value == sid }?.key }
            .ifEmpty {
                listOf(SheetMonthTabs.tabNameForMillis(System.currentTimeMillis()))
            }
        val data = JSONArray()
        tabs.distinct().forEach { tab ->
            val header = getValues(token, spreadsheetId, SheetMonthTabs.range(tab, "A1:M1"))
                .firstOrNull()
            // Each tab's header is read with its own request, and a tab already showing "Approved"
            // in M1 is skipped.
            if (header?.optString(12) == "Approved") return@forEach
            data.put(rowRange(SheetMonthTabs.range(tab, "M1"), listOf("Approved")))
        }
        // When every tab already has the header, no write is sent.
        if (data.length() == 0) return
        val body = JSONObject().put("valueInputOption", "USER_ENTERED").put("data", data)
        val req = Request.Builder()
            .url("$SHEETS/$spreadsheetId/values:batchUpdate")
            .header("Authorization", "Bearer $token")
            .post(body.toString().toRequestBody(JSON))
            .build()
        client.newCall(req).execute().close()
    }

    /**
     * Dates are read with FORMATTED_STRING. A cell still holding a number is returned as that
     * number's text, and a missing cell as "".
     */
    private fun cellDate(arr: JSONArray, idx: Int): String {
        if (idx >= arr.length()) return ""
        val v = arr.opt(idx)
        if (v is Number) return v.toString()
        return arr.optString(idx)
    }

    /**
     * A blank date is replaced with the current UTC time, so parsed rows always carry a date.
     */
    private fun normalizeDate(raw: String): String =
        if (raw.isBlank()) isoOut.format(Date()) else raw

    /**
     * Numbers are used as they are, text goes through parseAmountString, and anything else or a
     * missing cell gives default.
     */
    private fun cellDouble(arr: JSONArray, idx: Int, default: Double = 0.0): Double {
        if (idx >= arr.length()) return default
        val v = arr.opt(idx)
        if (v is Number) return v.toDouble()
        if (v is String) return parseAmountString(v) ?: default
        return default
    }

    /**
     * "Rs." is removed before "Rs" so the dot does not remain. For example, "Rs. 1,500" becomes
     * "1500" and parses to 1500.0, and "₹1,234.50" becomes 1234.5. Text that still will not parse
     * gives null.
     */
    private fun parseAmountString(raw: String): Double? {
        val cleaned = raw.trim()
            .replace("₹", "")
            .replace("Rs.", "", ignoreCase = true)
            .replace("Rs", "", ignoreCase = true)
            .replace(",", "")
            .trim()
        return cleaned.toDoubleOrNull()
    }

    private fun JSONArray.optString(idx: Int): String =
        if (idx < length()) optString(idx, "") else ""

    /**
     * Cells are trimmed and blanks dropped. A row shorter than col contributes nothing.
     */
    private fun nonBlankColumn(rows: List<JSONArray>, col: Int): List<String> =
        rows.map { it.optString(col).trim() }.filter { it.isNotBlank() }

    /**
     * Reads error.message from an API error body. Messages mentioning authentication or
     * credentials become a sign-in prompt, and other messages are appended to prefix. An
     * unreadable body gives prefix alone.
     */
    private fun friendlyApiError(prefix: String, raw: String): String {
        try {
            val obj = JSONObject(raw)
            val msg = obj.optJSONObject("error")?.optString("message").orEmpty()
            if (msg.contains("authentication", ignoreCase = true) ||
                msg.contains("credential", ignoreCase = true)
            ) {
                return "Sign in again — Google session expired"
            }
            if (msg.isNotBlank()) return "$prefix: $msg"
        } catch (_: Exception) { }
        return prefix
    }

    /**
     * rowIndex is the 1-based sheet row and sheetId the tab's numeric id, which deleteExpense
     * needs.
     */
    private data class RowLocation(val tab: String, val rowIndex: Int, val sheetId: Int)

    /**
     * Adds a tab with the given title at a zero-based position. Index 0 makes it the first tab.
     */
    private fun addSheetAtIndex(title: String, index: Int): JSONObject =
        JSONObject().put(
            "addSheet",
            JSONObject().put(
                "properties",
                JSONObject()
                    .put("title", title)
                    .put("index", index)
            )
        )

}
