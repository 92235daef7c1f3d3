// Stand-in for the HR server's field tracking endpoint, POST {api_base}/field/tracking/sync, on
// 127.0.0.1: it checks the bearer token and the batch's authorization, and accepts, rejects or
// finds duplicate each record by its own settings.
package hrserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

class SyncServer(port: Int, private val token: String) {
    /** Locations less accurate than this many metres are rejected. */
    @Volatile var accuracyLimit = 100.0
    /** The profile and the collect flag that each answer carries. */
    @Volatile var profile: JSONObject = JSONObject().put("name", "Field staff").put("interval_seconds", 10)
    @Volatile var collect = true
    /** Authorizations that are gone (410). */
    val goneAuthorizations: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()
    /** Authorizations whose attendance session is closed: their start records are rejected. */
    val closedAttendance: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()
    /** The accepted records by id, in the order they came. */
    val accepted = java.util.Collections.synchronizedMap(LinkedHashMap<String, JSONObject>())
    @Volatile var received = 0
        private set
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    val port: Int get() = server.address.port

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST" || !exchange.requestURI.path.endsWith("/field/tracking/sync")) {
            return reply(exchange, 404, JSONObject().put("message", "not_found"))
        }
        if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $token") {
            return reply(exchange, 401, JSONObject().put("message", "unauthenticated"))
        }
        val batch = JSONObject(exchange.requestBody.bufferedReader().readText())
        val authorization = batch.optString("authorization")
        if (authorization in goneAuthorizations) return reply(exchange, 410, JSONObject().put("message", "session_gone"))
        val records = batch.getJSONArray("records")
        val results = JSONArray()
        synchronized(accepted) {
            for (i in 0 until records.length()) {
                val record = records.getJSONObject(i)
                received++
                val code = problem(record, authorization)
                val status = when {
                    code != null -> "rejected"
                    accepted.containsKey(record.getString("id")) -> "duplicate"
                    else -> "accepted".also { accepted[record.getString("id")] = record }
                }
                results.put(JSONObject().put("id", record.optString("id")).put("status", status).put("code", code))
            }
        }
        reply(exchange, 200, JSONObject().put("data", JSONObject().put("results", results).put("profile", profile).put("collect", collect)))
    }

    private fun problem(record: JSONObject, authorization: String): String? = when {
        listOf("id", "kind", "sequence", "occurred_at").any { !record.has(it) } -> "invalid_record"
        record.getString("kind") == "location" && (!record.has("latitude") || !record.has("longitude")) -> "invalid_record"
        record.getString("kind") == "location" && record.optDouble("accuracy", Double.MAX_VALUE) > accuracyLimit -> "low_accuracy"
        record.getString("kind") == "start" && authorization in closedAttendance -> "attendance_closed"
        else -> null
    }

    private fun reply(exchange: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
