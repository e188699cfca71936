/*
 * Paints a full-screen game library as one custom view, in a fixed 1920-wide coordinate space
 * scaled to the view's width. The layers, in order, are a console-tinted backdrop, the focused
 * title's art, a header with console tabs, clock and filter chips, a detail panel for the focused
 * title, a scrolling seven-column cover grid and a footer of button hints. Callers push state into
 * the public fields and setItems, and steer focus with move, which returns false when focus leaves
 * the grid upward. Each focus change goes through pulse, which moves the scroll row, focus scale,
 * hero fade and console underline together in one ValueAnimator, or snaps them at once when
 * reduceMotion is set. Drawing reuses two Paint objects and one RectF, so every step sets style,
 * color and shader before it draws and sets STROKE back to FILL afterwards.
 */
package br.com.lanletia.fliper

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.view.View
import android.view.animation.DecelerateInterpolator
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Biblioteca desenhada num único View: fundo, arte do destaque, topo, destaque, grade e rodapé
 * pintados no onDraw, com caches de shader, bitmap e texto e objetos de desenho reutilizados.
 */
class LibraryView(
    context: Context,
    private val reduceMotion: Boolean,
    private val covers: CoverArt,
) : View(context) {

    /**
     * Which part of the screen holds the highlight. CONSOLES and SHELVES only change how the
     * header tab and the filter chip are drawn; only GRID enlarges and outlines the focused card.
     */
    enum class Zone { CONSOLES, SHELVES, GRID }

    /**
     * Sizes in logical pixels of the 1920-wide space. The card pitch is CARD_W + GAP = 258, so
     * seven columns span 7·232 + 6·26 = 1780 px starting at MX. ROW leaves 40 px between card rows
     * (350 − 310).
     */
    private object LayoutMetrics {
        const val ANIM_MS = 200L
        const val CARD_H = 310f
        const val CARD_W = 232f
        const val COLS = 7
        const val FILTER_H = 34f
        const val FILTER_Y = 122f
        /**
         * At full focusAnim the focused card is scaled by 1.07, to about 248×332.
         */
        const val FOCUS_SCALE = 0.07f
        const val FOOTER = 52f
        const val GAP = 26f
        /**
         * Top of grid row 0 when scrollRow is 0. Each row sits ROW lower, minus scrollRow·ROW.
         */
        const val GRID_Y = 552f
        const val HEADER = 104f
        const val HERO_Y = 196f
        const val MX = 72f
        const val RADIUS = 16f
        const val ROW = 350f
    }

    /**
     * Index into consoles. Setting it does not animate anything by itself; on the next draw
     * drawHeader measures the newly active tab and posts pulse to slide the underline there.
     */
    var consoleIndex = 0
    var shelfIndex = 0
    /**
     * Replaced only through setItems, so focus is always re-resolved against the new list.
     */
    var items: List<LibraryItem> = emptyList()
        private set
    /**
     * Stays 0 on an empty list, where focused() then returns null and the hero shows emptyMessage
     * instead.
     */
    var focus = 0
        private set
    var zone = Zone.GRID
    /**
     * Only the second element of each pair, the tab label, is read in this view.
     */
    var consoles: List<Pair<String, String>> = emptyList()
    var shelves: List<Library.Shelf> = emptyList()
    var query = ""
    var status = ""
    var emptyMessage = ""
    /**
     * Keyed by item id. The mere presence of a key marks the item "Baixando" and turns the main
     * button into "Pausar"; the value feeds the progress bars and the speed text.
     */
    var downloads: Map<String, DownloadProgress> = emptyMap()
    /**
     * Drawn left of the clock only when non-empty, with a dot that is green when indicatorOk is
     * true and faint otherwise.
     */
    var indicator = ""
    var indicatorOk = false

    private val palette = Palette

    // Fontes resolvidas uma vez.
    private val fonts = Fonts.of(context)
    /**
     * Font aliases pulled from Fonts once, so onDraw only swaps Typeface references.
     */
    private val display = fonts.display
    private val displayMedium = fonts.displayMedium
    private val text = fonts.text
    private val textMedium = fonts.textMedium
    private val textSemi = fonts.textSemi

    // Pincéis, retângulo e caches reutilizados em todo frame.
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
    private val rect = RectF()
    /**
     * Wrapped card titles keyed by item id alone, so a changed title under the same id keeps its
     * old lines.
     */
    private val lineCache = HashMap<String, List<String>>()
    /**
     * Card info lines keyed by item id plus the status label, so a status change (for example a
     * download starting) produces a new entry instead of reusing the old text.
     */
    private val subCache = HashMap<String, String>()
    private val clockFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

    // Animação: scrollRow, focusAnim, heroAlpha e a barra do console interpolam juntos em pulse();
    // com reduceMotion saltam direto para o alvo.
    private var scrollRow = 0f
    /**
     * Runs 0→1 with each pulse. It scales the focused card's growth, halo and outline alpha, so a
     * newly focused card grows in from its normal size.
     */
    private var focusAnim = 1f
    private var heroAlpha = 1f
    /**
     * −1 means the underline has never been placed. The nav target fields hold the active tab's
     * last measured x and width; navX/navW are what is drawn.
     */
    private var navX = -1f
    private var navW = 0f
    private var navTargetX = 0f
    private var navTargetW = 0f
    private var animator: ValueAnimator? = null
    /**
     * Keeps at most one pending clock repaint, so each draw does not queue another Runnable.
     */
    private var clockPosted = false

    // Shaders guardados por chave para não recriá-los a cada frame.
    private val heroGlow = HashMap<Int, Shader>()
    private val shaderCache = HashMap<String, Shader>()

    /**
     * Repaints every 30 s so the HH:mm clock stays current. Clearing the flag lets the next onDraw
     * schedule the following tick.
     */
    private val clockTick = Runnable {
        clockPosted = false
        invalidate()
    }

    // Chaves que desligam partes do desenho, para medir o custo de cada uma.
    var skipParts: Set<String> = emptySet()
    /**
     * Marks 0–5 in onDraw follow the order of these six labels.
     */
    val prof = DrawProfiler("Biblioteca", listOf("fundo", "arte", "topo", "destaque", "grade", "rodapé"))

    // Fundo por cor de console em bitmap reduzido; a arte do destaque é esticada no canto direito.
    private val bgCache = HashMap<Int, Bitmap>()
    private val bgPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val bgDst = RectF()
    private val bgSrc = Rect()
    /**
     * 900×675 is 4:3, the same ratio as the 480×360 art requested in drawHeroArt. It bleeds 30 px
     * above the top edge and ends at the right edge.
     */
    private val heroDst = RectF(1020f, -30f, 1920f, 645f)
    private val heroPaint = Paint(Paint.FILTER_BITMAP_FLAG)

    // Sombra da capa como bitmap A8 borrado, rasterizada uma vez.
    private val PAD = 22f
    /**
     * The blurred shape is inset 4 px at the sides and shifted 10 px down (ending 6 px below the
     * card), so the shadow reads as falling beneath the card.
     */
    private val shadow: Bitmap by lazy {
        // The bitmap is 276×354 with PAD on every side.
        val cw = LayoutMetrics.CARD_W; val ch = LayoutMetrics.CARD_H
        val bmp = Bitmap.createBitmap((cw + 2 * PAD).toInt(), (ch + 2 * PAD).toInt(), Bitmap.Config.ALPHA_8)
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = withAlpha(Color.BLACK, 130)
            maskFilter = BlurMaskFilter(14f, BlurMaskFilter.Blur.NORMAL)
        }
        Canvas(bmp).drawRoundRect(RectF(PAD + 4f, PAD + 10f, PAD + cw - 4f, PAD + ch + 6f), LayoutMetrics.RADIUS, LayoutMetrics.RADIUS, p)
        bmp
    }
    /** Faixa de sombra pré-rasterizada: as sombras de uma fileira inteira de capas num só bitmap. */
    private val rowShadow: Bitmap by lazy {
        val w = LayoutMetrics.COLS * (LayoutMetrics.CARD_W + LayoutMetrics.GAP) - LayoutMetrics.GAP; val h = (LayoutMetrics.CARD_H + 2 * PAD).toInt()
        val strip = Bitmap.createBitmap((w + 2 * PAD).toInt(), h, Bitmap.Config.ALPHA_8)
        val c = Canvas(strip)
        val p = Paint()
        for (i in 0 until LayoutMetrics.COLS) c.drawBitmap(shadow, i * (LayoutMetrics.CARD_W + LayoutMetrics.GAP), 0f, p)
        strip
    }
    private val rowSrc = Rect()
    private val rowDst = RectF()
    /**
     * Sized to the full 1920 width and the 52 px footer height.
     */
    private val footLayer = LayerCache(1920, 52)

    /**
     * Focusable so key events reach the view; the background color shows wherever nothing else is
     * painted.
     */
    init { isFocusable = true; isFocusableInTouchMode = true; setBackgroundColor(palette.BG) }

    // ── Dados de domínio → apresentação ───────────────────────────────────────

    private fun systemTint(system: String): Int = when (system) {
        "md" -> palette.ACCENT; "snes" -> palette.VIOLET; "nes" -> palette.GREEN
        "ps1" -> palette.RED; "sms" -> palette.CYAN; "arcade" -> palette.AMBER
        else -> palette.FAINT
    }

    /**
     * Unknown codes are shown upper-cased as they are.
     */
    private fun systemLabel(system: String): String = when (system) {
        "md" -> "MEGA DRIVE"; "snes" -> "SUPER NINTENDO"; "nes" -> "NES"
        "ps1" -> "PLAYSTATION"; "sms" -> "MASTER SYSTEM"; "arcade" -> "ARCADE"
        "a26" -> "ATARI 2600"; else -> system.uppercase()
    }

    /** Estado do catálogo incluindo downloads em andamento — um download é um estado como os outros. */
    private fun statusOf(item: LibraryItem): Pair<String, Int>? = when {
        downloads.containsKey(item.id) -> "Baixando" to palette.ACCENT_HI
        item.action == TitleAction.PLAY -> "Instalado" to palette.GREEN
        item.action == TitleAction.DOWNLOAD -> "Na nuvem" to palette.CYAN
        item.action == TitleAction.OFFLINE -> "Pendrive" to palette.AMBER
        else -> null
    }

    /**
     * If keepId is not in the new list, indexOfFirst gives −1, which is raised to 0. scrollRow
     * jumps straight to the focus row, so a list swap never scrolls; pulse still replays the focus
     * scale and hero fade.
     */
    fun setItems(list: List<LibraryItem>, keepId: String? = null) {
        items = list
        focus = keepId?.let { id -> list.indexOfFirst { it.id == id }.coerceAtLeast(0) } ?: 0
        scrollRow = targetRow().toFloat()
        pulse()
    }

    /** Chave do estado de foco: zona, console, estante e item. */
    fun focusKey(): String = "$zone|$consoleIndex|$shelfIndex|$focus"

    fun focused(): LibraryItem? = items.getOrNull(focus)

    /** Devolve false quando o foco deixa a grade (seta ↑ na primeira fileira). */
    fun move(dx: Int, dy: Int): Boolean {
        if (items.isEmpty()) return dy >= 0
        val row = focus / LayoutMetrics.COLS
        val next = when {
            dx != 0 -> (focus + dx).coerceIn(0, items.size - 1)
            dy < 0 && row == 0 -> return false
            dy != 0 -> (focus + dy * LayoutMetrics.COLS).coerceIn(0, items.size - 1)
            else -> focus
        }
        // Descer a partir da última fileira não muda o foco; rumo a uma fileira incompleta, cai no último item.
        val clamped = if (dx == 0 && dy > 0 && next / LayoutMetrics.COLS == row) focus else next
        if (clamped != focus) { focus = clamped; pulse() }
        return true
    }

    /**
     * Row of the focused item, which is the row the grid scrolls to.
     */
    private fun targetRow() = focus / LayoutMetrics.COLS

    /**
     * Cancels any running animation first, then starts the new one from the current interpolated
     * values, so rapid key presses chain smoothly instead of jumping.
     */
    private fun pulse() {
        animator?.cancel()
        val fromRow = scrollRow; val toRow = targetRow().toFloat()
        val fromX = navX; val fromW = navW
        // The branch runs when motion is reduced or the underline is still unplaced. It snaps
        // every value to its target; only with reduceMotion does it also return, otherwise the
        // animator below still runs.
        if (reduceMotion || fromX < 0) {
            scrollRow = toRow; focusAnim = 1f; heroAlpha = 1f
            // Before the first frame has measured the labels there is no target yet; the bar stays unplaced.
            if (navTargetW > 0f) { navX = navTargetX; navW = navTargetW }
            invalidate()
            if (reduceMotion) return
        }
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = LayoutMetrics.ANIM_MS
            interpolator = DecelerateInterpolator(1.6f)
            addUpdateListener {
                val t = it.animatedValue as Float
                scrollRow = fromRow + (toRow - fromRow) * t
                focusAnim = t
                // With the 0.35 floor, the hero text starts at alpha 89 and rises to 255.
                heroAlpha = 0.35f + 0.65f * t // aparece de leve, nunca some o hero
                // Skipped while the underline was unplaced at the start, because there is no valid
                // start point to interpolate from.
                if (fromX >= 0) { navX = fromX + (navTargetX - fromX) * t; navW = fromW + (navTargetW - fromW) * t }
                invalidate()
            }
            start()
        }
    }

    // ── Pintura ───────────────────────────────────────────────────────────────

    override fun onDraw(canvas: Canvas) {
        // Everything below is in a 1920-wide logical space. On a 1280×720 view s ≈ 0.667, so h =
        // 1080 logical pixels; the vertical layout (grid rows, footer) adapts to h.
        val s = width / 1920f
        canvas.save(); canvas.scale(s, s)
        val h = height / s
        prof.start()
        if ("fundo" in skipParts) canvas.drawColor(palette.BG) else drawBackdrop(canvas, h)
        prof.mark(0)
        if ("arte" !in skipParts) drawHeroArt(canvas)
        prof.mark(1)
        drawHeader(canvas)
        prof.mark(2)
        drawHero(canvas)
        prof.mark(3)
        drawGrid(canvas, h)
        prof.mark(4)
        // The current status string is passed along with a lambda that draws the footer at logical
        // y h − 52.
        footLayer.draw(canvas, status, 0f, h - LayoutMetrics.FOOTER) { drawFooter(it, h) }
        prof.mark(5)
        canvas.restore()
        prof.end()
        // Schedules the next clock repaint only if none is pending.
        if (!clockPosted) { clockPosted = true; postDelayed(clockTick, 30_000) }
    }

    /**
     * Fundo por console: base vertical + luz da cor do console no canto, rasterizados uma vez num
     * bitmap 480×270 e esticados; só a faixa de cima vai para a tela.
     */
    private fun drawBackdrop(c: Canvas, h: Float) {
        // With no focused item the backdrop uses the accent color.
        val tint = focused()?.let { systemTint(it.system) } ?: palette.ACCENT
        val bg = bgCache.getOrPut(tint) {
            val w = 480; val hh = 270
            val bmp = Bitmap.createBitmap(w, hh, Bitmap.Config.ARGB_8888)
            val bc = Canvas(bmp)
            // 480×270 at a 0.25 scale, so the gradients below can be written in full 1920×1080
            // coordinates.
            bc.scale(w / 1920f, hh / 1080f)
            val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)
            p.shader = LinearGradient(
                0f, 0f, 0f, 1080f,
                intArrayOf(palette.BG2, palette.BG, palette.BG),
                floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP,
            )
            bc.drawRect(0f, 0f, 1920f, 1080f, p)
            // The tinted radial light is centered near the top right and painted only over the top
            // 592 logical rows.
            p.shader = RadialGradient(
                1520f, 200f, 1000f,
                intArrayOf(withAlpha(tint, 44), withAlpha(tint, 10), Color.TRANSPARENT),
                floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP,
            )
            bc.drawRect(0f, 0f, 1920f, 592f, p)
            bmp
        }
        c.drawColor(palette.BG)
        // Only the top 149 bitmap rows are shown: 149 × 4 = 596 logical px. Everything below that
        // is the flat BG color from drawColor.
        bgSrc.set(0, 0, 480, 149)
        bgDst.set(0f, 0f, 1920f, 596f)
        c.drawBitmap(bg, bgSrc, bgDst, bgPaint)
    }

    /** Arte do item em foco, esticada no canto direito atrás do destaque. */
    private fun drawHeroArt(c: Canvas) {
        // Nothing is drawn when there is no focused item or no hero art is available yet.
        val art = focused()?.let { covers.get(it, 480, 360, CoverArt.Style.HERO) } ?: return
        // The art peaks at alpha 190, and fades in from 66 when heroAlpha starts at 0.35.
        heroPaint.alpha = (heroAlpha * 190).toInt()
        c.drawBitmap(art.bitmap, null, heroDst, heroPaint)
    }

    // ── Marca ─────────────────────────────────────────────────────────────────

    // Colunas de blocos acesos em cada fileira da marca.
    private val logoRows = listOf(
        0..5, 0..5, 0..1,
        0..4, 0..4, 0..1,
        0..1, 0..1,
    )

    /**
     * Footer hints as key glyph and label; drawFooter lays them out from the right edge, so the
     * last pair ends up rightmost.
     */
    private val hints = listOf("✕" to "Ação", "△" to "Favorito", "□" to "Buscar", "SELECT" to "Detalhes", "L1 R1" to "Console", "L2 R2" to "Filtro", "○" to "Início")

    /** Marca do app: blocos arredondados com gradiente e um ponto de cor à direita. */
    private fun drawLogo(c: Canvas, x: Float, y: Float, size: Float) {
        // The logo is designed on a 64-unit grid; at size 52 one unit is 0.8125 px. Each block is
        // 6.4 units on a 7-unit pitch, leaving 0.6-unit gaps.
        val u = size / 64f
        paint.alpha = 255
        // Cached under one key, so the gradient keeps the coordinates of the first call; the only
        // caller passes the same position every time.
        paint.shader = shaderCache.getOrPut("logo") {
            LinearGradient(
                x + 6 * u, y + 6 * u, x + 58 * u, y + 58 * u,
                intArrayOf(palette.ACCENT, palette.CYAN, palette.GREEN),
                floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP,
            )
        }
        // logoRows gives the lit column range for each of the 8 rows; every lit cell is one
        // rounded block under the shared gradient.
        for ((row, cols) in logoRows.withIndex()) for (col in cols) {
            c.drawRoundRect(
                x + (4 + col * 7) * u, y + (4 + row * 7) * u,
                x + (10.4f + col * 7) * u, y + (10.4f + row * 7) * u,
                u * 1.4f, u * 1.4f, paint,
            )
        }
        paint.shader = null
        paint.color = palette.BRIGHT
        // The shader is cleared first so this dot is a flat BRIGHT color.
        c.drawRoundRect(x + 54 * u, y + 26 * u, x + 59 * u, y + 31 * u, u, u, paint)
    }

    // ── Topo: identidade, consoles, relógio, filtros ──────────────────────────

    private fun drawHeader(c: Canvas) {
        // Logo → nome.
        drawLogo(c, 68f, 26f, 52f)
        // Letter spacing is set back to 0 right after the name, because textPaint is shared by
        // every later text draw.
        textPaint.typeface = display; textPaint.textSize = 24f; textPaint.color = palette.TEXT
        textPaint.letterSpacing = 0.20f; c.drawText("FLIPER", 128f, 63f, textPaint); textPaint.letterSpacing = 0f
        paint.color = withAlpha(palette.TEXT, 28); c.drawRect(262f, 40f, 263f, 70f, paint) // divisor

        // Console ativo: cor cheia; com a zona de consoles em foco, caixa translúcida + anel fino.
        textPaint.typeface = displayMedium; textPaint.textSize = 23f
        // Tabs run left to right from x = 298, separated by 44 px.
        var x = 298f
        consoles.forEachIndexed { i, (_, label) ->
            val w = textPaint.measureText(label)
            val active = i == consoleIndex
            if (active) {
                // The tab position is known only after measuring here. A change is stored as the
                // new target; the first placement snaps the bar, and later ones post pulse so the
                // slide starts after this draw.
                if (navTargetX != x || navTargetW != w) {
                    navTargetX = x; navTargetW = w
                    if (navX < 0) { navX = x; navW = w } else post { pulse() }
                }
                // With zone CONSOLES the active tab gets a translucent pill and ring, and the
                // underline below is hidden.
                if (zone == Zone.CONSOLES) {
                    paint.color = withAlpha(palette.TEXT, 16)
                    rect.set(x - 18f, 34f, x + w + 18f, 80f); c.drawRoundRect(rect, 23f, 23f, paint)
                    ringThin(c, rect, 23f)
                }
            }
            textPaint.color = if (active) palette.TEXT else withAlpha(palette.MUTED, 190)
            c.drawText(label, x, 64f, textPaint)
            x += w + 44f
        }
        // Barra sob o console ativo (anima entre posições). Some quando o foco está na zona de consoles.
        if (navW > 0f && zone != Zone.CONSOLES) {
            // A wide translucent bar, 8 px tall, under a solid 3 px line, both following the
            // animated navX/navW.
            paint.color = withAlpha(palette.ACCENT_HI, 56)
            rect.set(navX - 4f, 83f, navX + navW + 4f, 91f); c.drawRoundRect(rect, 4f, 4f, paint)
            paint.color = palette.ACCENT_HI
            rect.set(navX, 85.5f, navX + navW, 88.5f); c.drawRoundRect(rect, 1.5f, 1.5f, paint)
        }
        // Relógio + indicador de estado, à direita.
        textPaint.typeface = textMedium; textPaint.textSize = 21f; textPaint.color = palette.TEXT
        // Right-aligned so the clock ends at 1848, the right margin (1920 − MX).
        val clock = clockFormat.format(Date()); val cw = textPaint.measureText(clock)
        val right = 1848f - cw
        c.drawText(clock, right, 63f, textPaint)
        if (indicator.isNotEmpty()) {
            textPaint.typeface = text; textPaint.textSize = 16f; textPaint.color = palette.MUTED
            val w = textPaint.measureText(indicator)
            // The indicator ends 34 px left of the clock, and its dot sits 14 px further left.
            c.drawText(indicator, right - 34f - w, 61f, textPaint)
            paint.color = if (indicatorOk) palette.GREEN else palette.FAINT
            c.drawCircle(right - 34f - w - 14f, 55.5f, 4f, paint)
        }

        // Filtros. O foco marca o posto ATIVO; acende a caixa só com a zona ligada.
        paint.color = withAlpha(palette.TEXT, 14); c.drawRect(72f, 103f, 1848f, 104f, paint)
        textPaint.typeface = textMedium; textPaint.textSize = 17f
        // Each chip is the label width plus 15 px padding per side, with 8 px between chips. fx
        // ends just past the last chip, where the search text goes.
        var fx = 72f
        shelves.forEachIndexed { i, s ->
            val w = textPaint.measureText(s.label) + 30f
            val active = i == shelfIndex
            rect.set(fx, LayoutMetrics.FILTER_Y, fx + w, LayoutMetrics.FILTER_Y + LayoutMetrics.FILTER_H)
            if (active) {
                // The active chip is always filled; with zone SHELVES it is filled brighter and
                // also ringed.
                paint.color = withAlpha(palette.TEXT, if (zone == Zone.SHELVES) 34 else 18)
                c.drawRoundRect(rect, 17f, 17f, paint)
                paint.style = Paint.Style.STROKE; paint.strokeWidth = 1f
                paint.color = withAlpha(palette.TEXT, 36); c.drawRoundRect(rect, 17f, 17f, paint)
                paint.style = Paint.Style.FILL
                if (zone == Zone.SHELVES) ringThin(c, rect, 17f)
            }
            textPaint.color = if (active) palette.TEXT else withAlpha(palette.MUTED, 200)
            c.drawText(s.label, fx + 15f, 145f, textPaint)
            fx += w + 8f
        }
        // The search query is shown only when non-empty, after the last chip.
        if (query.isNotEmpty()) {
            textPaint.typeface = text; textPaint.textSize = 17f; textPaint.color = palette.CYAN
            c.drawText("Busca: “$query”  ·  ○ limpa", fx + 18f, 145f, textPaint)
        }
    }

    // ── Hero ──────────────────────────────────────────────────────────────────

    private fun drawHero(c: Canvas) {
        // Every hero text color uses this alpha, so the whole panel fades in together with pulse.
        val item = focused()
        val alpha = (heroAlpha * 255).toInt() // entra por alfa, nunca por translação

        // With no items, emptyMessage takes the hero's place and the actions are skipped.
        if (item == null) {
            textPaint.typeface = displayMedium; textPaint.textSize = 32f; textPaint.color = palette.TEXT
            c.drawText(emptyMessage, LayoutMetrics.MX, 260f, textPaint)
            return
        }
        val d = item.catalog

        // Eyebrow: console em Semibold com letterspacing, cor do console.
        textPaint.typeface = textSemi; textPaint.textSize = 14f; textPaint.letterSpacing = 0.22f
        // The console color is mixed 28% toward white so the small label stays readable on the
        // dark backdrop.
        textPaint.color = withAlpha(lighten(systemTint(item.system)), alpha)
        c.drawText(systemLabel(item.system), LayoutMetrics.MX, 212f, textPaint); textPaint.letterSpacing = 0f

        // Título, muito maior que qualquer corpo.
        textPaint.typeface = display; textPaint.textSize = 46f; textPaint.color = withAlpha(palette.TEXT, alpha)
        // The title and the info line are both cut at 1150 px with an ellipsis.
        c.drawText(ellipsize(item.title, textPaint, 1150f), LayoutMetrics.MX, 268f, textPaint)

        // Ano · desenvolvedora · publicadora do catálogo; sem nada disso, o autor do jogo na nuvem.
        val info = buildList {
            // The publisher is skipped when it equals the developer. If no catalog field survives,
            // the cloud author label is used instead; if that is missing too, the info line is
            // empty.
            d?.year?.takeIf { it.isNotEmpty() }?.let { add(it) }
            d?.developer?.takeIf { it.isNotEmpty() }?.let { add(it) }
            d?.publisher?.takeIf { it.isNotEmpty() && it != d?.developer }?.let { add(it) }
        }.ifEmpty { listOfNotNull(item.cloud?.authorLabel) }.joinToString("  ·  ")
        textPaint.typeface = text; textPaint.textSize = 21f; textPaint.color = withAlpha(palette.MUTED, alpha)
        // An empty info line becomes "Arquivo local" when the item has no catalog entry at all, or
        // a not-available note when it has one.
        c.drawText(
            ellipsize(info.ifEmpty { if (d == null) "Arquivo local" else "Informações não disponíveis na base" }, textPaint, 1150f),
            LayoutMetrics.MX, 306f, textPaint,
        )

        // Cápsulas de metadados: gênero, jogadores, regiões, versões e licença. Os ausentes somem;
        // a partir da primeira que não cabe até 1250 px, nenhuma mais é desenhada.
        val facts = listOf(
            Curation.genreLabel(item).takeIf { it.isNotEmpty() },
            Curation.playersLabel(item),
            d?.regions?.take(3)?.joinToString(" · ") { PtBr.REGIONS[it] ?: it }?.takeIf { it.isNotEmpty() },
            d?.variants?.takeIf { it.size > 1 }?.let { "${it.size} versões" },
            item.cloud?.licenseLabel,
        ).filterNotNull()
        // Each pill is the text width plus 13 px per side. The loop stops at the first pill that
        // would end past 1250 px, so later facts are dropped even if they would fit.
        textPaint.typeface = textMedium; textPaint.textSize = 15f
        var px = LayoutMetrics.MX
        for (fact in facts) {
            val w = textPaint.measureText(fact) + 26f
            if (px + w > 1250f) break
            rect.set(px, 330f, px + w, 360f)
            paint.style = Paint.Style.STROKE; paint.strokeWidth = 1f
            paint.color = withAlpha(palette.TEXT, (heroAlpha * 36).toInt()); c.drawRoundRect(rect, 15f, 15f, paint)
            paint.style = Paint.Style.FILL
            textPaint.color = withAlpha(palette.MUTED, alpha); c.drawText(fact, px + 13f, 350f, textPaint)
            px += w + 8f
        }

        // The action row starts 36 px below the pills (pill bottom at 360).
        drawActions(c, item, 396f)
    }

    // ── Ações: Jogar como CTA, Favoritar com estado, progresso ao lado ──

    private fun drawActions(c: Canvas, item: LibraryItem, y: Float) {
        // An active download overrides the action, and the button offers "Pausar". IMPORT asks the
        // user to import, and anything else falls through to the connect-USB prompt.
        val progress = downloads[item.id]
        val label = when {
            progress != null -> "Pausar"
            item.action == TitleAction.PLAY -> "Jogar"
            item.action == TitleAction.DOWNLOAD -> "Baixar"
            item.action == TitleAction.IMPORT -> "Como importar"
            else -> "Conecte o pendrive"
        }
        // Filled (gradient) style only for actions the button can perform directly; IMPORT and
        // other actions get an outlined button.
        val filled = item.action == TitleAction.PLAY || item.action == TitleAction.DOWNLOAD || progress != null
        textPaint.typeface = textSemi; textPaint.textSize = 20f
        // The 92 px extra holds the ✕ glyph, centered 34 px in, the label, starting at 62 px, and
        // 30 px of right padding.
        val btnW = textPaint.measureText(label) + 92f
        val btnH = 54f
        rect.set(LayoutMetrics.MX, y, LayoutMetrics.MX + btnW, y + btnH)
        if (filled) {
            // Halo em três camadas alfa atrás do botão.
            for (s in 3 downTo 1) {
                // The halo rings go from outermost to innermost: s = 3, 2, 1 grow the rect by 15,
                // 10 and 5 px, shifted 3 px down, with alpha 14, 28 and 42, so the glow is
                // strongest near the button.
                paint.color = withAlpha(palette.ACCENT_HI, 14 * (4 - s))
                rect.set(LayoutMetrics.MX - s * 5f, y - s * 5f + 3f, LayoutMetrics.MX + btnW + s * 5f, y + btnH + s * 5f + 3f)
                c.drawRoundRect(rect, btnH / 2 + s * 5f, btnH / 2 + s * 5f, paint)
            }
            rect.set(LayoutMetrics.MX, y, LayoutMetrics.MX + btnW, y + btnH)
            paint.alpha = 255
            // The gradient runs over local x 0..220. The translate below puts 0 at the button's
            // left edge; buttons wider than 220 px stay CYAN past that point (CLAMP).
            paint.shader = shaderCache.getOrPut("cta") {
                LinearGradient(0f, 0f, 220f, 0f, palette.ACCENT_HI, palette.CYAN, Shader.TileMode.CLAMP)
            }
            c.save(); c.translate(LayoutMetrics.MX, 0f)
            rect.set(0f, y, btnW, y + btnH); c.drawRoundRect(rect, btnH / 2, btnH / 2, paint)
            paint.alpha = 255
            paint.shader = shaderCache.getOrPut("cta-gloss") {
                LinearGradient(0f, 0f, 0f, btnH / 2, withAlpha(Color.WHITE, 56), Color.TRANSPARENT, Shader.TileMode.CLAMP)
            }
            // The second translate moves 0 to the button top, so the gloss gradient (0 to btnH/2 =
            // 27 px) lights only the upper half.
            c.translate(0f, y); rect.set(0f, 0f, btnW, btnH); c.drawRoundRect(rect, btnH / 2, btnH / 2, paint)
            c.restore(); paint.shader = null
            glyph(c, "✕", LayoutMetrics.MX + 34f, y + btnH / 2, palette.ON_ACCENT); textPaint.color = palette.ON_ACCENT
        } else {
            rect.set(LayoutMetrics.MX, y, LayoutMetrics.MX + btnW, y + btnH)
            paint.color = withAlpha(palette.TEXT, 22); c.drawRoundRect(rect, btnH / 2, btnH / 2, paint)
            paint.style = Paint.Style.STROKE; paint.strokeWidth = 1.2f
            paint.color = withAlpha(palette.TEXT, 64); c.drawRoundRect(rect, btnH / 2, btnH / 2, paint)
            paint.style = Paint.Style.FILL
            glyph(c, "✕", LayoutMetrics.MX + 34f, y + btnH / 2, palette.TEXT); textPaint.color = palette.TEXT
        }
        textPaint.typeface = textSemi; textPaint.textSize = 20f
        c.drawText(label, LayoutMetrics.MX + 62f, y + btnH / 2 + 7f, textPaint)

        // Favoritar mostra o estado atual, com o △ em destaque quando favorito.
        val favLabel = if (item.favorite) "Nos favoritos" else "Favoritar"
        textPaint.typeface = textMedium; textPaint.textSize = 18f
        // The favorite chip starts 16 px right of the main button and is 8 px shorter. The 76 px
        // extra holds the △ at 28 px and the label from 50 px.
        val fw = textPaint.measureText(favLabel) + 76f
        val fx = LayoutMetrics.MX + btnW + 16f
        rect.set(fx, y + 4f, fx + fw, y + btnH - 4f)
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 1f
        paint.color = withAlpha(palette.TEXT, 46); c.drawRoundRect(rect, 23f, 23f, paint)
        paint.style = Paint.Style.FILL
        glyph(c, "△", fx + 28f, y + btnH / 2, if (item.favorite) palette.BRIGHT else palette.MUTED)
        textPaint.typeface = textMedium; textPaint.textSize = 18f
        textPaint.color = if (item.favorite) palette.TEXT else palette.MUTED
        c.drawText(favLabel, fx + 50f, y + btnH / 2 + 6f, textPaint)

        // Progresso / nota de apoio.
        val nx = fx + fw + 32f
        // The progress bar is 560 px wide. With done 300 and total 1200 it fills 140 px and the
        // text reads 25%. A total of 0 is treated as 1, so the division never fails.
        if (progress != null) {
            paint.color = withAlpha(palette.TEXT, 26); rect.set(nx, y + 20f, nx + 560f, y + 26f)
            c.drawRoundRect(rect, 3f, 3f, paint)
            paint.color = palette.ACCENT_HI
            rect.set(nx, y + 20f, nx + 560f * (progress.done.toFloat() / maxOf(1L, progress.total)), y + 20f + 6f)
            c.drawRoundRect(rect, 3f, 3f, paint)
            textPaint.typeface = textMedium; textPaint.textSize = 16f; textPaint.color = palette.TEXT
            c.drawText(
                "${progress.done * 100 / maxOf(1L, progress.total)}%  ·  ${StoragePolicy.format(progress.bytesPerSecond)}/s  ·  faltam ${StoragePolicy.format(progress.remaining)}",
                nx, y + 50f, textPaint,
            )
        } else {
            // No else branch: as an expression this when must cover every TitleAction value. PLAY
            // and DOWNLOAD notes may be empty when playable or cloud data is missing.
            val note = when (item.action) {
                TitleAction.PLAY -> item.playable?.let { if (it.location == Location.USB) "No pendrive" else "No aparelho" }.orEmpty()
                TitleAction.DOWNLOAD -> item.cloud?.let { "Na nuvem · ${StoragePolicy.format(it.size)}" }.orEmpty()
                TitleAction.IMPORT -> "Não pode ser baixado · use sua própria cópia no pendrive"
                TitleAction.OFFLINE -> "No pendrive desconectado · progresso salvo no aparelho"
            }
            textPaint.typeface = text; textPaint.textSize = 17f; textPaint.color = palette.FAINT
            // The note is cut at 640 px.
            c.drawText(ellipsize(note, textPaint, 640f), nx, y + btnH / 2 + 6f, textPaint)
        }
    }

    // ── Grade: cartas compactas, seleção fina e estável ───────────────────────

    private fun drawGrid(c: Canvas, h: Float) {
        // Rótulo da grade (console · filtro) e, à direita, a posição do foco.
        val gridLabel = buildString {
            // A missing console or shelf index leaves an empty side around the separator.
            append(consoles.getOrNull(consoleIndex)?.second.orEmpty()); append("  ·  ")
            append(shelves.getOrNull(shelfIndex)?.label.orEmpty())
        }.uppercase()
        textPaint.typeface = textSemi; textPaint.textSize = 14f; textPaint.color = palette.FAINT
        textPaint.letterSpacing = 0.14f
        c.drawText(gridLabel, LayoutMetrics.MX, 528f, textPaint)
        // Position shown 1-based, right-aligned at 1848; blank when the list is empty.
        val count = if (items.isEmpty()) "" else "${focus + 1} / ${items.size}"
        c.drawText(count, 1848f - textPaint.measureText(count), 528f, textPaint)
        textPaint.letterSpacing = 0f
        if (items.isEmpty()) return

        // One row above the scroll position is included, so a row partly scrolled off the top is
        // still drawn.
        val first = maxOf(0, scrollRow.toInt() - 1)
        // One extra row below the visible area, capped at the last row. Example: h = 1080 and
        // scrollRow 0 gives (1080 − 552)/350 ≈ 1.5, so the last row drawn is min(lastRow, 2).
        val last = minOf((items.size - 1) / LayoutMetrics.COLS, (scrollRow + (h - LayoutMetrics.GRID_Y) / LayoutMetrics.ROW).toInt() + 1)
        // The clip keeps scrolled cards out of the hero (above GRID_Y − 16) and off the footer
        // (below h − 52).
        c.save(); c.clipRect(0f, LayoutMetrics.GRID_Y - 16f, 1920f, h - LayoutMetrics.FOOTER)
        // Sombras primeiro, um recorte do bitmap de faixa por fileira.
        if ("sombra" !in skipParts) {
            paint.color = Color.BLACK
            for (row in first..last) {
                // Rows past the end of the list are skipped.
                val rowItems = minOf(LayoutMetrics.COLS, items.size - row * LayoutMetrics.COLS)
                if (rowItems <= 0) continue
                // The shadow strip is offset by −PAD on both axes so its card-sized core lines up
                // with the cards.
                val y = LayoutMetrics.GRID_Y + (row - scrollRow) * LayoutMetrics.ROW - PAD
                // The slice width scales with the row's item count: 3 items give 3·258 − 26 + 44 =
                // 792 px.
                rowSrc.set(0, 0, (rowItems * (LayoutMetrics.CARD_W + LayoutMetrics.GAP) - LayoutMetrics.GAP + 2 * PAD).toInt(), rowShadow.height)
                rowDst.set(LayoutMetrics.MX - PAD, y, LayoutMetrics.MX - PAD + rowSrc.width(), y + rowShadow.height)
                c.drawBitmap(rowShadow, rowSrc, rowDst, paint)
            }
        }
        for (row in first..last) {
            for (col in 0 until LayoutMetrics.COLS) {
                val idx = row * LayoutMetrics.COLS + col
                // The focused card is skipped here and drawn after the loop, so its enlarged halo
                // overlaps its neighbors instead of being covered by them.
                if (idx >= items.size || idx == focus) continue
                val x = LayoutMetrics.MX + col * (LayoutMetrics.CARD_W + LayoutMetrics.GAP)
                val y = LayoutMetrics.GRID_Y + (row - scrollRow) * LayoutMetrics.ROW
                drawCard(c, items[idx], x, y, brightened = false)
            }
        }
        // Item em foco por último, desenhado acima das vizinhas.
        val row = focus / LayoutMetrics.COLS
        // If the focused row has scrolled out of first..last, the focused card is not drawn.
        if (row in first..last) {
            val x = LayoutMetrics.MX + (focus % LayoutMetrics.COLS) * (LayoutMetrics.CARD_W + LayoutMetrics.GAP)
            val y = LayoutMetrics.GRID_Y + (row - scrollRow) * LayoutMetrics.ROW
            drawCard(c, items[focus], x, y, brightened = zone == Zone.GRID)
        }
        c.restore()
        // Esvaecimento da borda inferior sobre a própria grade.
        if (scrimH != h) { scrim = LinearGradient(0f, h - LayoutMetrics.FOOTER - 110f, 0f, h - LayoutMetrics.FOOTER, Color.TRANSPARENT, palette.BG, Shader.TileMode.CLAMP); scrimH = h }
        paint.alpha = 255; paint.shader = scrim
        c.drawRect(0f, h - LayoutMetrics.FOOTER - 110f, 1920f, h - LayoutMetrics.FOOTER, paint)
        paint.shader = null
    }

    private var scrim: Shader? = null
    private var scrimH = 0f

    /**
     * Everything drawn here sits inside save/restore, so the focus scale never leaks into the next
     * card.
     */
    private fun drawCard(c: Canvas, item: LibraryItem, x: Float, y: Float, brightened: Boolean) {
        c.save()
        if (brightened) {
            // Escala centrada SEM mudar o espaçamento — vizinhas não saltam.
            val s = 1f + LayoutMetrics.FOCUS_SCALE * focusAnim
            c.scale(s, s, x + LayoutMetrics.CARD_W / 2, y + LayoutMetrics.CARD_H / 2)
            for (i in 1..3) { // camadas alfa no perímetro
                // Three halo rings 7, 14 and 21 px outside the card, with alpha 20, 14 and 8
                // scaled by focusAnim, fading outward.
                paint.color = withAlpha(palette.ACCENT_HI, ((26 - i * 6) * focusAnim).toInt())
                rect.set(x - i * 7f, y - i * 7f, x + LayoutMetrics.CARD_W + i * 7f, y + LayoutMetrics.CARD_H + i * 7f)
                c.drawRoundRect(rect, LayoutMetrics.RADIUS + i * 7f, LayoutMetrics.RADIUS + i * 7f, paint)
            }
        }
        drawCardArt(c, item, x, y, 1f, true)
        if (brightened) {
            // Contorno branco + anel fino de destaque.
            paint.style = Paint.Style.STROKE
            rect.set(x, y, x + LayoutMetrics.CARD_W, y + LayoutMetrics.CARD_H)
            // The white outline and the accent ring 5 px outside it both fade in with focusAnim.
            paint.strokeWidth = 2.5f; paint.color = withAlpha(Color.WHITE, (235 * focusAnim).toInt())
            c.drawRoundRect(rect, LayoutMetrics.RADIUS, LayoutMetrics.RADIUS, paint)
            paint.strokeWidth = 2f; paint.color = withAlpha(palette.ACCENT_HI, (170 * focusAnim).toInt())
            rect.set(x - 5f, y - 5f, x + LayoutMetrics.CARD_W + 5f, y + LayoutMetrics.CARD_H + 5f)
            c.drawRoundRect(rect, LayoutMetrics.RADIUS + 5f, LayoutMetrics.RADIUS + 5f, paint)
            paint.style = Paint.Style.FILL
        }
        c.restore()
    }

    /**
     * Arte da carta, com console e título por cima quando a arte não traz texto, e uma faixa de
     * rodapé com estado, ano · publicadora, progresso de download e estrela de favorito.
     */
    private fun drawCardArt(c: Canvas, item: LibraryItem, x: Float, y: Float, alphaMul: Float, withText: Boolean) {
        // After this translate every coordinate is local to the card, with (0,0) at its top-left
        // corner.
        c.save(); c.translate(x, y)
        // Falls back to a placeholder for the system when no cover is available, so a card is
        // never blank.
        val art = covers.get(item, LayoutMetrics.CARD_W.toInt(), LayoutMetrics.CARD_H.toInt(), CoverArt.Style.CARD)
            ?: covers.placeholder(item.system, LayoutMetrics.CARD_W.toInt(), LayoutMetrics.CARD_H.toInt(), CoverArt.Style.CARD)
        // A arte enche a carta.
        rect.set(0f, 0f, LayoutMetrics.CARD_W, LayoutMetrics.CARD_H)
        // The cover is painted through its shader, so it fills the rounded rect with clipped
        // corners; alpha is set back to 255 at once for later draws.
        paint.alpha = (255 * alphaMul).toInt(); paint.shader = art.shader
        c.drawRoundRect(rect, LayoutMetrics.RADIUS, LayoutMetrics.RADIUS, paint); paint.shader = null; paint.alpha = 255
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 1f; paint.color = withAlpha(Color.WHITE, 20)
        c.drawRoundRect(rect, LayoutMetrics.RADIUS, LayoutMetrics.RADIUS, paint); paint.style = Paint.Style.FILL

        if (withText && "texto" !in skipParts) {
            // Arte sem texto: console e título desenhados por cima.
            if (!art.textBaked) {
                // The console label and title are painted only when the cover has no text of its
                // own.
                textPaint.typeface = textSemi; textPaint.textSize = 11f; textPaint.letterSpacing = 0.18f
                textPaint.color = withAlpha(Color.WHITE, 165)
                c.drawText(systemLabel(item.system), 18f, 31f, textPaint); textPaint.letterSpacing = 0f
                textPaint.typeface = display; textPaint.textSize = 21f; textPaint.color = palette.TEXT
                // The title wraps at 196 px into at most 3 lines. Wrapping measures text, so the
                // result is cached per item.
                val lines = lineCache.getOrPut(item.id) { wrap(item.title, textPaint, 196f, 3) }
                // Lines are bottom-aligned: with 3 lines the baselines are 216, 241 and 266, so
                // the last line always lands 44 px above the card bottom.
                var ly = LayoutMetrics.CARD_H - 44f - (lines.size - 1) * 25f
                for (line in lines) { c.drawText(line, 18f, ly, textPaint); ly += 25f }
            }
            val status = statusOf(item)
            // A cover with baked-in text stays clean unless the item is downloading; every other
            // cover shows the info strip.
            val showInfo = !(art.textBaked && item.id !in downloads) // capa com texto e sem download fica limpa
            // The dark band is drawn only on text-baked covers, which reach this point only while
            // downloading, to keep the strip readable.
            if (showInfo && art.textBaked) { // faixa escura sob as informações
                paint.color = withAlpha(palette.BG, 215)
                c.drawRect(0f, LayoutMetrics.CARD_H - 40f, LayoutMetrics.CARD_W, LayoutMetrics.CARD_H, paint)
            }
            // Informações da faixa: ano · publicadora no Regular, esmaecido; o estado no Semibold, com ponto.
            val infoLine = if (showInfo) subCache.getOrPut(item.id + (status?.first ?: "")) {
                // The publisher falls back to the cloud author label. The typeface and size are
                // set inside the cache lambda so ellipsize measures with the fonts used to draw
                // the line.
                val d = item.catalog
                val info = listOfNotNull(d?.year?.takeIf { it.isNotEmpty() }, d?.publisher?.takeIf { it.isNotEmpty() } ?: item.cloud?.authorLabel).joinToString(" · ")
                textPaint.typeface = textSemi; textPaint.textSize = 13f
                val sw0 = status?.let { textPaint.measureText(it.first) } ?: 0f
                textPaint.typeface = text; textPaint.textSize = 14f
                // With a status, the text gets 162 px minus the status width and starts with " · "
                // to follow the status word; without a status it gets 180 px.
                if (status != null) (if (info.isEmpty()) "" else ellipsize(" · " + info, textPaint, 162f - sw0)) else ellipsize(info, textPaint, 180f)
            } else ""
            // The status dot uses the color from statusOf; the info text starts right after the
            // measured status word.
            if (showInfo && status != null) {
                paint.color = status.second; c.drawCircle(22f, LayoutMetrics.CARD_H - 23f, 4f, paint)
                textPaint.typeface = textSemi; textPaint.textSize = 13f; textPaint.color = withAlpha(Color.WHITE, 225)
                c.drawText(status.first, 33f, LayoutMetrics.CARD_H - 18.5f, textPaint)
                val sw = textPaint.measureText(status.first)
                textPaint.typeface = text; textPaint.textSize = 14f; textPaint.color = withAlpha(palette.MUTED, 200)
                // An empty info line leaves only the status word.
                if (infoLine.isNotEmpty()) c.drawText(infoLine, sw + 33f, LayoutMetrics.CARD_H - 18f, textPaint)
            } else if (showInfo) {
                textPaint.typeface = text; textPaint.textSize = 14f; textPaint.color = withAlpha(palette.MUTED, 230)
                c.drawText(infoLine, 18f, LayoutMetrics.CARD_H - 18f, textPaint)
            }
            // A 5 px track along the card bottom, filled to the done/total fraction (total at
            // least 1).
            downloads[item.id]?.let { d ->
                paint.color = withAlpha(Color.WHITE, 30); c.drawRect(0f, LayoutMetrics.CARD_H - 5f, LayoutMetrics.CARD_W, LayoutMetrics.CARD_H, paint)
                paint.color = palette.ACCENT_HI
                c.drawRect(0f, LayoutMetrics.CARD_H - 5f, LayoutMetrics.CARD_W * (d.done.toFloat() / maxOf(1L, d.total)), LayoutMetrics.CARD_H, paint)
            }
            // The favorite star sits at the bottom right, drawn after the strip so it stays on
            // top.
            if (item.favorite) { textPaint.typeface = display; textPaint.textSize = 18f; textPaint.color = palette.BRIGHT; c.drawText("★", LayoutMetrics.CARD_W - 32f, LayoutMetrics.CARD_H - 17f, textPaint) }
        }
        c.restore()
    }

    // ── Rodapé: status + ajuda contextual ─────────────────────────────────────

    private fun drawFooter(c: Canvas, h: Float) {
        // A 1 px divider at the top edge of the footer, across the content margins.
        paint.color = withAlpha(Color.WHITE, 14); c.drawRect(LayoutMetrics.MX, h - LayoutMetrics.FOOTER, 1848f, h - LayoutMetrics.FOOTER + 1f, paint)
        textPaint.typeface = text; textPaint.textSize = 16f; textPaint.color = palette.FAINT
        c.drawText(ellipsize(status, textPaint, 760f), LayoutMetrics.MX, h - 19f, textPaint)
        // Hints are placed right to left from 1848: the label, an 8 px gap, the key box, then a 22
        // px gap before the next pair.
        var x = 1848f
        for ((key, label) in hints.asReversed()) {
            textPaint.typeface = text; textPaint.textSize = 16f
            val lw = textPaint.measureText(label); x -= lw
            textPaint.color = palette.MUTED; c.drawText(label, x, h - 19f, textPaint)
            textPaint.typeface = textSemi; textPaint.textSize = 12f
            // Key boxes are at least 24 px wide, so single glyphs get square-ish boxes while "L1
            // R1" gets a wider one.
            val kw = maxOf(24f, textPaint.measureText(key) + 14f)
            x -= 8f + kw
            rect.set(x, h - 37f, x + kw, h - 13f)
            paint.style = Paint.Style.STROKE; paint.strokeWidth = 1f
            paint.color = withAlpha(palette.TEXT, 60); c.drawRoundRect(rect, 6f, 6f, paint)
            paint.style = Paint.Style.FILL
            textPaint.color = palette.TEXT; c.drawText(key, rect.centerX() - textPaint.measureText(key) / 2, rect.centerY() + 4.5f, textPaint)
            x -= 22f
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private fun ringThin(c: Canvas, target: RectF, radius: Float) {
        // The ring sits 3 px outside the target with the radius grown by 3, so its corners stay
        // concentric with the target's.
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 2f
        paint.color = withAlpha(palette.ACCENT_HI, 210)
        rect.set(target.left - 3f, target.top - 3f, target.right + 3f, target.bottom + 3f)
        c.drawRoundRect(rect, radius + 3f, radius + 3f, paint)
        paint.style = Paint.Style.FILL
    }

    private fun glyph(c: Canvas, g: String, cx: Float, cy: Float, color: Int) {
        textPaint.typeface = textSemi; textPaint.textSize = 18f; textPaint.color = color
        // The glyph is centered horizontally on cx; 6.5 px moves the baseline so an 18 px glyph
        // sits visually centered on cy.
        c.drawText(g, cx - textPaint.measureText(g) / 2, cy + 6.5f, textPaint)
    }

    /**
     * Keeps the RGB bits and replaces the alpha byte; alpha is clamped to 0..255 so out-of-range
     * products cannot spill into the color bits.
     */
    private fun withAlpha(color: Int, a: Int) = (color and 0xFFFFFF) or (a.coerceIn(0, 255) shl 24)
    /**
     * Per-channel linear blend: t = 0 gives a, t = 1 gives b. The result is always opaque.
     */
    private fun mix(a: Int, b: Int, t: Float): Int {
        val k = 1 - t
        return Color.rgb((Color.red(a) * k + Color.red(b) * t).toInt(),
            (Color.green(a) * k + Color.green(b) * t).toInt(),
            (Color.blue(a) * k + Color.blue(b) * t).toInt())
    }
    /**
     * Moves the color 28% of the way toward white.
     */
    private fun lighten(c: Int) = mix(c, Color.WHITE, 0.28f)

    private fun ellipsize(s: String, paint: Paint, max: Float): String =
        if (paint.measureText(s) <= max) s else {
            // Drops one character at a time from the end until the prefix plus "…" fits. If
            // nothing fits the result is "…" alone; trailing spaces are trimmed before the
            // ellipsis.
            var end = s.length
            while (end > 0 && paint.measureText(s, 0, end) + paint.measureText("…") > max) end--
            s.substring(0, end).trimEnd() + "…"
        }

    private fun wrap(s: String, paint: Paint, max: Float, maxLines: Int): List<String> {
        // Greedy word wrap: a word joins the current line while the line fits max; otherwise the
        // line is closed and the word starts a new one.
        val out = ArrayList<String>(); var cur = ""
        for (word in s.split(' ')) {
            val test = if (cur.isEmpty()) word else "$cur $word"
            if (paint.measureText(test) <= max) cur = test
            else { if (cur.isNotEmpty()) out.add(cur); cur = word }
            // Stops once maxLines lines are closed; the remaining words are dropped.
            if (out.size == maxLines) break
        }
        if (out.size < maxLines && cur.isNotEmpty()) out.add(cur)
        // When words were dropped, the joined lines are shorter than the source, so the last line
        // gets "…" added and is re-fit to max.
        if (out.joinToString(" ").length < s.length && out.isNotEmpty())
            out[out.size - 1] = ellipsize(out.last() + "…", paint, max)
        // A single word wider than max forms a line of its own and is cut here, so no line
        // overflows.
        return out.map { ellipsize(it, paint, max) } // nenhuma linha estoura, nem se a palavra for enorme
    }

}
