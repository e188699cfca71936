package br.com.lanletia.fliper

/**
 * A parte pura da varredura automática de pendrive: decidir o que fazer com os
 * volumes removíveis e montar o texto mostrado ao jogador.
 */
object UsbAuto {

    /**
     * Example: uuid null and label "JOGOS" give the key "nome:JOGOS".
     */
    data class Volume(val uuid: String?, val label: String) {
        // Sem UUID, só o rótulo o identifica.
        val key: String get() = uuid ?: "nome:$label"
    }

    /** O que o app deve fazer. Só valores, sem I/O. */
    data class Decision(
        val index: Boolean = false,        // volume autorizado acabou de aparecer: indexar
        val disconnected: Boolean = false, // volume autorizado saiu
        val offer: Volume? = null,         // volume ainda não oferecido ao jogador
    ) {
        val nothing get() = !index && !disconnected && offer == null
    }

    fun decide(
        authorizedUuid: String?,
        hasTree: Boolean,
        wasPresent: Boolean?,
        isPresent: Boolean,
        mounted: List<Volume>,
        offered: Set<String>,
    ): Decision {
        // `wasPresent` em branco (null) não conta como "havia acesso".
        val present = hasTree && isPresent
        // Indexes only on the transition to present; null (no earlier reading) counts as absent,
        // so the first check indexes.
        val index = present && wasPresent != true
        // Disconnection needs a known earlier presence; null never reports it.
        val disconnected = hasTree && !isPresent && wasPresent == true
        // No offer while the authorized volume is present; otherwise the first volume not yet
        // offered whose UUID differs from the authorized one, ignoring case.
        val offer = if (present) null
            else mounted.firstOrNull {
                it.key !in offered &&
                    !(authorizedUuid != null && it.uuid != null && it.uuid.equals(authorizedUuid, true))
            }
        return Decision(index, disconnected, offer)
    }

    /** Volume de um docId de árvore; null sem volume ou para o armazenamento interno (primary/home). */
    fun volumeOfTreeDocId(docId: String?): String? =
        docId?.substringBefore(':', "")?.trim().orEmpty()
            .takeIf { it.isNotEmpty() && !it.equals("primary", true) && !it.equals("home", true) }

    /** Resumo da indexação do pendrive mostrado ao jogador. */
    fun summary(added: Int, total: Int): String {
        val found = if (total == 1) "1 jogo" else "$total jogos"
        // total == 0 is checked first, so added is ignored when the drive has no games.
        return when {
            total == 0 -> "Pendrive pronto, mas nenhum jogo foi encontrado nele"
            added == 0 -> "Pendrive pronto · nenhum jogo novo ($found no pendrive)"
            added == 1 -> "Pendrive pronto · 1 jogo novo encontrado"
            else -> "Pendrive pronto · $added jogos novos encontrados"
        }
    }
}
