package br.com.lanletia.fliper

import android.content.Context
import android.content.SharedPreferences
import android.graphics.RectF
import com.swordfish.libretrodroid.GLRetroView
import com.swordfish.libretrodroid.ShaderConfig

/**
 * Aparência da imagem do jogo: o filtro (shader) e o tamanho pixel-a-pixel,
 * guardados nas preferências.
 *
 * Shader e viewport só são entregues ao aparelho quando o valor muda.
 */
class GameVideo(context: Context, private val system: String) {

    private val prefs = context.getSharedPreferences("imagem", Context.MODE_PRIVATE)

    /**
     * Both values are read once when the object is built; later changes made elsewhere in these
     * preferences are not picked up.
     */
    var filter: VideoFilter = VideoFilter.fromId(prefs.getString(KEY_FILTER, null))
        private set
    var integer: Boolean = prefs.getBoolean(KEY_INTEGER, false)
        private set

    val shader: ShaderConfig
        get() = when (filter) {
            VideoFilter.ORIGINAL -> ShaderConfig.Sharp
            VideoFilter.HD -> ShaderConfig.CUT()
            VideoFilter.CRT -> ShaderConfig.CRT
            VideoFilter.LCD -> ShaderConfig.LCD
        }

    /** Pixel-a-pixel só existe para sistemas com linhas conhecidas em [IntegerScale]. */
    val integerAvailable: Boolean get() = system in IntegerScale.LINES

    val filterLabel: String get() = "Imagem: ${filter.label}"

    val sizeLabel: String
        get() = "Tamanho: " + when {
            integerAvailable && integer -> "pixels iguais"
            else -> "tela cheia"
        }

    fun cycleFilter(forward: Boolean = true) {
        filter = if (forward) filter.next() else filter.previous()
        // apply() persists in the background; the field is already updated, so shader and
        // filterLabel reflect it at once.
        prefs.edit().putString(KEY_FILTER, filter.id).apply()
    }

    /** Liga/desliga a escala inteira; devolve falso se o sistema não a tem. */
    fun toggleInteger(): Boolean {
        if (!integerAvailable) return false
        integer = !integer
        prefs.edit().putBoolean(KEY_INTEGER, integer).apply()
        return true
    }

    /**
     * Aplica tudo no aparelho. O shader e o viewport só são trocados quando mudaram;
     * sem escala inteira o viewport é a tela inteira.
     */
    fun apply(view: GLRetroView, surfaceHeight: Int) {
        // Each value is assigned only when it differs from the view's current one by equals.
        if (view.shader != shader) view.shader = shader
        // The integer viewport is computed from the surface height, so a height of zero or less
        // falls back to the full screen.
        val window = if (integer && surfaceHeight > 0) {
            IntegerScale.viewport(system, surfaceHeight)
        } else {
            FULL_SCREEN
        }
        // The array order is left, top, right, bottom as fractions, so FULL_SCREEN (0, 0, 1, 1)
        // covers the whole surface.
        val next = RectF(window[0], window[1], window[2], window[3])
        if (view.viewport != next) view.viewport = next
    }

    private companion object {
        val FULL_SCREEN = floatArrayOf(0f, 0f, 1f, 1f)
        const val KEY_FILTER = "filtro"
        const val KEY_INTEGER = "inteira"
    }
}
