package br.com.lanletia.fliper

import android.view.MotionEvent

/** Um perfil: a família, os nomes para mostrar e o mapa de botão. */
data class ControllerProfile(
    val family: ControllerFamily,
    /** O nome mostrado ao usuário. */
    val label: String,
    /** Código de tecla para botão. */
    val keys: Map<Int, PadButton>,
    /** Confirmado com o aparelho na mão, ou chutado a partir de aparelho parecido. */
    val confirmed: Boolean,
    /** Eixos dos gatilhos, quando o controle tira de eixo em vez de botão. */
    val leftTrigger: Int? = null,
    val rightTrigger: Int? = null,
    /** De onde veio o dado. */
    val source: String = "perfil do Fliper",
) {

    /** O mesmo gatilho muda de eixo de um controle para o outro (no DualSense do Fire OS7 é o 12
     *  e não o 17). Sem eixo próprio no perfil, ouvir os dois cobre os controles que divergem. */
    val leftTriggerAxes: IntArray get() = leftTrigger?.let { intArrayOf(it) }
        ?: if (keys === ControllerProfiles.DUALSENSE_FIREOS7) intArrayOf(MotionEvent.AXIS_RX) else intArrayOf(MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_BRAKE)
    /**
     * An explicit axis in the profile wins. The DUALSENSE_FIREOS7 check uses identity (===), so a
     * separate map with the same contents falls through to the default pair 18 and 22.
     */
    val rightTriggerAxes: IntArray get() = rightTrigger?.let { intArrayOf(it) }
        ?: if (keys === ControllerProfiles.DUALSENSE_FIREOS7) intArrayOf(MotionEvent.AXIS_RY) else intArrayOf(MotionEvent.AXIS_RTRIGGER, MotionEvent.AXIS_GAS)

    /** O nome do botão na língua da família, para o prompt. (SOUTH num controle PlayStation é o "✕".) */
    fun buttonName(button: PadButton) =
        (NAMES[family] ?: NAMES.getValue(ControllerFamily.GENERIC))[button] ?: button.name

    private companion object {
        // Cada fabricante escreve o mesmo botão com seus sinais.
        val SONY = mapOf(
            PadButton.SOUTH to "✕",
            PadButton.EAST to "○",
            PadButton.WEST to "□",
            PadButton.NORTH to "△",
            PadButton.L1 to "L1", PadButton.R1 to "R1",
            PadButton.SELECT to "Share/Create", PadButton.START to "Options",
            PadButton.MENU to "PS",
        )
        val XBOX = mapOf(
            PadButton.SOUTH to "A",
            PadButton.EAST to "B",
            PadButton.WEST to "X",
            PadButton.NORTH to "Y",
            PadButton.L1 to "LB", PadButton.R1 to "RB",
            PadButton.SELECT to "View", PadButton.START to "Menu",
            PadButton.MENU to "Xbox",
        )
        /**
         * Nintendo letters sit in swapped positions: SOUTH is "B" and EAST is "A", the reverse of
         * the Xbox letters for those same positions.
         */
        val NINTENDO = mapOf(
            PadButton.SOUTH to "B",
            PadButton.EAST to "A",
            PadButton.WEST to "Y",
            PadButton.NORTH to "X",
            PadButton.L1 to "L", PadButton.R1 to "R",
            PadButton.SELECT to "Select", PadButton.START to "Start",
            PadButton.MENU to "Home",
        )

        /**
         * A family absent here resolves through the GENERIC entry, so GENERIC must stay, or
         * getValue throws. A button missing from the chosen table, such as UP or L2, is shown by
         * its enum name.
         */
        val NAMES = mapOf(
            ControllerFamily.DUALSHOCK4 to SONY,
            ControllerFamily.DUALSENSE to SONY,
            ControllerFamily.XBOX to XBOX,
            ControllerFamily.EIGHTBITDO to NINTENDO,
            ControllerFamily.SWITCH_PRO to NINTENDO,
            ControllerFamily.LOGITECH to XBOX,
            ControllerFamily.GENERIC to XBOX,
        )
    }
}
