package br.com.lanletia.fliper

import android.content.Context
import android.graphics.Typeface

/**
 * Fontes variáveis dos assets: Space Grotesk para títulos e Inter para textos, com todos os pesos num único
 * .ttf cada (eixo wght). O peso é escolhido via `wght` no fontVariationSettings; em caso de falha, cai para
 * a fonte do sistema.
 */
class Fonts private constructor(context: Context) {
    /**
     * The bold system fallback keeps weight 600 heavy if the asset fails to load.
     */
    val display = font(context, "fonts/SpaceGrotesk.ttf", 600, Typeface.DEFAULT_BOLD) // fontWeight 600
    val displayMedium = font(context, "fonts/SpaceGrotesk.ttf", 500, Typeface.DEFAULT) // fontWeight 500
    val text = font(context, "fonts/Inter.ttf", 400, Typeface.DEFAULT) // fontWeight 400
    val textMedium = font(context, "fonts/Inter.ttf", 500, Typeface.DEFAULT) // fontWeight 500
    val textSemi = font(context, "fonts/Inter.ttf", 600, Typeface.DEFAULT_BOLD) // fontWeight 600

    private fun font(ctx: Context, path: String, weight: Int, fallback: Typeface): Typeface =
        try {
            // A null build result or any exception falls back, so a missing asset never fails
            // construction.
            Typeface.Builder(ctx.assets, path).setFontVariationSettings("'wght' $weight").build() ?: fallback
        } catch (_: Exception) {
            fallback
        }

    companion object {
        @Volatile private var instance: Fonts? = null

        /** Cache por processo. */
        fun of(context: Context): Fonts = instance ?: synchronized(this) {
            // Rechecked under the lock so only one instance is built; the cached instance keeps
            // the application context, not the caller's.
            instance ?: Fonts(context.applicationContext).also { instance = it }
        }
    }
}
