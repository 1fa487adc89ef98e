// Stands in for the streaming service's REST API (<api_base_url>client/...), its update feed and APK,
// its stream server (HLS behind <stream_base_url>), the trailer formats asked by the YouTubeExtractor
// stand-in (<api_base_url>youtube/<id>) and the images the data names. Data: stubs/api/data.json
// (or -Dstubs.api.data=<file>); strings in it that start with "/" are paths on this server.
// Run alone from the project root (port 18080 unless given): mvn -q process-classes dependency:build-classpath
//   -Dmdep.outputFile=target/cp.txt && java -cp target/classes:$(cat target/cp.txt) stubs.api.StubApiServer [port]
// Samples made once: ffmpeg -f lavfi -i testsrc=size=160x90:rate=10 -t 2 -c:v libx264 -profile:v baseline
//   -pix_fmt yuv420p -g 10 -f mpegts sample.ts (the same with -movflags +faststart sample.mp4);
// keytool -genkeypair -keystore test-update.jks -storepass android -keypass android -alias test -keyalg RSA
//   -validity 10000 -dname "CN=KPlayerBox Test"; aapt package -M <manifest: com.calderel.kplayerbox,
//   versionCode 22, versionName 2.2> -I /usr/share/android-framework-res/framework-res.apk -F kplayerbox-update.apk;
//   jarsigner -keystore test-update.jks -storepass android kplayerbox-update.apk test
package stubs.api

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.node.TextNode
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.Executors
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

class StubApiServer private constructor(val port: Int) {
    private val origin = "http://127.0.0.1:$port"
    private val mapper = ObjectMapper()
    private val dataFile = File(System.getProperty("stubs.api.data") ?: "stubs/api/data.json").absoluteFile
    private val data = withOrigin(mapper.readTree(dataFile)) as ObjectNode
    private val accounts = data["accounts"].map { it as ObjectNode }
    private val categories = data["categories"].associateBy { it["id"].asInt() }
    private val lives = data["lives"].map { expand(it).apply { remove("epg") } }
    private val movies = data["movies"].map { expand(it) }
    private val series = data["series"].map { serieDetail(it) }
    private val episodes = series.flatMap { it["episodes"] }
    private val albums = data["albums"].toList()
    private val update = data["update"]
    private val streams = lives.associate { it["stream"].asText() to true } +
        (movies + episodes).associate { it["stream"].asText() to false }
    private val trailers = (movies.map { it["meta"] } + series).map { it.path("trailer_url").asText() }.filter { it.isNotEmpty() }
    private val contentIds = mapOf("LIVE" to lives, "MOVIE" to movies, "SERIE" to series, "EPISODE" to episodes)
        .mapValues { (_, l) -> l.map { it["id"].asInt() }.toSet() }

    private val tokens = HashMap<String, Pair<ObjectNode, Long>>()
    private val profiles = HashMap<String, MutableList<ObjectNode>>()
    private val rows = mapOf("favorite" to HashMap<Int, MutableList<ObjectNode>>(), "history" to HashMap())
    private var nextId = 10000
    private val executor = Executors.newCachedThreadPool { Thread(it, "stub-api").apply { isDaemon = true } }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    init {
        for (acc in accounts) profiles[acc["login"].asText()] = acc.path("profiles").map { p ->
            for (kind in listOf("favorite", "history"))
                p.path(if (kind == "favorite") "favorites" else "history")
                    .forEach { saveRow(kind, it.deepCopy<ObjectNode>().put("id_profile", p["id_profile"].asInt()), null) }
            profileNode(p["id_profile"].asInt(), p)
        }.toMutableList()
        server.executor = executor
        server.createContext("/") { ex -> handle(ex) }
    }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    /** A bearer token for the account with this login, as POST auth answers it. */
    @Synchronized
    fun issueToken(login: String): String {
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = accounts.first { it["login"].asText() == login } to now() / 1000 + 24 * 3600
        return token
    }

    // region data

    private fun withOrigin(n: JsonNode): JsonNode = when {
        n is TextNode && n.asText().startsWith("/") -> TextNode(origin + n.asText())
        n is ObjectNode -> n.apply { fieldNames().asSequence().toList().forEach { set<JsonNode>(it, withOrigin(get(it))) } }
        n is ArrayNode -> n.apply { for (i in 0 until size()) set(i, withOrigin(get(i))) }
        else -> n
    }

    private fun expand(item: JsonNode) = item.deepCopy<ObjectNode>()
        .apply { set<JsonNode>("categories", mapper.valueToTree(item["categories"].map { categories[it.asInt()] })) }

    private fun serieDetail(s: JsonNode): ObjectNode {
        val out = expand(s).apply { remove(listOf("seasons", "quality", "codec")) }
        val seasons = out.putArray("seasons")
        val episodes = out.putArray("episodes")
        for (season in s["seasons"].sortedBy { it["number"].asInt() }) {
            val eps = season["episodes"].sortedBy { it["number"].asInt() }
            seasons.add(obj("id" to season["id"], "id_serie" to s["id"], "year" to season["year"], "description" to season["description"],
                "number" to season["number"], "logo" to "$origin/img/season/${season["id"]}.png", "active" to true, "num_episodes" to eps.size))
            for (e in eps) episodes.add(e.deepCopy<ObjectNode>().setAll<JsonNode>(obj("id_season" to season["id"], "id_serie" to s["id"],
                "season" to season["number"], "codec" to s["codec"], "img" to "$origin/img/episode/${e["id"]}.png", "age" to s["age"].asText(),
                "categories" to out["categories"], "quality" to s["quality"], "subtitle" to e.path("subtitle").asBoolean())))
        }
        return out.put("num_seasons", seasons.size()).put("num_episodes", episodes.size())
    }

    private fun imageUrl(idImage: Int?) = albums.flatMap { it["images"] }.find { it["id"].asInt() == idImage }?.get("url")?.asText()

    private fun profileNode(id: Int, b: JsonNode) = obj("id" to id, "id_profile" to id, "name" to b["name"].asText(),
        "image_url" to (imageUrl(b.path("id_image").asInt()) ?: b.path("image_url").textValue()), "id_image" to b["id_image"],
        "id_language" to b.path("id_language").asInt(1), "kids" to b.path("kids").asBoolean(), "update_date" to now())

    private fun epg(): List<ObjectNode> {
        val slot = 30 * 60 * 1000L
        val first = now() / slot - 1
        return data["lives"].map { l ->
            val titles = l["epg"].map { it.asText() }
            obj("name" to l["title"], "programme" to (first until first + 6).map {
                obj("title" to titles[(it % titles.size).toInt()], "start" to it * slot, "stop" to (it + 1) * slot)
            })
        }
    }

    // endregion

    // region client API

    private fun client(ex: HttpExchange, s: List<String>): ObjectNode {
        val m = ex.requestMethod
        val key = "$m ${s.joinToString("/")}"
        if (key == "POST auth") {
            val b = body(ex)
            val user = b.path("username").asText()
            val acc = accounts.find { (it["login"].asText() == user || it["user"]["email"].asText() == user) &&
                it["password"].asText() == b.path("password").asText() } ?: return fail(401, "Usuário ou senha inválidos")
            val token = issueToken(acc["login"].asText())
            return ok(obj("token" to token, "expiration" to tokens[token]!!.second))
        }
        if (key == "POST password_recovery") {
            val email = body(ex).path("email").asText()
            return if (email.isNotEmpty() && accounts.any { it["user"]["email"].asText().equals(email, true) })
                ok(null, "Enviamos as instruções para redefinir a senha para $email")
            else fail(404, "E-mail não encontrado")
        }
        val auth = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val acc = auth?.let { tokens[it] }?.takeIf { it.second > now() / 1000 }?.first
            ?: return fail(401, "Sessão inválida ou expirada")
        val mine = profiles.getValue(acc["login"].asText())
        return when {
            key == "GET account" -> ok(obj("user" to acc["user"], "contract" to acc["contract"], "plan" to acc["plan"]))
            key == "GET preference" -> ok(obj("account" to obj("token" to acc["client_token"]), "app" to data["preference"]["app"],
                "help" to data["preference"]["help"]))
            key == "GET stream/live" -> ok(page(lives))
            key == "GET stream/vod/movie" -> ok(page(movies))
            key == "GET stream/vod/serie" -> ok(page(series.map { it.deepCopy().apply { remove(listOf("seasons", "episodes")) } }))
            key == "GET stream/vod/serie/full" -> ok(page(series))
            m == "GET" && s.size == 4 && key.startsWith("GET stream/vod/serie/") ->
                series.find { it["id"].asText() == s[3] }?.let { ok(it) } ?: fail(404, "Série não encontrada")
            key == "GET category/full" -> ok(page(categories.values.toList()))
            key == "GET category/live" -> ok(page(categories.values.filter { it["has_live"].asBoolean() }))
            key == "GET category/movie" || key == "GET category/serie" -> (if (s[1] == "movie") movies else series)
                .flatMap { it["categories"] }.map { it["id"].asInt() }.toSet()
                .let { ids -> ok(page(categories.values.filter { it["has_vod"].asBoolean() && it["id"].asInt() in ids })) }
            key == "GET epg" -> ok(page(epg()))
            key == "GET profile" -> ok(page(mine))
            key == "GET profile/image" -> ok(page(albums))
            key == "PUT profile" || key == "POST profile" -> saveProfile(mine, body(ex), m == "PUT")
            m == "DELETE" && s.size == 2 && s[0] == "profile" -> mine.find { it["id_profile"].asText() == s[1] }?.let { p ->
                mine.remove(p)
                rows.values.forEach { it.remove(p["id_profile"].asInt()) }
                ok(null, "Perfil removido com sucesso")
            } ?: fail(404, "Perfil não encontrado")
            s.size >= 2 && s[0] == "stream" && s[1] in rows -> streamRows(s[1], m, s.drop(2), mine.map { it["id_profile"].asInt() }, ex)
            key == "GET app/box/update" -> ok(obj("name" to "kplayerbox", "version" to update["version"], "url" to update["url"]))
            else -> fail(404, "Recurso não encontrado")
        }
    }

    private fun saveProfile(mine: MutableList<ObjectNode>, b: ObjectNode, add: Boolean): ObjectNode {
        val name = b.path("name").asText().trim()
        val old = if (add) null else mine.find { it["id_profile"].asInt() == b.path("id_profile").asInt() }
            ?: return fail(404, "Perfil não encontrado")
        if (name.isEmpty()) return fail(400, "Informe o nome do perfil")
        if (mine.any { it !== old && it["name"].asText().equals(name, true) }) return fail(409, "Já existe um perfil com este nome")
        val p = profileNode(old?.get("id_profile")?.asInt() ?: nextId++, b.put("name", name))
        if (old == null) mine.add(p) else old.setAll<JsonNode>(p)
        return ok(old ?: p)
    }

    private fun streamRows(kind: String, m: String, s: List<String>, mine: List<Int>, ex: HttpExchange): ObjectNode {
        val store = rows.getValue(kind)
        val types = mapOf("live" to "LIVE", "movie" to "MOVIE", "serie" to if (kind == "favorite") "SERIE" else "EPISODE")
        val profile = s.lastOrNull()?.toIntOrNull()
        return when {
            m == "GET" && s.isEmpty() -> ok(page(mine.flatMap { store[it].orEmpty() }))
            m == "GET" && s.size <= 2 && profile != null && (s.size == 1 || s[0] in types) -> {
                if (profile !in mine) return fail(404, "Perfil não encontrado")
                val id = query(ex)["id"]?.toIntOrNull()
                val field = if (s[0] == "serie") "id_serie" else "id_stream"
                ok(page(store[profile].orEmpty().filter {
                    s.size == 1 || it["stream_type"].asText() == types[s[0]] && (id == null || it[field].asInt() == id)
                }))
            }
            s.isEmpty() && (m == "PUT" || m == "POST" && kind == "history" || m == "DELETE" && kind == "favorite") -> {
                val b = body(ex)
                if (b.path("id_profile").asInt() !in mine) return fail(404, "Perfil não encontrado")
                if (b.path("stream_type").asText() !in types.values) return fail(400, "Tipo de conteúdo inválido")
                saveRow(kind, b, if (m == "DELETE") "remove" else m)
            }
            else -> fail(404, "Recurso não encontrado")
        }
    }

    /** Adds or updates (history) the profile's row of the body's stream; "remove" takes it away. */
    private fun saveRow(kind: String, b: ObjectNode, action: String?): ObjectNode {
        val type = b["stream_type"].asText()
        val field = if (type == "SERIE") "id_serie" else "id_stream"
        val idContent = b.path(field).asInt()
        if (idContent !in contentIds.getValue(type)) return fail(404, "Conteúdo não encontrado")
        val list = rows.getValue(kind).getOrPut(b["id_profile"].asInt()) { mutableListOf() }
        val row = list.find { it["stream_type"].asText() == type && it[field].asInt() == idContent }
        val date = b.path(if (kind == "favorite") "date" else "date_update").asLong().takeIf { it > 0 } ?: now()
        if (action == "remove") return row?.also { list.remove(it) }?.let { ok(it, "Favorito removido") } ?: fail(404, "Favorito não encontrado")
        val out = row ?: obj("id" to nextId++, "id_stream" to b.path("id_stream").asInt(), "id_serie" to b.path("id_serie").asInt(),
            "id_profile" to b["id_profile"], "stream_type" to type).also { list.add(it) }
        if (kind == "favorite") {
            if (row == null) out.put("date", date)
        } else {
            if (row == null) out.put("date_create", b.path("date_create").asLong().takeIf { it > 0 } ?: date)
            out.put("date_update", date).put("progress", b.path("progress").asInt())
                .put("player_position", b.path("player_position").asLong()).put("id_serie", b.path("id_serie").asInt())
                .put("season", b.path("season").asInt()).put("number", b.path("number").asInt())
        }
        return ok(out.put("sync", true))
    }

    // endregion

    // region HTTP

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            when {
                path.startsWith(CLIENT) -> json(ex, synchronized(this) { client(ex, path.removePrefix(CLIENT).trim('/').split('/')) })
                path == "/api/v1/app/box/update" -> text(ex, 200, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<update>\n" +
                    "  <latestVersion>${xml(update["version"])}</latestVersion>\n  <url>${xml(update["url"])}</url>\n" +
                    "  <releaseNotes>${xml(update["release_notes"])}</releaseNotes>\n</update>\n", "application/xml; charset=utf-8")
                path == URI(update["url"].asText()).path -> sendFile(ex, update["apk_file"].asText(), "application/vnd.android.package-archive")
                path.startsWith("/api/v1/youtube/") -> path.substringAfterLast('/').let { id ->
                    if (id in trailers) json(ex, obj("id" to id, "title" to "Trailer $id",
                        "formats" to listOf(obj("itag" to 22, "ext" to "mp4", "url" to "$origin/media/trailer/$id.mp4"))))
                    else text(ex, 404, """{"error":"video not found"}""", "application/json")
                }
                path.startsWith("/stream/") && path.endsWith("/video.m3u8") -> path.split('/')[2].let { stream ->
                    when {
                        accounts.none { it["client_token"].asText() == query(ex)["token"] } -> text(ex, 403, "Forbidden")
                        stream !in streams -> text(ex, 404, "Not found")
                        else -> {
                            ex.responseHeaders.set("Location", "$origin/media/$stream/index.m3u8")
                            send(ex, 302, null, ByteArray(0))
                        }
                    }
                }
                path.startsWith("/media/trailer/") && path.removeSuffix(".mp4").substringAfterLast('/') in trailers ->
                    sendFile(ex, "sample.mp4", "video/mp4")
                path.startsWith("/media/") && path.split('/').getOrNull(2) in streams -> when {
                    path.endsWith("/index.m3u8") ->
                        text(ex, 200, playlist(streams.getValue(path.split('/')[2])), "application/vnd.apple.mpegurl")
                    path.endsWith(".ts") -> sendFile(ex, "sample.ts", "video/mp2t")
                    else -> text(ex, 404, "Not found")
                }
                path.startsWith("/img/") && path.endsWith(".png") -> send(ex, 200, "image/png", png(path))
                else -> text(ex, 404, "Not found")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            runCatching { text(ex, 500, e.toString()) }
        } finally {
            ex.close()
        }
    }

    /** Live: a window of 2 s segments that slides with the clock; VOD: 30 s that end. All are the one sample. */
    private fun playlist(live: Boolean): String {
        val first = if (live) now() / 2000 else 0
        return buildString {
            append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:$first\n#EXT-X-DISCONTINUITY-SEQUENCE:$first\n")
            if (!live) append("#EXT-X-PLAYLIST-TYPE:VOD\n")
            for (i in first until first + if (live) 3 else 15)
                append(if (i > first) "#EXT-X-DISCONTINUITY\n" else "").append("#EXTINF:2.000,\n$i.ts\n")
            if (!live) append("#EXT-X-ENDLIST\n")
        }
    }

    private fun sendFile(ex: HttpExchange, name: String, type: String) {
        val bytes = File(dataFile.parentFile, name).readBytes()
        val r = Regex("bytes=(\\d*)-(\\d*)").find(ex.requestHeaders.getFirst("Range") ?: "")
        ex.responseHeaders.set("Accept-Ranges", "bytes")
        if (r == null) return send(ex, 200, type, bytes)
        val (a, b) = r.destructured
        // A suffix range longer than the file, for example bytes=-500 on a 300-byte file, gives
        // from = -200 and so a 416 answer here. HTTP range requests instead treat such a suffix as
        // the whole file.
        val from = if (a.isEmpty()) bytes.size - (b.toIntOrNull() ?: 0) else a.toInt()
        val to = if (a.isEmpty() || b.isEmpty()) bytes.size - 1 else minOf(b.toInt(), bytes.size - 1)
        if (from < 0 || from > to) return send(ex, 416, type, ByteArray(0))
        ex.responseHeaders.set("Content-Range", "bytes $from-$to/${bytes.size}")
        send(ex, 206, type, bytes.copyOfRange(from, to + 1))
    }

    private fun send(ex: HttpExchange, code: Int, type: String?, body: ByteArray) {
        if (type != null) ex.responseHeaders.set("Content-Type", type)
        val empty = body.isEmpty() || ex.requestMethod == "HEAD"
        ex.sendResponseHeaders(code, if (empty) -1 else body.size.toLong())
        if (!empty) ex.responseBody.write(body)
    }

    private fun text(ex: HttpExchange, code: Int, s: String, type: String = "text/plain; charset=utf-8") =
        send(ex, code, type, s.toByteArray())

    private fun json(ex: HttpExchange, node: JsonNode) = send(ex, 200, "application/json; charset=utf-8", mapper.writeValueAsBytes(node))

    private fun body(ex: HttpExchange) = ex.requestBody.readBytes().let { if (it.isEmpty()) null else mapper.readTree(it) } as? ObjectNode
        ?: mapper.createObjectNode()

    private fun query(ex: HttpExchange) = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun obj(vararg p: Pair<String, Any?>): ObjectNode = mapper.valueToTree(linkedMapOf(*p))

    private fun ok(data: Any?, message: String? = null) =
        obj("success" to true, "status_code" to 200, "message" to message, "data" to data, "error" to null)

    private fun fail(code: Int, message: String) =
        obj("success" to false, "status_code" to code, "message" to message, "data" to null, "error" to obj("message" to message))

    private fun page(items: List<JsonNode>) =
        obj("total_records" to items.size, "filtred_records" to items.size, "total_pages" to 1, "data" to items)

    private fun xml(n: JsonNode) = n.asText().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    /** A PNG of one colour taken from the path; posters are upright, avatars and categories square. */
    private fun png(path: String): ByteArray {
        val kind = path.split('/')[2]
        val (w, h) = when (kind) { "movie", "serie", "season" -> 240 to 360; "avatar", "category" -> 200 to 200; else -> 320 to 180 }
        val c = path.hashCode() or 0x404040
        val row = ByteArray(1 + 3 * w) { if (it == 0) 0 else (c shr (16 - 8 * ((it - 1) % 3))).toByte() }
        val out = ByteArrayOutputStream()
        val d = DataOutputStream(out)
        fun chunk(type: String, bytes: ByteArray) {
            val tb = type.toByteArray() + bytes
            d.writeInt(bytes.size); d.write(tb); d.writeInt(CRC32().apply { update(tb) }.value.toInt())
        }
        d.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        chunk("IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(byteArrayOf(8, 2, 0, 0, 0)).array())
        chunk("IDAT", ByteArrayOutputStream().also { z -> DeflaterOutputStream(z).use { o -> repeat(h) { o.write(row) } } }.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    private fun now() = System.currentTimeMillis()

    // endregion

    companion object {
        const val PORT = 18080
        private const val CLIENT = "/api/v1/client/"

        fun start(port: Int = PORT): StubApiServer = StubApiServer(port).also { it.server.start() }

        @JvmStatic
        fun main(args: Array<String>) {
            val s = start(args.firstOrNull()?.toInt() ?: PORT)
            println("Stub API server on ${s.origin}/api/v1/ (data ${s.dataFile})")
            Thread.currentThread().join()
        }
    }
}
