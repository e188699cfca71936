package br.com.lanletia.fliper

/**
 * Dados por jogador: favoritos e o registro da última jogatina.
 */
data class PlayerData(
    val favorites: Set<String> = emptySet(),
    val lastPlayed: Map<String, Long> = emptyMap(),
)
