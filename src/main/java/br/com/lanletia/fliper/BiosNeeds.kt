package br.com.lanletia.fliper

/**
 * Qual BIOS um jogo do FBNeo vai pedir.
 *
 * O catálogo da cloud (`needs_bios`) manda; só quando ele não diz nada a resposta é
 * deduzida pelo romset e pela placa.
 */
object BiosNeeds {

    const val NEOGEO = ""

    /** A BIOS que o jogo [romset] precisa, ou null se não precisa nenhuma. */
    fun required(system: String, cloud: CloudGame?, romset: String?, board: String?): String? {
        if (system != CoreRegistry.FBNEO.system) return null
        cloud?.needsBios?.let { return it }
        val set = romset?.lowercase() ?: return null
        if (set != "" && board != null && board.startsWith("") && board != "") return ""
        return null
    }
}
