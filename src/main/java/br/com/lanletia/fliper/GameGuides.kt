/*
 * Keeps a fixed map of game guides keyed by title id and looks one up by id. Each guide is a title
 * plus multi-line text.
 */
package br.com.lanletia.fliper

/**
 * Guias curtos de jogos, buscados pelo id do título.
 */
object GameGuides {
    data class Guide(val title: String, val text: String)

    /**
     * There is just one entry, "snes-super-bomberman-3". trimIndent drops the blank first and last
     * lines of the raw string.
     */
    private val GUIDES = mapOf(
        "snes-super-bomberman-3" to Guide(
            "Super Bomberman 3 em português",
            """
Menu inicial
• NORMAL GAME: modo história, 1 ou 2 jogadores juntos.
• BATTLE GAME: batalha, até 5 jogadores (com mais de 2, cada um no seu controle).
• OPTION: ajustes do jogo.
• Para continuar outro dia, use "Salvar estado" na pausa do Fliper (vale mais que anotar senha).

Como jogar
• Solte bombas para abrir caminho pelos blocos e acertar os inimigos.
• Para passar de fase: derrote os inimigos e entre na saída que se abre.
• Cuidado com a sua própria explosão: ela também tira vida.

Itens que aparecem nos blocos
• Bomba: uma bomba a mais de cada vez.   • Fogo: explosão mais comprida.
• Patins: anda mais rápido.   • Chute e luva (quando aparecerem): chutar ou arremessar bombas.
• Ovo do Louie: vira um canguru para montar; cada cor tem um poder. Se você levar dano montado, perde só o Louie.

Textos em japonês
• A história entre os mundos e alguns avisos aparecem em japonês; nada disso é preciso para avançar.
            """.trimIndent()
        ),
    )

    /**
     * A null id and an id missing from the map both return null.
     */
    fun of(titleId: String?): Guide? = titleId?.let { GUIDES[it] }
}
