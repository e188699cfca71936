package br.com.lanletia.fliper

import android.text.format.DateUtils
import java.io.File
import java.security.MessageDigest

/**
 * Content-addressed on-device cache for grid covers. One file per SHA-256,
 * named `<hash>.<ext>` — a changed cover is a changed filename, so there is
 * no invalidation. The verified manifest size stands in for a disk read.
 *
 * Capped at [DEFAULT_MAX_BYTES], evicted least-recently-written first;
 * recency of a cache hit updates at most hourly.
 */
class CoverStore(
    private val dir: File,
    private val maxBytes: Long = DEFAULT_MAX_BYTES,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /**
     * Returns null unless both hash and key exist. The extension is the text after the last '.' of
     * the key's last path segment, so "covers/x.png" gives "<sha>.png".
     */
    private fun fileFor(game: CloudGame): File? {
        val sha = game.coverSha256 ?: return null
        val key = game.coverKey ?: return null
        return File(dir, "$sha." + key.substringAfterLast('/').substringAfterLast('.'))
    }

    /** The verified bytes already on disk, or null. Never touches the network. */
    fun cached(game: CloudGame): File? {
        // A hit is checked only against the manifest size, not rehashed; a wrong-sized file counts
        // as a miss.
        val file = fileFor(game)?.takeIf { it.isFile && it.length() == game.coverSize } ?: return null
        val now = clock()
        // Touching at most hourly limits disk writes while still ordering eviction.
        if (now - file.lastModified() > TOUCH_EVERY_MS) file.setLastModified(now)
        return file
    }

    /**
     * Downloads and SHA-256-verifies the cover, publishing it atomically
     * (temp file + rename) so a crash mid-write can never serve a torn image.
     */
    fun fetch(game: CloudGame, download: (key: String) -> ByteArray): File {
        cached(game)?.let { return it }
        val target = fileFor(game) ?: throw IllegalArgumentException("Jogo sem capa")
        // fileFor returned non-null above, which requires coverKey.
        val bytes = download(game.coverKey!!)
        // Both checks run before any write, so mismatched bytes never reach the cache.
        require(bytes.size.toLong() == game.coverSize) { "Capa com tamanho diferente do manifesto" }
        require(sha256(bytes) == game.coverSha256) { "Capa com SHA-256 diferente do manifesto" }
        dir.mkdirs()
        val temp = File(dir, "${target.name}.part")
        temp.writeBytes(bytes)
        // renameTo can fail when the target exists on some platforms, so delete it and retry once.
        if (!temp.renameTo(target)) {
            target.delete()
            check(temp.renameTo(target)) { "Não foi possível gravar a capa" }
        }
        // Stamped as newest so trim sorts it last for eviction.
        target.setLastModified(clock())
        trim()
        return target
    }

    fun usedBytes(): Long = dir.listFiles()?.filter { it.isFile }?.sumOf { it.length() } ?: 0

    /**
     * A `.part` file is deleted only once it is a minute old, since a younger one may still be
     * mid-write.
     */
    fun trim() {
        dir.listFiles()?.filter { it.isFile }?.let { files ->
            files.filter { it.name.endsWith(".part") && clock() - it.lastModified() > DateUtils.MINUTE_IN_MILLIS }
                .forEach { it.delete() }
            var total = files.filter { it.exists() }.sumOf { it.length() }
            // Once over the cap, evict oldest first down to 90% of it.
            if (total > maxBytes) {
                // With the 30 MiB default, eviction stops at or below 28,311,552 bytes. Young
                // `.part` files count toward the total but are never evicted.
                files.filter { it.exists() && !it.name.endsWith(".part") }
                    .sortedBy { it.lastModified() }
                    .forEach { file ->
                        if (total > maxBytes * 9 / 10) {
                            val size = file.length()
                            // Subtracted only when the delete succeeds.
                            if (file.delete()) total -= size
                        }
                    }
            }
        }
    }

    companion object {
        const val DEFAULT_MAX_BYTES = 30L * 1024 * 1024

        private const val TOUCH_EVERY_MS = DateUtils.HOUR_IN_MILLIS

        private fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
