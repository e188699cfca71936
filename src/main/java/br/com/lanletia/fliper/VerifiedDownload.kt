/*
 * Installs an artifact into one directory only after checking its origin, metadata and content.
 * Bytes stream into a temporary file while the size and SHA-256 are tracked, and only a full match
 * is moved atomically onto the final name. Because install is synchronized, calls on one instance
 * run one at a time.
 */
package br.com.lanletia.fliper

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

class VerifiedDownload(private val root: File, private val hosts: Set<String>) {
    @Synchronized fun install(a: Artifact, source: (URI) -> InputStream): File {
        safeComponent(a.id)
        require(a.url.scheme == "https" && a.url.host in hosts && a.url.userInfo == null && a.url.fragment == null && a.url.port in setOf(-1, 443)) { "Origem não autorizada" }
        require(a.permission.isNotBlank()) { "Referência de autorização ausente" }
        require(a.hash.matches(Regex("[a-f0-9]{64}"))) { "SHA-256 inválido" }
        // The allowed size is 1 byte up to 64 MiB (67,108,864 bytes).
        require(a.size in 1..64L * 1024 * 1024) { "Tamanho não permitido" }
        require(a.extension in setOf("nes", "a26", "bin", "sms", "md", "sfc", "smc", "gb", "gbc", "gba", "pce")) { "Formato não permitido" }
        check(root.mkdirs() || root.isDirectory) { "Diretório indisponível" }
        val target = File(root, "${a.id}-${a.hash}.${a.extension}")
        // Comparing canonical paths rejects any target that resolves outside root.
        require(target.canonicalFile.parentFile == root.canonicalFile) { "Destino fora da pasta autorizada" }
        // An existing file is reused only if it still matches; otherwise it is kept untouched for diagnosis
        if (target.exists()) return target.also { require(target.length() == a.size && digest(it.inputStream(), a.size) == a.hash) { "Download anterior corrompido; preservar para diagnóstico" } }
        // The temporary file is created inside root, so the atomic move stays on one file system.
        val part = File.createTempFile("download-", ".part", root)
        try {
            val digest = MessageDigest.getInstance("SHA-256"); var received = 0L
            // The running total is checked before each write, so an oversized stream stops early.
            // Interrupting the thread aborts the download. The sync call flushes the data to disk
            // before the move.
            source(a.url).use { input -> part.outputStream().use { output -> val buffer = ByteArray(32768); while (true) { if (Thread.currentThread().isInterrupted) throw IOException("Download cancelado"); val read = input.read(buffer); if (read < 0) break; received += read; require(received <= a.size) { "Download excedeu tamanho declarado" }; output.write(buffer, 0, read); digest.update(buffer, 0, read) }; output.fd.sync() } }
            require(received == a.size && digest.digest().hex() == a.hash) { "Download incompleto ou checksum incorreto" }
            Files.move(part.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE)
        } finally { part.delete() }
        return target
    }

    /**
     * Fails unless the stream holds exactly limit bytes.
     */
    private fun digest(input: InputStream, limit: Long): String { val digest = MessageDigest.getInstance("SHA-256"); val buffer = ByteArray(32768); var total = 0L; input.use { while (true) { val n = it.read(buffer); if (n < 0) break; total += n; require(total <= limit); digest.update(buffer, 0, n) } }; require(total == limit); return digest.digest().hex() }
    /**
     * Masking with 255 prints negative bytes as 00 to ff, which matches the lowercase hash
     * pattern.
     */
    private fun ByteArray.hex() = joinToString("") { "%02x".format(it.toInt() and 255) }
}
