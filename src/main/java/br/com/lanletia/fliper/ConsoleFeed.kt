package br.com.lanletia.fliper

/**
 * Tudo que a vitrine de UM console precisa, de uma vez só:
 *  - [info]: o catálogo do console;
 *  - [catalogued] e [installed]: as contagens de jogos catalogados e instalados;
 *  - [free]: a contagem de jogos livres;
 *  - [lastPlayed]: o último jogo jogado, se houver;
 *  - [feed]: o feed completo.
 */
data class ConsoleFeed(
    val info: ConsoleInfo,
    val catalogued: Int,
    val installed: Int,
    val free: Int,
    val lastPlayed: LibraryItem?,
    val feed: HomeFeed,
)
