package br.com.lanletia.fliper

/**
 * Server-safe flat name for one save file: the game plus
 * profile.core.version.kind, each part matching [a-zA-Z0-9_-]{1,80}.
 */
object CloudSaveName {
    private val PART = Regex("[a-zA-Z0-9_-]{1,80}")

    fun of(key: SaveKey): Pair<String, String> {
        // This order must match the indices parse reads back.
        val parts = listOf(key.profile, key.core, key.version, key.kind)
        return key.game to parts.joinToString(".")
    }

    /** Parses a remote (jogo, arquivo) pair; null when the name is not valid. */
    fun parse(game: String, file: String): SaveKey? {
        // Exactly four segments are required, so a dot inside any part makes the name invalid.
        val segs = file.split('.')
        if (!PART.matches(game) || segs.size != 4 || segs.any { !PART.matches(it) }) return null
        // Only "states" and "battery" kinds are accepted.
        if (segs[3] !in setOf("states", "battery")) return null
        return SaveKey(profile = segs[0], game = game, core = segs[1], version = segs[2], kind = segs[3])
    }

    fun label(game: String, file: String): String = "$game/$file"
}
