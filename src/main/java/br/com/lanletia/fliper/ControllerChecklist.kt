package br.com.lanletia.fliper

import android.view.MotionEvent
import kotlin.math.abs

/**
 * Confirma que o controle está todo vivo, item a item. Cada botão entra marcado
 * quando pressionado; cada eixo precisa mostrar os dois lados (esquerda e direita
 * do analógico dão sinais opostos). Assim, botão morto ou eixo que só vai para um
 * lado ficam visíveis. Puro, testável sem Android.
 */
class ControllerChecklist {

    enum class Stick(val label: String) {
        LEFT_X("Analógico esquerdo ◀ ▶"),
        LEFT_Y("Analógico esquerdo ▲ ▼"),
        RIGHT_X("Analógico direito ◀ ▶"),
        RIGHT_Y("Analógico direito ▲ ▼"),
    }

    /** Tudo que precisa ser testado. */
    val buttons: List<PadButton> = listOf(
        PadButton.SOUTH, PadButton.EAST, PadButton.WEST, PadButton.NORTH,
        PadButton.UP, PadButton.DOWN, PadButton.LEFT, PadButton.RIGHT,
        PadButton.L1, PadButton.R1, PadButton.L2, PadButton.R2, PadButton.L3, PadButton.R3,
        PadButton.SELECT, PadButton.START,
    )

    private val seenButtons = mutableSetOf<PadButton>()
    // direção observada por eixo; positiva e negativa precisam estar lá para o eixo fechar
    private val sides = HashMap<Stick, MutableSet<Int>>()

    /**
     * Buttons outside the list, such as MENU, are ignored, so done can never exceed total.
     */
    fun press(b: PadButton) {
        if (b in buttons) seenButtons += b
    }

    /**
     * Reads fixed axis indices: 0 and 1 for the left stick, 11 and 14 for the right. An axis
     * missing from the map is skipped for that call.
     */
    fun axes(values: Map<Int, Float>) {
        fun side(stick: Stick, axis: Int) {
            val v = values[axis] ?: return
            // Only pushes of at least 0.7 count, so a stick resting near centre or drifting
            // slightly never marks a side. Only the sign is kept: -0.8 records -1.
            if (abs(v) >= 0.7f) sides.getOrPut(stick) { HashSet() }.add(if (v > 0) 1 else -1)
        }
        side(Stick.LEFT_X, MotionEvent.AXIS_X); side(Stick.LEFT_Y, MotionEvent.AXIS_Y)
        side(Stick.RIGHT_X, MotionEvent.AXIS_Z); side(Stick.RIGHT_Y, MotionEvent.AXIS_RZ)
    }

    fun ok(b: PadButton) = b in seenButtons
    /**
     * A stick closes only after both +1 and -1 have been seen.
     */
    fun ok(s: Stick) = sides[s]?.size == 2

    /**
     * 16 buttons plus 4 sticks gives 20.
     */
    val total: Int get() = buttons.size + Stick.entries.size
    val done: Int get() = seenButtons.size + Stick.entries.count { ok(it) }
    val complete: Boolean get() = done == total
}
