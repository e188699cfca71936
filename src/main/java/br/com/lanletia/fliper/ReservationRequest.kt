package br.com.lanletia.fliper

/** A request to reserve space on a volume. */
data class ReservationRequest(
    val id: String,
    val volumeId: String,
    val totalBytes: Long,
    val partialBytes: Long = 0,
)
