/*
 * Stand-in server for the HTTPS hosts Kharch Log calls and that can't be had here: Google Sheets
 * v4 (sheets.googleapis.com) and Drive v3 (www.googleapis.com), the licence and sign-in tracker
 * backend (the host of install_tracker_url, licence.example) and the update files (api.github.com,
 * raw.githubusercontent.com, cdn.jsdelivr.net, downloads.example, storage.googleapis.com).
 * One JDK HttpsServer on 127.0.0.1:443 answers them all (each test JVM has its own, on 127.0.0.N);
 * the JVM resolves those names to it (the hosts files the build writes) and trusts the certificate
 * the build makes (see pom.xml).
 * Data lives in memory while it runs. Accounts are told apart by the bearer token of the sign-in
 * stand-in ("standin-token:<email>"); the licence answer is always "not paid".
 */
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.Security
import java.util.Base64
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

class StandInServer private constructor(private val server: HttpsServer) : AutoCloseable {

    private val sheets = SheetsStore()

    /** Sign-in reports the tracker received (JSON text), newest last. */
    val signIns: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    override fun close() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val path = ex.requestURI.rawPath
        val query = parseQuery(ex.requestURI.rawQuery)
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val (status, type, bytes) = try {
            when (host) {
                "sheets.googleapis.com" -> json(sheetsCall(account(ex), ex.requestMethod, path, query, body))
                "www.googleapis.com" -> json(driveCall(account(ex), ex.requestMethod, path, query, body))
                "licence.example" -> json(licenceCall(account(ex), path, body))
                else -> updateFile(host, path)
            }
        } catch (e: ApiError) {
            Triple(e.code, "application/json", error(e.code, e.message.orEmpty()))
        } catch (e: Exception) {
            Triple(400, "application/json", error(400, e.toString()))
        }
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun json(o: JSONObject) = Triple(200, "application/json; charset=utf-8", o.toString().toByteArray())

    private fun error(code: Int, message: String): ByteArray {
        val status = when (code) {
            401 -> "UNAUTHENTICATED"
            404 -> "NOT_FOUND"
            else -> "INVALID_ARGUMENT"
        }
        return JSONObject().put("error", JSONObject().put("code", code).put("message", message).put("status", status))
            .toString().toByteArray()
    }

    /** The account named by the sign-in stand-in's token; anything else is refused as Google would. */
    private fun account(ex: HttpExchange): String {
        val token = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()
        val email = token.removePrefix(TOKEN_PREFIX)
        if (!token.startsWith(TOKEN_PREFIX) || !Regex("""^[^@\s]+@[^@\s]+\.[^@\s]+$""").matches(email)) {
            throw ApiError(401, "Request had invalid authentication credentials.")
        }
        return email.lowercase()
    }

    private fun parseQuery(raw: String?): Map<String, List<String>> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.groupBy(
            { URLDecoder.decode(it.substringBefore('='), "UTF-8") },
            { URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") },
        )

    private fun sheetsCall(owner: String, method: String, path: String, q: Map<String, List<String>>, body: String): JSONObject {
        val rest = path.removePrefix("/v4/spreadsheets").removePrefix("/")
        if (rest.isEmpty() && method == "POST") return sheets.createSpreadsheet(owner, JSONObject(body))
        val id = rest.substringBefore('/').substringBefore(':')
        val tail = rest.removePrefix(id)
        return when {
            tail.isEmpty() && method == "GET" -> sheets.getSpreadsheet(owner, id)
            tail == ":batchUpdate" && method == "POST" -> sheets.batchUpdate(owner, id, JSONObject(body))
            tail == "/values:batchGet" && method == "GET" -> sheets.batchGet(owner, id, q["ranges"].orEmpty())
            tail == "/values:batchUpdate" && method == "POST" -> sheets.batchUpdateValues(owner, id, JSONObject(body))
            tail.startsWith("/values/") -> {
                val range = URLDecoder.decode(tail.removePrefix("/values/"), "UTF-8")
                when {
                    range.endsWith(":append") && method == "POST" ->
                        sheets.append(owner, id, range.removeSuffix(":append"), JSONObject(body))
                    method == "PUT" -> sheets.update(owner, id, range, JSONObject(body))
                    else -> throw ApiError(404, "Not found: $method $path")
                }
            }
            else -> throw ApiError(404, "Not found: $method $path")
        }
    }

    private fun driveCall(owner: String, method: String, path: String, q: Map<String, List<String>>, body: String): JSONObject {
        val id = path.removePrefix("/drive/v3/files").removePrefix("/")
        return when {
            !path.startsWith("/drive/v3/files") -> throw ApiError(404, "Not found: $path")
            id.isEmpty() && method == "GET" -> sheets.listFiles(
                owner, q["q"]?.firstOrNull(), q["orderBy"]?.firstOrNull(), q["pageSize"]?.firstOrNull()?.toIntOrNull() ?: 100,
            )
            id.isEmpty() && method == "POST" -> sheets.createFile(owner, JSONObject(body))
            method == "GET" -> sheets.getFile(owner, id)
            method == "PATCH" -> sheets.moveFile(owner, id, q["addParents"]?.firstOrNull(), q["removeParents"]?.firstOrNull())
            else -> throw ApiError(404, "Not found: $method $path")
        }
    }

    /** POST /license: this account has not paid. POST /: the sign-in report is recorded. */
    private fun licenceCall(owner: String, path: String, body: String): JSONObject = when (path) {
        "/license" -> JSONObject().put("ok", true).put("email", owner).put("paid", false).put("plan", "")
        "/", "" -> {
            signIns.add(JSONObject(body).put("account", owner).toString())
            JSONObject().put("ok", true)
        }
        else -> throw ApiError(404, "Not found: $path")
    }

    /**
     * The update hosts serve files from the folder in the system property standin.updates, by the
     * last part of the path; api.github.com answers in the contents API's form.
     */
    private fun updateFile(host: String, path: String): Triple<Int, String, ByteArray> {
        val dir = System.getProperty("standin.updates") ?: throw ApiError(404, "No update folder")
        val name = path.substringAfterLast('/')
        val file = File(dir, name)
        if (name.isEmpty() || !file.isFile) throw ApiError(404, "Not Found")
        if (host == "api.github.com") {
            val content = Base64.getMimeEncoder(60, "\n".toByteArray()).encodeToString(file.readBytes())
            return json(JSONObject().put("name", name).put("path", name).put("encoding", "base64").put("content", content))
        }
        return Triple(200, "application/octet-stream", file.readBytes())
    }

    companion object {
        private const val TOKEN_PREFIX = "standin-token:"
        private val address get() = System.getProperty("standin.address", "127.0.0.1")

        @Volatile var running: StandInServer? = null
            private set

        /** Starts the one server of this JVM, on standin.address (127.0.0.1) and standin.port (443). */
        @Synchronized
        fun start(): StandInServer {
            running?.let { return it }
            val password = System.getProperty("standin.password", "changeit").toCharArray()
            val ks = KeyStore.getInstance("PKCS12")
            FileInputStream(System.getProperty("standin.keystore", "target/standin/server.p12")).use { ks.load(it, password) }
            // The JDK's own provider: Robolectric puts Conscrypt first in the test JVM.
            val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE")
            kmf.init(ks, password)
            val ssl = SSLContext.getInstance("TLS", "SunJSSE")
            ssl.init(kmf.keyManagers, null, null)
            warmUp(ssl)
            val https = HttpsServer.create(InetSocketAddress(address, Integer.getInteger("standin.port", 443)), 32)
            https.httpsConfigurator = HttpsConfigurator(ssl)
            val server = StandInServer(https)
            https.createContext("/") { server.handle(it) }
            https.executor = Executors.newCachedThreadPool { r -> Thread(r, "stand-in").apply { isDaemon = true } }
            https.start()
            running = server
            return server
        }

        /**
         * The JDK's TLS classes must first load with Conscrypt out of the provider list, or their
         * named-curve setup fails on Conscrypt's EC parameters.
         */
        private fun warmUp(ssl: SSLContext) {
            val providers = Security.getProviders()
            val pos = providers.indexOfFirst { it.name == "Conscrypt" }
            if (pos >= 0) Security.removeProvider("Conscrypt")
            try {
                ssl.createSSLEngine().useClientMode = false
            } finally {
                if (pos >= 0) Security.insertProviderAt(providers[pos], pos + 1)
            }
        }

        @JvmStatic
        fun main(args: Array<String>) {
            start()
            println("stand-in server on https://$address:${Integer.getInteger("standin.port", 443)}")
            Thread.currentThread().join()
        }
    }
}
