package br.com.lanletia.fliper

/** Uma transferência na fila de transferências. */
data class QueuedTransfer(
    val sha256: String,
    val source: String,
    val totalBytes: Long,
    val state: TransferState = TransferState.queued,
    val completedBytes: Long = 0,
    val failureMessage: String? = null,
    /** Falha que pode ser retentada. */
    val recoverable: Boolean = false,
)
