/*
 * Stand-in for Google Sheets v4 and Drive v3 (part of the stand-in server, see StandInServer.kt):
 * the accounts' Drive files and spreadsheets, kept in memory, with the calls SheetsApi makes.
 */
package standin

import java.time.Instant
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

class ApiError(val code: Int, message: String) : Exception(message)

class SheetsStore {

    private class Tab(var sheetId: Int, var title: String, val rows: MutableList<MutableList<Any?>> = mutableListOf())

    private class DriveFile(
        val id: String,
        val owner: String,
        var name: String,
        val mimeType: String,
        val parents: MutableList<String>,
        var modifiedTime: String = Instant.now().toString(),
        val tabs: MutableList<Tab> = mutableListOf(),
    )

    private val files = LinkedHashMap<String, DriveFile>()
    private val nextSheetId = AtomicInteger(1_000)

    @Synchronized
    fun rootFolder(owner: String): String = "root-" + Integer.toHexString(owner.hashCode())

    // ---------------------------------------------------------------- Drive

    /** files.list: the q clauses SheetsApi sends, joined by "and"; orderBy modifiedTime desc. */
    @Synchronized
    fun listFiles(owner: String, q: String?, orderBy: String?, pageSize: Int): JSONObject {
        val clauses = splitAnd(q.orEmpty())
        var found = files.values.filter { it.owner == owner && clauses.all { c -> matches(it, c) } }
        /**
         * Only modifiedTime desc is honoured; any other orderBy keeps insertion order, while Drive
         * sorts by its other keys too.
         */
        if (orderBy?.startsWith("modifiedTime desc") == true) found = found.sortedByDescending { it.modifiedTime }
        val out = JSONArray()
        /**
         * Results stop at pageSize with no nextPageToken, unlike Drive, which returns one when
         * more files match.
         */
        found.take(pageSize).forEach {
            out.put(JSONObject().put("id", it.id).put("name", it.name).put("modifiedTime", it.modifiedTime))
        }
        return JSONObject().put("files", out)
    }

    @Synchronized
    fun createFile(owner: String, body: JSONObject): JSONObject {
        // A parents list in the body is ignored and the file always lands in the owner's root,
        // whereas Drive places it in the parents named.
        val f = DriveFile(
            "f" + UUID.randomUUID().toString().replace("-", ""), owner,
            body.optString("name", "Untitled"),
            body.optString("mimeType", "application/octet-stream"),
            mutableListOf(rootFolder(owner)),
        )
        files[f.id] = f
        return JSONObject().put("id", f.id).put("name", f.name)
    }

    @Synchronized
    fun getFile(owner: String, id: String): JSONObject {
        val f = file(owner, id)
        return JSONObject().put("id", f.id).put("name", f.name).put("parents", JSONArray(f.parents))
    }

    @Synchronized
    fun moveFile(owner: String, id: String, add: String?, remove: String?): JSONObject {
        val f = file(owner, id)
        remove?.split(',')?.forEach { f.parents.remove(it) }
        add?.split(',')?.filter { it.isNotBlank() && it !in f.parents }?.forEach { f.parents.add(it) }
        f.modifiedTime = Instant.now().toString()
        return JSONObject().put("id", f.id).put("parents", JSONArray(f.parents))
    }

    private fun file(owner: String, id: String): DriveFile =
        files[id]?.takeIf { it.owner == owner } ?: throw ApiError(404, "File not found: $id")

    private fun splitAnd(q: String): List<String> {
        val out = mutableListOf<String>()
        var quoted = false
        var start = 0
        var i = 0
        while (i < q.length) {
            when {
                q[i] == '\\' -> i++
                q[i] == '\'' -> quoted = !quoted
                !quoted && q.startsWith(" and ", i) -> {
                    out.add(q.substring(start, i).trim())
                    start = i + 5
                    i += 4
                }
            }
            i++
        }
        if (q.isNotBlank()) out.add(q.substring(start).trim())
        return out
    }

    private fun unquote(s: String): String =
        s.trim().removePrefix("'").removeSuffix("'").replace("\\'", "'").replace("\\\\", "\\")

    private fun matches(f: DriveFile, clause: String): Boolean {
        Regex("""^(name|mimeType)\s*=\s*('.*')$""").find(clause)?.let {
            val value = unquote(it.groupValues[2])
            return if (it.groupValues[1] == "name") f.name == value else f.mimeType == value
        }
        Regex("""^name\s+contains\s+('.*')$""").find(clause)?.let {
            return f.name.contains(unquote(it.groupValues[1]), ignoreCase = true)
        }
        Regex("""^('.*')\s+in\s+parents$""").find(clause)?.let { return unquote(it.groupValues[1]) in f.parents }
        if (Regex("""^trashed\s*=\s*false$""").matches(clause)) return true
        // Only name and mimeType equality, name contains, in parents and trashed = false are
        // understood, though Drive accepts many more clauses. With no trash here, trashed = false
        // always matches.
        throw ApiError(400, "Invalid Value: $clause")
    }

    // ---------------------------------------------------------------- Sheets

    @Synchronized
    fun createSpreadsheet(owner: String, body: JSONObject): JSONObject {
        val title = body.optJSONObject("properties")?.optString("title").orEmpty().ifBlank { "Untitled spreadsheet" }
        val f = DriveFile(
            "s" + UUID.randomUUID().toString().replace("-", ""), owner, title,
            "application/vnd.google-apps.spreadsheet", mutableListOf(rootFolder(owner)),
        )
        val sheets = body.optJSONArray("sheets") ?: JSONArray().put(JSONObject())
        for (i in 0 until sheets.length()) {
            val t = sheets.getJSONObject(i).optJSONObject("properties")?.optString("title").orEmpty()
            f.tabs.add(Tab(if (i == 0) 0 else nextSheetId.incrementAndGet(), t.ifBlank { "Sheet${i + 1}" }))
        }
        files[f.id] = f
        return spreadsheetJson(f)
    }

    @Synchronized
    fun getSpreadsheet(owner: String, id: String): JSONObject = spreadsheetJson(sheet(owner, id))

    private fun sheet(owner: String, id: String): DriveFile =
        files[id]?.takeIf { it.owner == owner && it.tabs.isNotEmpty() }
            ?: throw ApiError(404, "Requested entity was not found.")

    private fun spreadsheetJson(f: DriveFile): JSONObject {
        val sheets = JSONArray()
        f.tabs.forEachIndexed { i, t ->
            sheets.put(JSONObject().put("properties", JSONObject().put("sheetId", t.sheetId).put("title", t.title).put("index", i)))
        }
        return JSONObject().put("spreadsheetId", f.id)
            .put("properties", JSONObject().put("title", f.name))
            .put("sheets", sheets)
    }

    /** A1 range: 'Tab'!A2:M, Tab!C2, 'Tab'!A:M; rows and columns are 0-based, end exclusive. */
    private class Range(val tab: String, val col0: Int, val row0: Int, val col1: Int, val row1: Int)

    private fun parseRange(a1: String): Range {
        val bang = a1.lastIndexOf('!')
        /**
         * With no '!' the whole text is taken as a tab title, so A1:B2 looks for a tab of that
         * name; Sheets reads it as cells of the first sheet.
         */
        val rawTab = if (bang >= 0) a1.substring(0, bang) else a1
        val tab = if (rawTab.startsWith("'")) rawTab.substring(1, rawTab.length - 1).replace("''", "'") else rawTab
        val cells = if (bang >= 0) a1.substring(bang + 1) else ""
        if (cells.isBlank()) return Range(tab, 0, 0, Int.MAX_VALUE, Int.MAX_VALUE)
        val parts = cells.split(':')
        val start = cell(parts[0], a1)
        val end = if (parts.size > 1) cell(parts[1], a1) else start
        return Range(
            tab, start.first ?: 0, start.second ?: 0,
            (end.first ?: Int.MAX_VALUE - 1) + 1,
            if (end.second == null) Int.MAX_VALUE else end.second!! + 1,
        )
    }

    private fun cell(ref: String, a1: String): Pair<Int?, Int?> {
        val m = Regex("""^([A-Za-z]*)(\d*)$""").find(ref) ?: throw ApiError(400, "Unable to parse range: $a1")
        val col = m.groupValues[1].uppercase().takeIf { it.isNotEmpty() }?.fold(0) { acc, c -> acc * 26 + (c - 'A' + 1) }?.minus(1)
        val row = m.groupValues[2].takeIf { it.isNotEmpty() }?.toInt()?.minus(1)
        return col to row
    }

    private fun tab(f: DriveFile, r: Range, a1: String): Tab =
        f.tabs.firstOrNull { it.title == r.tab } ?: throw ApiError(400, "Unable to parse range: $a1")

    private fun read(t: Tab, r: Range): JSONArray {
        val rows = JSONArray()
        val last = minOf(r.row1, t.rows.size)
        val out = mutableListOf<List<Any?>>()
        for (i in r.row0 until last) {
            val row = t.rows[i]
            // Numbers come back as the stored numbers, while Sheets' default FORMATTED_VALUE
            // rendering returns every cell as a string.
            out.add((r.col0 until minOf(r.col1, row.size)).map { row[it] }.dropLastWhile { it == null || it == "" })
        }
        out.dropLastWhile { it.isEmpty() }.forEach { row ->
            rows.put(JSONArray().apply { row.forEach { put(it ?: "") } })
        }
        return rows
    }

    @Synchronized
    fun batchGet(owner: String, id: String, ranges: List<String>): JSONObject {
        val f = sheet(owner, id)
        val out = JSONArray()
        for (a1 in ranges) {
            val r = parseRange(a1)
            val values = read(tab(f, r, a1), r)
            val vr = JSONObject().put("range", a1).put("majorDimension", "ROWS")
            if (values.length() > 0) vr.put("values", values)
            out.put(vr)
        }
        return JSONObject().put("spreadsheetId", id).put("valueRanges", out)
    }

    /** USER_ENTERED: text that reads as a number is stored as one, as Sheets does. */
    private fun entered(v: Any?): Any? {
        // Only Long-sized integers and plain decimals convert; formulas, dates, percents and
        // currency stay text, though Sheets parses them. No valueInputOption is read, so RAW
        // writes are parsed too.
        if (v !is String) return if (v == JSONObject.NULL) null else v
        val s = v.trim()
        s.toLongOrNull()?.let { return it }
        if (Regex("""^-?\d+\.\d+$""").matches(s)) return s.toDouble()
        return v
    }

    private fun write(t: Tab, row0: Int, col0: Int, values: JSONArray) {
        for (i in 0 until values.length()) {
            val src = values.getJSONArray(i)
            while (t.rows.size <= row0 + i) t.rows.add(mutableListOf())
            val row = t.rows[row0 + i]
            for (j in 0 until src.length()) {
                while (row.size <= col0 + j) row.add(null)
                row[col0 + j] = entered(src.opt(j))
            }
        }
    }

    @Synchronized
    fun update(owner: String, id: String, a1: String, body: JSONObject): JSONObject {
        val f = sheet(owner, id)
        val r = parseRange(a1)
        val values = body.optJSONArray("values") ?: JSONArray()
        // Values past the range's end are still written, where Sheets rejects a write larger than
        // the range it names.
        write(tab(f, r, a1), r.row0, r.col0, values)
        f.modifiedTime = Instant.now().toString()
        return JSONObject().put("spreadsheetId", id).put("updatedRange", a1).put("updatedRows", values.length())
    }

    @Synchronized
    fun batchUpdateValues(owner: String, id: String, body: JSONObject): JSONObject {
        val data = body.optJSONArray("data") ?: JSONArray()
        for (i in 0 until data.length()) {
            val d = data.getJSONObject(i)
            update(owner, id, d.getString("range"), d)
        }
        // This counts data entries, not rows; Sheets reports the rows written across all ranges.
        return JSONObject().put("spreadsheetId", id).put("totalUpdatedRows", data.length())
    }

    /** Appends after the last row holding data, from the range's first column. */
    @Synchronized
    fun append(owner: String, id: String, a1: String, body: JSONObject): JSONObject {
        val f = sheet(owner, id)
        val r = parseRange(a1)
        val t = tab(f, r, a1)
        val next = t.rows.indexOfLast { row -> row.any { it != null && it != "" } } + 1
        val values = body.optJSONArray("values") ?: JSONArray()
        write(t, next, r.col0, values)
        f.modifiedTime = Instant.now().toString()
        return JSONObject().put("spreadsheetId", id)
            .put("updates", JSONObject().put("updatedRows", values.length()).put("updatedRange", "${t.title}!A${next + 1}"))
    }

    /** spreadsheets.batchUpdate: all requests apply, or none when one fails. Formatting is accepted and kept nowhere. */
    @Synchronized
    fun batchUpdate(owner: String, id: String, body: JSONObject): JSONObject {
        val f = sheet(owner, id)
        val work = f.tabs.map { Tab(it.sheetId, it.title, it.rows.map { r -> r.toMutableList() }.toMutableList()) }.toMutableList()
        val replies = JSONArray()
        val requests = body.optJSONArray("requests") ?: JSONArray()
        for (i in 0 until requests.length()) {
            val req = requests.getJSONObject(i)
            val kind = req.keys().next()
            val arg = req.getJSONObject(kind)
            fun byId(sid: Int) = work.firstOrNull { it.sheetId == sid } ?: throw ApiError(400, "No grid with id: $sid")
            when (kind) {
                "addSheet" -> {
                    val p = arg.optJSONObject("properties") ?: JSONObject()
                    val title = p.optString("title").ifBlank { "Sheet${work.size + 1}" }
                    if (work.any { it.title.equals(title, ignoreCase = true) }) {
                        throw ApiError(400, "A sheet with the name \"$title\" already exists. Please enter another name.")
                    }
                    val t = Tab(nextSheetId.incrementAndGet(), title)
                    work.add(p.optInt("index", work.size).coerceIn(0, work.size), t)
                    replies.put(JSONObject().put("addSheet", JSONObject().put("properties", JSONObject().put("sheetId", t.sheetId).put("title", t.title))))
                    continue
                }
                "deleteSheet" -> {
                    work.remove(byId(arg.getInt("sheetId")))
                    if (work.isEmpty()) throw ApiError(400, "You can't remove all the sheets in a document.")
                }
                "updateSheetProperties" -> {
                    val p = arg.getJSONObject("properties")
                    val t = byId(p.getInt("sheetId"))
                    val fields = arg.optString("fields").split(',').map { it.trim() }
                    if ("title" in fields) {
                        val title = p.getString("title")
                        if (work.any { it !== t && it.title.equals(title, ignoreCase = true) }) {
                            throw ApiError(400, "A sheet with the name \"$title\" already exists. Please enter another name.")
                        }
                        t.title = title
                    }
                    if ("index" in fields) {
                        work.remove(t)
                        work.add(p.getInt("index").coerceIn(0, work.size), t)
                    }
                }
                "deleteDimension" -> {
                    val range = arg.getJSONObject("range")
                    val t = byId(range.getInt("sheetId"))
                    // Columns answer 400 here, though Sheets deletes COLUMNS as well.
                    if (range.getString("dimension") != "ROWS") throw ApiError(400, "Only ROWS can be deleted here")
                    val from = range.getInt("startIndex").coerceAtMost(t.rows.size)
                    val to = range.getInt("endIndex").coerceAtMost(t.rows.size)
                    repeat(to - from) { t.rows.removeAt(from) }
                }
                "repeatCell", "updateDimensionProperties", "setDataValidation", "clearBasicFilter", "setBasicFilter" -> Unit
                else -> throw ApiError(400, "Invalid request: $kind")
            }
            replies.put(JSONObject())
        }
        f.tabs.clear()
        f.tabs.addAll(work)
        f.modifiedTime = Instant.now().toString()
        return JSONObject().put("spreadsheetId", id).put("replies", replies)
    }
}
