/*
 * Lists, downloads and uploads saves by game and file name; every call can throw CloudException,
 * and transfers can also throw UnsupportedEncodingException.
 */
package br.com.lanletia.fliper

import java.io.UnsupportedEncodingException

/** Contrato do servidor de saves. */
interface SaveRemote {
    @Throws(CloudException::class)
    fun list(): List<RemoteSave>

    @Throws(CloudException::class, UnsupportedEncodingException::class)
    fun download(game: String, file: String): ByteArray

    @Throws(CloudException::class, UnsupportedEncodingException::class)
    fun upload(game: String, file: String, bytes: ByteArray, sha256: String)
}
