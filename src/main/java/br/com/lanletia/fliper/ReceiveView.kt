/*
 * Draws a full-screen view that tells the user how to send games to the device over the home
 * network, and tracks which of its buttons has focus. The caller moves it between three states:
 * reset() for starting up, ready() once an address and PIN exist, and problem() on failure. A
 * problem takes priority over an address when drawing. It also feeds progress through add(),
 * current, received, ignored and status. Those calls and field writes do not invalidate the view,
 * so the caller must trigger a redraw itself. Everything is drawn in a 1920-unit-wide coordinate
 * space and scaled to the real width.
 */
package br.com.lanletia.fliper

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import kotlin.collections.ArrayDeque

/** Screen that shows how to send games to this device over the local network. */
class ReceiveView(context: Context) : View(context) {

    /** Which button of the pair the cursor occupies. */
    enum class Btn { RETRY, BACK }

    private val kit = UiKit(context)
    /**
     * p fills shapes and tp draws text. tp is reused across every draw, so any alignment or letter
     * spacing changed for one block is set back afterwards.
     */
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val tp = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
    private val box = RectF()

    /**
     * When both address and problem are null, onDraw shows the "starting" message instead of the
     * instructions.
     */
    private var address: String? = null
    private var pin: String = ""
    var destination: String = ""
    /**
     * A title and body pair. While it is set, it wins over address in onDraw and adds a retry
     * button ahead of the back button.
     */
    private var problem: Pair<String, String>? = null

    /** The transfer currently moving bytes, or null between files. */
    var current: Current? = null

    private class Line(val title: String, val detail: String, val color: Int)

    /** One finished arrival, newest first. */
    private val recent = ArrayDeque<Line>()

    /**
     * These counters are shown only in the tally of the ready layout, with the plural "s" dropped
     * when a count is exactly 1.
     */
    var received = 0
    var ignored = 0
    var status = ""

    /**
     * This index is kept in range by move() and read with a clamp in button(), because the button
     * list shrinks from two entries to one when problem is cleared.
     */
    private var focus = 0      // index into buttons()

    init {
        isFocusable = true
    }

    class Current(
        val name: String,
        val console: String,
        var bytes: Long,
        val total: Long,
    )

    /** The service is not running yet. */
    fun reset() {
        address = null
        problem = null
        current = null
        status = ""
        focus = 0
        invalidate()
    }

    /** Services are up; show how to send while files land. */
    fun ready(address: String, pin: String, destination: String) {
        this.address = address
        this.pin = pin
        this.destination = destination
        problem = null
        focus = 0
        invalidate()
    }

    /** The receiving side could not be started. */
    fun problem(title: String, text: String) {
        // Clearing address here also hides the footer hint, which onDraw shows only while an
        // address is set.
        problem = title to text
        address = null
        current = null
        focus = 0
        invalidate()
    }

    /** One finished arrival: a game, a save, or something refused. */
    fun add(title: String, detail: String, color: Int) {
        // Unlike the state setters, this does not call invalidate().
        recent.addFirst(Line(title, detail, color))
        // The list is capped at seven entries. For example, the eighth add drops the oldest line
        // from the end.
        while (recent.size > 7) recent.removeLast()
    }

    private fun buttons(): List<Pair<Btn, String>> =
        if (problem != null) listOf(Btn.RETRY to "Tentar de novo", Btn.BACK to "Voltar")
        else listOf(Btn.BACK to "Voltar")

    /**
     * d is a step such as -1 or +1. With one button, n is 1 and focus stays 0 whatever d is.
     */
    fun move(d: Int) {
        val n = buttons().size
        focus = (focus + d).coerceIn(0, n - 1)
        invalidate()
    }

    /**
     * The clamp guards against a focus left at 1 after the list drops to one entry. In that case
     * focus 1 maps to BACK.
     */
    fun button(): Btn = buttons()[focus.coerceIn(0, buttons().lastIndex)].first

    override fun onDraw(canvas: Canvas) {
        // Draw in a 1920-wide basis.
        val base = 1920f
        // For example, a width of 1280 gives s = 0.6667, so a height of 720 becomes h = 1080 in
        // basis units.
        val s = width / base
        // The saved count is restored at the end so the scale does not leak into later drawing on
        // the same canvas.
        val save = canvas.save()
        canvas.scale(s, s)
        val h = height / s

        canvas.drawColor(Palette.BG)
        kit.logo(canvas, 72f, 28f, 52f)

        tp.typeface = kit.f.display
        tp.textSize = 30f
        tp.color = Palette.TEXT
        canvas.drawText("Receber jogos do PC", 140f, 64f, tp)
        tp.typeface = kit.f.text
        tp.textSize = 18f
        tp.color = Palette.MUTED
        canvas.drawText("Mande jogos do computador ou do celular pela rede de casa, sem pendrive", 140f, 91f, tp)

        // Local copies let the nullable fields smart-cast and stay consistent for the rest of this
        // frame.
        val problem = problem
        val address = address
        if (problem != null) {
            tp.textAlign = Paint.Align.CENTER
            tp.typeface = kit.f.display
            tp.textSize = 52f
            tp.color = Palette.AMBER
            canvas.drawText(problem.first, base / 2f, 400f, tp)
            tp.typeface = kit.f.text
            tp.textSize = 28f
            tp.color = Palette.TEXT
            UiKit.wrap(problem.second, tp, 1400f, 3).forEachIndexed { i, l ->
                canvas.drawText(l, base / 2f, 470f + i * 42f, tp)
            }
            tp.textAlign = Paint.Align.LEFT
        } else if (address == null) {
            tp.textAlign = Paint.Align.CENTER
            tp.typeface = kit.f.displayMedium
            tp.textSize = 40f
            tp.color = Palette.MUTED
            canvas.drawText("Ligando a recepção…", base / 2f, 470f, tp)
            tp.textAlign = Paint.Align.LEFT
        } else {
            drawReady(canvas, address)
        }

        // Buttons are laid out left to right. Each one advances bx by the width kit.button returns
        // plus a 32-unit gap, with a minimum width of the label plus 92.
        var bx = 140f
        val buttons = buttons()
        tp.typeface = kit.f.textSemi
        tp.textSize = 26.64f
        val widths = buttons.map { tp.measureText(it.second) + 92f }
        buttons.forEachIndexed { i, (_, label) ->
            bx += kit.button(canvas, bx, h - 150f, 72f,
                glyph = if (i == focus) "✕" else null, label = label,
                style = if (i == focus) UiKit.Style.PRIMARY else UiKit.Style.SECONDARY,
                focus = if (i == focus) 1f else 0f, minW = widths[i]) + 32f
        }
        // The hint is empty until the service is ready.
        kit.footer(canvas, h, 72f,
            if (address != null) "A recepção desliga quando você sai desta tela" else "",
            listOf("✕" to "Confirmar", "○" to "Voltar"))

        canvas.restoreToCount(save)
    }

    private fun drawReady(canvas: Canvas, addr: String) {
        val left = 140f
        // The left column spans 920 units, from 140 to 1060. The activity column starts at 1140.
        val right = 1060f

        // How to send, in plain steps.
        tp.typeface = kit.f.textMedium
        tp.textSize = 28f
        tp.color = Palette.TEXT
        canvas.drawText("1. No navegador do computador ou celular, abra:", left, 190f, tp)

        p.color = Palette.SURFACE
        box.set(left, 215f, right, 345f)
        canvas.drawRoundRect(box, 24f, 24f, p)
        kit.ring(canvas, left, 215f, right, 345f, 24f, 0.6f)
        tp.typeface = kit.f.display
        tp.color = Palette.CYAN
        tp.textSize = 64f
        // Shrink the address until it fits the box.
        while (tp.measureText(addr) > right - left - 60f && tp.textSize > 30f) {
            tp.textSize -= 2f
        }
        canvas.drawText(addr, left + 30f, 302f, tp)

        tp.typeface = kit.f.textMedium
        tp.textSize = 28f
        tp.color = Palette.TEXT
        canvas.drawText("2. Digite o PIN:", left, 410f, tp)

        tp.typeface = kit.f.display
        tp.textSize = 128f
        tp.color = Palette.TEXT
        tp.letterSpacing = 0.18f
        // The PIN is grouped by threes. For example, "123456" becomes "123 456", and an empty PIN
        // draws nothing.
        val spaced = pin.chunked(3).joinToString(" ")
        canvas.drawText(spaced, left, 540f, tp)
        tp.letterSpacing = 0f

        tp.typeface = kit.f.textMedium
        tp.textSize = 28f
        canvas.drawText("3. Arraste os arquivos ou a pasta de jogos para a página.", left, 610f, tp)

        tp.typeface = kit.f.text
        tp.textSize = 22f
        tp.color = Palette.MUTED
        UiKit.wrap(destination, tp, right - left, 2).forEachIndexed { i, l ->
            canvas.drawText(l, left, 662f + i * 32f, tp)
        }
        canvas.drawText("O PC ou celular precisa estar na mesma rede (Wi-Fi) da TV. PIN novo a cada vez.", left, 740f, tp)

        // Recent activity column.
        val cx = 1140f
        val cw = 680f
        p.color = Palette.SURFACE
        box.set(cx, 150f, cx + cw, 880f)
        canvas.drawRoundRect(box, 24f, 24f, p)

        tp.typeface = kit.f.display
        tp.textSize = 30f
        tp.color = Palette.TEXT
        canvas.drawText("Chegando agora", cx + 32f, 205f, tp)
        tp.typeface = kit.f.text
        tp.textSize = 22f
        tp.color = Palette.MUTED
        // For example, 1 received and 3 ignored gives "1 recebido · 3 ignorados".
        val tally = "${received} recebido${if (received == 1) "" else "s"} · $ignored ignorado${if (ignored == 1) "" else "s"}"
        // Subtracting the measured width right-aligns the tally 32 units inside the column's edge.
        canvas.drawText(tally, cx + cw - 32f - tp.measureText(tally), 205f, tp)

        var y = 260f
        val current = current
        if (current != null) {
            tp.typeface = kit.f.textSemi
            tp.textSize = 26f
            tp.color = Palette.TEXT
            canvas.drawText(UiKit.ellipsize(current.name, tp, cw - 64f), cx + 32f, y, tp)
            // A zero total yields 0 and avoids a division by zero. For example, 512 of 2048 bytes
            // gives 0.25, shown as 25% and a 154-unit fill of the 616-unit bar.
            val fraction = if (current.total > 0)
                (current.bytes.toFloat() / current.total).coerceIn(0f, 1f) else 0f
            p.color = Palette.RAISED
            box.set(cx + 32f, y + 20f, cx + cw - 32f, y + 34f)
            canvas.drawRoundRect(box, 7f, 7f, p)
            p.color = Palette.CYAN
            box.set(cx + 32f, y + 20f, cx + 32f + (cw - 64f) * fraction, y + 34f)
            canvas.drawRoundRect(box, 7f, 7f, p)
            tp.typeface = kit.f.text
            tp.textSize = 20f
            tp.color = Palette.MUTED
            canvas.drawText("${current.console} · ${(fraction * 100).toInt()}% · " +
                "${StoragePolicy.format(current.bytes)} de ${StoragePolicy.format(current.total)}",
                cx + 32f, y + 66f, tp)
            // The transfer block takes 110 units, so the recent lines begin below it.
            y += 110f
        } else if (recent.isEmpty()) {
            tp.typeface = kit.f.text
            tp.textSize = 24f
            tp.color = Palette.FAINT
            canvas.drawText("Esperando arquivos…", cx + 32f, 260f, tp)
            // This value does not affect the loop below, because recent is empty on this branch.
            y = 320f
        }

        for (line in recent) {
            // Rows are 70 units apart, and stopping past 840 keeps them inside the panel that ends
            // at 880.
            if (y > 840f) break
            tp.typeface = kit.f.textMedium
            tp.textSize = 22f
            tp.color = line.color
            canvas.drawText(UiKit.ellipsize(line.title, tp, cw - 64f), cx + 32f, y, tp)
            tp.typeface = kit.f.text
            tp.textSize = 18f
            tp.color = Palette.MUTED
            canvas.drawText(UiKit.ellipsize(line.detail, tp, cw - 64f), cx + 32f, y + 26f, tp)
            y += 70f
        }

        // The status line sits under the left column's instructions and is cut to 940 units with
        // an ellipsis.
        if (status.isNotEmpty()) {
            tp.typeface = kit.f.textMedium
            tp.textSize = 22f
            tp.color = Palette.CYAN
            canvas.drawText(UiKit.ellipsize(status, tp, 940f), left, 830f, tp)
        }
    }
}
