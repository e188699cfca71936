/*
 * Draws a controller-test screen laid out in a 1920-unit-wide design space: a stylised gamepad
 * whose buttons, sticks and triggers mirror the State assigned from outside. Each frame, onDraw
 * picks one target: the button being calibrated if there is one, otherwise the first unchecked
 * checklist item in a fixed order. The drawing helpers then colour every control through the
 * shared fill and ring helpers, so the target pulses, pressed controls light up and checked ones
 * turn green. All helpers share one shape Paint, one text Paint and one RectF, so each sets what
 * it needs before drawing. While a target remains and motion is not reduced, the view redraws
 * itself about every 33 ms.
 */
package br.com.lanletia.fliper

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Shader
import android.os.SystemClock
import android.view.View
import kotlin.math.abs
import kotlin.math.sin

/// Tela de teste de controle: desenha o controle reconhecido e completa
/// um checklist de todos os botões, direcionais, analógicos e gatilhos.
class ControllerPadView(context: Context, private val reduceMotion: Boolean) : View(context) {

    /**
     * Immutable snapshot of one frame. Stick vectors are clamped to -1..1 and trigger values to
     * 0..1 when drawn. pressed is tested per button for highlight and label contrast.
     */
    class State(
        val title: String,
        val subtitle: String,
        val recognized: Boolean,
        val profile: ControllerProfile?,
        val pressed: Set<PadButton>,
        val checklist: ControllerChecklist?,
        val leftStick: PointF,
        val rightStick: PointF,
        val leftTrigger: Float,
        val rightTrigger: Float,
        val calibrating: PadButton?,
        val lastKey: String,
        val heading: String = "Teste de controle",
        val instruction: String? = null,
        val detail: String? = null,
        val hint: String? = null
    )

    /**
     * Null makes onDraw show only the heading and the connect instructions. Assigning this plain
     * property does not itself trigger a redraw.
     */
    var state: State? = null

    private val uiKit = UiKit(context)
    /**
     * Shared by every shape helper. Helpers that switch to STROKE put the style back to FILL, and
     * each one sets its own colour before drawing.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Scratch rectangle reused by the dpad, shoulder, pill and footer drawing; its bounds are only
     * valid inside the helper that last set them.
     */
    private val rect = RectF()
    private val body = Path()

    /**
     * Positions in design units, where CX = 960 is the horizontal middle of a 1920-wide layout.
     * DPAD is the offset of each arrow from the dpad centre, and FACE_GAP the offset of each face
     * button from the cluster centre.
     */
    private object PadLayout {
        const val CX = 960f
        val leftStick = PointF(820f, 640f)
        val rightStick = PointF(1100f, 640f)
        val dpad = PointF(640f, 470f)
        val face = PointF(1280f, 470f)
        const val STICK_R = 62f
        const val FACE_R = 40f
        const val FACE_GAP = 78f
        const val DPAD = 46f
    }

    /// Próximo alvo do checklist.
    private sealed class Next {
        /**
         * Both variants are data classes, so checks such as target == Next.Button(b) compare by
         * value rather than by identity.
         */
        data class Button(val b: PadButton) : Next()
        data class Stick(val s: ControllerChecklist.Stick) : Next()
    }

    init {
        setBackgroundColor(Palette.BG)
    }

    override fun onDraw(canvas: Canvas) {
        // Uniform scale on both axes, so the layout assumes a 1920x1080 proportion. For example, a
        // width of 1280 gives a scale of about 0.667, which puts the footer baseline at y 1054
        // near pixel 703.
        val scale = width / 1920f
        canvas.save()
        canvas.scale(scale, scale)
        val st = state
        // Pulse oscillates between 0 and 1 with a period of about 1.13 s (2π × 180 ms). With
        // reduced motion it stays at 1, so the target holds its strongest highlight without
        // animating.
        val pulse = if (reduceMotion) 1f
        else 0.5f + 0.5f * sin(SystemClock.uptimeMillis() / 180.0).toFloat()
        drawHeader(canvas, st)
        // Without a profile there is no pad to draw. The canvas must be restored before this early
        // return because the scale was already applied.
        if (st?.profile == null) {
            textPaint.typeface = uiKit.f.display
            textPaint.textSize = 46f
            textPaint.color = Palette.TEXT
            center(canvas, "Conecte um controle", 520f)
            textPaint.typeface = uiKit.f.text
            textPaint.textSize = 24f
            textPaint.color = Palette.MUTED
            center(canvas, "No Fire TV: Configurações → Controles e dispositivos Bluetooth → " +
                    "Controles de jogo → Adicionar.", 572f)
            center(canvas, "No PS5: segure Create + PS até a luz piscar. No PS4: Share + PS.", 610f)
            st?.hint?.let {
                textPaint.color = Palette.TEXT
                center(canvas, it, 690f)
            }
            canvas.restore()
            return
        }

        val checklist = st.checklist
        // A calibration prompt takes priority over the checklist. With neither a calibration nor a
        // checklist, nothing is targeted and no animation loop starts.
        val next = when {
            st.calibrating != null -> Next.Button(st.calibrating)
            checklist != null -> next(checklist)
            else -> null
        }
        // The body is painted first so every control drawn afterwards sits on top of it.
        drawBody(canvas)

        // Only the triggers get a pressure value. The bumpers pass null, so they never show a fill
        // bar.
        shoulder(canvas, PadButton.L2, 470f, 170f, st, next, pulse, st.leftTrigger)
        shoulder(canvas, PadButton.R2, 1450f, 170f, st, next, pulse, st.rightTrigger)
        shoulder(canvas, PadButton.L1, 470f, 238f, st, next, pulse, null)
        shoulder(canvas, PadButton.R1, 1450f, 238f, st, next, pulse, null)

        val dc = PadLayout.dpad
        dpad(canvas, PadButton.UP, dc.x, dc.y - PadLayout.DPAD, st, next, pulse)
        dpad(canvas, PadButton.DOWN, dc.x, dc.y + PadLayout.DPAD, st, next, pulse)
        dpad(canvas, PadButton.LEFT, dc.x - PadLayout.DPAD, dc.y, st, next, pulse)
        dpad(canvas, PadButton.RIGHT, dc.x + PadLayout.DPAD, dc.y, st, next, pulse)
        // A small disc in the background colour is drawn over the middle of the four arrow pads.
        paint.color = UiKit.withAlpha(Palette.BG, 255)
        canvas.drawCircle(dc.x, dc.y, 16f, paint)

        val fc = PadLayout.face
        face(canvas, PadButton.NORTH, fc.x, fc.y - PadLayout.FACE_GAP, st, next, pulse)
        face(canvas, PadButton.SOUTH, fc.x, fc.y + PadLayout.FACE_GAP, st, next, pulse)
        face(canvas, PadButton.WEST, fc.x - PadLayout.FACE_GAP, fc.y, st, next, pulse)
        face(canvas, PadButton.EAST, fc.x + PadLayout.FACE_GAP, fc.y, st, next, pulse)

        pill(canvas, PadButton.SELECT, PadLayout.CX - 160f, 365f, st, next, pulse)
        pill(canvas, PadButton.START, PadLayout.CX + 160f, 365f, st, next, pulse)

        stick(canvas, PadLayout.leftStick, st.leftStick, PadButton.L3,
            listOf(ControllerChecklist.Stick.LEFT_X, ControllerChecklist.Stick.LEFT_Y),
            st, next, pulse)
        stick(canvas, PadLayout.rightStick, st.rightStick, PadButton.R3,
            listOf(ControllerChecklist.Stick.RIGHT_X, ControllerChecklist.Stick.RIGHT_Y),
            st, next, pulse)

        drawFooter(canvas, st, next)
        canvas.restore()
        // The redraw loop stops by itself once next is null, that is, when the checklist is
        // complete and nothing is being calibrated.
        if (!reduceMotion && next != null) postInvalidateDelayed(33L)
    }

    /**
     * Walks a fixed order: face buttons, dpad, shoulders, Select/Start, then every stick axis in
     * enum order, then the two stick clicks. It returns the first item not yet ok, or null when
     * all pass. For example, with SOUTH and EAST done but WEST not, it returns Button(WEST) even
     * if a stick axis is also pending.
     */
    private fun next(checklist: ControllerChecklist): Next? {
        listOf(
            PadButton.SOUTH, PadButton.EAST, PadButton.WEST, PadButton.NORTH,
            PadButton.UP, PadButton.RIGHT, PadButton.DOWN, PadButton.LEFT,
            PadButton.L1, PadButton.R1, PadButton.L2, PadButton.R2,
            PadButton.SELECT, PadButton.START
        ).firstOrNull { !checklist.ok(it) }?.let { return Next.Button(it) }
        ControllerChecklist.Stick.entries.firstOrNull { !checklist.ok(it) }
            ?.let { return Next.Stick(it) }
        listOf(PadButton.L3, PadButton.R3)
            .firstOrNull { !checklist.ok(it) }?.let { return Next.Button(it) }
        return null
    }

    private fun center(c: Canvas, text: String, y: Float) {
        // Subtracts half the measured width so the text is centred on CX. y is the text baseline,
        // not its centre.
        c.drawText(text, PadLayout.CX - textPaint.measureText(text) / 2f, y, textPaint)
    }

    /**
     * The heading always starts at x 132, right of the logo. The title and subtitle are
     * right-aligned to x 1848, leaving a 72-unit margin that mirrors the logo's left inset.
     */
    private fun drawHeader(c: Canvas, st: State?) {
        uiKit.logo(c, 72f, 40f, 44f)
        textPaint.typeface = uiKit.f.display
        textPaint.textSize = 26f
        textPaint.color = Palette.TEXT
        c.drawText(st?.heading ?: "Teste de controle", 132f, 72f, textPaint)
        // Nothing more is drawn without state; the right-hand block needs a title and subtitle.
        st ?: return
        textPaint.typeface = uiKit.f.displayMedium
        textPaint.textSize = 30f
        textPaint.color = Palette.TEXT
        c.drawText(st.title, 1848f - textPaint.measureText(st.title), 66f, textPaint)
        textPaint.typeface = uiKit.f.textMedium
        textPaint.textSize = 18f
        // The subtitle is green when the controller was recognised and amber otherwise.
        textPaint.color = if (st.recognized) Palette.GREEN else Palette.AMBER
        c.drawText(st.subtitle, 1848f - textPaint.measureText(st.subtitle), 96f, textPaint)
    }

    private fun drawBody(c: Canvas) {
        // The path is reused across frames, so it is reset before rebuilding. Its control points
        // mirror around x 960 (520 ↔ 1400, 380 ↔ 1540), giving a left–right symmetric outline.
        body.reset()
        body.moveTo(520f, 300f)
        body.cubicTo(600f, 250f, 1320f, 250f, 1400f, 300f)
        body.cubicTo(1520f, 370f, 1600f, 700f, 1540f, 820f)
        body.cubicTo(1500f, 900f, 1380f, 900f, 1330f, 800f)
        body.cubicTo(1290f, 720f, 1240f, 700f, 960f, 700f)
        body.cubicTo(680f, 700f, 630f, 720f, 590f, 800f)
        body.cubicTo(540f, 900f, 420f, 900f, 380f, 820f)
        body.cubicTo(320f, 700f, 400f, 370f, 520f, 300f)
        body.close()
        // Fades from slightly lightened surface at the top to half-way toward the background near
        // the bottom. CLAMP keeps the end colours beyond y 260–900. The paint's alpha scales the
        // gradient, so the alpha that the last frame's target ring left is put back to 255 first.
        paint.alpha = 255
        paint.shader = LinearGradient(
            0f, 260f, 0f, 900f, UiKit.mix(Palette.SURFACE, Color.WHITE, 0.06f),
            UiKit.mix(Palette.SURFACE, Palette.BG, 0.5f), Shader.TileMode.CLAMP
        )
        c.drawPath(body, paint)
        paint.shader = null
        // A faint 2-unit outline is stroked over the gradient fill; the style is set back to FILL
        // afterwards for the helpers that follow.
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2f
        paint.color = UiKit.withAlpha(Color.WHITE, 40)
        c.drawPath(body, paint)
        paint.style = Paint.Style.FILL
    }

    /**
     * Precedence decides the colour: pressed beats targeted, targeted beats already checked, and
     * anything else is dim. For the target, the accent share moves from 25% at pulse 0 to 60% at
     * pulse 1.
     */
    private fun fill(b: PadButton, st: State, target: Next?, pulse: Float): Int = when {
        b in st.pressed -> Palette.ACCENT_HI
        target == Next.Button(b) -> UiKit.mix(Palette.SURFACE, Palette.ACCENT_HI, 0.25f + pulse * 0.35f)
        st.checklist?.ok(b) == true -> UiKit.mix(Palette.SURFACE, Palette.GREEN, 0.55f)
        else -> UiKit.mix(Palette.SURFACE, Palette.BG, 0.35f)
    }

    /**
     * Draws only for the current target button. The draw lambda receives an outset that grows from
     * 6 to 14 units as pulse rises, while alpha goes from 120 to 255.
     */
    private fun ring(c: Canvas, b: PadButton, target: Next?, pulse: Float, draw: (Float) -> Unit) {
        if (target != Next.Button(b)) return
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 4f
        paint.color = UiKit.withAlpha(Palette.ACCENT_HI, 120 + (135 * pulse).toInt())
        draw(6f + pulse * 8f)
        paint.style = Paint.Style.FILL
    }

    /**
     * Uses the profile's name for the button and falls back to the enum name. The baseline offset
     * of 0.36 × size roughly centres the text vertically. Pressed buttons use the background
     * colour for contrast against the bright fill.
     */
    private fun label(c: Canvas, b: PadButton, st: State, x: Float, y: Float, size: Float) {
        val s = st.profile?.buttonName(b) ?: b.name
        textPaint.typeface = uiKit.f.display
        textPaint.textSize = size
        textPaint.color = if (b in st.pressed) Palette.BG else Palette.TEXT
        c.drawText(s, x - textPaint.measureText(s) / 2f, y + size * 0.36f, textPaint)
    }

    private fun face(c: Canvas, b: PadButton, x: Float, y: Float, st: State, target: Next?, pulse: Float) {
        // The translucent halo is drawn before the button so it shows as a glow around it.
        if (b in st.pressed) {
            paint.color = UiKit.withAlpha(Palette.ACCENT_HI, 70)
            c.drawCircle(x, y, PadLayout.FACE_R + 16f, paint)
        }
        paint.color = fill(b, st, target, pulse)
        c.drawCircle(x, y, PadLayout.FACE_R, paint)
        ring(c, b, target, pulse) { c.drawCircle(x, y, PadLayout.FACE_R + it, paint) }
        label(c, b, st, x, y, 34f)
    }

    private fun dpad(c: Canvas, b: PadButton, x: Float, y: Float, st: State, target: Next?, pulse: Float) {
        // Each arrow pad is a square 50.6 units wide (46 × 0.55 × 2), centred 46 units from the
        // dpad centre.
        val s = PadLayout.DPAD * 0.55f
        rect.set(x - s, y - s, x + s, y + s)
        if (b in st.pressed) {
            paint.color = UiKit.withAlpha(Palette.ACCENT_HI, 70)
            c.drawRoundRect(rect.left - 12f, rect.top - 12f, rect.right + 12f, rect.bottom + 12f, 14f, 14f, paint)
        }
        paint.color = fill(b, st, target, pulse)
        c.drawRoundRect(rect, 8f, 8f, paint)
        ring(c, b, target, pulse) { c.drawRoundRect(rect.left - it, rect.top - it, rect.right + it, rect.bottom + it, 8f + it, 8f + it, paint) }
        // The else branch stands for RIGHT, since only the four arrow buttons are passed here.
        val arrow = when (b) {
            PadButton.UP -> "▲"
            PadButton.DOWN -> "▼"
            PadButton.LEFT -> "◀"
            else -> "▶"
        }
        textPaint.typeface = uiKit.f.text
        textPaint.textSize = 20f
        textPaint.color = if (b in st.pressed) Palette.BG else Palette.MUTED
        c.drawText(arrow, x - textPaint.measureText(arrow) / 2f, y + 7f, textPaint)
    }

    private fun shoulder(
        c: Canvas, b: PadButton, cx: Float, y: Float, st: State,
        target: Next?, pulse: Float, pressure: Float?
    ) {
        // Bumpers and triggers are 230 × 50 pills whose top edge sits at y.
        val w = 230f
        val h = 50f
        rect.set(cx - w / 2f, y, cx + w / 2f, y + h)
        paint.color = fill(b, st, target, pulse)
        c.drawRoundRect(rect, 25f, 25f, paint)
        // Pressure is clamped to 0..1 and fills from the left. For example, 0.5 gives a 115-unit
        // bar, while values up to 0.02 draw no bar at all.
        pressure?.let {
            if (it > 0.02f) {
                paint.color = UiKit.withAlpha(Palette.ACCENT_HI, 200)
                c.drawRoundRect(rect.left, rect.top, rect.left + w * it.coerceIn(0f, 1f), rect.bottom, 25f, 25f, paint)
            }
        }
        ring(c, b, target, pulse) { c.drawRoundRect(rect.left - it, rect.top - it, rect.right + it, rect.bottom + it, 25f + it, 25f + it, paint) }
        label(c, b, st, cx, y + h / 2f, 26f)
    }

    private fun pill(c: Canvas, b: PadButton, cx: Float, cy: Float, st: State, target: Next?, pulse: Float) {
        // A 140 × 44 rectangle with a corner radius of 22 (half its height) gives fully rounded
        // ends.
        rect.set(cx - 70f, cy - 22f, cx + 70f, cy + 22f)
        paint.color = fill(b, st, target, pulse)
        c.drawRoundRect(rect, 22f, 22f, paint)
        ring(c, b, target, pulse) { c.drawRoundRect(rect.left - it, rect.top - it, rect.right + it, rect.bottom + it, 22f + it, 22f + it, paint) }
        val s = st.profile?.buttonName(b) ?: b.name
        textPaint.typeface = uiKit.f.textSemi
        textPaint.textSize = 18f
        textPaint.color = if (b in st.pressed) Palette.BG else Palette.TEXT
        c.drawText(s, cx - textPaint.measureText(s) / 2f, cy + 6f, textPaint)
    }

    private fun stick(
        c: Canvas, at: PointF, v: PointF, click: PadButton,
        axes: List<ControllerChecklist.Stick>, st: State, target: Next?, pulse: Float
    ) {
        // The stick counts as done only when both of its axes pass. It is targeted when the
        // current target is either one of its axes.
        val checklist = st.checklist
        val done = checklist != null && axes.all { checklist.ok(it) }
        val targeted = target is Next.Stick && target.s in axes
        paint.color = UiKit.mix(Palette.SURFACE, Palette.BG, 0.55f)
        c.drawCircle(at.x, at.y, PadLayout.STICK_R + 14f, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 3f
        paint.color = when {
            targeted -> UiKit.withAlpha(Palette.ACCENT_HI, 120 + (135 * pulse).toInt())
            done -> UiKit.mix(Palette.SURFACE, Palette.GREEN, 0.7f)
            else -> UiKit.withAlpha(Color.WHITE, 40)
        }
        c.drawCircle(at.x, at.y, PadLayout.STICK_R + 14f + if (targeted) 6f * pulse else 0f, paint)
        paint.style = Paint.Style.FILL
        // The knob moves up to 43.4 units (0.7 × 62) from the centre. For example, v.x = 0.5
        // shifts it about 21.7 units right.
        val nudge = PadLayout.STICK_R * 0.7f
        val x = at.x + v.x.coerceIn(-1f, 1f) * nudge
        val y = at.y + v.y.coerceIn(-1f, 1f) * nudge
        // Knob colour precedence: clicked, then deflected more than 0.2 on either axis, then the
        // normal fill state of the click button.
        paint.color = when {
            click in st.pressed -> Palette.ACCENT_HI
            abs(v.x) > 0.2f || abs(v.y) > 0.2f -> UiKit.mix(Palette.SURFACE, Palette.ACCENT_HI, 0.6f)
            else -> fill(click, st, target, pulse)
        }
        c.drawCircle(x, y, PadLayout.STICK_R * 0.62f, paint)
        // A target ring for the stick click surrounds the whole well, not the moving knob, while
        // the label follows the knob.
        ring(c, click, target, pulse) { c.drawCircle(at.x, at.y, PadLayout.STICK_R + 14f + it, paint) }
        label(c, click, st, x, y, 20f)
    }

    private fun drawFooter(c: Canvas, st: State, target: Next?) {
        val checklist = st.checklist
        val profile = st.profile ?: return
        // An explicit instruction from state overrides every generated prompt. Otherwise the text
        // follows the same precedence as onDraw: calibration first, then the current target, and
        // completion last.
        val instruction = st.instruction ?: when {
            st.calibrating != null -> "Aperte ${profile.buttonName(st.calibrating)}"
            target is Next.Button && (target.b == PadButton.L3 || target.b == PadButton.R3) ->
                "Clique o analógico ${if (target.b == PadButton.L3) "esquerdo" else "direito"} para baixo"
            target is Next.Button -> when (target.b) {
                PadButton.UP -> "Aperte ▲ no direcional"
                PadButton.DOWN -> "Aperte ▼ no direcional"
                PadButton.LEFT -> "Aperte ◀ no direcional"
                PadButton.RIGHT -> "Aperte ▶ no direcional"
                else -> "Aperte ${profile.buttonName(target.b)}"
            }
            target is Next.Stick -> when (target.s) {
                ControllerChecklist.Stick.LEFT_X -> "Mova o analógico esquerdo para os dois lados"
                ControllerChecklist.Stick.LEFT_Y -> "Mova o analógico esquerdo para cima e para baixo"
                ControllerChecklist.Stick.RIGHT_X -> "Mova o analógico direito para os dois lados"
                ControllerChecklist.Stick.RIGHT_Y -> "Mova o analógico direito para cima e para baixo"
            }
            else -> "Tudo certo! Aperte ${profile.buttonName(PadButton.EAST)} para voltar"
        }
        textPaint.typeface = uiKit.f.display
        textPaint.textSize = 44f
        // The prompt turns green only when nothing is targeted and no calibration is running,
        // which is when the completion message shows.
        textPaint.color = if (target == null && st.calibrating == null) Palette.GREEN else Palette.TEXT
        center(c, instruction, 970f)
        // A detail line replaces the progress bar. The bar is also hidden during calibration.
        if (st.detail != null) {
            textPaint.typeface = uiKit.f.textMedium
            textPaint.textSize = 24f
            textPaint.color = Palette.MUTED
            center(c, st.detail, 1016f)
        } else if (checklist != null && st.calibrating == null) {
            val w = 520f
            val left = PadLayout.CX - w / 2f
            paint.color = UiKit.withAlpha(Color.WHITE, 26)
            rect.set(left, 996f, left + w, 1004f)
            c.drawRoundRect(rect, 4f, 4f, paint)
            paint.color = if (checklist.complete) Palette.GREEN else Palette.ACCENT_HI
            // The filled width is proportional to progress. For example, 7 of 14 done fills 260 of
            // the 520 units.
            rect.set(left, 996f, left + w * checklist.done / checklist.total, 1004f)
            c.drawRoundRect(rect, 4f, 4f, paint)
            textPaint.typeface = uiKit.f.textMedium
            textPaint.textSize = 18f
            textPaint.color = Palette.MUTED
            center(c, "${checklist.done} de ${checklist.total} testados", 1034f)
        }
        textPaint.typeface = uiKit.f.text
        // A hint from state is drawn larger and muted; the built-in help line is smaller and
        // fainter. Its wording depends on whether the checklist is complete.
        textPaint.textSize = if (st.hint != null) 22f else 15f
        textPaint.color = if (st.hint != null) Palette.MUTED else Palette.FAINT
        c.drawText(st.hint ?: if (checklist?.complete == true)
            "${profile.buttonName(PadButton.EAST)} no controle ou Voltar no controle remoto: sai do teste"
        else
            "Controle de jogo: segure Select e aperte Start para calibrar · " +
                    "Controle remoto: ☰ calibra, Voltar sai", 72f, 1054f, textPaint)
        // The last key is right-aligned to x 1848 on the same baseline as the hint, reusing the
        // text style just set.
        if (st.lastKey.isNotEmpty()) {
            c.drawText(st.lastKey, 1848f - textPaint.measureText(st.lastKey), 1054f, textPaint)
        }
    }
}
