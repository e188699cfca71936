package br.com.lanletia.fliper

/**
 * Picks a scene from a genre string by naive substring matching over
 * [Catalog.normalize] output: the earliest keyword match in the string wins,
 * ties break by rule order, a match-less string falls back to [CoverScene.ACTION].
 */
object CoverScenes {
    // Rule order is the tiebreak: minByOrNull keeps the first of equal minima,
    // so when two rules match at the same index the earlier rule wins.
    private val RULES = listOf(
        CoverScene.SHOOTER to listOf("shoot", "shmup", "tiro", "nave", "space", "espacial", "gun"),
        CoverScene.RACING to listOf("racing", "corrida", "driving", "kart", "race"),
        CoverScene.PUZZLE to listOf(
            "puzzle", "quebra", "logica", "tetris", "board", "tabuleiro",
            "card", "cartas", "quiz", "gambling", "pinball", "casual",
        ),
        CoverScene.RPG to listOf("rpg", "role", "aventura", "adventure", "dungeon"),
        CoverScene.FIGHTING to listOf("fighting", "luta", "beat", "briga", "wrestling", "boxing"),
        CoverScene.SPORTS to listOf(
            "sports", "esporte", "soccer", "futebol", "football", "golf",
            "tennis", "basket", "hockey", "baseball", "hunting", "fishing",
        ),
        CoverScene.STRATEGY to listOf("strategy", "estrategia", "simulation", "simulacao", "tatic"),
        CoverScene.PLATFORM to listOf("platform", "plataforma", "jump", "pulo"),
    )

    fun forGenre(genre: String): CoverScene {
        // Keywords are lowercase and unaccented, so they only match normalized text in that form.
        val g = Catalog.normalize(genre)
        if (g.isEmpty()) return CoverScene.ACTION
        // Each rule scores its earliest keyword index, and the lowest score wins. For "space
        // racing", SHOOTER scores 0 and RACING scores 6, so SHOOTER wins.
        return RULES
            .mapNotNull { (scene, keys) -> keys.mapNotNull { g.indexOf(it).takeIf { i -> i >= 0 } }.minOrNull()?.let { scene to it } }
            .minByOrNull { it.second }?.first ?: CoverScene.ACTION
    }

    /**
     * An empty catalog genre falls through to the cloud genre. If both are absent, the result is
     * ACTION.
     */
    fun forItem(item: LibraryItem): CoverScene =
        forGenre(item.catalog?.genre?.takeIf { it.isNotEmpty() } ?: item.cloud?.genre.orEmpty())
}
