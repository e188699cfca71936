/*
 * Turns an original ROM and an IPS or BPS patch into a new byte array, with apply choosing the
 * decoder from the patch's leading bytes. Each decoder walks the patch with a local cursor p and
 * nested readers that advance it. Malformed or out-of-range input throws PatchException, and the
 * result is capped at MAX_ROM. The source array is never written: IPS works on a copy and BPS
 * fills a fresh array.
 */
package br.com.lanletia.fliper

import java.util.zip.CRC32

/**
 * Aplicador de patches IPS e BPS.
 *  - BPS: confere o CRC32 do original, do patch e do resultado.
 *  - IPS: o formato não tem checagem de integridade.
 */
object RomPatcher {

    class PatchException(msg: String) : Exception(msg)

    /** Tamanho máximo do resultado de um patch (64 MiB). */
    const val MAX_ROM = 64 shl 20

    @Throws(PatchException::class)
    fun apply(source: ByteArray, patch: ByteArray): ByteArray {
        val head = String(patch, 0, minOf(5, patch.size), Charsets.US_ASCII)
        // The size minimums are the smallest well-formed patches: a 5-byte IPS header plus the
        // 3-byte EOF, or the 4-byte BPS magic plus the 12-byte CRC trailer. The size test runs
        // first, so substring never sees a head shorter than four characters.
        return when {
            patch.size >= 8 && head == "PATCH" -> ips(source, patch)
            patch.size >= 16 && head.substring(0, 4) == "BPS1" -> bps(source, patch)
            else -> throw PatchException("Formato de patch desconhecido (aceitos: IPS e BPS)")
        }
    }

    /**
     * Applies IPS records in order onto a copy of source, so later records overwrite earlier ones,
     * and copyOf zero-fills any gap left when the array grows.
     */
    @Throws(PatchException::class)
    fun ips(source: ByteArray, patch: ByteArray): ByteArray {
        var out = source.copyOf()
        var p = 5
        // Reads n bytes as a big-endian number and advances p; for example 01 02 03 gives
        // 0x010203.
        fun u(n: Int): Int {
            if (p + n > patch.size) throw PatchException("IPS truncado")
            var v = 0
            repeat(n) { v = (v shl 8) or (patch[p++].toInt() and 0xFF) }
            return v
        }
        fun ensure(size: Int) {
            if (size > out.size) {
                if (size > MAX_ROM) throw PatchException("Resultado grande demais")
                out = out.copyOf(size)
            }
        }
        while (true) {
            if (p + 3 > patch.size) throw PatchException("IPS truncado")
            // The three bytes EOF end the record list; anything else starts a record with a 3-byte
            // offset and a 2-byte length.
            if (patch[p] == 'E'.code.toByte() && patch[p + 1] == 'O'.code.toByte() &&
                patch[p + 2] == 'F'.code.toByte()
            ) {
                p += 3
                break
            }
            val dst = u(3)
            val len = u(2)
            // A zero length marks a run made of a 2-byte count and one fill byte, so 00 10 FF
            // paints 16 bytes of 0xFF starting at dst.
            if (len == 0) { // RLE
                val run = u(2)
                val fill = u(1).toByte()
                ensure(dst + run)
                java.util.Arrays.fill(out, dst, dst + run, fill)
            } else {
                if (p + len > patch.size) throw PatchException("IPS truncado")
                ensure(dst + len)
                System.arraycopy(patch, p, out, dst, len)
                p += len
            }
        }
        // Truncate opcional
        if (p + 3 == patch.size) {
            // The trailing 3-byte size can only shrink the output; a value at or above the current
            // size is ignored.
            val trunc = u(3)
            if (trunc < out.size) out = out.copyOf(trunc)
        } else if (p != patch.size) {
            throw PatchException("Dados depois do fim do IPS")
        }
        return out
    }

    /**
     * The last 12 bytes hold little-endian CRC32s of the source, the result and the patch body, in
     * that order, and tail marks where the commands stop.
     */
    @Throws(PatchException::class)
    fun bps(source: ByteArray, patch: ByteArray): ByteArray {
        val tail = patch.size - 12
        if (crc(patch, 0, patch.size - 4) != crc32At(patch, patch.size - 4)) {
            throw PatchException("Patch BPS corrompido (CRC do patch)")
        }
        if ((crc(source, 0, source.size)) != crc32At(patch, tail)) {
            throw PatchException(
                "Este patch é para outra versão do jogo (CRC do original não confere)",
            )
        }
        var p = 4
        // Each byte adds its low 7 bits times shift, and a set high bit ends the number; every
        // continuation byte also adds shift, so each value has one encoding. Example: 00 80 gives
        // 0 + 128 + 0 = 128.
        fun num(): Long { // varint BPS
            var data = 0L
            var shift = 1L
            while (true) {
                if (p >= tail) throw PatchException("BPS truncado")
                val x = patch[p++].toLong()
                data += (x and 0x7F) * shift
                if (x and 0x80 != 0L) break
                shift = shift shl 7
                data += shift
            }
            return data
        }
        val srcSize = num()
        val dstSize = num()
        val metaSize = num()
        if (srcSize != source.size.toLong()) {
            throw PatchException("Tamanho do original não confere")
        }
        if (dstSize > MAX_ROM) throw PatchException("Resultado grande demais")
        p += metaSize.toInt() // metadados ignorados
        val out = ByteArray(dstSize.toInt())
        var outOffset = 0
        var srcRel = 0
        var dstRel = 0
        while (p < tail) {
            val data = num()
            // The low two bits pick the action and the rest store length minus one, so data 9
            // means mode 1 with length 3.
            val mode = (data and 3).toInt()
            val length = ((data shr 2) + 1).toInt()
            if (outOffset + length > out.size) throw PatchException("BPS escreve além do resultado")
            when (mode) {
                // Mode 0 copies source bytes from the same offset the output has reached.
                0 -> { if (outOffset + length > source.size)
                        throw PatchException("BPS lê além do original")
                    System.arraycopy(source, outOffset, out, outOffset, length) }
                1 -> { if (p + length > tail) throw PatchException("BPS truncado")
                    System.arraycopy(patch, p, out, outOffset, length); p += length }
                2 -> {
                    val d = num()
                    // Relative offsets keep their sign in bit 0 and their magnitude above it: d 5
                    // moves the cursor back 2 and d 4 moves it forward 2. srcRel persists across
                    // commands and ends just past each copied block.
                    srcRel += (if (d and 1L == 1L) -1 else 1) * (d shr 1).toInt()
                    if (srcRel < 0 || srcRel + length > source.size) throw PatchException("BPS lê além do original")
                    System.arraycopy(source, srcRel, out, outOffset, length)
                    srcRel += length
                }
                else -> {
                    val d = num()
                    dstRel += (if (d and 1L == 1L) -1 else 1) * (d shr 1).toInt()
                    // With dstRel below outOffset, every read hits a byte already written. Both
                    // advance together, so this holds for the whole block and a short pattern can
                    // repeat.
                    if (dstRel < 0 || dstRel >= outOffset) throw PatchException("BPS copia de posição inválida")
                    // cópia byte a byte: a origem pode se sobrepor ao destino
                    for (i in 0 until length) {
                        out[outOffset] = out[dstRel]; outOffset++; dstRel++
                    }
                    // Skips the shared advance below, because this loop already moved outOffset.
                    continue
                }
            }
            outOffset += length
        }
        // Every byte of the declared size must be written before the result CRC is compared.
        if (outOffset != out.size) throw PatchException("BPS incompleto")
        if (crc(out, 0, out.size) != crc32At(patch, patch.size - 8)) {
            throw PatchException("Resultado do patch não confere (CRC)")
        }
        return out
    }

    /**
     * Reads four bytes little-endian into a non-negative Long comparable with CRC32.value.
     */
    private fun crc32At(b: ByteArray, i: Int): Long =
        (b[i].toLong() and 0xFF) or (b[i + 1].toLong() and 0xFF shl 8) or
            (b[i + 2].toLong() and 0xFF shl 16) or (b[i + 3].toLong() and 0xFF shl 24)

    /**
     * Computes CRC32 over the half-open range from until to.
     */
    private fun crc(b: ByteArray, from: Int, to: Int): Long =
        CRC32().apply { update(b, from, to - from) }.value
}
