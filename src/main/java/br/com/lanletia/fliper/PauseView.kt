/*
 * A full-screen overlay that stays hidden until showMenu, showText or showError fills its state
 * and makes it visible. onDraw checks the modes in a fixed order: an error panel if error is set,
 * then a text page if body is set, otherwise the option list with its scroll window and cover art.
 * Everything is drawn in a virtual space 1920 units wide, scaled to the real width. The text paint
 * is shared by every block, so each block sets its own typeface, size and colour before drawing.
 */
package br.com.lanletia.fliper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.view.View
import br.com.lanletia.fliper.UiKit.Companion.ellipsize
import br.com.lanletia.fliper.UiKit.Companion.lighten
import br.com.lanletia.fliper.UiKit.Companion.withAlpha
import br.com.lanletia.fliper.UiKit.Companion.wrap

/**
 * Menu de pausa da sessão: mostra opções, uma página de texto ou um erro
 * sobre o jogo em andamento.
 */
class PauseView(
    context: Context,
    private val gameTitle: String,
    private val system: String,
    /** Nome do jogador ativo, mostrado sob o título. Passar null esconde a linha. */
    private val player: String? = null,
) : View(context) {
    private val kit = UiKit(context)
    private val f = kit.f
    private val p = kit.p
    private val tp = kit.tp
    /**
     * Position of the selected option, which also anchors the scroll window in onDraw.
     */
    private var items: List<String> = emptyList()
    private var index = 0
    private var message: String? = null
    private var error: String? = null
    private var heading: String? = null
    private var body: String? = null
    private val thumbRect = RectF()
    /**
     * Cached on the first draw. Its coordinates are in the virtual space, so a size change does
     * not require rebuilding it.
     */
    private var veil: Shader? = null
    private var footerHint = "O progresso do cartucho é salvo ao sair."

    /** Capa do jogo ao lado das opções. Atribuir redesenha a view. */
    var thumb: Bitmap? = null
        set(value) {
            field = value
            invalidate()
        }

    init {
        // Hidden until one of the show calls.
        visibility = GONE
    }

    fun showMenu(options: List<String>, selected: Int, result: String?,
                 title: String? = null, hint: String? = null) {
        // Clearing error and body makes onDraw reach the menu branch. The cover art is left as it
        // was.
        items = options; index = selected; message = result; error = null
        heading = title; body = null
        // A null hint restores the default footer text.
        footerHint = hint ?: "O progresso do cartucho é salvo ao sair."
        visibility = VISIBLE
        invalidate()
    }

    /** Página de texto da área do app (ajuda, guia). */
    fun showText(title: String, text: String) {
        items = emptyList(); message = null; error = null; heading = title; body = text
        // Goes through the thumb setter, which also invalidates the view.
        thumb = null
        footerHint = "Guia do Fliper"
        visibility = VISIBLE
        invalidate()
    }

    fun showError(text: String) {
        // heading and body are kept. The error branch is drawn first and skips the heading, so
        // neither one appears.
        error = text
        items = emptyList()
        message = null
        visibility = VISIBLE
        invalidate()
    }

    fun hide() { visibility = GONE }
    val showing: Boolean get() = visibility == VISIBLE

    override fun onDraw(canvas: Canvas) {
        // Desenha em coordenadas de 1920 de largura, escaladas para a largura real.
        val scale = width / 1920f
        canvas.save()
        canvas.scale(scale, scale)
        // Height in virtual units. For example, a 1280×720 view gives scale 0.667 and h 1080.
        val h = height / scale
        // Véu em gradiente, denso à esquerda e mais leve à direita.
        p.shader = veil ?: LinearGradient(
            0f, 0f, 1300f, 0f,
            intArrayOf(
                withAlpha(Palette.BG, 245),
                withAlpha(Palette.BG, 215),
                withAlpha(Palette.BG, 150),
            ),
            floatArrayOf(0f, 0.5f, 1f),
            Shader.TileMode.CLAMP,
        ).also { veil = it }
        p.alpha = 255
        // The gradient ends at x 1300. Past that point CLAMP repeats its lightest colour across
        // the rest of the width.
        canvas.drawRect(0f, 0f, 1920f, h, p)
        p.shader = null
        if (body != null) { // página de texto: véu único mais denso
            p.color = withAlpha(Palette.BG, 225)
            canvas.drawRect(0f, 0f, 1920f, h, p)
        }

        val x = 120f
        kit.logo(canvas, 116f, 110f, 44f)
        tp.typeface = f.display; tp.textSize = 21f; tp.letterSpacing = 0.20f
        tp.color = Palette.TEXT
        canvas.drawText(if (error != null) "FLIPER" else "PAUSA", x + 52f, 142f, tp)
        tp.letterSpacing = 0f

        tp.typeface = f.textSemi; tp.textSize = 15f; tp.letterSpacing = 0.24f
        tp.color = lighten(Palette.systemTint(system), 0.35f)
        canvas.drawText(Palette.systemLabel(system), x, 250f, tp)
        tp.letterSpacing = 0f

        tp.typeface = f.display; tp.textSize = 54f; tp.color = Palette.TEXT
        var ty = 316f
        // At most two lines of 820 units each, 60 apart. ty ends one step below the last line.
        for (line in wrap(gameTitle, tp, 820f, 2)) {
            canvas.drawText(line, x, ty, tp); ty += 60f
        }
        // Linha do jogador sob o título do jogo, em MUTED; omitida no erro.
        if (player != null && error == null) {
            tp.typeface = f.textMedium; tp.textSize = 20f; tp.color = Palette.MUTED
            // Drawn at ty − 14 because ty has already stepped past the title.
            canvas.drawText("Jogando como $player", x, ty - 14f, tp)
            ty += 18f
        }
        heading?.takeIf { error == null }?.let {
            tp.typeface = f.textSemi; tp.textSize = 22f; tp.color = Palette.TEXT
            canvas.drawText(it, x, ty + 18f, tp)
            ty += 40f
        }

        error?.let {
            // Painel de erro sem opções: qualquer botão volta.
            var ey = ty + 30f
            p.color = Palette.RED
            canvas.drawCircle(x + 7f, ey - 8f, 7f, p)
            tp.typeface = f.textMedium; tp.textSize = 24f; tp.color = Palette.TEXT
            for (line in wrap(it, tp, 760f, 4)) {
                canvas.drawText(line, x + 28f, ey, tp); ey += 36f
            }
            tp.typeface = f.text; tp.textSize = 20f; tp.color = Palette.MUTED
            canvas.drawText("Nenhum progresso salvo foi alterado. Aperte qualquer botão para voltar.",
                x + 28f, ey + 24f, tp)
            // Restores before the early return so the save made at the top stays balanced.
            canvas.restore()
            return
        }
        // Texto da área do app (ajuda): quebra por parágrafo; linhas não vazias
        // que não começam com • são cabeçalhos em cyan.
        body?.let { text ->
            var by = ty + 10f
            for (raw in text.split('\n')) {
                val head = raw.isNotBlank() && !raw.startsWith("•")
                tp.typeface = if (head) f.textSemi else f.text
                tp.textSize = if (head) 23f else 20f
                tp.color = if (head) Palette.CYAN else Palette.TEXT
                // A blank line only adds a 12-unit gap. The paint settings made for it are
                // overwritten by the next line.
                if (raw.isBlank()) { by += 12f; continue }
                // Each paragraph is limited to three lines of 1560 units.
                for (ln in wrap(raw, tp, 1560f, 3)) {
                    canvas.drawText(ln, x, by, tp)
                    by += if (head) 34f else 29f
                }
            }
            kit.footer(canvas, h, x, footerHint, listOf("✕" to "Fechar", "○" to "Voltar ao menu"))
            canvas.restore()
            return
        }
        var oy = ty + 34f
        val freeH = h - oy - 170f
        // Worked example with h 1080 and a one-line title: oy 410 and freeH 500. With 5 items, 100
        // is clamped to 76, giving rowH 62 and visible 6. With 12 items, 41.7 is clamped to 58,
        // giving visible 8.
        val rowStep = (freeH / items.size.coerceAtLeast(1)).coerceIn(58f, 76f)
        val rowH = rowStep - 14f
        val visible = (freeH / rowStep).toInt().coerceAtLeast(3)
        // Keeps the selection inside the window while staying within the list. With 12 items,
        // visible 8 and index 10, first is 3, so rows 3 to 10 are shown with the selection at the
        // bottom.
        val first = (index - visible + 1).coerceAtLeast(0)
            .coerceAtMost((items.size - visible).coerceAtLeast(0))
        // Capa do jogo na metade direita, ao lado das opções.
        thumb?.takeIf { !it.isRecycled }?.let { b ->
            val w = 720f
            // Height is scaled so the cover keeps its aspect ratio at a width of 720.
            val hh = b.height * w / b.width
            thumbRect.set(1080f, 300f, 1080f + w, 300f + hh)
            p.color = Palette.BG
            canvas.drawRoundRect(thumbRect, 18f, 18f, p)
            canvas.drawBitmap(b, null, thumbRect, p)
            p.style = Paint.Style.STROKE; p.strokeWidth = 2f
            p.color = withAlpha(Palette.TEXT, 60)
            canvas.drawRoundRect(thumbRect, 18f, 18f, p)
            // p is reused for fills afterwards, so the stroke style is switched back.
            p.style = Paint.Style.FILL
        }
        items.forEachIndexed { i, label ->
            if (i < first || i >= first + visible) return@forEachIndexed
            val selected = i == index
            if (selected) {
                kit.button(canvas, x, oy, rowH, null, label, UiKit.Style.PRIMARY, 1f, 0f, 460f)
            } else {
                kit.button(canvas, x, oy, rowH, null, label, UiKit.Style.GHOST, 0f, 0f, 460f)
            }
            oy += rowStep
        }
        message?.let {
            tp.typeface = f.text; tp.textSize = 20f; tp.color = Palette.CYAN
            // Shown under the last drawn row, shortened to 900 units.
            canvas.drawText(ellipsize(it, tp, 900f), x, oy + 20f, tp)
        }
        // The back label reads "Voltar ao jogo" only when no heading was passed to showMenu.
        kit.footer(canvas, h, x, footerHint,
            listOf("▲ ▼" to "Escolher", "✕" to "Confirmar", "○" to (if (heading == null) "Voltar ao jogo" else "Voltar"),
                "SELECT" to "Sair do jogo"))
        canvas.restore()
    }
}
