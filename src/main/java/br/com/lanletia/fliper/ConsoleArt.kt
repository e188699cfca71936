package br.com.lanletia.fliper

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import br.com.lanletia.fliper.UiKit.Companion.withAlpha

/**
 * Ilustração 100% nativa (Canvas2D) de cada console do Fliper: o hardware é
 * DESENHADO por código — gradientes, hachuras, formas.
 *
 * Dois buffers: `background()` (o campo ao fundo, 960×540) e `device()` (o
 * hardware, 720×420, já com a sombra de contacto por baixo). Ambos cacheados
 * por sistema.
 */
internal class ConsoleArt {

    /**
     * One Paint and one RectF are shared by every drawing step, so each step that sets a shader or
     * the STROKE style puts it back to null or FILL before the next step draws. The paint's alpha
     * scales a shader, so each step that sets one first puts the alpha back to 255.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bounds = RectF()

    /**
     * The caches hand out these same Bitmap objects, and redrawing for another system paints into
     * them, so a bitmap returned earlier changes content when the system changes.
     */
    private var bg: Bitmap? = null
    private var art: Bitmap? = null
    private var bgFor: String? = null
    private var artFor: String? = null

    private companion object {
        const val BG_W = 960; const val BG_H = 540
        const val ART_W = 720; const val ART_H = 420
    }

    /** Campo ao fundo: degradê do tom do console + grafismo de baixo
     *  contraste + véu do tom de fundo vindo da esquerda. Cacheado por sistema;
     *  o buffer anterior é reaproveitado enquanto não estiver reciclado. */
    fun background(system: String): Bitmap {
        if (bgFor == system && bg != null) return bg!!
        val t = ConsoleThemes.of(system)
        // A reused buffer needs no clearing: RGB_565 has no alpha, and the full-size gradient rect
        // below covers every pixel.
        val b = bg?.takeIf { !it.isRecycled } ?: Bitmap.createBitmap(BG_W, BG_H, Bitmap.Config.RGB_565)
        val c = Canvas(b)

        paint.alpha = 255
        paint.shader = LinearGradient(0f, 0f, 0f, BG_H.toFloat(), t.bgTop, t.bgBottom, Shader.TileMode.CLAMP)
        // This rect covers the whole 960×540 buffer, so nothing from the previous system survives
        // under the pattern.
        c.drawRect(0f, 0f, BG_W.toFloat(), BG_H.toFloat(), paint)
        paint.shader = null

        // Grafismo por família, baixíssimo contraste.
        paint.color = t.line
        paint.strokeWidth = 1f
        when (system) {
            "sms" -> {        // linhas horizontais
                // 25 lines, 12 px apart, from y=240 to y=528, all in the lower half.
                for (i in 0..24) { val y = 240f + i * 12f; c.drawLine(0f, y, BG_W.toFloat(), y, paint) }
                paint.color = t.accent.withAlpha(40)
                c.drawRect(0f, 236f, BG_W.toFloat(), 238f, paint)          // faixa de destaque
            }
            "snes" -> {       // faixas arredondadas empilhadas
                paint.style = Paint.Style.STROKE
                for (i in 0..5) {
                    // The bands run from x=-40 to x=1000, so their rounded ends fall outside the
                    // 960-wide buffer and only flat edges show.
                    bounds.set(-40f, 300f + i * 40f, BG_W + 40f, 330f + i * 40f)
                    c.drawRoundRect(bounds, 15f, 15f, paint)
                }
                paint.style = Paint.Style.FILL
            }
            "md" -> {         // círculos concêntricos e diagonais
                paint.style = Paint.Style.STROKE
                // Radii go from 46 to 322 around (760,120), so the outer rings are cut by the top
                // and right edges.
                for (i in 1..7) c.drawCircle(760f, 120f, i * 46f, paint)
                for (i in 0..10) { val x = i * 96f; c.drawLine(x - 200f, BG_H.toFloat(), x + 100f, 240f, paint) }
                paint.style = Paint.Style.FILL
            }
            "arcade" -> {     // varreduras de monitor CRT
                // 45 lines from y=200 to y=552; the last lines fall below the 540 height and are
                // clipped.
                for (i in 0..44) { val y = 200f + i * 8f; c.drawLine(0f, y, BG_W.toFloat(), y, paint) }
                paint.color = t.accent.withAlpha(50)
                c.drawRect(0f, 196f, BG_W.toFloat(), 198f, paint)           // o feixe passando
            }
            "ps1" -> {        // anéis concêntricos
                paint.style = Paint.Style.STROKE
                for (i in 1..9) c.drawCircle(780f, 420f, i * 40f, paint)
                paint.style = Paint.Style.FILL
            }
            else -> {         // alvenaria de tijolos
                paint.style = Paint.Style.STROKE
                // The outer loop steps x and the inner one steps y, giving 10×4 bricks of 96×52;
                // the last column ends at x=1032 and is clipped.
                for (col in 0..9) for (row in 0..3) {
                    val y = 300f + row * 60f
                    c.drawRect(col * 104f, y, col * 104f + 96f, y + 52f, paint)
                }
                paint.style = Paint.Style.FILL
            }
        }
        // Véu do tom de fundo, da esquerda para a direita.
        paint.alpha = 255
        paint.shader = LinearGradient(0f, 0f, 640f, 0f, t.bgTop.withAlpha(230), Color.TRANSPARENT, Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, BG_W.toFloat(), BG_H.toFloat(), paint)
        paint.shader = null
        bg = b; bgFor = system
        return b
    }

    /** Hardware desenhado + sombra de contacto, na grade 720×420. Cacheado por
     *  sistema; o buffer anterior, se ainda vivo, é limpo e reaproveitado. */
    fun device(system: String): Bitmap {
        if (artFor == system && art != null) return art!!
        // Unlike the background, this ARGB_8888 buffer has transparent areas, so it is erased to
        // transparent first; otherwise the previous console would show through.
        val b = art?.takeIf { !it.isRecycled }?.apply { eraseColor(Color.TRANSPARENT) }
            ?: Bitmap.createBitmap(ART_W, ART_H, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        // Sombra de contacto: elipse achatada sob o aparelho.
        paint.alpha = 255
        paint.shader = RadialGradient(360f, 380f, 320f, Color.BLACK.withAlpha(150), Color.TRANSPARENT,
            Shader.TileMode.CLAMP)
        // Scaling y by 0.18 around (360,380) flattens the circle and its radial shader together
        // into a 640×115 ellipse (y≈322 to 438); the bottom is clipped at 420. restore() keeps the
        // scale off the hardware drawn next.
        c.save(); c.scale(1f, 0.18f, 360f, 380f); c.drawCircle(360f, 380f, 320f, paint); c.restore()
        paint.shader = null
        // The hardware is drawn after the shadow so it sits on top of it, and any system not
        // listed falls back to the NES drawing.
        when (system) {
            "snes" -> snes(c)
            "md" -> md(c)
            "sms" -> sms(c)
            "arcade" -> arcade(c)
            "ps1" -> ps1(c)
            "a26" -> a26(c)
            else -> nes(c)
        }
        art = b; artFor = system
        return b
    }

    // ---------- hardware ----------

    /** Degradê vertical em caixa arredondada */
    private fun shade(c: Canvas, top: Int, bottom: Int, x0: Float, y0: Float, x1: Float, y1: Float, r: Float) {
        // The gradient spans y0 to y1 in canvas coordinates, so its colors line up with the box
        // wherever it is placed.
        paint.alpha = 255
        paint.shader = LinearGradient(0f, y0, 0f, y1, top, bottom, Shader.TileMode.CLAMP)
        bounds.set(x0, y0, x1, y1)
        c.drawRoundRect(bounds, r, r, paint)
        paint.shader = null
    }

    /** Contorno branco fino por cima (biselado) */
    private fun outline(c: Canvas, x0: Float, y0: Float, x1: Float, y1: Float, r: Float) {
        // The 2 px stroke width stays set after this call; only the style is put back to FILL,
        // which rect() and shade() rely on.
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 2f
        paint.color = Color.WHITE.withAlpha(46)
        bounds.set(x0, y0, x1, y1); c.drawRoundRect(bounds, r, r, paint)
        paint.style = Paint.Style.FILL
    }

    /**
     * With r=0 drawRoundRect draws a plain rectangle, so one helper covers both shapes.
     */
    private fun rect(c: Canvas, color: Int, x0: Float, y0: Float, x1: Float, y1: Float, r: Float = 0f) {
        paint.color = color
        bounds.set(x0, y0, x1, y1); c.drawRoundRect(bounds, r, r, paint)
    }

    // --- SNES: corpo arredondado, tampa superior, slot do cartucho, botões ---
    private fun snes(c: Canvas) {
        val grey = 0xFFD3D2D8.toInt(); val darkGrey = 0xFFB4B3BC.toInt()
        shade(c, grey, darkGrey, 80f, 150f, 640f, 360f, 46f)
        shade(c, 0xFFE2E1E6.toInt(), grey, 130f, 110f, 590f, 220f, 36f)   // casa superior
        rect(c, 0xFF3A3842.toInt(), 250f, 128f, 470f, 150f, 8f)           // slot do cartucho
        rect(c, 0xFF6C5FB5.toInt(), 160f, 236f, 236f, 262f, 13f)
        rect(c, 0xFF6C5FB5.toInt(), 484f, 236f, 560f, 262f, 13f)
        rect(c, 0xFF9C92D6.toInt(), 300f, 238f, 420f, 258f, 10f)           // cooling vent
        rect(c, 0xFF6F6D7A.toInt(), 150f, 312f, 190f, 330f, 5f)
        rect(c, 0xFF6F6D7A.toInt(), 210f, 312f, 250f, 330f, 5f)
        paint.color = Color.WHITE.withAlpha(70); c.drawRect(110f, 290f, 610f, 292f, paint)
    }

    // --- NES: placa clara + tampa escura + botões ---
    private fun nes(c: Canvas) {
        val plate = 0xFFD2D2CE.toInt(); val plateDeep = 0xFFB9B9B4.toInt()
        shade(c, plate, plateDeep, 110f, 120f, 610f, 350f, 6f)
        rect(c, 0xFF9E9E99.toInt(), 110f, 120f, 610f, 128f)               // beiral
        rect(c, 0xFF3A3A3D.toInt(), 110f, 250f, 610f, 350f, 6f)           // tampa do cartucho
        rect(c, 0xFFD2D2CE.toInt(), 110f, 250f, 610f, 256f)
        rect(c, 0xFF4A4A4E.toInt(), 170f, 150f, 550f, 230f, 4f)           // fenda do cartucho
        paint.color = Color.BLACK.withAlpha(60)
        // Nine 2 px grooves, 7 px apart, from y=160 to y=218, inside the slot at 150–230.
        for (i in 0..8) { val y = 160f + i * 7f; c.drawRect(180f, y, 540f, y + 2f, paint) }
        rect(c, 0xFFC8262E.toInt(), 140f, 280f, 160f, 290f, 2f)           // POWER red
        rect(c, 0xFFB9B9B4.toInt(), 180f, 274f, 240f, 296f, 3f)
        rect(c, 0xFFB9B9B4.toInt(), 256f, 274f, 316f, 296f, 3f)
        rect(c, 0xFF1C1C1E.toInt(), 420f, 280f, 470f, 322f, 4f)           // B + A buttons
        rect(c, 0xFF1C1C1E.toInt(), 500f, 280f, 550f, 322f, 4f)
    }

    // --- MD / Mega Drive: corpo preto + disco central + botões ---
    private fun md(c: Canvas) {
        shade(c, 0xFF3A3A43.toInt(), 0xFF1B1B20.toInt(), 60f, 170f, 660f, 350f, 30f)
        outline(c, 60f, 170f, 660f, 350f, 30f)
        // disco central com anéis
        paint.alpha = 255
        paint.shader = RadialGradient(360f, 200f, 170f, 0xFF52525C.toInt(), 0xFF1F1F25.toInt(), Shader.TileMode.CLAMP)
        c.drawCircle(360f, 210f, 160f, paint); paint.shader = null
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 2f
        paint.color = Color.WHITE.withAlpha(46); c.drawCircle(360f, 210f, 160f, paint)
        paint.strokeWidth = 3f; paint.color = 0xFF62626C.toInt()
        c.drawCircle(360f, 210f, 128f, paint); c.drawCircle(360f, 210f, 96f, paint)
        paint.style = Paint.Style.FILL
        rect(c, 0xFF050506.toInt(), 290f, 150f, 430f, 172f, 6f)           // slot
        rect(c, 0xFFD5212B.toInt(), 96f, 300f, 300f, 306f, 3f)            // power red
        rect(c, 0xFF2B2B31.toInt(), 500f, 296f, 540f, 318f, 5f)           // botões
        rect(c, 0xFF2B2B31.toInt(), 560f, 296f, 600f, 318f, 5f)
        paint.color = Color.WHITE.withAlpha(40)
        for (i in 0..5) { val y = 240f + i * 8f; c.drawRect(470f, y, 620f, y + 2f, paint) }
    }

    // --- SMS / Master System: trapézio preto, faixa e listras vermelhas ---
    private fun sms(c: Canvas) {
        val path = Path().apply { moveTo(90f, 330f); lineTo(110f, 170f); lineTo(610f, 170f); lineTo(630f, 330f); close() }
        paint.alpha = 255
        paint.shader = LinearGradient(0f, 170f, 0f, 330f, 0xFF3E3E46.toInt(), 0xFF1D1D22.toInt(), Shader.TileMode.CLAMP)
        c.drawPath(path, paint); paint.shader = null
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 2f
        paint.color = Color.WHITE.withAlpha(46); c.drawPath(path, paint)
        paint.style = Paint.Style.FILL
        rect(c, 0xFFD33A3A.toInt(), 110f, 186f, 610f, 192f)               // tira vermelha
        paint.color = 0xFFD33A3A.toInt().withAlpha(200); paint.style = Paint.Style.STROKE; paint.strokeWidth = 2f
        // Nine vertical stripes, 22 px apart, from x=140 to x=316.
        for (i in 0..8) { val x = 140f + i * 22f; c.drawLine(x, 205f, x, 250f, paint) }  // listras
        paint.style = Paint.Style.FILL
        rect(c, 0xFF050506.toInt(), 330f, 200f, 560f, 222f, 2f)           // slot
        rect(c, 0xFF5A5A60.toInt(), 470f, 270f, 520f, 292f, 3f)           // botões
        rect(c, 0xFF5A5A60.toInt(), 540f, 270f, 590f, 292f, 3f)
        rect(c, 0xFFD33A3A.toInt(), 140f, 300f, 210f, 306f)               // power
    }

    // --- Arcade: gabinete vertical — marquee, monitor CRT, painel de controle
    // com manche + 4 botões ---
    private fun arcade(c: Canvas) {
        shade(c, 0xFF3A2358.toInt(), 0xFF2A1840.toInt(), 230f, 40f, 490f, 400f, 10f)   // gabinete
        outline(c, 230f, 40f, 490f, 400f, 10f)
        rect(c, 0xFFF2B84B.toInt(), 240f, 52f, 480f, 84f, 4f)              // marquee (faixa de título)
        rect(c, 0xFF0B0812.toInt(), 256f, 100f, 464f, 250f, 8f)            // tela
        paint.color = Color.WHITE.withAlpha(28)
        // 18 scanlines, 8 px apart, from y=106 to y=244, inside the screen at 100–250.
        for (i in 0..17) { val y = 106f + i * 8f; c.drawRect(262f, y, 458f, y + 2f, paint) }  // varredura CRT
        shade(c, 0xFF4A2E6E.toInt(), 0xFF2A1840.toInt(), 216f, 262f, 504f, 318f, 8f)   // painel de controle
        rect(c, 0xFF15101F.toInt(), 276f, 276f, 284f, 300f, 2f)            // haste do manche
        paint.color = 0xFFD5212B.toInt(); c.drawCircle(280f, 274f, 11f, paint)           // bola do manche
        // Four buttons centered at x=360, 390, 420 and 450.
        for ((i, b) in listOf(0xFFD5212B.toInt(), 0xFFF2B84B.toInt(), 0xFF3B7BFF.toInt(), 0xFF4BE37A.toInt()).withIndex()) {
            paint.color = b; c.drawCircle(360f + i * 30f, 290f, 10f, paint)
        }
        rect(c, 0xFF0B0812.toInt(), 330f, 340f, 390f, 370f, 4f)
    }

    // --- PS1: retângulo de borda suave + tampa do disco + botões ---
    private fun ps1(c: Canvas) {
        shade(c, 0xFFD0D2D6.toInt(), 0xFFAEB1B8.toInt(), 100f, 150f, 620f, 340f, 14f)
        outline(c, 100f, 150f, 620f, 340f, 14f)
        // tampa do disco (circular)
        paint.color = 0xFFBFC2C8.toInt(); c.drawCircle(330f, 235f, 92f, paint)
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 3f
        paint.color = 0xFF5A5E68.toInt(); c.drawCircle(330f, 235f, 92f, paint)
        c.drawCircle(330f, 235f, 30f, paint); paint.style = Paint.Style.FILL
        rect(c, 0xFF5A5E68.toInt(), 470f, 190f, 580f, 200f, 4f)
        rect(c, 0xFF5A5E68.toInt(), 470f, 220f, 520f, 236f, 6f)
        rect(c, 0xFF5A5E68.toInt(), 530f, 220f, 580f, 236f, 6f)
        rect(c, 0xFF3A3D45.toInt(), 150f, 300f, 230f, 322f, 4f)           // reset
        rect(c, 0xFF3A3D45.toInt(), 250f, 300f, 330f, 322f, 4f)           // power
    }

    // --- Atari 2600: trapézio escuro, frente de madeira e 6 chaves ---
    private fun a26(c: Canvas) {
        val path = Path().apply { moveTo(100f, 330f); lineTo(130f, 160f); lineTo(590f, 160f); lineTo(620f, 330f); close() }
        paint.alpha = 255
        paint.shader = LinearGradient(0f, 160f, 0f, 330f, 0xFF2C2824.toInt(), 0xFF141210.toInt(), Shader.TileMode.CLAMP)
        c.drawPath(path, paint); paint.shader = null
        paint.color = Color.WHITE.withAlpha(30)                    // frisos horizontais
        // Ten friezes, 6 px apart, from y=172 to y=228.
        for (i in 0..9) { val y = 172f + i * 6f; c.drawRect(150f, y, 570f, y + 2f, paint) }
        rect(c, 0xFF050505.toInt(), 290f, 175f, 430f, 205f, 3f)           // slot do cartucho
        // frente de madeira
        shade(c, 0xFF6B4423.toInt(), 0xFF4A2E17.toInt(), 104f, 262f, 616f, 330f, 4f)
        paint.color = Color.BLACK.withAlpha(40)
        // Fifteen 1 px grain lines, 4.4 px apart, ending at y≈328.6, inside the wood strip at
        // 262–330.
        for (i in 0..14) { val y = 266f + i * 4.4f; c.drawRect(104f, y, 616f, y + 1f, paint) }
        // 6 chaves (base + alavanca)
        for (x in listOf(170f, 250f, 330f, 390f, 470f, 550f)) {
            // Each switch's base is 28 px wide and its lever 10 px wide, both centered on x; the
            // lever sticks 8 px above the base.
            rect(c, 0xFF141210.toInt(), x - 14f, 230f, x + 14f, 258f, 3f)
            rect(c, 0xFF9A958E.toInt(), x - 5f, 222f, x + 5f, 244f, 2f)
        }
    }

}
