/*
 * Lists, uploads and downloads save files on a remote server through an injected Http transport,
 * as an implementation of SaveRemote. Each request goes through call, which adds the Bearer header
 * and turns an IOException into a CloudException. A non-success status goes to fail for a friendly
 * message. The path helper rejects names that CloudSaveName.parse refuses, then encodes them and
 * resolves them against base. The init checks run at construction, so every instance holds an
 * https base and a well-formed token.
 */
package br.com.lanletia.fliper

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder

/**
 * HTTPS client for the cloud-saves API. Speaks only HTTPS with Bearer auth;
 * every failure surfaces as a friendly CloudException.
 */
class CloudSaveClient(
    private val base: URI,
    private val token: String,
    private val http: Http = Http.HTTPS,
) : SaveRemote {
    init {
        // These checks throw IllegalArgumentException, not CloudException, so a bad base or token
        // fails construction itself.
        require(base.scheme == "https" && base.userInfo == null && base.rawQuery == null) {
            "Endereço da nuvem deve ser HTTPS"
        }
        // Only URL-unreserved characters, 24 to 200 of them, are allowed; a 23-character token is
        // rejected.
        require(token.matches(Regex("[A-Za-z0-9._~-]{24,200}"))) { "Token do aparelho inválido" }
    }

    private val auth: Map<String, String> get() = mapOf("Authorization" to "Bearer $token")

    private fun path(game: String, file: String): URI {
        // An invalid name also raises IllegalArgumentException rather than CloudException;
        // "x.y.z.w" fails because the last part must be states or battery.
        require(CloudSaveName.parse(game, file) != null) { "Nome inválido" }
        val enc = { s: String -> URLEncoder.encode(s, "UTF-8") }
        return base.resolve("/v1/saves/${enc(game)}/${enc(file)}")
    }

    private fun call(
        method: String,
        uri: URI,
        headers: Map<String, String> = emptyMap(),
        body: ByteArray? = null,
    ): Http.Response = try {
        // On a duplicate key the right-hand map wins, so an entry in headers would replace
        // Authorization.
        http.request(method, uri, auth + headers, body)
    } catch (e: IOException) {
        throw CloudException(
            "Sem conexão com o servidor. O progresso continua guardado no aparelho e vai na próxima vez.", e
        )
    }

    // Códigos HTTP traduzidos para mensagem amigável.
    private fun fail(status: Int): Nothing = throw CloudException(
        when (status) {
            401 -> "Este aparelho não está autorizado no servidor (token inválido)."
            404 -> "Esse progresso não existe no servidor."
            429 -> "Servidor ocupado. Tento de novo daqui a pouco."
            507 -> "O espaço deste aparelho no servidor acabou."
            503 -> "O servidor ainda não guarda o progresso (falta ligar a pasta no servidor)."
            413 -> "Progresso salvo grande demais para o servidor."
            else -> "O servidor respondeu com erro ($status). Tento de novo mais tarde."
        }
    )

    override fun list(): List<RemoteSave> {
        val r = call("GET", base.resolve("/v1/saves"))
        // The status is checked inside use so the stream is closed even when fail throws.
        val json = r.body.use { stream ->
            if (r.status != HttpURLConnection.HTTP_OK) fail(r.status)
            String(stream.readBytes(), Charsets.UTF_8)
        }
        val saves = Json.parse(json).let { it as? Map<*, *> }
            ?.get("saves") as? List<*> ?: throw CloudException("Resposta inválida do servidor.")
        // An entry that is malformed, has a bad digest or has an unparseable name is dropped, so
        // one bad entry does not fail the whole list.
        return saves.mapNotNull { entry ->
            val m = entry as? Map<*, *> ?: return@mapNotNull null
            val game = m["jogo"] as? String ?: return@mapNotNull null
            val file = m["arquivo"] as? String ?: return@mapNotNull null
            val sha = m["sha256"] as? String ?: return@mapNotNull null
            if (!sha.matches(Regex("[a-f0-9]{64}"))) return@mapNotNull null
            if (CloudSaveName.parse(game, file) == null) return@mapNotNull null
            RemoteSave(
                game = game,
                file = file,
                size = (m["size"] as? Number)?.toLong() ?: 0L,
                sha256 = sha,
                updated = m["updated"] as? String ?: "",
            )
        }
    }

    // X-Content-SHA256 declara o digest dos bytes enviados.
    override fun upload(game: String, file: String, bytes: ByteArray, sha256: String) {
        path(game, file).let { uri ->
            call(
                "PUT", uri,
                headers = mapOf(
                    "Content-Type" to "application/octet-stream",
                    "X-Content-SHA256" to sha256,
                ),
                body = bytes,
            ).let { r ->
                r.body.use {
                    // Both 200 and 201 count as a stored upload.
                    if (r.status != HttpURLConnection.HTTP_OK && r.status != HttpURLConnection.HTTP_CREATED) {
                        fail(r.status)
                    }
                }
            }
        }
    }

    // Corpo vazio é recusado; o digest do cabeçalho, quando vem, tem de bater.
    override fun download(game: String, file: String): ByteArray {
        path(game, file).let { uri ->
            val r = call("GET", uri)
            val bytes = r.body.use { stream ->
                if (r.status != HttpURLConnection.HTTP_OK) fail(r.status)
                stream.readBytes()
            }
            val declared = r.headers["x-content-sha256"]
            // && binds tighter than ||, so an empty body is always rejected, and the digest is
            // compared as an exact string only when the header is present.
            if (bytes.isEmpty() || declared != null && sha256(bytes) != declared) {
                throw CloudException("O progresso chegou incompleto. Nada foi alterado no aparelho.")
            }
            return bytes
        }
    }
}
