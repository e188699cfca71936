/*
 * Draws the panel's UI pieces onto an Android Canvas: a gradient tile logo, pill buttons in three
 * styles, a focus ring, a footer with status text and key hints, and wifi and storage status
 * icons. All drawing methods share one shape Paint (p), one text Paint (tp) and one scratch RectF.
 * Each method therefore sets the color, style and typeface it needs before drawing, and every
 * method that switches p to STROKE sets FILL again before returning. Gradient shaders are cached
 * under string keys so later frames reuse them. The companion's text helpers measure with the
 * caller's Paint to truncate or wrap strings to a pixel width.
 */
package br.com.lanletia.fliper

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import kotlin.math.max

/**
 * Kit de desenho do painel: logo, botões, rodapé e ícones de status.
 */
class UiKit(context: Context) {
    val f = Fonts.of(context)
    val p = Paint(Paint.ANTI_ALIAS_FLAG)
    val tp = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
    private val r = RectF()
    /**
     * Entries are never removed, so each new logo size, button height or press level adds one
     * shader.
     */
    private val shaders = HashMap<String, Shader>()

    companion object {
        // Replaces only the alpha byte, with a clamped to 0..255; for example a = 300 yields alpha
        // 255, and a negative a yields a fully transparent color.
        fun withAlpha(color: Int, a: Int) = (color and 0x00FFFFFF) or (a.coerceIn(0, 255) shl 24)
        // The JVM name is needed because this extension and the two-Int function above would
        // otherwise compile to the same signature.
        @JvmName("withAlphaOf") fun Int.withAlpha(a: Int) = withAlpha(this, a)
        // Linear blend per channel, truncated toward zero; Color.rgb makes the result opaque.
        // Mixing black and white at t = 0.5 gives 127 in each channel.
        fun mix(a: Int, b: Int, t: Float): Int {
            val inv = 1f - t
            return Color.rgb(
                (Color.red(a) * inv + Color.red(b) * t).toInt(),
                (Color.green(a) * inv + Color.green(b) * t).toInt(),
                (Color.blue(a) * inv + Color.blue(b) * t).toInt())
        }
        fun lighten(c: Int, t: Float = 0.28f) = mix(c, Color.WHITE, t)
        // Drops one character at a time until the text plus "…" fits, then trims trailing spaces.
        // If not even "…" fits, the result is just "…".
        fun ellipsize(s: String, paint: Paint, max: Float): String {
            if (paint.measureText(s) <= max) return s
            var t = s
            while (t.isNotEmpty() && paint.measureText(t) + paint.measureText("…") > max) t = t.substring(0, t.length - 1)
            return t.trimEnd() + "…"
        }
        // Greedy word wrap: each word joins the current line while the line fits, otherwise it
        // starts a new line.
        fun wrap(s: String, paint: Paint, max: Float, maxLines: Int): List<String> {
            val out = ArrayList<String>(); var line = ""
            for (w in s.split(' ')) {
                val t = if (line.isEmpty()) w else "$line $w"
                if (paint.measureText(t) <= max) line = t
                else { if (line.isNotEmpty()) out.add(line); line = w }
                // Once maxLines lines are full, the remaining words are dropped.
                if (out.size == maxLines) break
            }
            if (out.size < maxLines && line.isNotEmpty()) out.add(line)
            // A joined result shorter than the input means words were dropped, so the last line
            // gets "…" and is cut back to fit.
            if (out.joinToString(" ").length < s.length && out.isNotEmpty())
                out[out.size - 1] = ellipsize(out.last() + "…", paint, max)
            // Every line is passed through ellipsize, so a single word wider than max is
            // truncated.
            return out.map { ellipsize(it, paint, max) }
        }
    }

    enum class Style { PRIMARY, SECONDARY, GHOST }

    /**
     * Column ranges of logo tiles for each row; row 0 has six tiles and row 2 has two.
     */
    private val logoRows = listOf(0..5, 0..5, 0..1, 0..4, 0..4, 0..1, 0..1, 0..1)

    /** Logo desenhado numa grade de 64x64, escalado para size. */
    fun logo(c: Canvas, x: Float, y: Float, size: Float) {
        // Grid units scale by k. The tile at column col and row i spans 4+7·col to 10.4+7·col, so
        // at size 64 column 5 covers 39 to 45.4.
        val k = size / 64f
        c.save(); c.translate(x, y)
        p.alpha = 255
        // The gradient is in scaled pixels, so it is cached per size.
        p.shader = shaders.getOrPut("logo$size") {
            LinearGradient(6 * k, 6 * k, 58 * k, 58 * k,
                intArrayOf(Palette.ACCENT, Palette.CYAN, Palette.GREEN),
                floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP)
        }
        logoRows.forEachIndexed { i, cols -> for (col in cols) {
            c.drawRoundRect(RectF((4 + col * 7) * k, (4 + i * 7) * k,
                (10.4f + col * 7) * k, (10.4f + i * 7) * k), 1.4f * k, 1.4f * k, p) } }
        // The shader is cleared so that the single accent square at 54..59, 26..31 is drawn in
        // solid BRIGHT.
        p.shader = null; p.color = Palette.BRIGHT
        c.drawRoundRect(RectF(54 * k, 26 * k, 59 * k, 31 * k), k, k, p)
        c.restore()
    }

    /**
     * Botão pill com foco. Retorna a largura. press: 0..1 (pressionado).
     */
    fun button(c: Canvas, x: Float, y: Float, h: Float, glyph: String?, label: String,
               style: Style, focus: Float = 0f, press: Float = 0f, minW: Float = 0f): Float {
        tp.typeface = f.textSemi; tp.textSize = h * 0.37f
        // Width is the label width plus 60 px of padding, or 92 px with a glyph, but never less
        // than minW. A 100 px label with a glyph gives 192.
        val w = max(minW, tp.measureText(label) + if (glyph != null) 92f else 60f)
        val cx = x + w / 2; val cy = y + h / 2
        // Scales around the centre: full focus grows the button 4%, a full press shrinks it 5%,
        // and both together give 0.99.
        c.save(); c.scale(1f + focus * 0.04f - press * 0.05f, 1f + focus * 0.04f - press * 0.05f, cx, cy)
        when (style) {
            Style.PRIMARY -> {
                // Glow made of three rings shifted down 3 px, with alpha (10+10·focus)·(4−i). At
                // focus 0 this gives 10, 20 and 30 from the outer ring to the inner one.
                for (i in 3 downTo 1) {
                    p.color = withAlpha(Palette.ACCENT_HI, ((10 + 10 * focus) * (4 - i)).toInt())
                    r.set(x - i * 5f, y - i * 5f + 3, x + w + i * 5f, y + h + i * 5f + 3)
                    c.drawRoundRect(r, h / 2 + i * 5f, h / 2 + i * 5f, p)
                }
                // Translating lets the shaders, which are defined from the origin, follow the
                // button. Alpha is reset to 255 after the translucent glow colors.
                c.translate(x, y); p.alpha = 255
                p.shader = shaders.getOrPut("cta") {
                    // The gradient has a fixed 240 px span with CLAMP, so any part of a wider
                    // button past 240 px stays cyan.
                    LinearGradient(0f, 0f, 240f, 0f, Palette.ACCENT_HI, Palette.CYAN, Shader.TileMode.CLAMP) }
                r.set(0f, 0f, w, h); c.drawRoundRect(r, h / 2, h / 2, p)
                // The key quantises press to 0..40, which keeps at most 41 gloss shaders per
                // height. Its alpha runs from 56 to 96 as press rises.
                p.shader = shaders.getOrPut("gloss$h|${(40 * press).toInt()}") {
                    LinearGradient(0f, 0f, 0f, h / 2, withAlpha(Color.WHITE, 56 + (40 * press).toInt()),
                        Color.TRANSPARENT, Shader.TileMode.CLAMP) }
                r.set(0f, 0f, w, h); c.drawRoundRect(r, h / 2, h / 2, p); p.shader = null
                c.translate(-x, -y)
            }
            Style.SECONDARY -> {
                r.set(x, y, x + w, y + h)
                p.color = withAlpha(Palette.TEXT, (22 + 30 * focus).toInt())
                c.drawRoundRect(r, h / 2, h / 2, p)
                p.style = Paint.Style.STROKE; p.strokeWidth = 1.2f
                p.color = withAlpha(Palette.TEXT, (60 + 60 * focus).toInt())
                c.drawRoundRect(r, h / 2, h / 2, p); p.style = Paint.Style.FILL
            }
            Style.GHOST -> {
                r.set(x, y + 3, x + w, y + h - 3)
                if (focus > 0f) {
                    p.color = withAlpha(Palette.TEXT, (34 * focus).toInt())
                    c.drawRoundRect(r, h / 2, h / 2, p)
                }
                p.style = Paint.Style.STROKE; p.strokeWidth = 1f
                p.color = withAlpha(Palette.TEXT, (46 + 60 * focus).toInt())
                c.drawRoundRect(r, h / 2, h / 2, p); p.style = Paint.Style.FILL
            }
        }
        // Non-primary buttons get the accent ring; the primary style gets a white outline 4 px
        // outside its edge instead.
        if (focus > 0f && style != Style.PRIMARY) ring(c, x, y, x + w, y + h, h / 2, focus)
        if (focus > 0f && style == Style.PRIMARY) {
            p.style = Paint.Style.STROKE; p.strokeWidth = 2.5f
            p.color = withAlpha(Color.WHITE, (230 * focus).toInt())
            r.set(x - 4, y - 4, x + w + 4, y + h + 4)
            c.drawRoundRect(r, h / 2 + 4, h / 2 + 4, p); p.style = Paint.Style.FILL
        }
        val fg = if (style == Style.PRIMARY) Palette.ON_ACCENT else Palette.TEXT
        // Without a glyph the label is centred in w; with a glyph the glyph is centred at x+36 and
        // the label starts at x+64.
        var tx = x + 30f
        if (glyph != null) { glyphAt(c, glyph, x + 36f, cy, fg, h * 0.34f); tx = x + 64f }
        tp.typeface = f.textSemi; tp.textSize = h * 0.37f; tp.color = fg
        // A baseline at cy + 0.36·textSize roughly centres the text vertically.
        c.drawText(label, if (glyph == null) x + (w - tp.measureText(label)) / 2 else tx, cy + tp.textSize * 0.36f, tp)
        c.restore()
        return w
    }

    /**
     * Strokes 4 px outside the given box and grows the corner radius by 4 so the corners stay
     * concentric; alpha is 210·a.
     */
    fun ring(c: Canvas, l: Float, t: Float, rr: Float, b: Float, radius: Float, a: Float = 1f) {
        p.style = Paint.Style.STROKE; p.strokeWidth = 2f
        p.color = withAlpha(Palette.ACCENT_HI, (210 * a).toInt())
        r.set(l - 4, t - 4, rr + 4, b + 4)
        c.drawRoundRect(r, radius + 4, radius + 4, p)
        p.style = Paint.Style.FILL
    }

    /** Desenha o glifo g centralizado em (cx, cy). */
    fun glyphAt(c: Canvas, g: String, cx: Float, cy: Float, color: Int, size: Float = 18f) {
        tp.typeface = f.textSemi; tp.textSize = size; tp.color = color
        c.drawText(g, cx - tp.measureText(g) / 2, cy + size * 0.36f, tp)
    }

    /** Rodapé: status à esquerda, dicas à direita. */
    fun footer(c: Canvas, h: Float, mx: Float, status: String, hints: List<Pair<String, String>>, footerH: Float = 52f) {
        // Assumes a 1920 px wide canvas. A 1 px divider marks the top of the footer band, and the
        // status is cut to 760 px.
        p.color = withAlpha(Color.WHITE, 14)
        c.drawRect(mx, h - footerH, 1920f - mx, h - footerH + 1, p)
        tp.typeface = f.text; tp.textSize = 16f; tp.color = Palette.FAINT
        c.drawText(ellipsize(status, tp, 760f), mx, h - 19f, tp)
        var x = 1920f - mx
        // Hints are laid out right to left from 1920−mx: first the label, then an 8 px gap, then a
        // keycap box at least 24 px wide, then 22 px before the next hint.
        for ((g, label) in hints.asReversed()) {
            tp.typeface = f.text; tp.textSize = 16f
            x -= tp.measureText(label); tp.color = Palette.MUTED; c.drawText(label, x, h - 19f, tp)
            tp.typeface = f.textSemi; tp.textSize = 12f
            val cw = max(24f, tp.measureText(g) + 14f)
            x -= 8f + cw
            r.set(x, h - 37f, x + cw, h - 13f)
            p.style = Paint.Style.STROKE; p.strokeWidth = 1f; p.color = withAlpha(Palette.TEXT, 60)
            c.drawRoundRect(r, 6f, 6f, p); p.style = Paint.Style.FILL; tp.color = Palette.TEXT
            c.drawText(g, r.centerX() - tp.measureText(g) / 2, r.centerY() + 4.5f, tp)
            x -= 22f
        }
    }

    fun wifi(c: Canvas, cx: Float, cy: Float, online: Boolean) {
        p.style = Paint.Style.STROKE; p.strokeWidth = 2.4f; p.strokeCap = Paint.Cap.ROUND
        // Three arcs with radii 6, 11 and 16, each sweeping from 225° to 315°, the upper quadrant
        // because y grows downward.
        for (i in 1..3) {
            p.color = withAlpha(if (online) Palette.TEXT else Palette.FAINT, if (online) 230 else 200)
            val radius = 5f * i + 1f
            r.set(cx - radius, cy - radius, cx + radius, cy + radius)
            c.drawArc(r, 225f, 90f, false, p)
        }
        p.style = Paint.Style.FILL; c.drawCircle(cx, cy + 1f, 2.4f, p)
        // The offline state adds a diagonal slash across the arcs.
        if (!online) {
            p.style = Paint.Style.STROKE; p.color = Palette.FAINT
            c.drawLine(cx - 12, cy - 16, cx + 12, cy + 4, p); p.style = Paint.Style.FILL
        }
        p.strokeCap = Paint.Cap.BUTT
    }

    /**
     * usb draws a stick body with a plug cap above it; otherwise it draws a square chip with three
     * pins on the top and bottom at cx−5, cx and cx+5.
     */
    fun storage(c: Canvas, cx: Float, cy: Float, usb: Boolean, ok: Boolean) {
        p.style = Paint.Style.STROKE; p.strokeWidth = 2f
        p.color = withAlpha(if (ok) Palette.TEXT else Palette.FAINT, if (ok) 230 else 220)
        if (usb) {
            r.set(cx - 6, cy - 10, cx + 6, cy + 8)
            c.drawRoundRect(r, 3f, 3f, p)
            r.set(cx - 3.5f, cy - 15, cx + 3.5f, cy - 10); c.drawRect(r, p)
        } else {
            r.set(cx - 9, cy - 9, cx + 9, cy + 9)
            c.drawRoundRect(r, 3f, 3f, p)
            for (k in -1..1) {
                val x = cx + k * 5
                c.drawLine(x, cy - 13, x, cy - 9, p)
                c.drawLine(x, cy + 9, x, cy + 13, p)
            }
        }
        p.style = Paint.Style.FILL
    }
}
