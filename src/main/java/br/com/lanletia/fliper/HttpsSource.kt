/*
 * Opens an HTTPS download and returns its body as a stream that disconnects the connection when
 * closed; any status but 200 fails.
 */
package br.com.lanletia.fliper

import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.net.URI
import javax.net.ssl.HttpsURLConnection

/**
 * Abre um download HTTPS na porta padrão, sem seguir redirecionamento; só aceita a resposta 200.
 */
object HttpsSource {
    @Throws(IOException::class)
    fun open(uri: URI): InputStream {
        // Port -1 means the URI names none, so only the default port 443 passes.
        require(uri.scheme == "https" && uri.userInfo == null && uri.port in setOf(-1, 443))
        val connection = uri.toURL().openConnection() as HttpsURLConnection
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 15_000
        connection.readTimeout = 15_000
        connection.setRequestProperty("Accept-Encoding", "identity")
        try {
            // Reading responseCode sends the request; a 302 or 206 fails here.
            require(connection.responseCode == 200) { "Servidor não retornou arquivo completo" }
            val stream = connection.inputStream
            return object : FilterInputStream(stream) {
                override fun close() = try { super.close() } finally { connection.disconnect() }
            }
        } catch (failure: Exception) {
            connection.disconnect()
            throw failure
        }
    }
}
