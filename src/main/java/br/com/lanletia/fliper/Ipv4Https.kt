/*
 * Sends one HTTP/1.1 request over TLS to an already known IP address while still presenting and
 * checking the URI's host name, and returns the status, lower-cased headers and a body stream.
 * request opens a TCP socket to the IP and layers TLS on it under the host name. It writes the
 * request text and body, then reads the status line and headers with readLine. It wraps the body
 * in Chunked, Bounded or the plain stream according to the headers. Closing that wrapper closes
 * the socket, so the caller owns the connection until then.
 */
package br.com.lanletia.fliper

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket

/**
 * HTTPS conectado direto num IP já conhecido, mantendo TLS e a verificação do nome
 * do servidor.
 */
internal object Ipv4Https {
  fun request(
    method: String,
    uri: URI,
    ip: InetAddress,
    headers: Map<String, String>,
    body: ByteArray?,
  ): Http.Response {
    val port = if (uri.port == -1) 443 else uri.port
    val tcp = Socket().apply {
      connect(InetSocketAddress(ip, port), 15_000)
      soTimeout = 20_000
    }
    // Passing uri.host instead of the IP makes the TLS layer use that name for the server name and
    // the certificate check; autoClose true means closing the SSL socket also closes tcp.
    val socket = (HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(tcp, uri.host, port, true)) as SSLSocket
    try {
      // Setting endpoint identification to HTTPS makes the handshake itself reject a certificate
      // issued for another name, where the platform honors it.
      val tls = socket.sslParameters.also { it.endpointIdentificationAlgorithm = "HTTPS" }
      socket.sslParameters = tls
      socket.startHandshake()
      // O socket foi conectado a um IP; no Android a verificação do nome não é garantida,
      // então confere o certificado contra o nome do servidor à mão.
      if (System.getProperty("java.vendor").orEmpty().contains("Android", true)) {
        val checked = HttpsURLConnection.getDefaultHostnameVerifier().verify(uri.host, socket.session)
        if (!checked) throw SSLPeerUnverifiedException("Certificado não confere com ${uri.host}")
      }
      val path = uri.rawPath.orEmpty().ifEmpty { "/" } + (uri.rawQuery?.let { "?$it" } ?: "")
      val text = buildString {
        append("$method $path HTTP/1.1\r\n")
        append("Host: ${uri.host}").append(if (uri.port == -1) "" else ":${uri.port}").append("\r\n")
        // Connection: close lets the body end at socket EOF when no length is sent, and identity
        // keeps the body uncompressed since nothing here decodes it.
        append("Connection: close\r\nAccept-Encoding: identity\r\nUser-Agent: Fliper\r\n")
        for ((k, v) in headers) {
          // A CR or LF inside a name or value would split it into extra header lines, so require
          // throws, and the catch below closes the socket.
          require('\r' !in k + v && '\n' !in k + v) { "Cabeçalho inválido" }
          append("$k: $v\r\n")
        }
        if (body != null) append("Content-Length: ${body.size}\r\n")
        append("\r\n")
      }
      val out = BufferedOutputStream(socket.outputStream)
      out.write(text.toByteArray(Charsets.ISO_8859_1))
      if (body != null) out.write(body)
      out.flush()

      val input = BufferedInputStream(socket.inputStream)
      val first = readLine(input) ?: throw IOException("Resposta vazia")
      // The status is the second space-separated field, e.g. "HTTP/1.1 204 No Content" gives 204;
      // a missing or non-numeric field throws.
      val status = first.split(' ').getOrNull(1)?.toIntOrNull() ?: throw IOException("Resposta inválida")
      val responseHeaders = HashMap<String, String>()
      while (true) {
        val line = readLine(input) ?: break
        if (line.isEmpty()) break
        val colon = line.indexOf(':')
        // Names are lower-cased for the lookups below; a repeated header keeps only its last
        // value, and lines without a colon are dropped.
        if (colon > 0) responseHeaders[line.substring(0, colon).trim().lowercase()] = line.substring(colon + 1).trim()
      }
      val raw: InputStream = when {
        // Chunked takes priority over Content-Length; with neither, the body runs until the server
        // closes the connection.
        responseHeaders["transfer-encoding"]?.contains("chunked", true) == true -> Chunked(input)
        responseHeaders["content-length"] != null -> Bounded(input, responseHeaders.getValue("content-length").toLong())
        else -> input
      }
      // Fechar o corpo fecha o socket junto.
      return Http.Response(status, responseHeaders, object : FilterInputStream(raw) {
        override fun close() {
          try { super.close() } finally { socket.close() }
        }
      })
    } catch (e: Exception) {
      // A failure before the response is returned closes the socket here, because the caller never
      // receives a stream to close.
      socket.close()
      throw e
    }
  }

  /**
   * Reads bytes up to LF, drops every CR, and decodes as ISO-8859-1. It returns null only at EOF
   * with nothing read, so a final unterminated line is still returned. A line over 16384 bytes
   * throws.
   */
  internal fun readLine(input: InputStream): String? {
    val line = ByteArrayOutputStream()
    while (true) {
      val b = input.read()
      if (b < 0) return if (line.size() == 0) null else line.toString("ISO-8859-1")
      if (b == '\n'.code) return line.toString("ISO-8859-1")
      if (b != '\r'.code) line.write(b)
      if (line.size() > 16_384) throw IOException("Cabeçalho grande demais")
    }
  }

  /**
   * Caps reading at left bytes, the Content-Length, and returns -1 once they are used up even if
   * the socket has more.
   */
  private class Bounded(input: InputStream, private var left: Long) : FilterInputStream(input) {
    override fun read(): Int {
      if (left <= 0) return -1
      return `in`.read().also { if (it >= 0) left-- }
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
      if (left <= 0) return -1
      val read = `in`.read(b, off, minOf(len.toLong(), left).toInt())
      if (read > 0) left -= read
      return read
    }
  }

  /** Corpo em transfer-encoding chunked. */
  private class Chunked(private val input: InputStream) : InputStream() {
    /**
     * left counts the bytes still unread in the current chunk; done is set after the zero-size
     * chunk and its trailer lines are consumed.
     */
    private var left = 0L
    private var done = false

    /**
     * When the current chunk is used up, reads the next size line as hex before any ';' extension,
     * e.g. "1a;x=y" gives 26. Size 0 marks the end, and trailer lines are skipped up to the blank
     * line.
     */
    private fun next() {
      if (left != 0L || done) return
      val line = readLine(input) ?: throw IOException("Corte no meio da resposta")
      left = line.substringBefore(';').trim().ifEmpty {
        readLine(input)?.trim() ?: "0"
      }.toLong(16)
      if (left == 0L) {
        done = true
        while (true) if ((readLine(input) ?: "").isEmpty()) return
      }
    }

    override fun read(): Int {
      next()
      if (done) return -1
      val b = input.read()
      if (b < 0) throw IOException("Corte no meio da resposta")
      // After a chunk's last byte, the CRLF that follows its data is consumed, so the next call
      // starts on a size line.
      if (--left == 0L) readLine(input)
      return b
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
      next()
      if (done) return -1
      val read = input.read(b, off, minOf(len.toLong(), left).toInt())
      if (read < 0) throw IOException("Corte no meio da resposta")
      left -= read
      if (left == 0L) readLine(input)
      return read
    }
  }
}
