package br.com.lanletia.fliper

import android.view.MotionEvent
import kotlin.math.abs

/**
 * Une o estado do hardware em [PadButton]s: eventos de botão direto e deflexão de analógico/triggers se
 * fundem no mesmo conjunto.
 *
 * Em cada direção vale o eixo de maior deflexão, comparado com a deadzone; os overrides prevalecem sobre
 * o perfil.
 */
class InputMapper(
    private val profile: ControllerProfile,
    overrides: Map<Int, PadButton> = emptyMap(),
    private val deadzone: Float = 0.5f,
) {
    /**
     * An overridden button loses every profile key bound to it. Example: profile {96→A}, overrides
     * {99→A} gives only 99→A.
     */
    private val keys = profile.keys.filterValues { it !in overrides.values } + overrides
    private val held = mutableSetOf<PadButton>()
    /**
     * Kept apart from held so each axis frame can reset without releasing key-held buttons.
     */
    private val fromAxes = mutableSetOf<PadButton>()

    /** O que está abaixado: botões e deflexões, em qualquer ordem. */
    val pressed: Set<PadButton> get() = held + fromAxes

    /** Processa um evento de tecla; devolve o botão, se houver um mapeado. */
    fun onKey(keyCode: Int, down: Boolean): PadButton? {
        val button = keys[keyCode] ?: return null
        if (down) held += button else held -= button
        return button
    }

    /** Processa o quadro de eixos inteiro e substitui a deflexão analógica anterior. */
    fun onAxes(axes: Map<Int, Float>) {
        /** O eixo de maior deflexão, com sinal. */
        fun axis(axes: Map<Int, Float>, vararg codes: Int): Float =
            codes.map { axes[it] ?: 0f }.maxByOrNull { abs(it) } ?: 0f

        // Missing axes count as 0. The largest absolute value wins, ties going to the code listed
        // first (hat), so hat 0 with stick -0.7 gives -0.7.
        val x = axis(
            axes,
            MotionEvent.AXIS_HAT_X,
            MotionEvent.AXIS_X,
        )
        val y = axis(
            axes,
            MotionEvent.AXIS_HAT_Y,
            MotionEvent.AXIS_Y,
        )
        // Rebuilt from each frame, so a centred stick releases its direction.
        fromAxes.clear()
        if (x <= -deadzone) fromAxes += PadButton.LEFT
        if (x >= deadzone) fromAxes += PadButton.RIGHT
        if (y <= -deadzone) fromAxes += PadButton.UP
        if (y >= deadzone) fromAxes += PadButton.DOWN
        // Triggers count only positive deflection; the deadzone is inclusive, so 0.5 presses.
        if (axis(axes, *profile.leftTriggerAxes) >= deadzone) fromAxes += PadButton.L2
        if (axis(axes, *profile.rightTriggerAxes) >= deadzone) fromAxes += PadButton.R2
    }

    /** Zera o estado; chame ao perder o foco, para não prender tecla fantasma. */
    fun clear() {
        held.clear()
        fromAxes.clear()
    }
}
