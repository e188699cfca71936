/*
 * Draws the pairing screen for a game library as an Android View, laid out in a 1920-unit-wide
 * design space that is scaled to the real width. The caller picks the screen with show(), fills
 * remaining and warning while a code is shown, moves the highlight with move() and reads the
 * chosen action with button(). onDraw() chooses the middle block from state, and builds its
 * buttons from the same buttons() list that move() and button() index, so the highlighted button
 * and the returned action always agree.
 */
package br.com.lanletia.fliper

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

/**
 * A tela de conexão/troca da biblioteca: mostra o código a aprovar, o resultado
 * da conexão ou o problema encontrado.
 */
class PairView(
    context: Context,
    private val host: String,
    /** Nome da biblioteca hoje em uso; null quando esta é a primeira conexão. */
    private val current: String?
) : View(context) {

    /**
     * Actions a button can stand for; button() returns the one under focus.
     */
    enum class Btn { NEW, BACK, DONE }

    /**
     * Each subclass picks both the middle block drawn and the set of buttons offered.
     */
    sealed class State {
        object Loading : State()
        class Code(val code: String) : State()
        class Problem(val title: String, val text: String) : State()
        class Connected(val name: String) : State()
    }

    private val kit = UiKit(context)
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val tp = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG)

    /**
     * Changed only through show(), which also clears warning and focus.
     */
    var state: State = State.Loading
        private set
    /**
     * Shown only in the Code block; assigning it does not call invalidate(), so new text appears
     * on the next draw.
     */
    var remaining: String = ""
    var warning: String? = null
    /**
     * Index into buttons(); in Connected the list has one entry, so 0 is the only valid value.
     */
    private var focus = 0
    private val box = RectF()

    init {
        // Lets the view take focus.
        isFocusable = true
    }

    /**
     * Focus goes back to 0 because the new state may offer fewer buttons than the old one.
     */
    fun show(s: State) {
        state = s
        warning = null
        focus = 0
        invalidate()
    }

    /**
     * List order is both the left-to-right drawing order and the focus index.
     */
    private fun buttons(): List<Pair<Btn, String>> = when (state) {
        is State.Connected -> listOf(Btn.DONE to "Começar a jogar")
        is State.Code -> listOf(Btn.NEW to "Outro código", Btn.BACK to "Voltar")
        else -> listOf(Btn.NEW to "Tentar de novo", Btn.BACK to "Voltar")
    }

    fun move(d: Int) {
        // Clamped, not wrapped: in Code with focus 1, move(1) gives coerceIn(2, 0, 1) = 1.
        focus = (focus + d).coerceIn(0, buttons().lastIndex)
        invalidate()
    }

    /**
     * Clamped again so the lookup stays inside the current list even if focus is out of range.
     */
    fun button(): Btn = buttons()[focus.coerceIn(0, buttons().lastIndex)].first

    override fun onDraw(canvas: Canvas) {
        // With a width of 1280, s is about 0.667, so x = 960 lands at 640; h is the height in
        // design units, e.g. 720 / 0.667 = 1080.
        val s = width / 1920f
        canvas.save()
        canvas.scale(s, s)
        val h = height / s
        canvas.drawColor(Palette.BG)
        kit.logo(canvas, 72f, 28f, 52f)

        tp.typeface = kit.f.display
        tp.textSize = 30f
        tp.color = Palette.TEXT
        canvas.drawText(
            if (current != null) "Trocar de biblioteca" else "Conectar à biblioteca",
            140f, 64f, tp
        )
        tp.typeface = kit.f.text
        tp.textSize = 18f
        tp.color = Palette.MUTED
        canvas.drawText(
            if (current != null) "Hoje ligado a $current · ao aprovar, passa a usar $host"
            else "Biblioteca de jogos do Fliper · $host",
            140f, 91f, tp
        )

        // Center alignment for the middle block; put back to LEFT after it because the shared tp
        // also draws the left-aligned header.
        tp.textAlign = Paint.Align.CENTER
        when (val st = state) {
            is State.Loading -> {
                tp.typeface = kit.f.displayMedium
                tp.textSize = 40f
                tp.color = Palette.MUTED
                canvas.drawText("Pedindo um código ao servidor…", 960f, 470f, tp)
            }
            is State.Code -> {
                tp.typeface = kit.f.textMedium
                tp.textSize = 30f
                tp.color = Palette.TEXT
                canvas.drawText("No EpicGestor, abra Fliper → Ativar aparelho e digite este código", 960f, 250f, tp)
                // Caixa do código, com borda.
                p.color = Palette.SURFACE
                box.set(340f, 300f, 1580f, 560f)
                canvas.drawRoundRect(box, 28f, 28f, p)
                kit.ring(canvas, 340f, 300f, 1580f, 560f, 28f, 0.6f)
                tp.typeface = kit.f.display
                tp.textSize = 170f
                tp.color = Palette.TEXT
                // Spacing is set to 0 again right after drawing the code so later text on tp is
                // not spread out.
                tp.letterSpacing = 0.12f
                canvas.drawText(st.code, 960f, 495f, tp)
                tp.letterSpacing = 0f
                tp.typeface = kit.f.text
                tp.textSize = 24f
                tp.color = Palette.CYAN
                canvas.drawText("Esperando a aprovação…  ·  o código vale por mais $remaining", 960f, 615f, tp)
                // A warning is drawn only while a code is shown, cut to fit 1600 units.
                warning?.let {
                    tp.color = Palette.AMBER
                    tp.textSize = 22f
                    canvas.drawText(UiKit.ellipsize(it, tp, 1600f), 960f, 660f, tp)
                }
            }
            is State.Problem -> {
                tp.typeface = kit.f.display
                tp.textSize = 52f
                tp.color = Palette.AMBER
                canvas.drawText(st.title, 960f, 400f, tp)
                tp.typeface = kit.f.text
                tp.textSize = 28f
                tp.color = Palette.TEXT
                // At most three wrapped lines, 42 units apart, starting at y = 470.
                UiKit.wrap(st.text, tp, 1400f, 3).forEachIndexed { i, line ->
                    canvas.drawText(line, 960f, 470f + i * 42f, tp)
                }
            }
            is State.Connected -> {
                tp.typeface = kit.f.display
                tp.textSize = 64f
                tp.color = Palette.GREEN
                canvas.drawText("Conectado!", 960f, 380f, tp)
                tp.typeface = kit.f.textMedium
                tp.textSize = 34f
                tp.color = Palette.TEXT
                canvas.drawText(
                    UiKit.ellipsize("Este aparelho agora se chama “${st.name}”.", tp, 1600f),
                    960f, 460f, tp
                )
                tp.typeface = kit.f.text
                tp.textSize = 26f
                tp.color = Palette.MUTED
                canvas.drawText("Os jogos da biblioteca já aparecem para baixar.", 960f, 515f, tp)
            }
        }
        tp.textAlign = Paint.Align.LEFT

        val btns = buttons()
        tp.typeface = kit.f.textSemi
        tp.textSize = 26.64f
        // Each width is the label width plus 92 units of padding, passed on as minW.
        val ws = btns.map { tp.measureText(it.second) + 92f }
        // Centers the row: widths 300 and 250 give 550 + 32 = 582, so bx starts at 960 − 291 =
        // 669.
        var bx = 960f - (ws.sum() + 32f * (btns.size - 1)) / 2
        // bx moves on by what kit.button returns plus a 32-unit gap; only the focused button gets
        // the ✕ hint and the PRIMARY style.
        btns.forEachIndexed { i, (_, label) ->
            bx += kit.button(
                canvas, bx, 760f, 72f, if (i == focus) "✕" else null, label,
                if (i == focus) UiKit.Style.PRIMARY else UiKit.Style.SECONDARY,
                if (i == focus) 1f else 0f,
                minW = ws[i]
            ) + 32f
        }

        // The status text is shown only in the Code state.
        kit.footer(
            canvas, h, 72f,
            status = if (state is State.Code) "O código muda sozinho quando vence" else "",
            hints = listOf("←→" to "Escolher", "✕" to "Confirmar", "○" to "Voltar")
        )
        // Undoes the scale set after save().
        canvas.restore()
    }
}
