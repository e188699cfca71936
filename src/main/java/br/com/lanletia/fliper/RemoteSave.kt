package br.com.lanletia.fliper

/** A save file advertised by the user's cloud drive. */
data class RemoteSave(
    val game: String,
    val file: String,
    val size: Long,
    val sha256: String,
    val updated: String,
) {
    /**
     * Parsed again on every access; nothing is cached.
     */
    val key: SaveKey? get() = CloudSaveName.parse(game, file)
}
