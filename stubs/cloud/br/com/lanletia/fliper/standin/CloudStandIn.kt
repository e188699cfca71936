// Stand-in for the Fliper cloud server (reference §3), for tests and local runs; not the real service.
// HTTPS on 127.0.0.1 with a certificate that it makes once for localhost and 127.0.0.1 with the JDK's
// keytool (kept as standin.p12). It serves the folder that the run fills:
//   tokens.txt              device tokens accepted as "Authorization: Bearer <token>", one a line
//   manifest.json           GET /v1/manifest (503 while absent)
//   roms/<system>/<name>    POST /v1/sign gives https://<host>/s/<nonce>/<key>, fetched with no token
//   covers/<system>/<name>  GET /v1/covers/<system>/<name>
//   app/latest.json         GET /v1/app/latest (404 while absent); its APK is served at /app/<name>
//   saves/<game>/<file>     GET /v1/saves, GET and PUT /v1/saves/<game>/<file>; uploads are kept here
// Downloads honour "Range: bytes=N-" with 206 and Content-Range. Pairing codes (POST /v1/pair/start and
// /v1/pair/poll) are approved outside the app: approve(code), or POST /standin/approve with the code as
// the body (answers {"token"}); the approval's token is added to tokens.txt. Each code asked for is printed. interruptOnce() cuts the next download halfway.
package br.com.lanletia.fliper.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class CloudStandIn(val root: File, port: Int) : AutoCloseable {
    private val password = "standin".toCharArray()
    private val keys: KeyStore = keyStore()
    val certificate = keys.getCertificate("standin") as X509Certificate
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val signed = ConcurrentHashMap<String, String>()
    private val pairings = ConcurrentHashMap<String, Pairing>()
    private val interrupt = AtomicBoolean(false)
    private val random = SecureRandom()

    /** "Range" headers of the downloads served, in order (null when the request had none). */
    val ranges = CopyOnWriteArrayList<String?>()

    private class Pairing(val secret: String, val model: String, val expires: Long) {
        @Volatile var token: String? = null
    }

    init {
        val context = SSLContext.getInstance("TLS", "SunJSSE")
        val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keys, password) }
        context.init(kmf.keyManagers, null, null)
        server.httpsConfigurator = HttpsConfigurator(context)
        server.createContext("/") { ex ->
            try { handle(ex) } catch (e: Exception) { runCatching { ex.sendResponseHeaders(500, -1) } } finally { runCatching { ex.close() } }
        }
        server.executor = Executors.newCachedThreadPool { Thread(it, "nuvem-standin").apply { isDaemon = true } }
        server.start()
    }

    val port: Int get() = server.address.port

    fun interruptOnce() = interrupt.set(true)

    /** Approves a pending code as the user would on the library's site; returns the new token. */
    fun approve(code: String): String? {
        val pairing = pairings[code]?.takeIf { it.expires > System.currentTimeMillis() } ?: return null
        return pairing.token ?: newToken().also { pairing.token = it }
    }

    fun newToken(): String = randomText(32, ALNUM).also { File(root, "tokens.txt").appendText("$it\n") }

    override fun close() = server.stop(0)

    private fun keyStore(): KeyStore {
        val file = File(root, "standin.p12")
        if (!file.isFile) {
            root.mkdirs()
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val process = ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "3650", "-keystore", file.path,
                "-storetype", "PKCS12", "-storepass", String(password), "-keypass", String(password))
                .redirectErrorStream(true).start()
            val output = process.inputStream.readBytes().toString(Charsets.UTF_8)
            check(process.waitFor() == 0) { "keytool: $output" }
        }
        return KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, password) } }
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        val post = ex.requestMethod == "POST"
        val body = ex.requestBody.readBytes()
        when {
            path.startsWith("/s/") -> {
                val nonce = path.removePrefix("/s/").substringBefore('/')
                if (signed[nonce]?.let { "/s/$nonce/$it" } != path) return send(ex, 403)
                sendFile(ex, file(signed.getValue(nonce)), download = true)
            }
            path.startsWith("/app/") -> sendFile(ex, file(path.removePrefix("/")), download = true)
            path == "/standin/approve" && post ->
                approve(body.toString(Charsets.UTF_8).trim())?.let { send(ex, 200, """{"token":"$it"}""") } ?: send(ex, 404)
            path == "/v1/pair/start" && post -> {
                val code = randomText(4, CODE) + "-" + randomText(4, CODE)
                val secret = randomText(32, ALNUM)
                pairings[code] = Pairing(secret, field(body, "model") ?: "aparelho", System.currentTimeMillis() + 600_000)
                println("Nuvem stand-in: código $code pedido; aprovar com POST /standin/approve")
                send(ex, 200, """{"code":"$code","pollSecret":"$secret","expiresIn":600,"interval":2}""")
            }
            path == "/v1/pair/poll" && post -> {
                val pairing = pairings[field(body, "code")]?.takeIf { it.secret == field(body, "pollSecret") } ?: return send(ex, 404)
                val token = pairing.token
                when {
                    token != null -> send(ex, 200, """{"token":"$token","name":"Fliper ${pairing.model}"}""")
                    pairing.expires <= System.currentTimeMillis() -> send(ex, 410)
                    else -> send(ex, 202)
                }
            }
            !path.startsWith("/v1/") -> send(ex, 404)
            !authorized(ex) -> send(ex, 401)
            path == "/v1/manifest" -> sendFile(ex, File(root, "manifest.json"), missing = 503)
            path == "/v1/sign" && post -> {
                val key = field(body, "objectKey")?.takeIf { it.startsWith("roms/") && file(it)?.isFile == true } ?: return send(ex, 404)
                val nonce = randomText(24, ALNUM)
                signed[nonce] = key
                send(ex, 200, """{"url":"https://${ex.requestHeaders.getFirst("Host")}/s/$nonce/$key"}""")
            }
            path.startsWith("/v1/covers/") -> sendFile(ex, file(path.removePrefix("/v1/")))
            path == "/v1/app/latest" -> sendFile(ex, File(root, "app/latest.json"))
            path == "/v1/saves" -> send(ex, 200, File(root, "saves").listFiles().orEmpty().flatMap { game ->
                game.listFiles().orEmpty().filter { it.isFile }.map {
                    """{"jogo":"${game.name}","arquivo":"${it.name}","sha256":"${sha256(it.readBytes())}","size":${it.length()},""" +
                        """"updated":"${Instant.ofEpochMilli(it.lastModified())}"}"""
                }
            }.joinToString(",", """{"saves":[""", "]}"))
            path.startsWith("/v1/saves/") -> {
                val target = file(path.removePrefix("/v1/"))?.takeIf { path.count { c -> c == '/' } == 4 } ?: return send(ex, 404)
                if (ex.requestMethod == "PUT") {
                    if (ex.requestHeaders.getFirst("X-Content-SHA256") != sha256(body)) return send(ex, 400)
                    val existed = target.isFile
                    target.parentFile.mkdirs()
                    target.writeBytes(body)
                    send(ex, if (existed) 200 else 201)
                } else {
                    if (target.isFile) ex.responseHeaders.add("X-Content-SHA256", sha256(target.readBytes()))
                    sendFile(ex, target)
                }
            }
            else -> send(ex, 404)
        }
    }

    private fun authorized(ex: HttpExchange): Boolean {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: return false
        return File(root, "tokens.txt").takeIf { it.isFile }?.readLines()?.any { it.isNotBlank() && it.trim() == token } == true
    }

    /** A file under the folder; null for a path that would climb out of it. */
    private fun file(key: String): File? = File(root, key).takeIf { key.split('/').none { it == ".." || it.isEmpty() } }

    private fun sendFile(ex: HttpExchange, f: File?, missing: Int = 404, download: Boolean = false) {
        if (f == null || !f.isFile) return send(ex, missing)
        val length = f.length()
        val range = ex.requestHeaders.getFirst("Range")
        if (download) ranges += range
        val from = range?.let { Regex("bytes=(\\d+)-").matchEntire(it.trim())?.groupValues?.get(1)?.toLong() }
        if (from != null && from >= length) {
            ex.responseHeaders.add("Content-Range", "bytes */$length")
            return send(ex, 416)
        }
        val start = from ?: 0L
        if (from != null) ex.responseHeaders.add("Content-Range", "bytes $start-${length - 1}/$length")
        ex.sendResponseHeaders(if (from != null) 206 else 200, length - start)
        // A cut download sends half of what was asked and then drops the connection.
        var left = if (download && interrupt.compareAndSet(true, false)) (length - start) / 2 else length - start
        f.inputStream().use { input ->
            input.skip(start)
            val buffer = ByteArray(16 * 1024)
            while (left > 0) {
                val n = input.read(buffer, 0, minOf(left, buffer.size.toLong()).toInt())
                if (n < 0) break
                ex.responseBody.write(buffer, 0, n)
                left -= n
            }
        }
        ex.responseBody.flush()
    }

    private fun send(ex: HttpExchange, status: Int, json: String? = null) {
        val bytes = json?.toByteArray(Charsets.UTF_8)
        if (bytes != null) ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes?.size?.toLong()?.takeIf { it > 0 } ?: -1)
        bytes?.let { ex.responseBody.write(it) }
    }

    private fun field(body: ByteArray, name: String): String? =
        Regex("\"$name\"\\s*:\\s*\"([^\"]*)\"").find(body.toString(Charsets.UTF_8))?.groupValues?.get(1)

    private fun randomText(length: Int, alphabet: String) = String(CharArray(length) { alphabet[random.nextInt(alphabet.length)] })

    companion object {
        private const val ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        private const val CODE = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"

        fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }

        /** Standalone: CloudStandIn [folder] [port]; serves until stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val root = File(args.getOrElse(0) { "nuvem" }).absoluteFile
            val port = args.getOrElse(1) { "18443" }.toInt()
            val server = CloudStandIn(root, port)
            val tokens = File(root, "tokens.txt")
            if (!tokens.isFile || tokens.readLines().none { it.isNotBlank() }) println("token: ${server.newToken()}")
            println("Nuvem stand-in em https://localhost:$port/ servindo $root (certificado em ${File(root, "standin.p12")})")
            println("Aprovar um código: curl -k --data XXXX-XXXX https://localhost:$port/standin/approve")
            Thread.currentThread().join()
        }
    }
}
