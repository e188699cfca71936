package br.com.lanletia.fliper

/**
 * Remapeamento de botões por jogo/console: cada botão apertado vira o botão que o jogo recebe.
 * Botões sem entrada no mapa passam como estão.
 */
data class ButtonRemap(val map: Map<PadButton, PadButton> = emptyMap()) {

    /** O que o jogo vai receber ao segurar [pressed]. */
    fun apply(pressed: Set<PadButton>): Set<PadButton> =
        if (map.isEmpty()) pressed else pressed.mapTo(HashSet()) { map[it] ?: it }

    /** Para qual botão do jogo [button] está virado. */
    fun target(button: PadButton): PadButton = map[button] ?: button

    /**
     * A troca RECÍPROCA: o botão físico passa a mandar [game], e o botão que já mandava
     * [game] fica com o que o físico mandava antes.
     */
    fun assign(physical: PadButton, game: PadButton): ButtonRemap {
        val next = map.toMutableMap()
        val old = target(physical)
        // Quem já apontava para o botão escolhido abre mão dele, e fica com o nosso.
        val other = PadButton.values().firstOrNull { it != physical && target(it) == game }
        next[physical] = game
        if (other != null) next[other] = old
        // A identidade não é remapa: não guardamos o que não muda nada.
        return ButtonRemap(next.filter { (k, v) -> k != v })
    }

    fun encode(): String = map.entries.sortedBy { it.key.ordinal }
        .joinToString(",") { "${it.key.name}=${it.value.name}" }

    companion object {
        fun decode(text: String?): ButtonRemap {
            val pairs = (text.orEmpty()).split(',').mapNotNull { entry ->
                val parts = entry.split(*charArrayOf())
                if (parts.size != 2) return@mapNotNull null
                val from = runCatching { PadButton.valueOf(parts[0].trim()) }.getOrNull()
                val to = runCatching { PadButton.valueOf(parts[1].trim()) }.getOrNull()
                // MENU não entra no remapeamento, nem como origem nem como destino.
                if (from == null || to == null || from == PadButton.MENU || to == PadButton.MENU) null
                else from to to
            }
            return ButtonRemap(pairs.toMap())
        }
    }
}
