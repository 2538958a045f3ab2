// Stand-in for the operator's panel and the Xtream-style IPTV server, used by the app's tests and tries.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

private typealias Reply = Pair<Int, Any>

class StubServer(dataFile: File = File("stubs/data.json"), private val port: Int = 0) {
    val data: JsonObject = JsonParser.parseString(dataFile.readText()).asJsonObject
    val logouts: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /** Paths asked for, in order. */
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val url: String get() = "$base/"

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private val gson = Gson()
    private val boundPort get() = server?.address?.port ?: port
    private val base get() = "http://localhost:$boundPort"
    private val notFound: Reply get() = 404 to err("No encontrado")
    private val unauthorized: Reply get() = 401 to obj("user_info" to obj("auth" to 0))
    private val timeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC)

    fun start(): StubServer {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        s.executor = executor
        s.createContext("/") { ex -> ex.use { handle(it) } }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    private fun handle(ex: HttpExchange) {
        requests += ex.requestURI.path
        val (code, body) = try {
            route(ex.requestURI.path.trim('/').split('/'), query(ex.requestURI.rawQuery))
        } catch (e: Exception) {
            500 to err(e.toString())
        }
        val bytes = if (body is ByteArray) body else fill(body as JsonElement).toString().toByteArray()
        ex.responseHeaders["Content-Type"] =
            if (body is ByteArray) "application/vnd.android.package-archive" else "application/json; charset=utf-8"
        val head = ex.requestMethod == "HEAD"
        ex.sendResponseHeaders(code, if (head || bytes.isEmpty()) -1 else bytes.size.toLong())
        if (!head) ex.responseBody.write(bytes)
    }

    private fun route(seg: List<String>, q: Map<String, String>): Reply = when {
        seg[0] == "panel" && seg.size == 2 -> panel(seg[1], q)
        seg == listOf("ota", "app.apk") ->
            200 to ByteArray(data.obj("ota").int("size")) { (it % 251).toByte() }
        seg[0] == "media" && seg.size == 2 -> data.obj("media")[seg[1]]?.let { 200 to media(it, false) } ?: notFound
        seg == listOf("player_api.php") -> xtream(q)
        seg.size == 4 && seg[0] in setOf("live", "movie", "series") -> stream(seg[0], seg[1], seg[2], seg[3])
        else -> notFound
    }

    private fun panel(name: String, q: Map<String, String>): Reply {
        if (q["api_key"] != data.str("apiKey")) return 403 to err("API key no válida")
        return when (name) {
            "branding" -> 200 to (data["branding"] ?: JsonObject())
            "android" -> 200 to obj("ota" to data.obj("ota").deepCopy().apply { remove("size") })
            "activate" -> data.arr("activations").find { it.str("code") == q["code"] }?.let {
                200 to obj("serverUrl" to "{base}", "username" to it.str("username"), "password" to it.str("password"))
            } ?: (404 to err("Código de activación no válido"))
            "logout" -> {
                logouts += q["code"].orEmpty()
                200 to obj("ok" to true)
            }
            else -> notFound
        }
    }

    private fun account(user: String?, pass: String?) =
        data.arr("accounts").find { it.str("username") == user && it.str("password") == pass }

    private fun item(list: String, key: String, id: String?) = data.arr(list).find { it.str(key) == id }

    private fun xtream(q: Map<String, String>): Reply {
        val acc = account(q["username"], q["password"]) ?: return unauthorized
        val action = q["action"]
        val kind = action?.let { Regex("get_(live|vod|series)_categories").matchEntire(it) }?.groupValues?.get(1)
        return 200 to when {
            action == null -> obj(
                "user_info" to obj("auth" to 1, "status" to acc.str("status"), "username" to acc.str("username")),
                "server_info" to obj("url" to "localhost", "port" to boundPort.toString()),
            )
            kind != null -> data["${kind}_categories"] ?: JsonArray()
            action == "get_live_streams" -> JsonArray().apply {
                data.arr("channels").forEachIndexed { i, c ->
                    if (q["category_id"].let { it == null || it == c.str("category_id") }) add(
                        obj(
                            "num" to i + 1, "name" to c.str("name"), "stream_type" to "live",
                            "stream_id" to c.int("stream_id"), "stream_icon" to c.str("icon").orEmpty(),
                            "epg_channel_id" to "", "category_id" to c.str("category_id"),
                        )
                    )
                }
            }
            action == "get_short_epg" ->
                obj("epg_listings" to epg(q["stream_id"], q["limit"]?.toIntOrNull()?.takeIf { it > 0 } ?: 4))
            else -> JsonArray()
        }
    }

    // The channel's programme list repeats back to back from 00:00 UTC today.
    private fun epg(streamId: String?, limit: Int): JsonArray {
        val out = JsonArray()
        val progs = item("channels", "stream_id", streamId)?.obj()?.get("epg")?.asJsonArray ?: return out
        val cycle = progs.sumOf { it.int("minutes") * 60L }
        if (cycle <= 0) return out
        val now = Instant.now().epochSecond
        val midnight = LocalDate.now(ZoneOffset.UTC).atStartOfDay().toEpochSecond(ZoneOffset.UTC)
        var t = midnight + (now - midnight) / cycle * cycle
        var i = 0
        while (out.size() < limit.coerceAtMost(100)) {
            val p = progs[i++ % progs.size()]
            val end = t + p.int("minutes") * 60L
            if (end > now) out.add(
                obj(
                    "id" to "$streamId$t", "title" to b64(p.str("title").orEmpty()), "description" to b64(""),
                    "start" to timeFormat.format(Instant.ofEpochSecond(t)),
                    "end" to timeFormat.format(Instant.ofEpochSecond(end)),
                    "start_timestamp" to t.toString(), "stop_timestamp" to end.toString(),
                )
            )
            t = end
        }
        return out
    }

    private fun stream(type: String, user: String, pass: String, file: String): Reply {
        account(user, pass) ?: return unauthorized
        val id = file.substringBefore('.')
        return when (type) {
            "live" -> item("channels", "stream_id", id)?.let {
                if (it.obj()["offline"]?.asBoolean == true) 503 to err("Canal fuera de servicio") else 200 to media(it, true)
            }
            "movie" -> item("movies", "stream_id", id)?.let { 200 to media(it, false) }
            else -> item("episodes", "id", id)?.let { 200 to media(it, false) }
        } ?: notFound
    }

    private fun media(e: JsonElement, live: Boolean) = obj(
        "length" to (if (live) -1L else e.obj()["length"]?.asLong ?: -1L),
        "audio" to (e.obj()["audio"] ?: JsonArray()),
        "spu" to (e.obj()["spu"] ?: JsonArray()),
    )

    private fun fill(e: JsonElement): JsonElement = when {
        e.isJsonObject -> JsonObject().also { o -> e.asJsonObject.entrySet().forEach { (k, v) -> o.add(k, fill(v)) } }
        e.isJsonArray -> JsonArray().also { a -> e.asJsonArray.forEach { a.add(fill(it)) } }
        e.isJsonPrimitive && e.asJsonPrimitive.isString -> JsonPrimitive(e.asString.replace("{base}", base))
        else -> e
    }

    private fun obj(vararg pairs: Pair<String, Any?>): JsonElement = gson.toJsonTree(linkedMapOf(*pairs))
    private fun err(message: String) = obj("error" to message)
    private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { dec(it.substringBefore('=')) to dec(it.substringAfter('=', "")) }

    private fun dec(s: String) = URLDecoder.decode(s, Charsets.UTF_8)
}

private fun JsonElement.obj(): JsonObject = asJsonObject
private fun JsonElement.obj(key: String): JsonObject = asJsonObject[key].asJsonObject
private fun JsonElement.arr(key: String): JsonArray = asJsonObject[key]?.asJsonArray ?: JsonArray()
private fun JsonElement.str(key: String): String? = asJsonObject[key]?.takeIf { !it.isJsonNull }?.asString
private fun JsonElement.int(key: String): Int = asJsonObject[key].asInt

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8080
    val server = StubServer(File(args.getOrElse(1) { "stubs/data.json" }), port).start()
    println(server.url)
    Thread.currentThread().join()
}
