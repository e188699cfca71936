package br.com.lanletia.fliper

/**
 * A identidade de uma save: o perfil, o jogo, o core, a versão do core e o tipo.
 */
data class SaveKey(
    val profile: String,
    val game: String,
    val core: String,
    val version: String,
    val kind: String,
)
