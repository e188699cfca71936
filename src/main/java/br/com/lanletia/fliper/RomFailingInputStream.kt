/*
 * Serves rom bytes from offset start and throws IOException at failAt. The end check runs first,
 * so a failAt at or past rom.size never throws.
 */
package br.com.lanletia.fliper

import java.io.IOException
import java.io.InputStream

private class FailingInputStream(start: Long, private val rom: ByteArray, private val failAt: Int) :
    InputStream() {
    private var position = start.toInt()

    override fun read(): Int {
        if (position >= rom.size) return -1
        if (position >= failAt) throw IOException("queda simulada")
        return rom[position++].toInt() and 0xFF
    }
}
