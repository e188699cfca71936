/*
 * Draws and drives a stack of modal layers (menu, message box and on-screen keyboard) over the
 * screen, fed only by gamepad buttons passed to key. Each call to menu, message or keyboard pushes
 * a Mode onto the stack, and only the top Mode takes input and is drawn. key moves the top Mode's
 * cursor fields and returns a sound kind for the caller to play, or null when the button did
 * nothing. Confirming or backing out pops the top layer first and only then runs its callback, so
 * a callback may push a new layer that stays on top. Popping the last layer hides the view and
 * runs onClosed.
 */
package br.com.lanletia.fliper

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import android.view.animation.DecelerateInterpolator

/**
 * Modal sobreposto à tela, que nunca toma o foco.
 * Toda a entrada do overlay vem por [key].
 */
class OverlayView(context: Context, private val reduceMotion: Boolean) : View(context) {

    /** Uma linha de menu. [detail] é uma segunda linha discreta, não um texto longo. */
    class Item(
        val label: String,
        val detail: String = "",
        val enabled: Boolean = true,
    )

    /**
     * The last element is the visible layer that receives input; an empty stack means the view is
     * hidden.
     */
    private val stack = ArrayList<Mode>()
    /**
     * Run by closeAll, which pop also reaches when it removes the last layer.
     */
    var onClosed: (() -> Unit)? = null
    /**
     * f, p and tp are shared by all drawing below, so each draw step sets its own typeface, size,
     * color or style before use, and any step that strokes switches p back to FILL afterwards.
     */
    private val uiKit = UiKit(context)
    private val f = uiKit.f
    private val p = uiKit.p
    private val tp = uiKit.tp
    /**
     * Scratch rectangle reused for every rounded shape, so no object is allocated per frame.
     */
    private val rect = RectF()

    /** Abertura curta (0→1) dos modais e do menu. Cai para "sem animação"
     * quando o celular pede menos movimento. */
    private var enter = 1f
    /**
     * Kept so that a new opening animation can cancel one still running.
     */
    private var anim: ValueAnimator? = null

    init {
        // Hidden until the first push; isFocusable false leaves focus with the host, which
        // forwards buttons to key.
        visibility = GONE
        isFocusable = false // nunca toma o foco
    }

    val showing: Boolean get() = stack.isNotEmpty()

    // MARK: - Composição (empilhável)

    fun menu(
        title: String,
        items: List<Item>,
        subtitle: String = "",
        selected: Int = 0,
        pick: (Int) -> Unit,
    ) {
        // The initial selection is clamped to the list, e.g. selected 7 with 3 items gives 2; with
        // no items maxOf keeps the bound at 0.
        push(Mode.Menu(title, subtitle, items, pick, selected.coerceIn(0, maxOf(0, items.size - 1))))
    }

    fun message(
        title: String,
        text: String,
        buttons: List<String> = listOf("OK"),
        focus: Int = 0,
        pick: (Int) -> Unit = {},
    ) {
        // The focused button is clamped, e.g. focus 5 with two buttons gives 1.
        push(Mode.Message(title, text, buttons, pick, focus.coerceIn(0, buttons.size - 1)))
    }

    fun keyboard(
        title: String,
        initial: String,
        change: (String) -> String,
        confirm: String = "Buscar",
        placeholder: String = "Nome do jogo",
        done: (String) -> Unit,
    ) {
        // change maps the current text to the info line; it runs once here so that line is filled
        // on the first frame, and typeKey runs it again after each edit.
        val mode = Mode.Keyboard(title, initial, change, done, confirm = confirm, placeholder = placeholder)
        mode.info = change(initial)
        push(mode)
    }

    private fun push(m: Mode) {
        // Only the first layer animates in; layers pushed on top appear at once with enter already
        // at 1.
        val wasEmpty = stack.isEmpty()
        stack.add(m)
        visibility = VISIBLE
        if (wasEmpty) animateIn()
        invalidate()
    }

    /**
     * Drops every layer at once without calling any layer's pick or done.
     */
    fun closeAll() {
        stack.clear()
        visibility = GONE
        onClosed?.invoke()
    }

    private fun pop() {
        // Removes the top layer; if others remain, the one below is redrawn with its cursor state
        // unchanged.
        if (stack.isNotEmpty()) stack.removeAt(stack.size - 1)
        if (stack.isEmpty()) closeAll() else invalidate()
    }

    private fun animateIn() {
        // With reduced motion, enter jumps straight to 1, so the backdrop is fully dark and
        // nothing slides.
        anim?.cancel()
        if (reduceMotion) {
            enter = 1f
            return
        }
        // Over 180 ms each frame writes the 0→1 value to enter and redraws; onDraw uses it for
        // backdrop alpha and the slide offsets of each mode.
        anim = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 180L
            interpolator = DecelerateInterpolator(1.5f)
            addUpdateListener {
                enter = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    // MARK: - Teclado

    private val keys: List<List<String>> = listOf(
        "1234567890", "qwertyuiop", "asdfghjkl\u00E7", "zxcvbnm-'.",
    ).map { row -> row.map { it.toString() } } + listOf(listOf("Apagar", "Espa\u00E7o", "Limpar", "Buscar"))

    // Colunas ocupadas por cada tecla da última linha (início inclusivo, fim exclusivo)
    private val actionSpans = listOf(0 to 2, 2 to 6, 6 to 8, 8 to 10)
    /**
     * The action row is index 4; its four keys cover the ten letter columns as 2+4+2+2 through
     * actionSpans, so col there runs 0..3 while letter rows run 0..9. typeKey matches those key
     * labels by string.
     */
    private val lastRow: Int get() = keys.size - 1

    // MARK: - Entrada

    fun key(b: PadButton): UiSounds.Kind? {
        // Without an open layer no button is consumed.
        val top = stack.lastOrNull() ?: return null
        when (top) {
            is Mode.Menu -> when (b) {
                // Menu movement stops at both ends without wrapping; a press at an edge falls
                // through and returns null, so no sound plays.
                PadButton.UP -> {
                    if (top.index > 0) {
                        top.index--
                        invalidate()
                        return UiSounds.Kind.MOVE
                    }
                }
                PadButton.DOWN -> {
                    if (top.index < top.items.size - 1) {
                        top.index++
                        invalidate()
                        return UiSounds.Kind.MOVE
                    }
                }
                // A disabled item or an empty list gives null. The index is saved and the layer
                // popped before pick runs, so pick can open a new layer that is not removed.
                PadButton.SOUTH -> {
                    val item = top.items.getOrNull(top.index)
                    if (item != null && item.enabled) {
                        val index = top.index
                        pop()
                        top.pick(index)
                        return UiSounds.Kind.CONFIRM
                    }
                }
                // In a menu, START also backs out, unlike in a message.
                PadButton.EAST, PadButton.MENU, PadButton.START -> {
                    pop()
                    return UiSounds.Kind.BACK
                }
                else -> {}
            }

            is Mode.Message -> when (b) {
                // Message buttons sit in a horizontal row, so LEFT and RIGHT move focus, bounded
                // by the button count.
                PadButton.LEFT -> if (top.index > 0) {
                    top.index--
                    invalidate()
                    return UiSounds.Kind.MOVE
                }
                PadButton.RIGHT -> if (top.index < top.buttons.size - 1) {
                    top.index++
                    invalidate()
                    return UiSounds.Kind.MOVE
                }
                // The focused button's index goes to pick after the message is removed.
                PadButton.SOUTH -> {
                    val index = top.index
                    pop()
                    top.pick(index)
                    return UiSounds.Kind.CONFIRM
                }
                PadButton.EAST, PadButton.MENU -> {
                    pop()
                    return UiSounds.Kind.BACK
                }
                else -> {}
            }

            is Mode.Keyboard -> when (b) {
                // Leaving the action row upward turns the span index back into a column, e.g. col
                // 1 (the space key, span 2..6) becomes column 2 on the row above.
                PadButton.UP -> if (top.row > 0) {
                    if (top.row == lastRow) top.col = actionSpans[top.col].first
                    top.row--
                    invalidate()
                    return UiSounds.Kind.MOVE
                }
                // Entering the action row finds the span holding the current column, e.g. column 7
                // lies in 6..8 and becomes col 2; maxOf keeps col at 0 if no span matched.
                PadButton.DOWN -> if (top.row < lastRow) {
                    top.row++
                    if (top.row == lastRow) {
                        val span = actionSpans.indexOfFirst { top.col >= it.first && top.col < it.second }
                        top.col = maxOf(span, 0)
                    }
                    invalidate()
                    return UiSounds.Kind.MOVE
                }
                PadButton.LEFT -> if (top.col > 0) {
                    top.col--
                    invalidate()
                    return UiSounds.Kind.MOVE
                }
                // The right bound follows the row: 10 keys on letter rows, 4 on the action row.
                PadButton.RIGHT -> if (top.col < keys[top.row].size - 1) {
                    top.col++
                    invalidate()
                    return UiSounds.Kind.MOVE
                }
                // Typing the confirm key pops the keyboard and calls done inside typeKey; the
                // label is read again afterwards only to pick the CONFIRM sound.
                PadButton.SOUTH -> {
                    typeKey(top, keys[top.row][top.col])
                    invalidate()
                    return if (keys[top.row][top.col] == "Buscar") UiSounds.Kind.CONFIRM
                    else UiSounds.Kind.TYPE
                }
                // Face-button shortcuts for backspace and space work from any cursor position.
                PadButton.WEST -> {
                    typeKey(top, "Apagar")
                    invalidate()
                    return UiSounds.Kind.BACK
                }
                PadButton.NORTH -> {
                    typeKey(top, "Espa\u00e7o")
                    invalidate()
                    return UiSounds.Kind.TYPE
                }
                // Confirms without redrawing here, since pop already redraws or hides the view.
                PadButton.START, PadButton.R1 -> {
                    typeKey(top, "Buscar")
                    return UiSounds.Kind.CONFIRM
                }
                PadButton.EAST, PadButton.MENU -> {
                    pop()
                    return UiSounds.Kind.BACK
                }
                else -> {}
            }
        }
        return null
    }

    private fun typeKey(m: Mode.Keyboard, key: String) {
        // Kept so that change runs only when the text really changed, e.g. backspace on empty text
        // leaves "" and skips it.
        val before = m.text
        m.text = when (key) {
            "Limpar" -> ""
            "Apagar" -> m.text.dropLast(1)
            "Buscar" -> {
                pop()
                m.done(m.text.trim())
                return
            }
            "Espa\u00e7o" -> if (m.text.isEmpty() || m.text.endsWith(" ")) m.text else m.text + " "
            else -> if (m.text.length < 40) m.text + key.lowercase() else m.text
        }
        if (m.text != before) m.info = m.change(m.text)
    }

    // MARK: - Desenho

    /**
     * Desenha o modo do topo da pilha sobre um fundo escurecido, numa
     * área virtual de 1920 de largura.
     */
    override fun onDraw(canvas: Canvas) {
        val top = stack.lastOrNull() ?: return
        // Everything is drawn in a 1920-wide virtual space, e.g. a 1280-pixel-wide view gives s ≈
        // 0.667, and h is the height in those units.
        val s = width / 1920f
        canvas.save()
        canvas.scale(s, s)
        val h = height / s

        // The backdrop alpha rises from 0 to 205 as enter goes 0→1, so it fades in with the
        // opening.
        p.color = UiKit.withAlpha(Palette.BG, (205 * enter).toInt())
        canvas.drawRect(0f, 0f, 1920f, h, p)

        when (top) {
            is Mode.Menu -> drawMenu(canvas, top, h)
            is Mode.Message -> drawMessage(canvas, top, h)
            is Mode.Keyboard -> drawKeyboard(canvas, top, h)
        }
        canvas.restore()
    }

    /**
     * Fills the rounded panel, outlines it with a faint 1-unit stroke, and returns p to FILL for
     * callers.
     */
    private fun panel(canvas: Canvas, x: Float, y: Float, w: Float, hgt: Float) {
        rect.set(x, y, x + w, y + hgt)
        p.color = Palette.SURFACE
        canvas.drawRoundRect(rect, 24f, 24f, p)
        p.style = Paint.Style.STROKE
        p.strokeWidth = 1f
        p.color = UiKit.withAlpha(Palette.TEXT, 26)
        canvas.drawRoundRect(rect, 24f, 24f, p)
        p.style = Paint.Style.FILL
    }

    private fun drawMenu(canvas: Canvas, m: Mode.Menu, h: Float) {
        // At enter 0 the menu sits 60 units further right and slides in to rest.
        val slide = (1f - enter) * 60f
        p.color = Palette.BG
        // Paints the strip behind the footer hints along the bottom edge.
        canvas.drawRect(0f, h - 56f, 1920f, h, p) // fundo da faixa do rodapé

        // painel do menu ancorado à direita, largura fixa
        val pw = 760f
        // At rest the panel starts at 1920 − 760 − 48 = 1112, leaving a 48-unit margin on the
        // right.
        val px = 1920f - pw - 48f + slide
        val py = 48f
        val ph = h - 72f - py
        panel(canvas, px, py, pw, ph)

        val pad = 48f
        val x = px + pad
        uiKit.logo(canvas, x, py + 36f, 40f)
        tp.typeface = f.display
        tp.textSize = 34f
        tp.color = Palette.TEXT
        canvas.drawText(m.title, x + 56f, py + 70f, tp)

        if (m.subtitle.isNotEmpty()) {
            tp.typeface = f.text
            tp.textSize = 18f
            tp.color = Palette.MUTED
            canvas.drawText(UiKit.ellipsize(m.subtitle, tp, pw - pad * 2), x, py + 120f, tp)
        }

        val rowH = 84f
        val firstY = 200f
        // Rows that fit below the header, e.g. h = 1080 gives panel bottom 1008 and (1008 − 24 −
        // 200) / 84 ≈ 9.3, so 9 rows.
        val visible = ((py + ph - 24f - firstY) / rowH).toInt()
        // The scroll offset lives in the Mode and is adjusted only when drawing, keeping index
        // within [first, first + visible), e.g. index 12 with 9 visible moves first from 0 to 4.
        if (m.index < m.first) m.first = m.index
        if (m.index >= m.first + visible) m.first = m.index - visible + 1

        for (i in m.first until minOf(m.items.size, m.first + visible)) {
            val item = m.items[i]
            val y = firstY + (i - m.first) * rowH
            val sel = i == m.index
            rect.set(x - 16f, y, x + pw - pad * 2 + 16f, y + rowH - 12f)
            if (sel) {
                p.color = UiKit.withAlpha(Palette.ACCENT_HI, 40)
                canvas.drawRoundRect(rect, 18f, 18f, p)
                uiKit.ring(canvas, rect.left, rect.top, rect.right, rect.bottom, 18f)
            }
            tp.typeface = if (sel) f.textSemi else f.textMedium
            tp.textSize = 22f
            tp.color = if (!item.enabled) Palette.FAINT else Palette.TEXT
            val hasDetail = item.detail.isNotEmpty()
            // With a detail line the label moves up from 44 to 32 to leave room below.
            canvas.drawText(
                UiKit.ellipsize(item.label, tp, 640f),
                px + 60f,
                y + if (hasDetail) 32f else 44f,
                tp,
            )
            if (hasDetail) {
                tp.typeface = f.text
                tp.textSize = 16f
                tp.color = if (sel) Palette.MUTED else Palette.FAINT
                canvas.drawText(UiKit.ellipsize(item.detail, tp, 640f), px + 60f, y + 58f, tp)
            }
        }

        // The position counter appears only when the list does not fit.
        if (m.first > 0 || m.first + visible < m.items.size) {
            tp.typeface = f.text
            tp.textSize = 15f
            tp.color = Palette.FAINT
            val note = "${m.index + 1} / ${m.items.size}"
            canvas.drawText(note, px + pw - 120f, py + 70f, tp)
        }

        uiKit.footer(
            canvas, h, 72f, "",
            listOf("\u25B2 \u25BC" to "Escolher", "\u2715" to "Confirmar", "\u25CB" to "Voltar"),
        )
    }

    private fun drawMessage(canvas: Canvas, m: Mode.Message, h: Float) {
        val w = 1200f
        tp.typeface = f.text
        tp.textSize = 22f
        // Each paragraph wraps to at most 12 lines at 1040 units; blank paragraphs keep an empty
        // line, and the total is capped at 18 lines.
        val lines = m.text.split("\n").flatMap { paragraph ->
            if (paragraph.isBlank()) listOf("")
            else UiKit.wrap(paragraph, tp, w - 160f, 12)
        }.take(18)

        // Height grows with the text, e.g. 4 lines give 4 × 34 + 220 = 356.
        val panelH = (lines.size * 34f) + 220f
        // Centred vertically, starting 24 units lower and rising into place as enter reaches 1.
        val y = (h - panelH) / 2 + (1f - enter) * 24f
        panel(canvas, (1920f - w) / 2, y, w, panelH)

        val left = (1920f - w) / 2 + 60f
        tp.typeface = f.display
        tp.textSize = 34f
        tp.color = Palette.TEXT
        canvas.drawText(UiKit.ellipsize(m.title, tp, w - 160f), left, y + 70f, tp)

        tp.typeface = f.text
        tp.textSize = 22f
        tp.color = Palette.MUTED
        var ty = y + 120f
        for (line in lines) {
            canvas.drawText(line, left, ty, tp)
            ty += 34f
        }

        var bx = left
        val by = y + panelH - 84f
        // Buttons are laid left to right; each call returns the drawn width, and 16 units of gap
        // are added after it.
        for ((i, label) in m.buttons.withIndex()) {
            bx += uiKit.button(
                canvas, bx, by, 56f, null, label,
                if (i == m.index) UiKit.Style.PRIMARY else UiKit.Style.SECONDARY,
                if (i == m.index) 1f else 0f,
                0f, 180f,
            ) + 16f
        }
    }

    private fun drawKeyboard(canvas: Canvas, m: Mode.Keyboard, h: Float) {
        val panelH = 664f
        // The keyboard panel starts 40 units lower and rises into place; it spans 260..1660 and
        // ends 40 above the bottom.
        val top = h - panelH + (1f - enter) * 40f
        panel(canvas, 260f, top, 1920f - 520f, h - 40f - top)
        val x = 320f
        var y = top + 64f

        tp.typeface = f.display
        tp.textSize = 30f
        tp.color = Palette.TEXT
        canvas.drawText(m.title, x, y, tp)

        rect.set(x, y + 28f, 1920f - x, y + 92f)
        p.color = UiKit.withAlpha(Palette.TEXT, 16)
        canvas.drawRoundRect(rect, 16f, 16f, p)

        tp.typeface = f.textMedium
        tp.textSize = 28f
        tp.color = if (m.text.isEmpty()) Palette.FAINT else Palette.TEXT
        val shown = if (m.text.isEmpty()) m.placeholder else m.text
        canvas.drawText(UiKit.ellipsize(shown, tp, 1180f), x + 28f, y + 71f, tp)

        // Caret
        if (m.text.isNotEmpty()) {
            // The caret goes 4 units after the measured width of the typed text.
            val caretX = x + 28f + tp.measureText(m.text) + 4f
            p.color = Palette.CYAN
            canvas.drawRect(caretX, y + 44f, caretX + 3f, y + 78f, p)
        }

        // Texto de info alinhado à direita, na linha do título
        tp.typeface = f.text
        tp.textSize = 18f
        tp.color = Palette.CYAN
        // The info text is right-aligned to 1600, the right edge of the input box, e.g. a 200-wide
        // string starts at 1400.
        canvas.drawText(
            UiKit.ellipsize(m.info, tp, 600f),
            1920f - x - minOf(600f, tp.measureText(m.info)),
            y,
            tp,
        )

        y += 122f

        val keyW = 100f
        val gap = 12f
        val rowH = 62f
        for ((row, rowKeys) in keys.withIndex()) {
            rowKeys.forEachIndexed { col, key ->
                val span = if (row == lastRow) actionSpans[col] else col to col + 1
                val width = (span.second - span.first) * keyW + (span.second - span.first - 1) * gap
                val start = x + span.first * (keyW + gap)
                val focused = row == m.row && col == m.col
                val isConfirm = key == "Buscar"
                rect.set(start, y, start + width, y + rowH)
                // Focus takes precedence over the confirm tint, and the action row is drawn a
                // little brighter than the letter rows.
                p.color = when {
                    focused -> Palette.ACCENT_HI
                    isConfirm -> UiKit.withAlpha(Palette.ACCENT, 90)
                    row == lastRow -> UiKit.withAlpha(Palette.TEXT, 30)
                    else -> UiKit.withAlpha(Palette.TEXT, 18)
                }
                canvas.drawRoundRect(rect, 14f, 14f, p)
                if (focused) {
                    p.style = Paint.Style.STROKE
                    p.strokeWidth = 2.5f
                    p.color = Color.WHITE
                    canvas.drawRoundRect(rect, 14f, 14f, p)
                    p.style = Paint.Style.FILL
                }
                // The confirm key shows the caller's confirm label instead of its internal name.
                val label = when {
                    isConfirm -> m.confirm
                    key == "Apagar" -> "\u232B  Apagar"
                    else -> key
                }
                tp.typeface = if (row == lastRow) f.textSemi else f.textMedium
                tp.textSize = if (row == lastRow) 21f else 27f
                tp.color = if (focused) Palette.ON_ACCENT else Palette.TEXT
                // Labels are centred horizontally; +9 lowers the baseline to centre the text
                // vertically.
                canvas.drawText(label, start + (width - tp.measureText(label)) / 2f, y + rowH / 2f + 9f, tp)
            }
            // An extra 8 units separate the letter rows from the action row.
            y += rowH + 12f + (if (row == lastRow - 1) 8f else 0f)
        }

        tp.typeface = f.text
        tp.textSize = 17f
        tp.color = Palette.MUTED
        // The hints column starts at 320 + 10 × 112 + 20 = 1460, just right of the key grid.
        val start = x + 10 * (keyW + gap) + 20f
        val confirmLower = m.confirm.lowercase()
        val hints = listOf("\u25A1  apagar", "\u25B3  espa\u00e7o", "START  $confirmLower", "\u25CB  cancelar")
        hints.forEachIndexed { i, hint ->
            canvas.drawText(hint, start, top + 150f + 64f + i * 40f, tp)
        }
    }

    /**
     * Per-layer state: the menu's index and first, the message's index, and the keyboard's row,
     * col, text and info are changed by key, typeKey and drawing while the layer is on the stack.
     */
    private sealed class Mode {
        class Menu(
            val title: String,
            val subtitle: String,
            val items: List<Item>,
            val pick: (Int) -> Unit,
            var index: Int = 0,
            var first: Int = 0,
        ) : Mode()

        class Message(
            val title: String,
            val text: String,
            val buttons: List<String>,
            val pick: (Int) -> Unit,
            var index: Int,
        ) : Mode()

        class Keyboard(
            val title: String,
            var text: String,
            val change: (String) -> String,
            val done: (String) -> Unit,
            var row: Int = 0,
            var col: Int = 0,
            var info: String = "",
            val confirm: String = "Buscar",
            val placeholder: String = "Nome do jogo",
        ) : Mode()
    }
}
