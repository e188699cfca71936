/*
 * Paints a procedural pixel-art cover bitmap for a library item, choosing a scene from
 * CoverScenes.forItem and seeding one Random from the hash of item.id, so an equal hash gives the
 * same picture. paint lays down layers in a fixed order: sky gradient, stars, a sun-like disc, the
 * scene's foreground, a sheen and vignette, small corner marks, then an optional veil. Every
 * random draw in paint, hills and castle comes from that single generator, so adding, removing or
 * reordering a draw changes all later values. The private helpers share the caller's Paint and set
 * its colour before each fill, and most coordinates are snapped to a grid of px through quantize.
 */
package br.com.lanletia.fliper

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Procedural pixel-art cover renderer. Each item gets a deterministic scene seeded
 * from its id; all geometry is snapped to a pixel grid of size `px`.
 */
object CoverPainter {

    /** Pixel-art cover: quantized low-res scene composition, optionally veiled. */
    fun paint(item: LibraryItem, w: Int, h: Int, veil: Boolean, fine: Boolean = false): Bitmap {
        // RGB_565 stores no alpha, so the translucent fills below only blend with what is already
        // painted and the result stays opaque.
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565)
        val c = Canvas(out)
        // Draw order from rnd: the hue shift first, then stars, disc, scene contents.
        val rnd = Random(item.id.hashCode())
        // Shifts the system tint by a hue offset in [-18, 18) degrees, so items of one system vary
        // slightly.
        val tint = shiftHue(
            Palette.systemTint(item.system),
            (rnd.nextFloat() * 36f - 18f),
        )
        val scene = CoverScenes.forItem(item)
        val fw = w.toFloat()
        val fh = h.toFloat()
        // Sizes below are written for a 300-pixel-tall cover and scaled by ref, e.g. h = 600 gives
        // ref = 2.
        val ref = h / 300f
        // Grid step is truncated to whole pixels with a floor of 2: at h = 300, fine gives 2.6 → 2
        // and normal gives 5; at h = 150, normal gives 2.5 → 2.
        val px = max(2f, ((if (fine) 2.6f else 5f) * ref).toInt().toFloat())
        val p = Paint(Paint.DITHER_FLAG)

        val horizonFrac = when (scene) {
            CoverScene.SPORTS, CoverScene.RACING, CoverScene.FIGHTING -> 0.50f
            CoverScene.SHOOTER -> 0.80f
            else -> 0.64f
        }
        val horizon = fh * horizonFrac
        // The gradient runs only from the top to the horizon; CLAMP repeats its last colour below,
        // which the scene's ground mostly covers.
        p.shader = LinearGradient(
            0f, 0f, 0f, horizon,
            intArrayOf(
                UiKit.mix(tint, Palette.BG, 0.86f),
                UiKit.mix(tint, Palette.BG, 0.58f),
                UiKit.mix(tint, Palette.BG, 0.30f),
            ),
            floatArrayOf(0f, 0.60f, 1f),
            Shader.TileMode.CLAMP,
        )
        c.drawRect(0f, 0f, fw, fh, p)
        // A set shader overrides p.color, so it must be cleared before the solid fills that
        // follow.
        p.shader = null

        val stars = if (scene == CoverScene.SHOOTER) 70 else 22
        repeat(stars) {
            val sx = quantize(rnd.nextFloat() * fw, px)
            // Stars stay in the upper 80% of the sky band.
            val sy = quantize(rnd.nextFloat() * horizon * 0.8f, px)
            p.color = UiKit.withAlpha(Color.WHITE, 40 + rnd.nextInt(120))
            // One star in six is a full px wide, the rest 0.6 px; all are 0.6 px tall.
            c.drawRect(sx, sy, sx + px * if (rnd.nextInt(6) == 0) 1f else 0.6f, sy + px * 0.6f, p)
        }

        // Radius is 13–19% of height and the centre lies at 58–86% of width.
        val discR = fh * (0.13f + rnd.nextFloat() * 0.06f)
        val discX = fw * (0.58f + rnd.nextFloat() * 0.28f)
        // For SHOOTER the centre sits 2.6 radii above the horizon so the whole disc clears it;
        // elsewhere 0.9 radii, so the lower part is cut at the horizon.
        val discY =
            if (scene == CoverScene.SHOOTER) horizon - discR * 2.6f else horizon - discR * 0.9f
        val discColor =
            UiKit.lighten(tint, 0.55f)
        // Stripes are off for RPG and SHOOTER.
        pixelDisc(
            c, discX, discY, discR, px, discColor,
            alpha = 210, p,
            stripes = scene != CoverScene.RPG && scene != CoverScene.SHOOTER,
            horizonCut = horizon,
        )

        when (scene) {
            CoverScene.RACING -> {
                hills(
                    c, rnd, fw, fh, horizon, px,
                    UiKit.mix(tint, Palette.BG, 0.55f), 30f * ref, p,
                )
                ground(c, fw, fh, horizon, px, UiKit.mix(tint, Palette.BG, 0.80f), p)
                // Vanishing point of the road at 45–55% of width.
                val cx = fw * (0.45f + rnd.nextFloat() * 0.10f)
                // Trapezoid 8·ref wide at the horizon that flares past both side edges at the
                // bottom.
                val road = Path().apply {
                    moveTo(cx - 4f * ref, horizon)
                    lineTo(cx + 4f * ref, horizon)
                    lineTo(fw * 1.05f, fh)
                    lineTo(-fw * 0.05f, fh)
                    close()
                }
                p.color = UiKit.mix(Palette.BG, Palette.SURFACE, 0.6f)
                c.drawPath(road, p)
                // Centre-line segments lengthen with depth from 6·ref to 46·ref and only even
                // segments are painted, each 60% of its segment; at ref = 1 the first dash spans
                // horizon to horizon + 3.6 with half-width 1.
                var sy = horizon; var k = 0
                while (sy < fh) {
                    val depth = (sy - horizon) / (fh - horizon)
                    val seg = (6f + 40f * depth) * ref
                    if (k % 2 == 0) {
                        p.color = UiKit.withAlpha(Color.WHITE, 200)
                        val half = (1f + depth * 5f) * ref
                        c.drawRect(cx - half, sy, cx + half, sy + seg * 0.6f, p)
                    }
                    sy += seg; k++
                }
                // At px = 5, ref = 1 the car is 45 wide, so cx − 22·ref roughly centres it on the
                // road.
                car(c, quantize(cx - 22f * ref, px), quantize(fh - 60f * ref, px), px, Palette.RED, p)
            }
            CoverScene.SPORTS, CoverScene.FIGHTING -> {
                val field =
                    if (scene == CoverScene.SPORTS) UiKit.mix(Palette.GREEN, Palette.BG, 0.70f)
                    else UiKit.mix(tint, Palette.BG, 0.70f)
                ground(c, fw, fh, horizon, px, field, p)
                p.color = UiKit.withAlpha(Color.WHITE, 46)
                // strokeWidth affects only the drawLine calls; rects stay filled.
                p.strokeWidth = max(1f, 1f * ref)
                val cx = fw / 2f
                // Thirteen lines fan from 8·ref apart at the horizon to 70·ref apart at the
                // bottom.
                for (i in -6..6) c.drawLine(cx + i * 8f * ref, horizon, cx + i * 70f * ref, fh, p)
                var sy = horizon; var gap = 6f * ref
                // Spacing grows by 1.45 per line (6, 8.7, 12.6… ·ref), giving a perspective floor.
                while (sy < fh) { c.drawLine(0f, sy, fw, sy, p); sy += gap; gap *= 1.45f }
                if (scene == CoverScene.FIGHTING) {
                    val baseY = horizon + 20f * ref
                    // The second fighter is mirrored so the two face each other.
                    fighter(c, quantize(fw * 0.36f, px), quantize(baseY, px), px, Palette.CYAN, false, p)
                    fighter(c, quantize(fw * 0.56f, px), quantize(baseY, px), px, Palette.RED, true, p)
                } else {
                    // horizonCut at twice the height means no row of the ball is clipped.
                    pixelDisc(
                        c, fw * 0.55f, horizon + 55f * ref, 12f * ref, px, Color.WHITE, 255, p,
                        stripes = false, horizonCut = fh * 2f,
                    )
                }
            }
            CoverScene.SHOOTER -> {
                p.color = UiKit.mix(tint, Palette.BG, 0.50f)
                val planetR = fw * 0.9f
                // The circle's top is 0.08 radii above the horizon, so only a shallow cap shows;
                // it is not snapped to the grid.
                c.drawCircle(fw * 0.3f, horizon + 0.92f * planetR, planetR, p)
                val sx = quantize(fw * 0.28f, px)
                val sy = quantize(fh * 0.52f, px)
                ship(c, sx, sy, px, Palette.CYAN, p)
                // Enemies land at 55–93% of width and 12–62% of height and may overlap.
                repeat(4) {
                    enemy(
                        c,
                        quantize(fw * (0.55f + rnd.nextFloat() * 0.38f), px),
                        quantize(fh * (0.12f + rnd.nextFloat() * 0.5f), px),
                        px,
                        UiKit.lighten(tint, 0.2f),
                        p,
                    )
                }
                p.color = UiKit.withAlpha(Palette.AMBER, 230)
                // Three amber shots start 11, 16 and 21 px right of the ship, which is 6 px long.
                for (i in 1..3) c.drawRect(sx + px * (6 + i * 5), sy + px * 1.5f, sx + px * (8 + i * 5), sy + px * 2.5f, p)
            }
            CoverScene.PLATFORM -> {
                // The back hill layer sits 30·ref higher with a larger amplitude than the front
                // one.
                hills(
                    c, rnd, fw, fh, horizon - 30f * ref, px,
                    UiKit.mix(tint, Palette.BG, 0.45f), 60f * ref, p,
                )
                hills(
                    c, rnd, fw, fh, horizon, px,
                    UiKit.mix(tint, Palette.BG, 0.72f), 40f * ref, p,
                )
                // Row start at 12–42% of width.
                val startX = rnd.nextFloat() * 0.3f + 0.12f
                val baseY = quantize(horizon - 95f * ref, px)
                val sx = quantize(fw * startX, px)
                // Four 5-px blocks side by side; the third is amber.
                repeat(4) {
                    block(
                        c, sx + it * px * 5, baseY, 5f * px,
                        if (it == 2) UiKit.lighten(Palette.AMBER, 0.10f) else UiKit.mix(tint, Color.WHITE, 0.25f),
                        p,
                    )
                }
                p.color = Palette.AMBER
                // Three amber marks 2 px tall, 4–6 px above the block row, at 2, 8 and 14 px from
                // its start.
                repeat(3) { c.drawRect(sx + (2 + it * 6) * px, baseY - 6 * px, sx + (3 + it * 6) * px, baseY - 4 * px, p) }
                // The 7-px-tall hero stands with its feet near the horizon.
                hero(c, quantize(fw * 0.22f, px), quantize(horizon - 7 * px, px), px, Palette.CYAN, p)
                // Ground is painted last here, covering the hill columns that reach down to the
                // bottom edge.
                ground(c, fw, fh, horizon, px, UiKit.mix(tint, Palette.BG, 0.82f), p)
            }
            CoverScene.PUZZLE -> {
                ground(c, fw, fh, horizon, px, UiKit.mix(tint, Palette.BG, 0.78f), p)
                val cell = px * 5f
                // The extra column covers a partial cell at the right edge.
                val cols = (fw / cell).toInt() + 1
                val palette = intArrayOf(
                    Palette.CYAN, Palette.VIOLET, Palette.AMBER, Palette.GREEN,
                    UiKit.lighten(tint, 0.30f),
                )
                for (col in 0 until cols) {
                    // Each column stacks 0–3 blocks up from the bottom.
                    val stack = rnd.nextInt(4)
                    repeat(stack) { r -> block(c, col * cell, fh - (r + 1) * cell, cell, palette[rnd.nextInt(palette.size)], p) }
                }
                // Three cells in a row with one under the middle, placed on the cell grid.
                val piece = listOf(0 to 0, 1 to 0, 2 to 0, 1 to 1)
                val px0 = quantize(fw * (0.35f + rnd.nextFloat() * 0.30f), cell)
                val py0 = quantize(fh * 0.32f, cell)
                val color = palette[rnd.nextInt(palette.size)]
                for ((bx, by) in piece) block(c, px0 + bx * cell, py0 + by * cell, cell, color, p)
            }
            CoverScene.RPG -> {
                hills(
                    c, rnd, fw, fh, horizon - 20f * ref, px,
                    UiKit.mix(tint, Palette.BG, 0.50f), 90f * ref, p,
                )
                val cx = fw * (0.30f + rnd.nextFloat() * 0.25f)
                // The castle stands on the horizon; the ground drawn after it starts there, so it
                // only covers what lies below.
                castle(c, cx, horizon, px, UiKit.mix(tint, Palette.BG, 0.80f), Palette.AMBER, rnd, p)
                ground(c, fw, fh, horizon, px, UiKit.mix(tint, Palette.BG, 0.86f), p)
            }
            CoverScene.STRATEGY -> {
                ground(c, fw, fh, horizon, px, UiKit.mix(tint, Palette.BG, 0.78f), p)
                // Diamond tiles twice as wide as tall; rows step by half a tile height and odd
                // rows shift by half a width so the diamonds interlock.
                val tw = 46f * ref; val th = 23f * ref
                val rows = 7
                for (r in 0 until rows) {
                    val cols = (fw / tw).toInt() + 1
                    // Columns −1 through cols cover partly visible tiles at both edges.
                    for (col in -1..cols) {
                        val ox = col * tw + (if (r % 2 == 1) tw / 2f else 0f)
                        val oy = horizon + 8f * ref + r * th / 2f
                        val tile = Path().apply {
                            moveTo(ox, oy - th / 2f); lineTo(ox + tw / 2f, oy); lineTo(ox, oy + th / 2f); lineTo(ox - tw / 2f, oy); close()
                        }
                        p.color = UiKit.mix(tint, Palette.BG, if ((r + col) % 2 == 0) 0.62f else 0.70f)
                        c.drawPath(tile, p)
                        // About one tile in seven carries a cyan or amber block.
                        if (rnd.nextInt(7) == 0) {
                            block(c, quantize(ox - px * 2f, px), quantize(oy - 5f * px, px), px * 4f, if (rnd.nextBoolean()) Palette.CYAN else Palette.AMBER, p)
                        }
                    }
                }
            }
            CoverScene.ACTION -> {
                var x = 0f
                while (x < fw) {
                    // Buildings are 26–65·ref wide and 50–169·ref tall before snapping; x always
                    // advances by at least px (≥ 2), so the loop ends even if bw snaps to 0.
                    val bw = quantize((26 + rnd.nextInt(40)) * ref, px)
                    val bh = quantize((50 + rnd.nextInt(120)) * ref, px)
                    p.color = UiKit.mix(tint, Palette.BG, 0.70f + rnd.nextFloat() * 0.12f)
                    c.drawRect(x, horizon - bh, x + bw, fh, p)
                    p.color = UiKit.withAlpha(Palette.AMBER, 170)
                    var wy = horizon - bh + px * 2
                    while (wy < horizon - px * 2) {
                        var wx = x + px
                        while (wx < x + bw - px) {
                            // Window slots every 2 px across and 3 px down, each lit with chance
                            // 1/4.
                            if (rnd.nextInt(4) == 0) c.drawRect(wx, wy, wx + px, wy + px, p)
                            wx += px * 2
                        }
                        wy += px * 3
                    }
                    x += bw + px
                }
                // Ground over the building bases from the horizon down.
                ground(c, fw, fh, horizon, px, UiKit.mix(tint, Palette.BG, 0.86f), p)
                hero(c, quantize(fw * 0.64f, px), quantize(horizon - 7 * px, px), px, Palette.CYAN, p)
            }
        }

        // Faint white sheen fading diagonally toward the lower right.
        p.shader = LinearGradient(0f, 0f, fw, fh * 0.7f, UiKit.withAlpha(Color.WHITE, 22), Color.TRANSPARENT, Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, fw, fh, p)
        // Vignette: clear within 60% of the radius, darkening to alpha 120 at the edge.
        p.shader = RadialGradient(fw / 2f, fh * 0.45f, max(fw, fh) * 0.78f, intArrayOf(Color.TRANSPARENT, Color.TRANSPARENT, UiKit.withAlpha(Color.BLACK, 120)), floatArrayOf(0f, 0.6f, 1f), Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, fw, fh, p)
        p.shader = null

        // Small marks near the top-right corner, placed in multiples of px.
        p.color = UiKit.withAlpha(Color.WHITE, 70)
        c.drawRect(fw - px * 6, px * 3, fw - px * 5, px * 4, p)
        c.drawRect(fw - px * 6, px * 4.5f, fw - px * 5.4f, px * 5.5f, p)
        p.color = UiKit.withAlpha(Palette.BRIGHT, 150)
        c.drawRect(fw - px * 4, px * 4.5f, fw - px * 3.4f, px * 5.1f, p)
        // The veil is applied last so it covers every layer.
        if (veil) CoverArt.veil(c, w, h)
        return out
    }

    /**
     * Adding 360 before % keeps the hue non-negative for shifts down to −360, since Kotlin's %
     * keeps the sign of the dividend; hue 10 with −18 becomes 352.
     */
    private fun shiftHue(color: Int, deg: Float): Int {
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        hsv[0] = (hsv[0] + deg + 360f) % 360f
        return Color.HSVToColor(hsv)
    }

    /**
     * Square with a white highlight on its top 18% and a dark band on its bottom 18%.
     */
    private fun block(c: Canvas, x: Float, y: Float, s: Float, color: Int, p: Paint) {
        p.color = color
        c.drawRect(x, y, x + s, y + s, p)
        p.color = UiKit.withAlpha(Color.WHITE, 70)
        c.drawRect(x, y, x + s, y + s * 0.18f, p)
        p.color = UiKit.withAlpha(Color.BLACK, 70)
        c.drawRect(x, y + s * 0.82f, x + s, y + s, p)
    }

    /**
     * Fills from y down, then every 3 px draws a dark line with light ticks every 6 px, staggered
     * by 3 px on odd rows; shade rises 10, 15, 20… capped at 34, so dark alpha peaks at 68 and
     * light at 17.
     */
    private fun ground(c: Canvas, w: Float, h: Float, y: Float, px: Float, color: Int, p: Paint) {
        p.color = color
        c.drawRect(0f, y, w, h, p)
        p.color = UiKit.withAlpha(Color.WHITE, 26)
        c.drawRect(0f, y, w, y + px * 0.5f, p)
        var sy = y + 2 * px
        var row = 0
        while (sy < h) {
            val shade = (10 + row * 5).coerceAtMost(34)
            p.color = UiKit.withAlpha(Color.BLACK, shade * 2)
            c.drawRect(0f, sy, w, sy + px * 0.5f, p)
            p.color = UiKit.withAlpha(Color.WHITE, shade / 2)
            var sx = if (row % 2 == 0) 0f else px * 3f
            while (sx < w) {
                c.drawRect(sx, sy - px * 3f + px * 0.5f, sx + px * 0.5f, sy, p)
                sx += px * 6f
            }
            sy += px * 3f; row++
        }
    }

    /**
     * Skyline of 2-px columns from a snapped top down to h; tops rise up to amp above base, and
     * each call consumes two rnd draws.
     */
    private fun hills(
        c: Canvas, rnd: Random, w: Float, h: Float, base: Float, px: Float, color: Int, amp: Float, p: Paint,
    ) {
        p.color = color
        val phase = rnd.nextFloat() * 6f
        val f = 2.5f + rnd.nextFloat() * 2f
        var x = 0f
        while (x < w) {
            val t = x / w
            // roll lies in [0, 1] and is scaled by a second sine factor in [0.2, 1].
            val roll = sin(t * f * PI.toFloat() + phase) * 0.5f + 0.5f
            val y = quantize(base - roll * amp * (0.6f + 0.4f * sin(t * 7.3f + phase * 2f)), px)
            c.drawRect(x, y, x + px * 2f, h, p)
            x += px * 2f
        }
    }

    /**
     * Draws the disc as px-tall rows whose widths come from the circle's chord; a row is drawn
     * only when its bottom edge is at or above horizonCut.
     */
    private fun pixelDisc(
        c: Canvas, cx: Float, cy: Float, r: Float, px: Float, color: Int, alpha: Int, p: Paint,
        stripes: Boolean, horizonCut: Float,
    ) {
        var y = quantize(cy - r, px)
        while (y < cy + r) {
            // Chord is measured at the row's middle, not its top edge.
            val rel = (y + px / 2f - cy)
            val half = sqrt(max(0f, r * r - rel * rel))
            val rowBelowCenter = y > cy
            // With cy = 100 and px = 5, rows at 105 and 110 get bands 1 and 2, and the row at 115
            // gets band 0.
            val band = if (rowBelowCenter) ((y - cy) / px).toInt() % 3 else 0
            // Every third row below the centre is skipped when stripes are on.
            if (!(stripes && rowBelowCenter && band == 0) && y + px <= horizonCut) {
                p.color = UiKit.withAlpha(color, alpha)
                c.drawRect(
                    quantize(cx - half, px), y,
                    quantize(cx + half, px), y + px,
                    p,
                )
            }
            y += px
        }
    }

    /**
     * 4 px wide, 7 px tall: head, body, two legs and one background-coloured eye.
     */
    private fun hero(c: Canvas, x: Float, y: Float, px: Float, color: Int, p: Paint) {
        p.color = color
        c.drawRect(x + px, y, x + 3 * px, y + 2 * px, p)
        c.drawRect(x, y + 2 * px, x + 4 * px, y + 5 * px, p)
        c.drawRect(x, y + 5 * px, x + px, y + 7 * px, p)
        c.drawRect(x + 3 * px, y + 5 * px, x + 4 * px, y + 7 * px, p)
        p.color = Palette.BG
        c.drawRect(x + 2 * px, y + 0.6f * px, x + 2.6f * px, y + 1.2f * px, p)
    }

    private fun ship(c: Canvas, x: Float, y: Float, px: Float, color: Int, p: Paint) {
        p.color = color
        for (i in 0 until 6) {
            // (5 − i) capped at i gives 0, 1, 2, 2, 1, 0, so the middle columns extend up to 1 px
            // above and below a 1-px core.
            val top = y + 2f * px - (5 - i).coerceAtMost(i) * px * 0.5f
            c.drawRect(x + i * px, top, x + (i + 1) * px, y + 2f * px + px + (5 - i).coerceAtMost(i) * px * 0.5f, p)
        }
        p.color = Color.WHITE
        c.drawRect(x + 3 * px, y + 2 * px, x + 4 * px, y + 3 * px, p)
        p.color = UiKit.withAlpha(Palette.AMBER, 220)
        // Amber exhaust just left of the hull.
        c.drawRect(x - 2 * px, y + 2.2f * px, x, y + 2.8f * px, p)
    }

    /**
     * 5 × 3 px body with two background-coloured eyes.
     */
    private fun enemy(c: Canvas, x: Float, y: Float, px: Float, color: Int, p: Paint) {
        p.color = color
        c.drawRect(x + px, y, x + 4 * px, y + 3 * px, p)
        c.drawRect(x, y + px, x + 5 * px, y + 2 * px, p)
        p.color = Palette.BG
        c.drawRect(x + 1.5f * px, y + px, x + 2 * px, y + 1.5f * px, p)
        c.drawRect(x + 3 * px, y + px, x + 3.5f * px, y + 1.5f * px, p)
    }

    /**
     * 9 px wide, 6 tall: body, cabin with a pale window, background-coloured wheels and amber
     * lights.
     */
    private fun car(c: Canvas, x: Float, y: Float, px: Float, color: Int, p: Paint) {
        p.color = color
        c.drawRect(x, y + 2 * px, x + 9 * px, y + 5 * px, p)
        c.drawRect(x + 2f * px, y, x + 7f * px, y + 2 * px, p)
        p.color = UiKit.withAlpha(Color.WHITE, 160)
        c.drawRect(x + 2.5f * px, y + 0.5f * px, x + 6.5f * px, y + 1.6f * px, p)
        p.color = Palette.BG
        c.drawRect(x, y + 5 * px, x + 2f * px, y + 6 * px, p)
        c.drawRect(x + 7f * px, y + 5 * px, x + 9 * px, y + 6 * px, p)
        p.color = Palette.AMBER
        c.drawRect(x + 0.5f * px, y + 3 * px, x + 1.5f * px, y + 3.8f * px, p)
        c.drawRect(x + 7.5f * px, y + 3 * px, x + 8.5f * px, y + 3.8f * px, p)
    }

    private fun fighter(c: Canvas, x: Float, y: Float, px: Float, color: Int, flip: Boolean, p: Paint) {
        p.color = color
        // Flipping mirrors grid units around x + 2 px; min and max keep each rect ordered, e.g.
        // the arm (3..6) flipped spans x − 2 px to x + px.
        val dir = if (flip) -1f else 1f
        val off = if (flip) 4f * px else 0f
        fun rect(ax: Float, ay: Float, bx: Float, by: Float) {
            val l = x + off + ax * px * dir; val r = x + off + bx * px * dir
            c.drawRect(min(l, r), y + ay * px, max(l, r), y + by * px, p)
        }
        rect(1f, 0f, 3f, 2f)
        rect(0f, 2f, 3f, 6f)
        rect(3f, 2.5f, 6f, 3.5f)
        rect(0f, 6f, 1f, 10f)
        rect(2f, 6f, 3f, 10f)
    }

    /**
     * 24-px keep 14 px tall with six merlons, two towers 6 px wide and 24 px tall, a central 6-px
     * gatehouse up to 30 px with a lit window, three random windows and a door.
     */
    private fun castle(c: Canvas, x: Float, ground: Float, px: Float, color: Int, light: Int, rnd: Random, p: Paint) {
        p.color = color
        val w = 24f * px; val top = ground - 14f * px
        c.drawRect(x, top, x + w, ground, p)
        repeat(6) { c.drawRect(x + it * px * 4f, ground - 16 * px, x + it * px * 4f + 2 * px, top, p) }
        listOf(-4f * px, w - 2f * px).forEach { off ->
            c.drawRect(x + off, ground - w, x + off + 6 * px, ground, p)
            repeat(3) { c.drawRect(x + off + it * px * 2f, ground - 26 * px, x + off + it * px * 2f + px, ground - w, p) }
        }
        val gate = x + w / 2f
        c.drawRect(gate - 3 * px, ground - 30 * px, gate + 3 * px, top, p)
        p.color = light
        c.drawRect(gate - px, ground - 26 * px, gate + px, ground - 23 * px, p)
        repeat(3) {
            // Three rnd draws place windows 3–18 px from the keep's left side.
            val wx = x + (3 + rnd.nextInt(16)) * px
            c.drawRect(wx, ground - 10 * px, wx + px, ground - 8 * px, p)
        }
        p.color = Palette.BG
        c.drawRect(gate - 2 * px, ground - 6 * px, gate + 2 * px, ground, p)
    }

    /**
     * Truncates toward zero, so negatives snap up: quantize(7, 5) = 5 but quantize(−7, 5) = −5.
     */
    private fun quantize(v: Float, step: Float): Float = (v / step).toInt() * step
}
