package br.com.lanletia.fliper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.SystemClock
import android.util.Log
import android.view.View

/**
 * Tela de abertura animada: as células do logo acendem uma a uma sobre um fundo em gradiente, com
 * halo borrado por célula, e o título "FLIPER" surge abaixo. Com "reduzir movimento" tudo aparece de
 * uma vez e a abertura é mais curta. Ao sair, a cena se aproxima levemente e desaparece num fade.
 */
class SplashView(context: Context, private val reduceMotion: Boolean, private val onDone: () -> Unit) : View(context) {
    private val kit = UiKit(context)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rows = listOf(
        0..5, 0..5, 0..1, 0..4, 0..4, 0..1, 0..1, 0..1
    )
    /**
     * Flattened in row-major order: rows hold 6,6,2,5,5,2,2,2 cells, 30 in all. The list index
     * sets each cell's stagger below, so reordering rows changes the lighting sequence.
     */
    private val cells = rows.mapIndexed { r, range -> range.map { r to it } }.flatten()
    private var start = 0L
    // Instante em que o fade de saída começou; -1 enquanto a abertura ainda não está saindo.
    private var leaving = -1L
    // Duração mínima da montagem e duração do fade de saída.
    private val buildMs = if (reduceMotion) 500L else 1500L
    private val fadeMs = if (reduceMotion) 200L else 360L

    // Halo borrado desenhado uma única vez e reaproveitado atrás de cada célula.
    private val halo: Bitmap by lazy {
        Bitmap.createBitmap(96, 96, Bitmap.Config.ALPHA_8).also {
            val canvas = Canvas(it)
            val rect = RectF(26f, 26f, 70f, 70f)
            val blur = Paint(Paint.ANTI_ALIAS_FLAG).apply { maskFilter = BlurMaskFilter(16f, BlurMaskFilter.Blur.NORMAL) }
            canvas.drawRoundRect(rect, 8f, 8f, blur)
        }
    }

    override fun onDraw(c: Canvas) {
        val now = SystemClock.uptimeMillis()
        if (start == 0L) start = now
        val elapsed = now - start
        // Sai depois da montagem, assim que estiver pronto ou passado o tempo máximo de espera.
        if (leaving < 0L && elapsed >= buildMs && (ready || elapsed >= MAX_WAIT_MS)) leaving = now
        // From here on, leaving below zero means the scene is still building or waiting; otherwise
        // k tracks the exit fade.
        val leave = leaving
        val buildDone = leave < 0L && elapsed >= buildMs
        // Exit progress from 0 to 1. For example, with fadeMs 360, a frame 180 ms after leaving
        // gives k = 0.5.
        val k = if (leave < 0L) 0f else ((now - leave).toFloat() / fadeMs).coerceIn(0f, 1f)
        // The finished flag posts onDone only once, even if more frames draw. Returning without
        // scheduling another frame ends the redraw loop.
        if (k >= 1f) { if (!finished) { finished = true; post(onDone) } ; return }
        // Everything is laid out in a 1920-wide design space. At width 1280, s ≈ 0.667.
        val s = width / 1920f
        c.save()
        c.scale(s, s)
        // Built once in design coordinates, so it stays correct under the scale above.
        paint.shader = gradient ?: RadialGradient(
            960f, 470f, 900f, intArrayOf(0xFF0E1A30.toInt(), 0xFF060A14.toInt(), Color.BLACK),
            floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP
        ).also { gradient = it }
        paint.alpha = 255
        c.drawRect(0f, 0f, 1920f, 1080f, paint)
        // Cleared so the later fills use paint.color instead of the gradient.
        paint.shader = null
        val fade = 1f - k

        // Leve aproximação durante o fade de saída.
        val zoom = 1f + k * 0.035f
        c.save()
        // Zooms around the logo centre. At k = 1 the scene is 3.5% larger.
        c.scale(zoom, zoom, 960f, 470f)

        // Grade do logo: células em passo de 7 unidades, deslocadas de meia célula.
        val offset = 7.2f
        val unit = 3.75f
        val gridW = 240f
        val ox = 960f - gridW / 2f
        val oy = 470f - gridW / 2f - 30f
        cells.forEachIndexed { index, (row, col) ->
            val appear = if (reduceMotion) 1f else ((elapsed - 60f - index * 22f) / 160f).coerceIn(0f, 1f)
            // Cell i starts at 60 + 22·i ms and takes 160 ms. The last cell, index 29, starts at
            // 698 ms and is full at 858 ms.
            if (appear <= 0f) return@forEachIndexed

            // The cell pitch is 7·3.75 = 26.25 units. Column 0 sits at ox + 27.
            val cx = ox + (col * 7 + offset) * unit
            val cy = oy + (row * 7 + offset) * unit
            // Row 7 gives t ≥ 1, which lerp clamps to the final colour.
            paint.color = mix(row / 7f + col / 14f)
            // Alpha is set after the colour, because setColor also overwrites the alpha. The
            // ALPHA_8 halo is tinted with this colour.
            paint.alpha = (110 * appear * fade).toInt()
            // Offset by half of 96 to centre the halo bitmap on the cell.
            c.drawBitmap(halo, cx - 48f, cy - 48f, paint)
            // The cell grows from a half-side of 7.2 to 12 as appear goes from 0 to 1.
            val half = 12f * (0.6f + 0.4f * appear)
            paint.alpha = (255 * appear * fade).toInt()
            c.drawRoundRect(cx - half, cy - half, cx + half, cy + half, 5.25f, 5.25f, paint)
        }

        // Ponto de destaque que acende depois das células.
        val dotAppear = if (reduceMotion) 1f else ((elapsed - 760f) / 180f).coerceIn(0f, 1f)
        if (dotAppear > 0f) {
            val cx = ox + 211.875f
            val cy = oy + 106.875f
            paint.color = Palette.BRIGHT
            paint.alpha = (150 * dotAppear * fade).toInt()
            c.drawBitmap(halo, cx - 48f, cy - 48f, paint)
            val half = 9.375f
            paint.alpha = (255 * dotAppear * fade).toInt()
            c.drawRoundRect(cx - half, cy - half, cx + half, cy + half, 3.75f, 3.75f, paint)
        }

        // Título e subtítulo sob a grade, com o espaçamento entre letras fechando enquanto aparecem.
        val titleAppear = if (reduceMotion) 1f else ((elapsed - 820f) / 420f).coerceIn(0f, 1f)
        if (titleAppear > 0f) {
            // Quadratic ease-out. At titleAppear 0.5, ease = 0.75, so letter spacing is 0.395.
            val k = 1f - titleAppear
            val ease = 1f - k * k
            textPaint.typeface = kit.f.display
            textPaint.textSize = 64f
            textPaint.letterSpacing = 0.62f - 0.30f * ease
            textPaint.color = Palette.TEXT; textPaint.alpha = (255 * ease * fade).toInt()
            val title = "FLIPER"
            val tw = textPaint.measureText(title)
            val tx = 960f - tw / 2f + 12f
            val ty = oy + 240f
            c.drawText(title, tx, ty + 104f, textPaint)
            textPaint.typeface = kit.f.text
            textPaint.textSize = 20f
            textPaint.letterSpacing = 0.34f
            textPaint.color = Palette.MUTED; textPaint.alpha = (200 * ease * fade).toInt()
            val subtitle = "VIDEOGAME RETRÔ"
            val sw = textPaint.measureText(subtitle)
            c.drawText(subtitle, 960f - sw / 2f + 6f, ty + 150f, textPaint)
        }
        // Undoes the zoom.
        c.restore()
        // Undoes the design-space scale.
        c.restore()
        // Montagem concluída à espera do sinal de prontidão: redesenha devagar.
        if (buildDone) postInvalidateDelayed(250L) else postInvalidateOnAnimation()
    }

    private var finished = false
    private var gradient: Shader? = null

    private var ready = false

    /** Sinaliza que o app pode seguir; a abertura sai assim que a montagem terminar. */
    fun markReady() { ready = true; postInvalidateOnAnimation() }

    /** Inicia a animação. */
    fun begin() { postInvalidateOnAnimation() }

    /** Começa o fade de saída imediatamente, se ainda não começou. */
    fun skip() { if (leaving < 0) { leaving = SystemClock.uptimeMillis(); postInvalidateOnAnimation() } }

    private fun mix(t: Float): Int {
        val accent = Palette.ACCENT; val cyan = Palette.CYAN; val green = Palette.GREEN
        // Accent→cyan over t in [0, 0.55), then cyan→green. At t = 0.275 the colour is halfway
        // from accent to cyan.
        return if (t < 0.55f) lerp(accent, cyan, t / 0.55f) else lerp(cyan, green, (t - 0.55f) / 0.45f)
    }

    private fun lerp(a: Int, b: Int, t: Float): Int {
        // Clamped so out-of-range t stays on an end colour. The result is always opaque, since
        // input alpha is dropped.
        val f = t.coerceIn(0f, 1f)
        return Color.rgb(
            (Color.red(a) + (Color.red(b) - Color.red(a)) * f).toInt(),
            (Color.green(a) + (Color.green(b) - Color.green(a)) * f).toInt(),
            (Color.blue(a) + (Color.blue(b) - Color.blue(a)) * f).toInt()
        )
    }

    init {
        setBackgroundColor(Color.BLACK)
        isFocusable = false
    }

    companion object {
        // Tempo máximo de espera pelo sinal de prontidão antes de sair.
        const val MAX_WAIT_MS = 4_000L

        /**
         * Toca o som de abertura, sintetizado localmente numa thread própria, se os sons estiverem
         * ligados nas preferências. Falhas apenas são registradas no log.
         */
        fun playBootSound(context: Context) {
            val prefs = context.getSharedPreferences("sons", Context.MODE_PRIVATE)
            if (!prefs.getBoolean("ligado", true)) return
            // Stored as 0..100. The default of 40 gives a gain of 0.4.
            val nivel = prefs.getInt("volume", 40) / 100f
            // Synthesis and the blocking sleep run off the UI thread.
            Thread {
                try {
                    // n = 22050·1350/1000 = 29767 samples.
                    val rate = 22_050; val durMs = 1_350L; val n = (rate * durMs / 1000).toInt()
                    val buf = FloatArray(n)
                    // Soma uma nota com ataque linear e decaimento exponencial, mais 2º e 3º harmônicos.
                    fun golpe(inicio: Double, freq: Double, amp: Double, decay: Double, harm: Double, ataque: Double = 0.004) {
                        // Notes are summed into buf, so overlapping notes add up.
                        val i0 = (inicio * rate).toInt()
                        for (i in i0 until n) {
                            val tt = (i - i0) / rate.toDouble()
                            // Linear attack over ataque seconds, then exponential decay. With
                            // decay 30, the envelope is e^-3 ≈ 0.05 after 0.1 s.
                            val env = minOf(1.0, tt / ataque) * Math.exp(-tt * decay)
                            buf[i] += (env * amp * (Math.sin(2 * Math.PI * freq * tt) +
                                Math.sin(4 * Math.PI * freq * tt) * harm +
                                0.4 * harm * Math.sin(6 * Math.PI * freq * tt))).toFloat()
                        }
                    }
                    // Arpejo de entrada.
                    listOf(659.3, 880.0, 987.8, 1318.5, 1480.0)
                        .forEachIndexed { index, freq -> golpe(index * 0.13 + 0.06, freq, 0.1, 30.0, 0.35) }
                    // Acorde de fundo.
                    val base = 0.8
                    // All chord notes start at 0.8 s, after the arpeggio notes at 0.06–0.58 s.
                    listOf(220.0, 329.6, 493.9, 554.4).forEach { golpe(base, it, 0.085, 3.2, 0.12, 0.06) }
                    // Brilho agudo sobre o acorde.
                    golpe(base, 1760.0, 0.025, 6.0, 0.0, ataque = 0.02)
                    val fade = (rate * 0.02).toInt()
                    // Ramps the last 20 ms (441 samples) to zero, so the final sample is 0 and the
                    // end does not click.
                    for (i in 0 until fade) buf[n - 1 - i] *= i.toFloat() / fade
                    // The clamp keeps summed notes within the Short range before conversion.
                    val pcm = ShortArray(n) { (buf[it] * nivel).coerceIn(-1f, 1f).let { v -> (v * Short.MAX_VALUE).toInt().toShort() } }
                    val track = AudioTrack.Builder()
                        .setAudioAttributes(AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                        .setAudioFormat(AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(rate)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                        .setTransferMode(AudioTrack.MODE_STATIC).setBufferSizeInBytes(pcm.size * Short.SIZE_BYTES).build()
                    // In static mode the data must be written before play().
                    track.write(pcm, 0, pcm.size)
                    track.play()
                    // Releases only after the clip has had time to finish, plus 150 ms.
                    Thread.sleep(durMs + 150)
                    track.release()
                } catch (e: Throwable) {
                    Log.i("FliperSons", "som de abertura indisponível: ${e.message}")
                }
            }.start()
        }
    }
}
