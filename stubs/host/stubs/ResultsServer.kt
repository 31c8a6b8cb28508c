/*
 * Stand-in for the results servers that the app calls (api.example, backend.example,
 * registration.example, results.example), which can't be had here. One MockWebServer serves every
 * endpoint the code calls, computing each answer from the data files in stubs/data (draws, news,
 * suggested apps). It is reached through the JVM's https proxy settings: it answers CONNECT for
 * those four hosts only, with a certificate made at start and trusted through
 * javax.net.ssl.trustStore, and refuses every other host.
 */
package stubs

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.concurrent.CopyOnWriteArrayList

class ResultsServer(private val data: File = File("stubs/data")) : Dispatcher() {
    private val hosts = listOf("api.example", "backend.example", "registration.example", "results.example")
    private val server = MockWebServer()

    /** The path of every request served, in order. */
    val requests = CopyOnWriteArrayList<String>()

    /** Every registration received (registerpcso.php and merge_apipcso_config.php), in order. */
    val registrations = CopyOnWriteArrayList<Map<String, String>>()

    /** One draw from draws.txt: the date, the game and the "Game|numbers|date|jackpot|winners" record. */
    private class Draw(val date: String, val game: String, val record: String)

    private val games = File(data, "games.txt").readLines().filter { it.isNotBlank() }
    private val draws = File(data, "draws.txt").readLines()
        .filter { it.isNotBlank() && !it.startsWith("#") }
        .map { it.split("|") }
        .map { Draw(it[0], it[1], listOf(it[1], it[2], it[0], it[3], it[4]).joinToString("|")) }
    private val dateFormat = SimpleDateFormat("M/d/yyyy")
    /** The draw dates, oldest first; a date's id is its position from 1. */
    private val dates = draws.map { it.date }.distinct().sortedBy { dateFormat.parse(it) }

    fun start(): ResultsServer {
        // A phone checks the real hosts against its system authorities, but here only this root,
        // made anew at each start, is trusted. That holds only if start runs before the JVM first
        // builds its default SSL context, since the trustStore properties are read then.
        val root = HeldCertificate.Builder().certificateAuthority(0).commonName("stand-in results servers").build()
        val leaf = HeldCertificate.Builder().apply { hosts.forEach { addSubjectAlternativeName(it) } }.signedBy(root).build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(leaf, root.certificate).build().sslSocketFactory(), true)
        server.dispatcher = this
        server.start()
        val trustStore = File("target/stand-in-truststore.p12")
        trustStore.parentFile.mkdirs()
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("stand-in", root.certificate)
            trustStore.outputStream().use { store(it, "stand-in".toCharArray()) }
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword", "stand-in")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        // Every https connection made through the JVM proxy settings passes through this server,
        // so any host other than the four, which a phone would reach, gets a 403 on CONNECT and
        // fails.
        System.setProperty("https.proxyHost", server.hostName)
        System.setProperty("https.proxyPort", server.port.toString())
        return this
    }

    fun stop() {
        System.clearProperty("https.proxyHost")
        System.clearProperty("https.proxyPort")
        server.shutdown()
    }

    /** Every connection starts with a CONNECT, after which the tunnel turns to TLS. */
    override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)

    override fun dispatch(request: RecordedRequest): MockResponse {
        if (request.method == "CONNECT") {
            val host = request.requestLine.split(" ")[1].substringBefore(":")
            return if (host in hosts) MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
            else MockResponse().setResponseCode(403).setSocketPolicy(SocketPolicy.DISCONNECT_AT_END)
        }
        val url = request.requestUrl!!
        requests += request.path!!
        val params = HashMap<String, String>()
        url.queryParameterNames.forEach { params[it] = url.queryParameter(it) ?: "" }
        if (request.method == "POST") {
            request.body.readUtf8().split("&").filter { it.contains("=") }.forEach {
                params[decode(it.substringBefore("="))] = decode(it.substringAfter("="))
            }
        }
        val endpoint = url.pathSegments.last()
        if (endpoint in listOf("merge_apipcso.php", "apipcso.php", "apistatic.php", "merge_apipcso_config.php", "apipcsonew.php") &&
            params["secret_key"] != md5Hex("com.galbevel.studio.pcsolotto")) {
            return MockResponse().setResponseCode(403).setBody("wrong secret_key")
        }
        return when (endpoint) {
            "merge_apipcso.php" -> json(JSONArray().put(JSONArray().put(row(dates.last()))).put(dateList()))
            "apipcso.php" -> json(JSONArray().apply { dates.getOrNull((params["id"]?.toIntOrNull() ?: 0) - 1)?.let { put(row(it)) } })
            "apistatic.php" -> json(drawsOfType(params["type"]?.toIntOrNull() ?: -1))
            "apipcsonew.php" -> json(news(params))
            "api_app.php" -> MockResponse().setBody(File(data, "apps.json").readText())
            "merge_apipcso_config.php", "registerpcso.php" -> {
                registrations += params + ("endpoint" to endpoint)
                json(JSONArray().put(JSONObject().put("success", 1).put("registrations", registrations.size)))
            }
            else -> File(data, "img/$endpoint").takeIf { url.pathSegments.first() == "img" && it.isFile }
                ?.let { MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(it.readBytes())) }
                ?: MockResponse().setResponseCode(404)
        }
    }

    /** One date's row: id, date and d1..d22, each the record of the game in that slot of games.txt, or "-". */
    private fun row(date: String): JSONObject {
        val row = JSONObject().put("id", (dates.indexOf(date) + 1).toString()).put("date", date)
        for (slot in 1..22) {
            val game = games.getOrNull(slot - 1)
            row.put("d$slot", draws.firstOrNull { it.date == date && it.game == game }?.record ?: "-")
        }
        return row
    }

    private fun dateList() = JSONArray().apply {
        dates.reversed().forEach { put(JSONObject().put("id", (dates.indexOf(it) + 1).toString()).put("date", it)) }
    }

    /** The draws of the game at position [type] of the app's lotto_type (the first lines of games.txt), newest first. */
    private fun drawsOfType(type: Int) = JSONArray().apply {
        val game = games.getOrNull(type)
        draws.filter { it.game == game }.sortedByDescending { dateFormat.parse(it.date) }.forEach {
            put(JSONObject().put("id", (dates.indexOf(it.date) + 1).toString()).put("date", it.date).put("draw", it.record))
        }
    }

    /** A page of 8 news items from start, or the one item with news_id. */
    private fun news(params: Map<String, String>): JSONArray {
        val all = JSONArray(File(data, "news.json").readText())
        val items = (0 until all.length()).map { all.getJSONObject(it) }
        val id = params["news_id"]
        val chosen = if (id != null) items.filter { it.getString("News_id") == id }
        else items.drop(params["start"]?.toIntOrNull() ?: 0).take(8)
        return JSONArray().apply { chosen.forEach { put(it) } }
    }

    private fun json(array: JSONArray) = MockResponse().setHeader("Content-Type", "application/json").setBody(array.toString())

    private fun decode(s: String) = java.net.URLDecoder.decode(s, "UTF-8")

    /** The key the app sends: MD5 as lowercase hex, each byte without zero padding. */
    private fun md5Hex(s: String) =
        MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { Integer.toHexString(it.toInt() and 0xFF) }
}
