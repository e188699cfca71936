/*
 * Defines a single-method HTTP transport and its default HTTPS implementation. The default
 * resolves the host and, when DNS yields an IPv4 address, hands the request to Ipv4Https;
 * otherwise it falls back to HttpsURLConnection. Response header names are lowercased, and
 * repeated values are joined with commas. The returned body disconnects the connection when
 * closed, so callers must close it.
 */
package br.com.lanletia.fliper

import java.io.ByteArrayInputStream
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.net.URI
import java.util.Locale
import javax.net.ssl.HttpsURLConnection

/**
 * Transporte HTTP tipado. A implementação padrão declara os timeouts, recusa qualquer coisa que não seja
 * HTTPS e não segue redirecionamentos.
 */
fun interface Http {
    class Response(val status: Int, val headers: Map<String, String>, val body: InputStream)

    /** @throws IOException em falha de rede. */
    @Throws(IOException::class)
    fun request(method: String, uri: URI, headers: Map<String, String>, body: ByteArray?): Response

    companion object {
        // Prefere IPv4 quando o DNS o oferece; sem endereço v4, segue pelo HttpsURLConnection.
        val HTTPS: Http = Http { method, uri, headers, body ->
            require(uri.scheme == "https" && uri.userInfo == null) { "Só HTTPS" }
            // A DNS failure is swallowed here, so it surfaces later from the fallback connection
            // instead.
            val v4 = runCatching {
                InetAddress.getAllByName(uri.host).firstOrNull { it is Inet4Address }
            }.getOrNull()
            if (v4 != null) Ipv4Https.request(method, uri, v4, headers, body) else urlConnection(method, uri, headers, body)
        }

        @Throws(IOException::class)
        private fun urlConnection(method: String, uri: URI, headers: Map<String, String>, body: ByteArray?): Response {
            val connection = uri.toURL().openConnection() as HttpsURLConnection
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 20_000
            connection.requestMethod = method
            // Asks for an uncompressed body.
            connection.setRequestProperty("Accept-Encoding", "identity")
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            if (body != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(body) }
            }
            val status = connection.responseCode
            // The null key holds the status line and is dropped; for example, two Set-Cookie
            // values become one "a,b" entry under "set-cookie".
            val headerFields = connection.headerFields
                .filterKeys { it != null }
                .mapKeys { it.key.lowercase(Locale.ROOT) }
                .mapValues { it.value.joinToString(",") }
            // Statuses of 400 and up are read from errorStream; either stream may be null, so an
            // empty stream keeps body non-null.
            val stream = (if (status >= 400) connection.errorStream else connection.inputStream) ?: ByteArrayInputStream(ByteArray(0))
            return Response(status, headerFields, object : FilterInputStream(stream) {
                // The disconnect runs even if closing the stream throws.
                override fun close() = try { super.close() } finally { connection.disconnect() }
            })
        }
    }
}
