/*
 * Draws a full-screen details page for one library title and turns gamepad presses into Action
 * values for the caller. show() sets the item, resets focus and starts the entry fade. key() moves
 * focus along a row of buttons or returns an action. onDraw() builds the status text and the
 * button row from the externally set downloads, savedShas, deviceBytes and stats. Both key() and
 * onDraw() derive button indices from extras(), so the two stay in step. Assigning those public
 * fields does not redraw by itself; show() and key() call invalidate().
 */
package br.com.lanletia.fliper

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.view.View
import android.view.animation.DecelerateInterpolator

/** Tela de detalhes de um título da biblioteca. */
class DetailsView(
    context: Context,
    private val reduceMotion: Boolean,
    private val covers: CoverArt,
) : View(context) {

    /**
     * Keyed by item id; an entry here takes precedence for the status line, switches the primary
     * label to "Pausar" and adds the progress bar.
     */
    var downloads: Map<String, DownloadProgress> = emptyMap()

    /**
     * sha256 hashes that have a local save; if any file of the item matches, the "Progresso salvo"
     * line is drawn.
     */
    var savedShas: Set<String> = emptySet()

    /**
     * Bytes the current item occupies on the device; any value above zero adds the DELETE extra
     * and the "ocupa" text.
     */
    var deviceBytes: Long = 0L

    /**
     * Keyed by file sha256, not by item id; statsOf merges the entries per item.
     */
    var stats: Map<String, PlayStats> = emptyMap()

    /**
     * Merges stats across the item's distinct file hashes: plays and totalMs are summed,
     * lastPlayed and completedAt take the maximum, and key comes from the first match. For
     * example, two hashes with 2 and 3 plays give 5. Returns null when no hash has stats.
     */
    fun statsOf(item: LibraryItem): PlayStats? {
        // distinct() stops two files sharing a hash from being counted twice.
        val s = item.files.map { f -> f.hashes.sha256 }.distinct()
            .mapNotNull { sha -> stats[sha] }
        if (s.isEmpty()) return null
        return PlayStats(
            key = s.first().key,
            plays = s.sumOf { it.plays },
            totalMs = s.sumOf { it.totalMs },
            lastPlayed = s.maxOf { it.lastPlayed },
            completedAt = s.maxOf { it.completedAt },
        )
    }

    /**
     * Declaration order matters, because button index 2 + i maps to extras(item)[i].
     */
    private enum class Extra { COMPLETED, DELETE }

    /**
     * COMPLETED needs at least one file; DELETE needs deviceBytes above zero. The list is rebuilt
     * on every call, so it follows the current state.
     */
    private fun extras(item: LibraryItem) = buildList {
        if (item.files.isNotEmpty()) add(Extra.COMPLETED)
        if (deviceBytes > 0) add(Extra.DELETE)
    }

    val item: LibraryItem? get() = _item

    /**
     * Returned by key() for the caller to carry out; Completed carries the new state to set, not
     * the current one.
     */
    sealed class Action {
        data object Close : Action()
        data class Primary(val item: LibraryItem) : Action()
        data class Favorite(val item: LibraryItem) : Action()
        data class Completed(val item: LibraryItem, val on: Boolean) : Action()
        data class Delete(val item: LibraryItem) : Action()
    }

    private var _item: LibraryItem? = null
    // 3 fixos + as extras disponíveis.
    private fun buttons(item: LibraryItem) = 3 + extras(item).size
    /**
     * Focused button index, kept in 0 until buttons(item). 0 is primary, 1 is favorite, then the
     * extras, and Back is last. With both extras present there are 5 buttons and Back is 4.
     */
    private var button = 0
    /**
     * Only the entry animation is kept, so it can be cancelled; press pulses are not stored.
     */
    private var anim: ValueAnimator? = null
    /**
     * Entry progress from 0 to 1; it drives the text alpha and the upward slide.
     */
    private var enter = 1f
    /**
     * Current press pulse value, applied only to the focused button.
     */
    private var press = 0f

    /**
     * The paints come from this kit and are mutated throughout onDraw, so each drawing step sets
     * its own typeface, size, color and shader.
     */
    private val uiKit = UiKit(context)
    private val fonts = uiKit.f
    private val paint = uiKit.p
    private val textPaint = uiKit.tp
    /**
     * Reused for the cover and for both progress bar rects.
     */
    private val coverRect = RectF()

    init {
        isFocusable = true
        setBackgroundColor(Palette.BG)
    }

    // Margem do halo difuso em volta da capa (escala com o estágio via canvas.scale no onDraw).
    private val PAD = 30f

    /**
     * A new id resets focus and replays the entry. The same id keeps focus but clamps it. For
     * example, focus on Delete (3 of 5) after deviceBytes drops to 0 leaves 4 buttons, and index 3
     * becomes Back.
     */
    fun show(item: LibraryItem) {
        val changed = _item?.id != item.id
        _item = item
        if (changed) {
            button = 0
            animateIn()
        } else {
            // Os botões variam conforme o estado do jogo — o foco pode cair
            // sobre um botão que não existe mais.
            button = button.coerceAtMost(buttons(item) - 1)
        }
        invalidate()
    }

    private fun animateIn() {
        // Cancelling first stops a previous entry animation from writing enter alongside the new
        // one.
        anim?.cancel()
        // With reduced motion the view appears fully in at once.
        if (reduceMotion) { enter = 1f; return }
        // Animates enter from 0 to 1 over 220 ms and redraws on every frame.
        anim = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 220
            interpolator = DecelerateInterpolator(1.5f)
            addUpdateListener { enter = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    /** Chave de foco: id do item e botão focado. */
    fun focusKey() = "${_item?.id}|$button"

    /**
     * Returns null when only focus moved or the button is unhandled. With no item, every button
     * returns Close.
     */
    fun key(b: PadButton): Action? {
        val item = _item ?: return Action.Close
        when (b) {
            PadButton.SOUTH -> {
                // Pulso de pressionar.
                if (!reduceMotion) {
                    // A 140 ms pulse of 0, then 1, then 0; it runs alongside the returned action
                    // and redraws each frame.
                    ValueAnimator.ofFloat(0f, 1f, 0f).apply {
                        duration = 140
                        addUpdateListener { press = it.animatedValue as Float; invalidate() }
                        start()
                    }
                }
                // Index 2 and up selects from extras(). With [COMPLETED, DELETE], button 3 gives
                // extras[1], which is DELETE. Any other index is Back, so it returns Close.
                return when (button) {
                    0 -> Action.Primary(item)
                    1 -> Action.Favorite(item)
                    in 2 until 2 + extras(item).size -> when (extras(item)[button - 2]) {
                        // O estado real manda no rótulo: a ação alterna, não só confirma.
                        Extra.COMPLETED -> Action.Completed(item, statsOf(item)?.completed != true)
                        // Deletion is offered only while deviceBytes is positive.
                        Extra.DELETE -> Action.Delete(item)
                    }
                    else -> Action.Close
                }
            }
            // NORTH favorites directly, whatever button has focus.
            PadButton.NORTH -> return Action.Favorite(item)
            // Focus stops at the ends instead of wrapping.
            PadButton.LEFT -> button = (button - 1).coerceAtLeast(0)
            PadButton.RIGHT -> button = (button + 1).coerceAtMost(buttons(item) - 1)
            PadButton.EAST, PadButton.MENU -> return Action.Close
            else -> Unit
        }
        // Focus changes need a redraw; SOUTH, NORTH, EAST and MENU return before this.
        invalidate()
        return null
    }

    /**
     * Cached gradient, rebuilt only when the system tint changes.
     */
    private var glow: Shader? = null
    private var glowTint = 0
    /**
     * An alpha-only bitmap of the cover size plus PAD on each side (700×540), holding a blurred
     * rounded rect shifted 16 px down so the shadow falls below the cover. Built once on first
     * draw.
     */
    private val shadow: Bitmap by lazy {
        Bitmap.createBitmap((PAD * 2 + COVER_W).toInt(), (PAD * 2 + COVER_H).toInt(),
            Bitmap.Config.ALPHA_8).also {
            Canvas(it).drawRoundRect(
                RectF(PAD + 6, PAD + 16, PAD + COVER_W - 6, PAD + COVER_H + 8), 20f, 20f,
                Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = UiKit.withAlpha(Color.BLACK, 150)
                    maskFilter = BlurMaskFilter(22f, BlurMaskFilter.Blur.NORMAL)
                })
        }
    }

    /**
     * Everything is laid out on a 1920-wide virtual canvas scaled to the view. For example, a
     * 1280×720 view gives s ≈ 0.667 and H = 1080.
     */
    override fun onDraw(c: Canvas) {
        val item = _item ?: return
        val s = width / 1920f
        c.save()
        c.scale(s, s)
        val H = height / s
        val tint = Palette.systemTint(item.system)

        // Glow no tom do sistema do jogo.
        if (glow == null || glowTint != tint) {
            glowTint = tint
            glow = RadialGradient(440f, 470f, 900f,
                intArrayOf(UiKit.withAlpha(tint, 52), UiKit.withAlpha(tint, 10), Color.TRANSPARENT),
                floatArrayOf(0f, .5f, 1f), Shader.TileMode.CLAMP)
        }
        // Alpha is reset because earlier withAlpha colors on the shared paint can leave it
        // lowered.
        paint.shader = glow; paint.alpha = 255
        c.drawRect(0f, 0f, 1920f, H, paint); paint.shader = null

        // For example, enter 0.5 gives a = 127 and rise = 9. Only the text uses a; the cover
        // slides with rise but stays opaque.
        val a = (255 * enter).toInt()
        val rise = (1f - enter) * 18f

        // ── Capa, grande, flutuando sobre a própria luz ──
        c.save(); c.translate(120f, 200f + rise)
        paint.color = Color.BLACK
        // The ALPHA_8 bitmap takes its color from the paint, hence black. Offsetting by -PAD lines
        // the blurred rect up with the cover origin.
        c.drawBitmap(shadow, -PAD, -PAD, paint)
        // Falls back to a system placeholder when no art is returned.
        val art = covers.get(item, COVER_W.toInt(), COVER_H.toInt(), CoverArt.Style.TILE)
            ?: covers.placeholder(item.system, COVER_W.toInt(), COVER_H.toInt(), CoverArt.Style.TILE)
        coverRect.set(0f, 0f, COVER_W, COVER_H)
        paint.shader = art.shader
        c.drawRoundRect(coverRect, 20f, 20f, paint); paint.shader = null
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 1f
        paint.color = UiKit.withAlpha(Color.WHITE, 26)
        c.drawRoundRect(coverRect, 20f, 20f, paint); paint.style = Paint.Style.FILL
        // Crédito do que está vestindo o jogo; sem entrada no índice, basta o
        // rótulo do tipo da arte.
        textPaint.typeface = fonts.text; textPaint.textSize = 15f
        textPaint.color = Palette.FAINT
        // Uses the index's kind and credit when the id resolves; otherwise only the art kind
        // label.
        val credit = covers.index.resolve(item.id)
            ?.let { m -> "${m.kind.label} · ${m.credit}" } ?: art.kind.label
        c.drawText(credit, 4f, COVER_H + 40f, textPaint)
        c.restore()

        // ── Conteúdo editorial à direita ──
        val x = 860f
        // Text baselines start 36 below the cover top and move with the same rise.
        var y = 200f + rise + 36f
        textPaint.typeface = fonts.textSemi; textPaint.textSize = 15f
        textPaint.letterSpacing = .24f
        textPaint.color = UiKit.withAlpha(UiKit.lighten(tint, .35f), a)
        c.drawText(Palette.systemLabel(item.system), x, y, textPaint)
        textPaint.letterSpacing = 0f
        y += 70f
        textPaint.typeface = fonts.display; textPaint.textSize = 58f
        textPaint.color = UiKit.withAlpha(Palette.TEXT, a)
        // Each wrapped line moves the baseline down 64.
        for (line in UiKit.wrap(item.title, textPaint, 960f, 2)) {
            c.drawText(line, x, y, textPaint); y += 64f
        }
        y += 8f

        // Ficha técnica — só o que o catálogo conhece.
        val cat = item.catalog
        // Adds only rows with content. Developer falls back to the cloud author label, regions are
        // capped at 4 and mapped through PtBr.REGIONS or kept raw, and versions show only when
        // more than one exists. Language is always added.
        val rows = buildList {
            cat?.year?.takeIf { it.isNotEmpty() }?.let { add("Ano" to it) }
            (cat?.developer?.takeIf { it.isNotEmpty() } ?: item.cloud?.authorLabel)
                ?.let { add("Criado por" to it) }
            // Editora só aparece quando difere do criador.
            cat?.publisher?.takeIf { it.isNotEmpty() && it != cat.developer }
                ?.let { add("Editora" to it) }
            Curation.genreLabel(item).takeIf(String::isNotEmpty)?.let { add("Gênero" to it) }
            Curation.playersLabel(item)?.let { add("Jogadores" to it) }
            add("Idioma" to Curation.languageLabel(item))
            cat?.regions?.take(4)?.joinToString(" · ") { r -> PtBr.REGIONS[r] ?: r }
                ?.takeIf(String::isNotEmpty)?.let { add("Lançado em" to it) }
            Curation.reason(item)?.let { add("Destaque" to it) }
            cat?.variants?.size?.takeIf { it > 1 }?.let { add("Versões" to "$it reconhecidas") }
            item.cloud?.let { add("Licença" to "${it.licenseLabel} · pode ser baixado") }
        }
        // Labels sit at x and values at x + 170, with values cut to 760 wide.
        for ((k, v) in rows) {
            textPaint.typeface = fonts.textMedium; textPaint.textSize = 18f
            textPaint.color = UiKit.withAlpha(Palette.FAINT, a)
            c.drawText(k, x, y, textPaint)
            textPaint.typeface = fonts.text; textPaint.textSize = 20f
            textPaint.color = UiKit.withAlpha(Palette.TEXT, a)
            c.drawText(UiKit.ellipsize(v, textPaint, 760f), x + 170f, y, textPaint)
            y += 38f
        }
        y += 18f

        // Estado honesto.
        val dl = downloads[item.id]
        // Any single file with a save counts.
        val saved = item.files.any { f -> savedShas.contains(f.hashes.sha256) }
        // Precedence is an active download first, then the title action; primary and style below
        // follow the same order.
        val (status, dot) = when {
            // Integer percent: done 512 of total 2048 gives 25. maxOf(1L, ...) avoids division by
            // zero when total is 0.
            dl != null -> "Baixando · ${dl.done * 100 / maxOf(1L, dl.total)}% · " +
                "${StoragePolicy.format(dl.bytesPerSecond)}/s" to Palette.ACCENT_HI
            item.action == TitleAction.PLAY -> {
                val loc = item.playable?.location
                "Pronto para jogar ${if (loc == Location.USB) "do pendrive" else "neste aparelho"}" +
                    (if (deviceBytes > 0) " · ocupa ${StoragePolicy.format(deviceBytes)}" else "") to
                    Palette.GREEN
            }
            item.action == TitleAction.DOWNLOAD ->
                "Na nuvem · ${StoragePolicy.format(item.cloud?.size ?: 0)} · baixa e já abre" to
                    Palette.CYAN
            item.action == TitleAction.OFFLINE ->
                "No pendrive · conecte para jogar (o progresso está guardado)" to Palette.AMBER
            else ->
                "Não pode ser baixado · coloque sua cópia no pendrive e indexe" to Palette.FAINT
        }
        paint.color = UiKit.withAlpha(dot, a)
        c.drawCircle(x + 6f, y - 7f, 6f, paint)
        textPaint.typeface = fonts.textMedium; textPaint.textSize = 20f
        textPaint.color = UiKit.withAlpha(Palette.TEXT, a)
        c.drawText(status, x + 24f, y, textPaint)
        if (saved) {
            // Há save local para algum arquivo do jogo.
            y += 36f
            paint.color = UiKit.withAlpha(Palette.BRIGHT, a)
            c.drawRect(x + 1f, y - 13f, x + 11f, y - 3f, paint)
            textPaint.color = UiKit.withAlpha(Palette.TEXT, a)
            c.drawText("Progresso salvo neste aparelho · o jogo continua de onde parou",
                x + 24f, y, textPaint)
        }
        // Drawn only when something was recorded; the filter drops empty text and the "Nunca
        // jogado" summary.
        statsOf(item)?.takeIf { it.plays > 0 || it.totalMs > 0 || it.completed }?.let { st ->
            y += 36f
            // Junta data de zeramento e resumo, sem textos vazios nem "Nunca jogado".
            val lines = listOf(PlayStatsText.completed(st.completedAt),
                PlayStatsText.summary(st, System.currentTimeMillis()))
                .filter { it.isNotEmpty() && it != "Nunca jogado" }
            val text = lines.joinToString("  ·  ")
            textPaint.typeface = fonts.text; textPaint.textSize = 18f
            textPaint.color = UiKit.withAlpha(Palette.MUTED, a)
            // Zerado ganha uma estrela.
            if (st.completed) {
                textPaint.color = UiKit.withAlpha(Palette.BRIGHT, a)
                c.drawText("★", x, y, textPaint)
                textPaint.color = UiKit.withAlpha(Palette.MUTED, a)
            }
            c.drawText(UiKit.ellipsize(text, textPaint, 760f), x + 24f, y, textPaint)
        }
        // The bar width is 760 × done / total; 512 of 2048 gives 190.
        if (dl != null) {
            y += 22f
            val max = maxOf(1L, dl.total)
            paint.color = UiKit.withAlpha(Palette.TEXT, 26)
            coverRect.set(x, y, x + 760f, y + 6f); c.drawRoundRect(coverRect, 3f, 3f, paint)
            paint.color = Palette.ACCENT_HI
            coverRect.set(x, y, x + 760f * dl.done / max, y + 6f); c.drawRoundRect(coverRect, 3f, 3f, paint)
        }
        y += 64f

        // ── Ações focáveis por controle ──
        val primary = when {
            dl != null -> "Pausar"
            item.action == TitleAction.PLAY -> "Jogar"
            item.action == TitleAction.DOWNLOAD -> "Baixar e jogar"
            item.action == TitleAction.OFFLINE -> "Conecte o pendrive"
            else -> "Como importar"
        }
        // Buttons that start something get the primary style; waiting or help states get
        // secondary.
        val style = if (dl != null || item.action == TitleAction.PLAY || item.action == TitleAction.DOWNLOAD)
            UiKit.Style.PRIMARY else UiKit.Style.SECONDARY
        // As ações mudam por status — o conjunto inteiro fica alinhado à esquerda,
        // cada botão logo após o anterior.
        var bx = x
        // uiKit.button returns the drawn width, and advance adds an 18 gap, so each button starts
        // where the previous one ended.
        fun at(i: Int) = i == button
        fun advance(w: Float) { bx += w + 18f }
        // minW keeps the primary button at least 220 wide, whatever its label.
        advance(uiKit.button(c, bx, y, h = 60f, glyph = "✕", label = primary, style = style,
            focus = if (at(0)) 1f else 0f, press = if (at(0)) press else 0f, minW = 220f))
        advance(uiKit.button(c, bx, y, h = 60f, glyph = "△",
            label = if (item.favorite) "Nos favoritos" else "Favoritar",
            style = UiKit.Style.SECONDARY, focus = if (at(1)) 1f else 0f,
            press = if (at(1)) press else 0f))
        // Ações secundárias conforme o estado do jogo: o usuário marca o
        // zeramento e pode desfazer; apagar só existe quando há cópia local.
        extras(item).forEachIndexed { i, extra ->
            val label = if (extra == Extra.DELETE) "Apagar do aparelho"
                else if (statsOf(item)?.completed == true) "Zerado ✓" else "Zerei"
            // Extras are drawn in extras() order, so focus index 2 + i matches key()'s mapping.
            advance(uiKit.button(c, bx, y, h = 60f, glyph = null, label = label,
                style = UiKit.Style.SECONDARY, focus = if (at(2 + i)) 1f else 0f,
                press = if (at(2 + i)) press else 0f))
        }
        // Back always takes the last index, `buttons(item) - 1`, however many extras are shown.
        uiKit.button(c, bx, y, h = 60f, glyph = "○", label = "Voltar",
            style = UiKit.Style.GHOST, focus = if (at(buttons(item) - 1)) 1f else 0f,
            press = if (at(buttons(item) - 1)) press else 0f)

        // The footer is anchored to H, the scaled view height, not to the content's y.
        uiKit.footer(c, H, 72f,
            "Emulador escolhido automaticamente · progresso guardado no aparelho",
            listOf("◀ ▶" to "Escolher", "✕" to "Confirmar", "△" to "Favorito", "○" to "Voltar"))
        // Pairs with the save before scaling.
        c.restore()
    }

    companion object {
        // Capa em 4:3 (640×480).
        const val COVER_W = 640f
        /**
         * The shadow bitmap and the requested cover size both come from these values.
         */
        const val COVER_H = 480f
    }
}
