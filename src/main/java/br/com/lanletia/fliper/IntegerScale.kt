package br.com.lanletia.fliper

/** Escala inteira da imagem na vertical, por sistema.
 *
 * Devolve um viewport 0..1 (x0, y0, x1, y1), centrado na vertical; tela inteira quando a
 * regra não se aplica.
 */
object IntegerScale {
    /** Linhas visíveis por sistema: NES/SNES/Mega Drive 224; Master System 192. */
    val LINES = mapOf("nes" to 224, "snes" to 224, "md" to 224, "sms" to 192)

    /** Maior fator inteiro que cabe na altura; `null` = sem regra ou sem espaço, tela inteira. */
    fun factor(system: String, surfaceHeight: Int): Int? {
        // Integer division: 1080 / 224 = 4. Below 224 lines this gives 0, so null.
        val factor = surfaceHeight / (LINES[system] ?: return null)
        return factor.takeIf { it >= 1 }
    }

    /** Viewport com a altura do fator inteiro, centrado na vertical. */
    fun viewport(system: String, surfaceHeight: Int): FloatArray {
        // A copy keeps callers that write into the result from changing FULL.
        val factor = factor(system, surfaceHeight) ?: return FULL.copyOf()
        // At 1080 px: 4 * 224 = 896, h ≈ 0.830, y ≈ 0.085.
        val h = (factor * LINES.getValue(system)).toFloat() / surfaceHeight
        val y = (1f - h) / 2f
        return floatArrayOf(0f, y, 1f, y + h)
    }

    // Tela inteira; devolvida sempre em cópia.
    private val FULL = floatArrayOf(0f, 0f, 1f, 1f)
}
