/*
 * Immutable value holding a reservation id, its volume id and reserved byte count; equality
 * compares all three.
 */
package br.com.lanletia.fliper

data class StorageReservation(
    val id: String,
    val volumeId: String,
    val reservedBytes: Long,
)
