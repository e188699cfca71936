package br.com.lanletia.fliper

import java.io.IOException
import java.io.InputStream
import java.net.URI

/** Origem dos bytes a partir de um offset. */
fun interface RangeSource {
    /** Abre um stream a partir de [offset] e devolve (stream, offset de onde ele começa; 0 quando a origem recomeça do início). */
    @Throws(IOException::class)
    fun open(uri: URI, offset: Long): Pair<InputStream, Long>
}
