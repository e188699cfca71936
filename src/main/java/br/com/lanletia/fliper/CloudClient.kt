/*
 * Wraps the Fliper cloud API around the injected Http: it reads the manifest text, turns object
 * keys into signed download URLs, fetches covers and the latest app release, and builds a
 * resumable byte source for the Downloader. Every request carries the bearer token from auth, and
 * every body is closed once read. A status other than 200 becomes a CloudException through fail.
 * The four request methods also turn a transport IOException into a CloudException with a
 * connection message. The checks in init run at construction, so each later call starts from a
 * validated base and token.
 */
package br.com.lanletia.fliper

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URI
import java.net.URISyntaxException

/**
 * Cliente da nuvem do Fliper. Toda conversa é HTTPS; as chamadas à API levam o
 * token do aparelho no cabeçalho.
 */
class CloudClient(
    private val base: URI,
    private val token: String,
    private val http: Http = Http.HTTPS,
) : UrlSigner {
    init {
        // Endpoints are resolved with absolute paths such as /v1/manifest, which replace any path
        // on base, so only its scheme, host and port carry over into each request.
        require(base.scheme == "https" && base.userInfo == null && base.rawQuery == null) {
            "Endereço da nuvem deve ser HTTPS"
        }
        // Only 24 to 200 URL-safe characters are accepted, so the token can go into the
        // Authorization header unchanged.
        require(token.matches(Regex("[A-Za-z0-9._~-]{24,200}"))) { "Token do aparelho inválido" }
    }

    private val auth get() = mapOf("Authorization" to "Bearer $token")
    private fun endpoint(path: String) = base.resolve(path)

    /**
     * Returning Nothing lets callers use fail as a statement inside use blocks, and the status
     * kept on the exception lets callers tell, for example, 403 from 404.
     */
    private fun fail(status: Int): Nothing = throw CloudException(
        when (status) {
            401 -> "Este aparelho não está autorizado na nuvem do Fliper (token inválido)."
            403 -> "O link de download expirou. Tente baixar de novo."
            404 -> "Este jogo não está mais disponível na nuvem."
            503 -> "A nuvem do Fliper ainda não foi configurada."
            else -> "A nuvem respondeu com erro ($status). Tente de novo mais tarde."
        },
        status = status,
    )

    /** Texto bruto do manifesto. */
    @Throws(CloudException::class)
    fun manifestText(): String {
        val response = try {
            http.request("GET", endpoint("/v1/manifest"), auth, null)
        } catch (e: IOException) {
            throw CloudException("Sem conexão com a nuvem. Os jogos já instalados continuam funcionando.", e)
        }
        // The status is checked inside use, so the body is still closed when fail throws.
        return response.body.use { b ->
            if (response.status != 200) fail(response.status)
            b.readBytes().toString(Charsets.UTF_8)
        }
    }

    /**
     * A única rota de assinatura: objeto validado localmente por forma e a
     * origem da URL devolvida validada contra a configurada.
     */
    @Throws(CloudException::class, URISyntaxException::class)
    override fun sign(objectKey: String): URI {
        require(objectKey.matches(CloudManifest.KEY) && !objectKey.contains("..")) { "Caminho inválido" }
        val body = """{"objectKey":"$objectKey"}""".toByteArray(Charsets.UTF_8)
        val response = try {
            http.request("POST", endpoint("/v1/sign"), auth + ("Content-Type" to "application/json"), body)
        } catch (e: IOException) {
            throw CloudException("Sem conexão com a nuvem.", e)
        }
        return response.body.use { b ->
            if (response.status != 200) fail(response.status)
            val url = (Json.parse(b.readBytes().toString(Charsets.UTF_8)) as? Map<*, *>)
                ?.get("url") as? String ?: throw CloudException("Resposta inválida da nuvem.")
            val uri = URI(url)
            if (uri.scheme != "https" || uri.host != base.host || uri.port != base.port) {
                throw CloudException("Resposta inválida da nuvem.")
            }
            uri
        }
    }

    /**
     * A arte do jogo, pelo mesmo canal autenticado do resto da nuvem.
     * Caminho validado por forma antes de montar a URL.
     */
    fun cover(coverKey: String): ByteArray {
        require(coverKey.matches(CloudManifest.COVER_KEY) && !coverKey.contains("..")) { "Caminho de capa inválido" }
        val response = try {
            // coverKey is appended under /v1/, so it must first match COVER_KEY and contain no
            // "..".
            http.request("GET", endpoint("/v1/$coverKey"), auth, null)
        } catch (e: IOException) {
            throw CloudException("Sem conexão com a nuvem.", e)
        }
        return response.body.use { b ->
            if (response.status != 200) fail(response.status)
            val out = ByteArrayOutputStream()
            val buf = ByteArray(16 * 1024)
            while (true) {
                val count = b.read(buf)
                if (count < 0) break
                // The limit is checked before each write, so a cover only 1 byte over 512 KiB
                // throws, and the loop ends only when read returns -1.
                if (out.size() + count > MAX_COVER_BYTES) throw CloudException("Capa grande demais.")
                out.write(buf, 0, count)
            }
            out.toByteArray()
        }
    }

    /** `GET /v1/app/latest`. Null quando o servidor responde 404. */
    @Throws(CloudException::class)
    fun latestApp(): AppRelease? {
        val response = try {
            http.request("GET", endpoint("/v1/app/latest"), auth, null)
        } catch (e: IOException) {
            throw CloudException("Sem conexão com o servidor. Tente de novo mais tarde.", e)
        }
        return response.body.use { b ->
            if (response.status == 404) return null
            if (response.status != 200) fail(response.status)
            AppUpdates.parse(b.readBytes().toString(Charsets.UTF_8), base)
        }
    }

    /** Fonte que o Downloader recebe; retoma com Range quando há offset. */
    fun rangeSource(): RangeSource = RangeSource { url, offset ->
        val response = http.request(
            "GET",
            url,
            if (offset > 0) mapOf("Range" to "bytes=$offset-") else emptyMap(),
            null,
        )
        // A resume is kept only when the server answers 206 and its Content-Range starts at the
        // requested offset; the returned offset tells the caller to append.
        if (response.status == 206 && offset > 0 &&
            response.headers["content-range"]?.startsWith("bytes $offset-") == true
        ) {
            return@RangeSource response.body to offset
        }
        // With offset 1000 and a server that ignores Range, a 200 arrives and is paired with 0L,
        // so the caller must restart from the beginning. There is no use block here, so the body
        // is closed by hand before fail.
        if (response.status != 200) {
            response.body.close()
            fail(response.status)
        }
        response.body to 0L
    }

    private companion object {
        /** Teto para o tamanho de uma capa. */
        const val MAX_COVER_BYTES = 512 * 1024
    }
}
