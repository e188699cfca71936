/*
 * Builds fake ROM bytes from a system's first letter and lays them out as an interleaved Super
 * Magic Drive dump.
 */
package br.com.lanletia.fliper

/** The test ROMs that assets/catalog/catalogo.tsv and gratuitos.json describe, made byte for byte. */
object TestRoms {
    fun rom(system: String, size: Int) = ByteArray(size) { (it * 31 + system[0].code).toByte() }

    /** [body] as a Super Magic Drive dump: a 512-byte header, then each 16 KiB block split into odd and even bytes. */
    fun smd(body: ByteArray): ByteArray {
        val out = ByteArray(512 + body.size)
        out[8] = 0xAA.toByte(); out[9] = 0xBB.toByte()
        // body.size must be a multiple of 16384; otherwise the last block reads past the end of
        // body and throws.
        for (block in body.indices step 16384) for (m in 0 until 8192) {
            out[512 + block + m] = body[block + 2 * m + 1]
            out[512 + block + 8192 + m] = body[block + 2 * m]
        }
        return out
    }
}
