/*
 * IOException that carries a user-facing message and an optional HTTP status.
 */
package br.com.lanletia.fliper

import java.io.IOException

class CloudException(
    message: String,
    cause: Throwable? = null,
    val status: Int? = null,
) : IOException(message, cause)
