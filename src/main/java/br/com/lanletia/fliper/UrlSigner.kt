package br.com.lanletia.fliper

import java.net.URI
import java.net.URISyntaxException

/** Gera uma URL assinada para um objeto. */
fun interface UrlSigner {
    /**
     * Declares both exceptions for Java callers; Kotlin callers aren't forced to catch them.
     */
    @Throws(CloudException::class, URISyntaxException::class)
    fun sign(objectKey: String): URI
}
