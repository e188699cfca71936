/*
 * Decides a game's availability, computes SHA-256 as 64 lowercase hex characters from bytes or a
 * file, and validates identifiers; the extension forms call the plain functions.
 */
package br.com.lanletia.fliper

import java.io.File
import java.security.MessageDigest

fun availability(
    game: Game,
    installedHash: String?,
    compatible: Boolean,
): Availability =
    when {
        // Incompatibility wins even when the installed hash matches.
        !compatible -> Availability.INCOMPATIBLE
        // Only a 64-character lowercase hex hash equal to the installed one counts; a null
        // installed hash never matches.
        game.sha256 != null &&
            game.sha256.matches(Regex("[a-f0-9]{64}")) &&
            game.sha256 == installedHash -> Availability.AVAILABLE
        else -> Availability.CATALOG_ONLY
    }

fun sha256(bytes: ByteArray): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
    return digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
}

fun sha256(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    // Reads in 64 KiB chunks, so the file is never held whole in memory.
    val buffer = ByteArray(64 * 1024)
    file.inputStream().use { input ->
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
    }
    return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
}

fun safeComponent(value: String): String {
    // Throws IllegalArgumentException on empty input, input over 80 characters, or anything beyond
    // letters, digits, underscore and hyphen.
    require(value.matches(Regex("[a-zA-Z0-9_-]{1,80}"))) { "Identificador inválido" }
    return value
}

@JvmName("sha256OfBytes")
fun ByteArray.sha256(): String = sha256(this)

@JvmName("sha256OfFile")
fun File.sha256(): String = sha256(this)

@JvmName("safeComponentOf")
fun String.safeComponent(): String = safeComponent(this)
