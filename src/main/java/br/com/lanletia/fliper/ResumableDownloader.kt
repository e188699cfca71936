package br.com.lanletia.fliper

import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.security.MessageDigest

/** Resumable installer for one manifest game.
 *
 *  Bytes arrive in a part file whose size records the progress; the part is
 *  checked against the manifest size and SHA-256 before it is renamed to the
 *  final name. Required space includes a fixed reserve, and a part that
 *  already exceeds the manifest size is discarded and the range restarts. */
class ResumableDownloader(
    private val storage: GameStorage,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    fun install(
        game: CloudGame,
        url: URI,
        source: RangeSource,
        onProgress: (DownloadProgress) -> Unit = {},
        cancelled: () -> Boolean = { false },
    ): String {
        // Only plain HTTPS URLs are accepted; a URL carrying user info is rejected as well.
        require(url.scheme == "https" && url.userInfo == null) { "Só HTTPS" }
        val dir = UsbLayout.gamesDir(game.system)

        // Cores that need the original file name keep it; the rest get the generated name.
        val spec = CoreRegistry.forSystem(game.system)
        val name = if (spec != null && spec.keepName) {
            // The base comes from the object key's last path segment with its extension removed,
            // passed through safeComponent.
            val base = safeComponent(game.objectKey.substringAfterLast('/').substringBeforeLast('.'))
            "$base.${game.extension.lowercase()}"
        } else UsbLayout.fileName(game.title, game.sha256, game.extension)
        val final = "$dir/$name"
        val part = "$dir/${UsbLayout.partName(name)}"
        storage.mkdirs(dir)

        // Already installed and verified: idempotent success.
        if (storage.size(final) == game.size && sha256Of(final) == game.sha256) return final

        // The part file's current size is the resume offset; with no part file, the download
        // starts at 0.
        val partSize = storage.size(part) ?: 0L
        if (partSize > game.size) storage.delete(part)  // poisoned range restarts
        // A part longer than the manifest size cannot be a prefix of the file, so it is deleted
        // and the download starts over from 0.
        val start = if (partSize > game.size) 0L else partSize
        val free = storage.freeBytes()
        // This figure is only reported in the error: remaining bytes plus a 16 MiB reserve. For
        // example, a 100 MiB game with 40 MiB already on disk needs 76 MiB.
        val required = game.size - start + StoragePolicy.SAFETY_MARGIN
        if (!StoragePolicy.hasSpaceFor(free, game.size - start)) throw NoSpaceException(required, free ?: 0L)

        var resume = start
        if (start < game.size) {
            val (opened, openedOffset) = source.open(url, start)
            opened.use { first ->
                var stream: InputStream = first
                var offset = openedOffset
                // The part is appended to only when the source served from a nonzero offset;
                // otherwise it is overwritten.
                var output = storage.openWrite(part, offset > 0)
                // The destination can't append: fetch everything again and overwrite.
                if (offset > 0 && output == null) {
                    first.close()
                    val reopened = source.open(url, 0L)
                    stream = reopened.first
                    offset = reopened.second
                    output = storage.openWrite(part, false)
                }
                val out = output ?: error("Destino não aceita gravação")
                stream.use { input ->
                    if (offset == 0L) resume = 0L
                    out.use {
                        val buffer = ByteArray(64 * 1024)
                        var written = resume
                        var lastTick = 0L
                        val t0 = clock()
                        while (true) {
                            // The exception leaves the part file in place, so the next call
                            // resumes from its size.
                            if (cancelled()) throw IOException("Download pausado; continua de onde parou")
                            val read = input.read(buffer)
                            if (read < 0) break
                            written += read
                            // The check runs before the write, so the part never grows past the
                            // manifest size.
                            if (written > game.size) throw IOException("Servidor enviou mais bytes que o manifesto")
                            out.write(buffer, 0, read)
                            val now = clock()
                            // Progress is reported at most every 250 ms, plus once on the final
                            // byte. Because lastTick starts at 0, the first read always reports.
                            if (now - lastTick >= 250 || written == game.size) {
                                val elapsed = maxOf(1L, now - t0)
                                // The rate counts only this session's bytes and treats elapsed
                                // time as at least 1 ms. For example, 5,000,000 bytes in 2,000 ms
                                // gives 2,500,000 bytes/s.
                                onProgress(DownloadProgress(written, game.size, (written - resume) * 1000 / elapsed))
                                lastTick = now
                            }
                        }
                        out.flush()
                    }
                }
            }
        }

        // Verify the exact bytes that would become the final file.
        if (storage.size(part) != game.size) {
            // A short part is kept so the next call can continue from it.
            throw IOException("Download interrompido em ${StoragePolicy.format(storage.size(part) ?: 0L)}; continua de onde parou")
        }
        if (sha256Of(part) != game.sha256) {
            // A full-size part with the wrong hash cannot be resumed, so it is removed.
            storage.delete(part)
            throw IntegrityException()
        }
        // Injectivity guard: never replace a different existing file.
        if (storage.size(final) != null) {
            // Reaching this point means the existing file failed the size or hash match above.
            throw IOException("Já existe \"$name\" com conteúdo diferente; nada foi apagado. Renomeie ou remova esse arquivo.")
        }
        // The final name appears only after size and hash are both verified.
        storage.renameInPlace(part, name)
        return final
    }

    private fun sha256Of(path: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        storage.openRead(path).use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // The result is lowercase hex and is compared as-is with the manifest's sha256 string.
        return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xFF) }
    }
}
