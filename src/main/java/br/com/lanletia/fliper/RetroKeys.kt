package br.com.lanletia.fliper

/** Maps pad buttons to Android key codes. */
object RetroKeys {
    /**
     * Each button maps to a fixed code; a button missing from this map gets null from keyFor.
     */
    private val keys: Map<PadButton, Int> = mapOf(
        PadButton.SOUTH to 97, PadButton.EAST to 96, PadButton.WEST to 100,
        PadButton.NORTH to 99, PadButton.L1 to 102, PadButton.R1 to 103,
        PadButton.L2 to 104, PadButton.R2 to 105,
        PadButton.L3 to 106, PadButton.R3 to 107,
        PadButton.SELECT to 109, PadButton.START to 108,
        PadButton.UP to 19, PadButton.DOWN to 20,
        PadButton.LEFT to 21, PadButton.RIGHT to 22,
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
