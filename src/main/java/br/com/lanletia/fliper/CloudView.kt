/*
 * Draws the cloud library screen on a 1920-unit-wide canvas scaled to the view: a header, a band
 * with the system list and the space text, a scrolling row of game cards with per-transfer status,
 * and a footer with counts. setContent and move change the state and redraw, while confirm, cancel
 * and back only send a fixed action with no item attached.
 */
package br.com.lanletia.fliper

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

class CloudView(context: Context, private val covers: CoverArt, private val onAction: (Action) -> Unit) : View(context) {
    enum class Action { DOWNLOAD, CANCEL, BACK }

    private val kit = UiKit(context)
    private val p = Paint(Paint.ANTI_ALIAS_FLAG); private val tp = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
    private val items = mutableListOf<LibraryItem>()
    private var transfers = emptyList<QueuedTransfer>()
    private var space = ""; private var focus = 0

    fun setContent(items: List<LibraryItem>, transfers: List<QueuedTransfer>, space: String) {
        this.items.clear(); this.items += items; this.transfers = transfers; this.space = space
        // Focus is clamped to the new list; an empty list leaves it at 0.
        focus = focus.coerceIn(0, (this.items.size - 1).coerceAtLeast(0)); invalidate()
    }

    /**
     * Focus stops at both ends instead of wrapping, and an empty list ignores input.
     */
    fun move(delta: Int) { if (items.isNotEmpty()) { focus = (focus + delta).coerceIn(0, items.lastIndex); invalidate() } }
    fun focused(): LibraryItem? = items.getOrNull(focus)
    fun confirm() = onAction(Action.DOWNLOAD)
    fun cancel() = onAction(Action.CANCEL)
    fun back() = onAction(Action.BACK)

    override fun onDraw(canvas: Canvas) {
        // Every coordinate below is in 1920-wide units; a 1280-pixel view gives s ≈ 0.667.
        val s = width / 1920f; canvas.save(); canvas.scale(s, s); canvas.drawColor(Palette.BG)
        kit.logo(canvas, 72f, 28f, 52f)
        tp.typeface = kit.f.display; tp.textSize = 30f; tp.color = Palette.TEXT
        canvas.drawText("Minha Nuvem", 140f, 64f, tp)
        tp.typeface = kit.f.text; tp.textSize = 18f; tp.color = Palette.MUTED
        canvas.drawText("Biblioteca privada · somente jogos autorizados", 140f, 91f, tp)
        p.color = UiKit.withAlpha(Palette.ACCENT, 34); canvas.drawRoundRect(RectF(72f, 128f, 1848f, 214f), 18f, 18f, p)
        tp.textSize = 20f; tp.color = Palette.TEXT
        canvas.drawText("SNES   ·   Mega Drive   ·   Master System   ·   NES", 104f, 176f, tp)
        tp.typeface = kit.f.textMedium; tp.textSize = 18f; tp.color = Palette.CYAN
        canvas.drawText(space, 1400f, 176f, tp)
        if (items.isEmpty()) {
            tp.typeface = kit.f.displayMedium; tp.textSize = 30f; tp.color = Palette.TEXT
            canvas.drawText("Nenhum jogo autorizado disponível", 120f, 360f, tp)
            tp.typeface = kit.f.text; tp.textSize = 20f; tp.color = Palette.MUTED
            canvas.drawText("Conecte este aparelho em Opções → Conectar à biblioteca.", 120f, 405f, tp)
        } else items.forEachIndexed { index, item ->
            // Five cards fit across; past the fifth, the row shifts so the focused card sits in the fifth place.
            val x = 104f + (index - maxOf(0, focus - 4)) * 328f; val selected = index == focus
            // Cards off the screen are skipped: asking for their covers would push the shown ones out of the cache.
            if (x > 1920f || x + 300f < 0f) return@forEachIndexed
            // With focus 6 the row shifts by 2, so card 6 lands at 104 + 4·328 = 1416 and card 0
            // at −552, which the check above skips.
            p.color = if (selected) Palette.RAISED else Palette.SURFACE
            canvas.drawRoundRect(RectF(x, 272f, x + 300f, 700f), 18f, 18f, p)
            if (selected) kit.ring(canvas, x, 272f, x + 300f, 700f, 18f)
            covers.get(item, 260, 220, CoverArt.Style.CARD)?.let {
                canvas.drawBitmap(it.bitmap, null, RectF(x + 18f, 290f, x + 282f, 470f), p)
            }
            tp.typeface = kit.f.textSemi; tp.textSize = 20f; tp.color = Palette.TEXT
            canvas.drawText(UiKit.ellipsize(item.title, tp, 264f), x + 18f, 515f, tp)
            tp.typeface = kit.f.text; tp.textSize = 16f; tp.color = Palette.MUTED
            canvas.drawText(Palette.systemName(item.system), x + 18f, 545f, tp)
            // A card with no matching transfer is shown as available to import.
            val transfer = transfers.firstOrNull { it.sha256 == item.cloud?.sha256 }
            val status = when (transfer?.state) {
                // Integer percent, and maxOf guards a zero total: 512 of 2048 bytes shows 25%.
                TransferState.running -> "Baixando ${transfer.completedBytes * 100 / maxOf(1L, transfer.totalBytes)}%"
                TransferState.queued -> "Na fila"
                TransferState.paused -> "Pausado"
                TransferState.failed -> "Falhou · tentar de novo"
                TransferState.completed -> "Instalado neste aparelho"
                TransferState.cancelled -> "Cancelado"
                null -> "Disponível para importar"
            }
            tp.color = when (transfer?.state) { TransferState.running -> Palette.ACCENT_HI; TransferState.failed -> Palette.RED; TransferState.completed -> Palette.GREEN; else -> Palette.CYAN }
            canvas.drawText(UiKit.ellipsize(status, tp, 264f), x + 18f, 590f, tp)
            tp.color = Palette.FAINT
            // Without cloud data the line shows an empty license and the formatted size of 0.
            canvas.drawText("${item.cloud?.license ?: ""} · ${StoragePolicy.format(item.cloud?.size ?: 0L)}", x + 18f, 626f, tp)
        }
        // Height is converted back to canvas units so the footer sits at the real bottom after
        // scaling.
        val bottom = height / s
        // The installed count covers every completed transfer, whether or not its game appears in
        // the card row.
        kit.footer(canvas, bottom, 72f, "${items.size} autorizados  ·  ${transfers.count { it.state == TransferState.completed }} instalados",
            listOf("✕" to "Baixar / pausar", "△" to "Cancelar", "○" to "Voltar"))
        canvas.restore()
    }
}
