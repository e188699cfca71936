/*
 * IOException subtype that carries only a message, with no cause attached.
 */
package br.com.lanletia.fliper

import java.io.IOException

class StorageReservationException(message: String) : IOException(message)
