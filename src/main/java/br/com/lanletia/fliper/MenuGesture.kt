package br.com.lanletia.fliper

/**
 * Gesto que abre o menu: o botão MENU, Select e Start juntos, ou Start
 * segurado por [holdMs].
 *
 * Puro e sem relógio: o tempo entra como argumento.
 */
class MenuGesture(private val holdMs: Long = 800) {
    /**
     * -1 means Start is up. Otherwise this holds the time Start went down.
     */
    private var startSince = -1L
    private var fired = false

    /** Avança um quadro. Volta `true` só na borda em que o gesto se cumpre. */
    fun update(pressed: Set<PadButton>, now: Long): Boolean {
        val hit =
            PadButton.MENU in pressed ||
                (PadButton.SELECT in pressed && PadButton.START in pressed)
        startSince = if (PadButton.START in pressed) {
            if (startSince < 0) now else startSince
        } else {
            -1
        }
        // Example: with holdMs 800 and Start down at 1000, the hold counts from 1800 on.
        val held = startSince >= 0 && now - startSince >= holdMs
        return when {
            // fired clears only once neither the combo nor the hold is active, so keeping the
            // buttons down fires just once.
            !hit && !held -> { fired = false; false }
            fired -> false
            else -> { fired = true; true }
        }
    }

    /** O quanto falta para o Start segurado se cumprir; null se Start está solto ou o gesto já disparou. */
    fun remainingMs(now: Long): Long? =
        if (startSince < 0 || fired) null else (holdMs - (now - startSince)).coerceAtLeast(0)

    fun reset() {
        startSince = -1
        fired = false
    }
}
