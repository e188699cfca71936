package br.com.lanletia.fliper

/**
 * O assistente que ensina o Fliper a ler um controle desconhecido: o usuário aperta, um por
 * vez, cada botão pedido, e o assistente grava qual tecla o sistema mandou para ele.
 *
 * A classe não lê o controle: só recebe os códigos de tecla. A UI por cima mostra o pedido
 * e repassa a tecla que o aparelho informou.
 */
class CalibrationWizard(
    private val profile: ControllerProfile,
    private val steps: List<PadButton> = SNES_STEPS,
) {
    private var index = 0
    private val recorded = LinkedHashMap<Int, PadButton>()

    /** O botão pedido agora. Null quando acabou. */
    val current: PadButton? get() = steps.getOrNull(index)

    /** A instrução na tela. null quando o assistente terminou. */
    val prompt: String? get() = current?.let { "Aperte ${profile.buttonName(it)}" }

    val done: Boolean get() = index >= steps.size

    /** As teclas gravadas até agora, cada uma com o botão que ela representa. */
    val result: Map<Int, PadButton>
        get() = recorded.toMap()

    /** Quantos de quantos, para a tela mostrar "3 de 8". */
    val step: Int get() = (index + 1).coerceAtMost(steps.size)

    val total: Int get() = steps.size

    enum class Outcome {
        /** Gravou. Próximo! */
        RECORDED,

        /** Essa tecla já ficou com outro botão; nada foi gravado. */
        DUPLICATE,

        /** Acabaram aqui. */
        FINISHED,
    }

    /** O sistema mandou a tecla [keyCode]. */
    fun record(keyCode: Int): Outcome {
        val target = current ?: return Outcome.FINISHED
        if (keyCode in recorded) return Outcome.DUPLICATE
        recorded[keyCode] = target
        index++
        return if (done) Outcome.FINISHED else Outcome.RECORDED
    }

    /** O controle não tem esse botão. Segue para o próximo. */
    fun skip() {
        if (!done) index++
    }

    companion object {
        /** A ordem em que os botões são pedidos: os quatro do lado direito primeiro. */
        val SNES_STEPS: List<PadButton> = listOf(
            PadButton.SOUTH, PadButton.EAST, PadButton.WEST, PadButton.NORTH,
            PadButton.L1, PadButton.R1, PadButton.SELECT, PadButton.START,
        )

        /** Aponta o botão no controle pela posição. */
        fun where(button: PadButton): String = when (button) {
            PadButton.SOUTH -> "o de baixo, entre os quatro botões do lado direito"
            PadButton.EAST -> "o da direita, entre os quatro botões do lado direito"
            PadButton.WEST -> "o da esquerda, entre os quatro botões do lado direito"
            PadButton.NORTH -> "o de cima, entre os quatro botões do lado direito"
            PadButton.L1 -> "o botão de ombro da esquerda, o de cima, onde fica o dedo indicador"
            PadButton.R1 -> "o botão de ombro da direita, o de cima, onde fica o dedo indicador"
            PadButton.SELECT -> "o botão pequeno do meio, do lado esquerdo"
            PadButton.START -> "o botão pequeno do meio, do lado direito"
            else -> "no controle"
        }

        fun encode(map: Map<Int, PadButton>): String =
            map.entries.joinToString(";") { "${it.key}=${it.value.name}" }

        fun decode(text: String?): Map<Int, PadButton> =
            (text.orEmpty()).split(*charArrayOf()).mapNotNull { entry ->
                val parts = entry.split(*charArrayOf())
                val key = parts.getOrNull(0)?.toIntOrNull()
                val button = parts.getOrNull(1)?.let { name -> PadButton.values().find { it.name == name } }
                // Entradas malformadas são ignoradas.
                if (parts.size != 2 || key == null || button == null) null else key to button
            }.toMap()
    }
}
