package br.com.lanletia.fliper

/** Everything the cloud sync needs to move one game between device and server. */
data class CloudTransferJob(
    val game: CloudGame,
    val storage: GameStorage,
    val signer: UrlSigner,
    val source: RangeSource,
    /** Empty means no destination is set. */
    val destination: String = "",
)
