package br.com.lanletia.fliper

import android.view.KeyEvent

/** Maps pad buttons to Android key codes. */
object RetroKeys {
    /**
     * Each button maps to a fixed code; a button missing from this map gets null from keyFor.
     */
    private val keys: Map<PadButton, Int> = mapOf(
        PadButton.SOUTH to KeyEvent.KEYCODE_BUTTON_B, PadButton.EAST to KeyEvent.KEYCODE_BUTTON_A,
        PadButton.WEST to KeyEvent.KEYCODE_BUTTON_Y, PadButton.NORTH to KeyEvent.KEYCODE_BUTTON_X,
        PadButton.L1 to KeyEvent.KEYCODE_BUTTON_L1, PadButton.R1 to KeyEvent.KEYCODE_BUTTON_R1,
        PadButton.L2 to KeyEvent.KEYCODE_BUTTON_L2, PadButton.R2 to KeyEvent.KEYCODE_BUTTON_R2,
        PadButton.L3 to KeyEvent.KEYCODE_BUTTON_THUMBL, PadButton.R3 to KeyEvent.KEYCODE_BUTTON_THUMBR,
        PadButton.SELECT to KeyEvent.KEYCODE_BUTTON_SELECT, PadButton.START to KeyEvent.KEYCODE_BUTTON_START,
        PadButton.UP to KeyEvent.KEYCODE_DPAD_UP, PadButton.DOWN to KeyEvent.KEYCODE_DPAD_DOWN,
        PadButton.LEFT to KeyEvent.KEYCODE_DPAD_LEFT, PadButton.RIGHT to KeyEvent.KEYCODE_DPAD_RIGHT,
    )

    fun keyFor(button: PadButton): Int? = keys[button]

    /** Changed bindings between two button sets as (released, pressed) code
     *  lists — enough to emit the precise up/down edges for one input state. */
    fun diff(before: Set<PadButton>, after: Set<PadButton>): Pair<List<Int>, List<Int>> {
        // Buttons with no code are dropped, so each list can be shorter than the set difference.
        val released = (before - after).mapNotNull { keyFor(it) }
        val pressed = (after - before).mapNotNull { keyFor(it) }
        return released to pressed
    }
}
