package br.com.lanletia.fliper

import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.zip.CRC32

/** ROM identification hashes: SHA-256 over the raw file, and SHA-1 and CRC32
 *  over the ROM body, with any copier header left out and SMD dumps
 *  de-interleaved. */
object RomHasher {
    const val COPIER_HEADER = 512
    const val SMD_BLOCK = 16384

    fun hasCopierHeader(extension: String, size: Long): Boolean =
        extension.lowercase() in setOf("sfc", "smc", "swc", "fig") && size % 1024L == COPIER_HEADER.toLong()

    // A Super Magic Drive dump: a 512-byte header, whole 16 KiB blocks, and
    // 0xAA 0xBB at bytes 8..9.
    fun isSmd(extension: String, data: ByteArray): Boolean =
        extension.lowercase() == "smd" && data.size > COPIER_HEADER &&
            (data.size - COPIER_HEADER) % SMD_BLOCK == 0 &&
            data[8] == 0xAA.toByte() && data[9] == 0xBB.toByte()

    /** Drops the 512-byte header and rebuilds each 16 KiB block: even output
     *  bytes come from the block's second half, odd ones from its first half. */
    fun deinterleaveSmd(data: ByteArray): ByteArray {
        val n = data.size - COPIER_HEADER
        val out = ByteArray(n)
        val blocks = n / SMD_BLOCK
        for (block in 0 until blocks) {
            val o = block * SMD_BLOCK
            // e skips the 512-byte header; o is the same block's position in the output.
            val e = o + COPIER_HEADER
            for (m in 0 until 8192) {
                // For example, with m = 0: out[o] = data[e + 8192] and out[o + 1] = data[e].
                out[o + (m shl 1)] = data[e + 8192 + m]
                out[(o + (m shl 1)) + 1] = data[e + m]
            }
        }
        return out
    }

    /** Hashes [input] in a single pass. A copier header (detected from [size])
     *  is left out of SHA-1/CRC32 as bytes arrive, while SHA-256 always covers
     *  the raw bytes. SMD files are read whole, up to [limit], so they can be
     *  de-interleaved. */
    fun hash(input: InputStream, extension: String, size: Long,
             limit: Long = 64L * 1024 * 1024,
             cancelled: () -> Boolean = { false }): RomHashes {
        val ext = extension.lowercase()
        if (ext == "smd") {
            // The declared size is checked before reading everything into memory.
            check(size <= limit) { "Arquivo maior que o limite de leitura" }
            val raw = input.readBytes()
            // The check is repeated on the bytes actually read, since the stream may differ from
            // size.
            check(raw.size.toLong() <= limit) { "Arquivo maior que o limite de leitura" }
            // An .smd file without the SMD layout is hashed raw for all three hashes.
            val body = if (isSmd(extension, raw)) deinterleaveSmd(raw) else raw
            val crc = CRC32(); crc.update(body)
            return RomHashes(
                hex(MessageDigest.getInstance("SHA-256").digest(raw)),
                hex(MessageDigest.getInstance("SHA-1").digest(body)),
                "%08X".format(crc.value), body.size.toLong())
        }
        val skip = if (hasCopierHeader(extension, size)) COPIER_HEADER else 0
        val sha256 = MessageDigest.getInstance("SHA-256")
        val sha1 = MessageDigest.getInstance("SHA-1")
        val crc = CRC32()
        var body = 0L
        var total = 0L
        val buffer = ByteArray(32 * 1024)
        while (true) {
            if (cancelled()) throw IOException("Leitura cancelada")
            val read = input.read(buffer)
            if (read < 0) break
            total += read
            check(total <= limit) { "Arquivo maior que o limite de leitura" }
            sha256.update(buffer, 0, read)
            // This is the number of header bytes still inside this chunk. With a 512-byte header
            // and two 300-byte reads, the first chunk is fully skipped; the second skips 212 and
            // hashes 88 from offset 212.
            val skipping = (skip - (total - read)).coerceIn(0L, read.toLong()).toInt()
            if (skipping < read) {
                val len = read - skipping
                sha1.update(buffer, skipping, len)
                crc.update(buffer, skipping, len)
                body += len
            }
        }
        return RomHashes(hex(sha256.digest()), hex(sha1.digest()), "%08X".format(crc.value), body)
    }

    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it.toInt() and 0xFF) }
}
