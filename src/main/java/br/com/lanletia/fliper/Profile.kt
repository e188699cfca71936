package br.com.lanletia.fliper

/**
 * Um perfil de jogador local.
 *
 * Identidade é id + nome + [color]; a cor é um índice de paleta. [initial] é a
 * letra do "avatar".
 */
data class Profile(val id: String, val name: String, val color: Int) {
    /** Primeira letra do nome, em maiúscula; "?" se o nome estiver vazio. */
    val initial: String get() = name.trim().firstOrNull()?.uppercase() ?: "?"

    /**
     * Stored colors are reduced modulo COLORS when read, so they stay in 0..5.
     */
    companion object {
        /** Tamanho da paleta — ciclo de cores. */
        const val COLORS = 6

        /** Perfil principal: sempre existe e não pode ser removido. */
        const val MAIN = "jogador1"

        // ID entra no nome do arquivo de estatísticas: minúsculas/dígitos, sem barra.
        private val ID = Regex("[a-z0-9_-]{1,40}")

        /**
         * The whole string must match: uppercase, spaces, a slash or 41 characters are rejected.
         */
        fun validId(id: String) = id.matches(ID)

        /**
         * Nome para exibir: uma linha, sem tab/CR/LF (são delimitadores do arquivo de perfis),
         * no máximo 20 caracteres, cada palavra com inicial maiúscula.
         */
        fun cleanName(name: String): String = name
            .replace(Regex("[\\t\\n\\r]"), " ")
            .trim()
            .take(20)
            .split(" ")
            .joinToString(" ") { w -> w.replaceFirstChar { ch -> ch.uppercase() } }
    }
}
