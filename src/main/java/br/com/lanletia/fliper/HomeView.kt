package br.com.lanletia.fliper

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.os.SystemClock
import android.view.View
import android.view.animation.DecelerateInterpolator
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Home, tuned for a 10-foot living-room screen:
 *
 *  - A full-bleed hero wash dominates the top, driven by the *focused* title.
 *  - The primary action is a large, unmistakable pill.
 *  - The shelf shows a fixed number of columns and SLIDES, so focus can never
 *    walk off-screen.
 *  - States that can strand a user (offline media, no download) say what to do.
 *
 * Pure canvas inside a [View], laid out on a 1920-wide grid and scaled to the screen.
 */
class HomeView(
    context: Context,
    private val reduceMotion: Boolean,
    private val covers: CoverArt,
    private val consoleMode: Boolean = false,
) : View(context) {

    /** Where focus is: the top bar, the hero, or the shelves. */
    enum class Zone { TOP, HERO, SHELVES }

    /** What a key press asks the host to do. */
    sealed class Action {
        data class Primary(val item: LibraryItem) : Action()
        data class Details(val item: LibraryItem) : Action()
        data class Favorite(val item: LibraryItem) : Action()
        data class OpenTab(val tab: Tab) : Action()
        data class SeeAll(val system: String, val query: String? = null) : Action()
        data class Collection(val system: String) : Action()
        data class Search(val system: String?) : Action()
        data class SwitchConsole(val system: String) : Action()
        object Exit : Action()
    }

    /** Full mode's top bar: Home first, then each part of the app. */
    enum class Tab(val label: String) {
        HOME("Início"),
        CONSOLES("Consoles"),
        SEARCH("Buscar"),
        LIBRARY("Biblioteca"),
        FAVORITES("Favoritos"),
        SETTINGS("Configurações"),
    }

    /**
     * All sizes are in 1920-wide layout units; times are in milliseconds.
     */
    private object LayoutMetrics {
        const val TOP = 96f
        const val HERO_H = 360
        const val HERO_W = 480
        const val SHELF_Y = 612f
        const val TILE_W = 288
        const val TILE_H = 216
        const val GAP = 24f
        /**
         * 216 + 24 + 94 = 334 units from one shelf's tiles to the next.
         */
        const val ROW = TILE_H + GAP + 94f
        const val MX = 72f
        val COLS = 5
        const val FOOTER = 52f
        const val RAD = 14f
        const val FADE_MS = 700L
        const val ANIM_MS = 200L
        const val HOLD_MS = 5000L
    }

    private val consoleArt = ConsoleArt()

    var feed: HomeFeed = HomeFeed(null, emptyList()); private set
    var zone: Zone = Zone.SHELVES
    private val uiKit = UiKit(context)
    private val f = uiKit.f
    private val paint = uiKit.p
    private val textPaint = uiKit.tp
    private val scratch = RectF()
    /** Focused entry of the top bar. */
    var tab = 1
    var downloads: Map<String, DownloadProgress> = emptyMap()

    /** null on the normal UI; set while full mode is showing a console. */
    var console: ConsoleFeed? = null
        private set
    var loading = true
    private var shelf = 0          // which row
    private var shelfScroll = 0f   // rows scrolled, for the smooth changeover
    private var colScroll = 0f     // ditto, within a row
    private var focusAnim = 1f
    /** Which of the hero's action buttons has focus (0..2). */
    var heroButton = 0
    private var hero: LibraryItem? = null
    private var heroPrev: LibraryItem? = null
    private var heroT = 1f
    private var heroAnim: ValueAnimator? = null
    /**
     * Per title id, the uptime at which its hero art was first drawn.
     */
    private val heroRevealAt = HashMap<String, Long>()
    private var animator: ValueAnimator? = null
    private var pressAnim: ValueAnimator? = null
    private var press = 0f

    /** Status shown in the top bar and the footer. */
    var storageLabel = ""
    var storageOk = true
    var usb = false
    var online = false
    var status = ""
    var savedShas: Set<String> = emptySet()

    private val clockFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    private var clockMinute = -1L
    private var clockText = ""

    // The top bar and footer are drawn into cached layers, redrawn only when their key changes.
    private val topLayer = LayerCache(1920, 100)
    private val footLayer = LayerCache(1920, 52)

    /**
     * Wrapped title lines and metadata per title id, cleared when the console changes.
     */
    private val heroLines = HashMap<String, List<String>>()
    private val heroMeta = HashMap<String, String>()

    private var scrim: Shader? = null
    private var scrimH = 0f

    /** How the last frame's time was spent, per part. */
    val prof = DrawProfiler("Início", listOf(
        "fundo", "barra", "destaque", "prateleiras", "rodapé"))

    init {
        // Focusable in touch mode too, so the view can still hold focus when touch mode is active.
        isFocusable = true
        isFocusableInTouchMode = true
        setBackgroundColor(Palette.BG)
    }

    /**
     * Only console mode has a theme; otherwise accent is the app's ACCENT_HI.
     */
    private val theme: ConsoleTheme?
        get() = console?.let { ConsoleThemes.of(it.info.system) }

    private val accent: Int
        get() = theme?.accent ?: Palette.ACCENT_HI

    // ==================================================================
    // Data in
    // ==================================================================

    fun setFeed(newFeed: HomeFeed, keepId: String? = focusedItem()?.id) {
        // Both the shelf key here and the keepId default are read from the old feed, before feed
        // is replaced below. After that, currentShelf() already points into newFeed.
        val keepKey = currentShelf()?.key
        feed = newFeed
        loading = false
        // indexOfFirst gives -1 when the old shelf is gone or there was none; the clamp turns that
        // into the first shelf.
        shelf = newFeed.shelves.indexOfFirst { it.key == keepKey }.coerceAtLeast(0)
        // Keep focus on the same title when it is still on the restored shelf.
        val restored = newFeed.shelves.getOrNull(shelf)
        if (restored != null && keepId != null) {
            restored.items.indexOfFirst { it.id == keepId }
                .takeIf { it >= 0 }?.let { col[restored.key] = it }
        }
        // Clamp every column: either side can have changed length underneath us. A remembered first
        // column comes back no further than a full window before the shelf's end.
        newFeed.shelves.forEach {
            col[it.key] = (col[it.key] ?: 0).coerceIn(0, lastIndex(it))
            firstCol[it.key]?.let { first -> firstCol[it.key] = minOf(first, maxOf(0, lastIndex(it) - LayoutMetrics.COLS + 1)) }
        }
        // A new feed jumps straight to its scroll position with no glide. targetFirst() also
        // rewrites firstCol for the restored shelf.
        shelfScroll = shelf.toFloat()
        colScroll = targetFirst().toFloat()
        // With no shelves there is nothing to focus below the hero, so focus is pulled up.
        if (newFeed.shelves.isEmpty() && zone == Zone.SHELVES) zone = Zone.HERO
        updateHero(animate = false)
        invalidate()
    }

    fun setConsole(cf: ConsoleFeed) {
        // This is also true on the very first call, while console is still null.
        val switched = console?.info?.system != cf.info.system
        console = cf
        if (switched) {
            // Column memory is keyed by shelf key. Consoles can share keys, so stale positions
            // would land on another console's shelves.
            col.clear(); firstCol.clear(); shelf = 0
            zone = Zone.HERO
            heroButton = 0
            heroLines.clear(); heroMeta.clear()   // per-title caches must not leak across consoles
        }
        // In console mode tab indexes Consoles.ALL rather than Tab; an unknown system falls back
        // to 0.
        tab = Consoles.ALL.indexOfFirst { it.system == cf.info.system }.coerceAtLeast(0)
        // Keep which tile you were on when it is still part of the new feed.
        val keep = if (switched) null else focusedItem()?.id
        setFeed(cf.feed, keep)
        // A newly opened console starts on its featured title.
        if (switched) {
            zone = Zone.HERO
            hero = cf.feed.featured
        }
        invalidate()
    }

    // ==================================================================
    // Navigation
    // ==================================================================

    /** Focused column, remembered per shelf key. */
    private val col = HashMap<String, Int>()
    private val firstCol = HashMap<String, Int>()

    private fun currentShelf(): HomeShelf? = feed.shelves.getOrNull(shelf)

    /** Identifies what has focus: zone, tab, hero button, shelf and column. */
    fun focusKey(): String =
        "$zone|$tab|$heroButton|$shelf|${currentShelf()?.let { col[it.key] }}"
    /**
     * A shelf never visited counts as column 0.
     */
    fun focusedItem(): LibraryItem? = currentShelf()?.let { it.items.getOrNull(col[it.key] ?: 0) }

    /** What the hero is actually showing. */
    fun heroItem(): LibraryItem? = hero
    // An index past the last real item is the shelf's "Ver todos" tile.
    private fun lastIndex(s: HomeShelf): Int = s.items.size - 1 + if (s.system != null && s.total > s.items.size) 1 else 0

    /** Keep the focused column on screen: never page, always glide. */
    private fun targetFirst(): Int {
        val s = currentShelf() ?: return 0
        val focused = col[s.key] ?: 0
        var first = firstCol[s.key] ?: 0
        if (focused < first) first = focused
        // A focused column past the window's last slot pulls the window right so focus sits in the
        // last visible slot.
        if (focused > first + LayoutMetrics.COLS - 1) first = focused - LayoutMetrics.COLS + 1
        firstCol[s.key] = first
        return first
    }

    fun key(b: PadButton): Action? {
        when (b) {
            PadButton.LEFT, PadButton.RIGHT -> when (zone) {
                // Tabs clamp at both ends; there is no wrap-around.
                Zone.TOP -> tab = (tab + if (b == PadButton.RIGHT) 1 else -1)
                    .coerceIn(0, topCount() - 1)
                Zone.HERO -> heroButton =
                    (heroButton + if (b == PadButton.RIGHT) 1 else -1).coerceIn(0, 2)
                Zone.SHELVES -> currentShelf()?.let { s ->
                    val before = col[s.key]
                    col[s.key] = ((col[s.key] ?: 0) + if (b == PadButton.RIGHT) 1 else -1)
                        .coerceIn(0, lastIndex(s))
                    // Only a real column change re-picks the hero and starts the glide.
                    if (col[s.key] != before) moved()   // edge presses are no-ops
                }
            }
            PadButton.DOWN -> when (zone) {
                Zone.TOP -> zone = when {
                    // The hero is skipped when there is no title to show outside console mode.
                    hero != null || console != null -> Zone.HERO
                    feed.shelves.isNotEmpty() -> Zone.SHELVES
                    else -> Zone.TOP
                }
                Zone.HERO -> if (feed.shelves.isNotEmpty()) { zone = Zone.SHELVES; moved() }
                Zone.SHELVES -> if (shelf < feed.shelves.size - 1) { shelf++; moved() }
            }
            PadButton.UP -> when (zone) {
                Zone.TOP -> {}
                Zone.HERO -> zone = Zone.TOP
                Zone.SHELVES ->
                    if (shelf > 0) { shelf--; moved() }
                    else { zone = Zone.HERO; heroButton = 0 }
            }
            PadButton.L1, PadButton.R1 -> if (zone == Zone.SHELVES) {
                shelf = (shelf + if (b == PadButton.R1) 1 else -1)
                    .coerceIn(0, maxOf(0, feed.shelves.size - 1))
                moved()
            }
            PadButton.SOUTH -> {
                // The press pulse runs for every confirm, including ones that end up returning no
                // action.
                pulsePress()
                val cf = console
                when (zone) {
                    Zone.TOP -> return if (cf != null)
                        // tab means a console index in console mode and a Tab index otherwise,
                        // matching topCount().
                        Action.SwitchConsole(Consoles.ALL[tab].system) else Action.OpenTab(Tab.entries[tab])
                    // On a console's page the hero's buttons are Search, Collection
                    // and Home; otherwise they act on the hero's title.
                    Zone.HERO -> {
                        if (cf != null) return when (heroButton) {
                            0 -> Action.Search(cf.info.system)
                            1 -> Action.Collection(cf.info.system)
                            else -> Action.Exit // Home
                        }
                        // With no hero title, confirm on the hero does nothing.
                        val item = hero ?: return null
                        return when (heroButton) {
                            0 -> Action.Primary(item)
                            1 -> Action.Details(item)
                            else -> Action.Favorite(item)
                        }
                    }
                    Zone.SHELVES -> {
                        focusedItem()?.let { return Action.Primary(it) }
                        return currentShelf()?.system?.let {
                            Action.SeeAll(it, currentShelf()?.query)
                        }
                    }
                }
            }
            // Square: the console's collection off the shelves, otherwise the title's details.
            PadButton.WEST -> {
                // On a console page, Square outside the shelves always opens the collection,
                // whatever button has focus.
                console?.takeIf { zone != Zone.SHELVES }?.let { return Action.Collection(it.info.system) }
                val item = if (zone == Zone.SHELVES) focusedItem() else hero
                return item?.let { Action.Details(it) }
            }
            PadButton.NORTH -> {
                val item = if (zone == Zone.SHELVES) focusedItem()
                else if (console != null) null else hero
                return item?.let { Action.Favorite(it) }
            }
            PadButton.EAST -> when {
                // Back peels one layer at a time and exits when nothing is left.
                zone == Zone.TOP -> zone = if (hero != null || console != null) Zone.HERO
                else Zone.SHELVES
                zone == Zone.SHELVES && shelf > 0 -> { shelf = 0; moved() }
                zone == Zone.SHELVES && console != null -> zone = Zone.HERO
                zone == Zone.HERO && feed.shelves.isNotEmpty() && console == null -> zone = Zone.SHELVES
                else -> return Action.Exit
            }
            else -> {}
        }
        // Paths that return an Action leave above and skip this invalidate.
        invalidate()
        return null
    }

    private fun moved() { updateHero(animate = true); pulse() }

    /** The top bar is wider in console mode (one pill per console). */
    private fun topCount(): Int =
        if (console != null) Consoles.ALL.size else Tab.entries.size

    private fun updateHero(animate: Boolean) {
        // While browsing the shelves the hero always mirrors the focused tile.
        val nav = if (zone == Zone.SHELVES) focusedItem() else null
        // Elsewhere: keep whatever it was showing if it is still in the feed,
        // then fall back to the focused tile and finally the featured title.
        val picked = nav ?: hero?.takeIf { cur ->
            feed.shelves.any { s -> s.items.any { it.id == cur.id } }
        } ?: focusedItem() ?: feed.featured
        // Same id: swap in the fresh object, for example an updated favorite flag, without
        // restarting the crossfade.
        if (picked?.id == hero?.id) { hero = picked; return }
        heroPrev = hero
        hero = picked
        // The previous crossfade is cancelled first, so only one animator ever writes heroT.
        heroAnim?.cancel()
        // Without animation no old title is left to fade out.
        if (!animate || reduceMotion) { heroT = 1f; heroPrev = null; return }
        heroT = 0f
        heroAnim = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 240L; interpolator = DecelerateInterpolator(1.4f)
            addUpdateListener {
                heroT = it.animatedValue as Float
                // Once fully in, the outgoing title stops being drawn.
                if (heroT >= 1f) heroPrev = null
                invalidate()
            }
            start()
        }
    }

    private fun pulse() {
        animator?.cancel()
        // Each glide starts from the current, possibly mid-glide, scroll values, so a quick second
        // press continues smoothly instead of snapping.
        val s0 = shelfScroll; val s1 = shelf.toFloat()
        val c0 = colScroll; val c1 = targetFirst().toFloat()
        // With reduced motion, scroll and focus jump to their end state.
        if (reduceMotion) { shelfScroll = s1; colScroll = c1; focusAnim = 1f; invalidate(); return }
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = LayoutMetrics.ANIM_MS; interpolator = DecelerateInterpolator(1.6f)
            addUpdateListener {
                val t = it.animatedValue as Float
                shelfScroll = s0 + (s1 - s0) * t
                colScroll = c0 + (c1 - c0) * t
                focusAnim = t; invalidate()
            }
            start()
        }
    }

    private fun pulsePress() {
        if (reduceMotion) return
        pressAnim?.cancel()
        // Goes 0 to 1 and back to 0 within 140 ms, a brief shrink of the focused tile or button.
        pressAnim = ValueAnimator.ofFloat(0f, 1f, 0f).apply {
            duration = 140
            addUpdateListener { press = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    // ==================================================================
    // Paints and destination rects, in 1920-wide layout units.
    // ==================================================================

    private val bmpPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    // Reused screen rects, so drawing allocates nothing per frame.
    private val heroDst = RectF(864f, -40f, 1920f, 752f)
    private val fullDst = RectF(0f, 0f, 1920f, 1080f)
    private val deviceDst = RectF(1110f, 190f, 1830f, 610f)

    override fun onDraw(c: Canvas) {
        // Everything is drawn in 1920-wide units. On a 1280x720 view, s is about 0.667 and H is
        // 1080.
        val s = width / 1920f
        c.save(); c.scale(s, s)
        val H = height / s

        prof.start()

        // ---- backdrop: focused cover wash / console art ----
        drawBackdrop(c)
        prof.mark(0)

        // ---- top bar: app Home or console-mode Home ----
        val minute = System.currentTimeMillis() / 60000
        if (minute != clockMinute) {
            clockMinute = minute
            clockText = clockFormat.format(Date())
        }
        // The layer is redrawn only when this key changes, so anything drawHeader reads must
        // appear in it. The accent follows the console system in the key.
        topLayer.draw(c,
            "${zone == Zone.TOP}|$tab|$clockText|$storageLabel|$online|$usb|$storageOk|${console?.info?.system}",
            0f, 0f) {
            drawHeader(it)
        }
        prof.mark(1)
        // The console panel stands in for the hero everywhere except while the shelves have focus.
        if (console != null && zone != Zone.SHELVES) drawConsolePanel(c) else drawHero(c)
        prof.mark(2)

        // ---- shelf strip ----
        drawShelves(c, H)
        prof.mark(3)

        val hints = when {
            console != null && zone == Zone.TOP -> listOf(
                "◀ ▶" to "Console", "✕" to "Abrir", "○" to "Início", "START" to "Opções")
            console != null && zone == Zone.HERO -> listOf(
                "✕" to "Abrir", "▼" to "Jogos", "○" to "Início", "START" to "Opções")
            zone == Zone.TOP -> listOf(
                "✕" to "Abrir", "○" to "Voltar", "START" to "Opções")
            else -> {
                val item = focusedOrHero()
                val label = item?.let { actionLabel(it) } ?: "Abrir"
                listOf("✕" to label, "□" to "Detalhes", "△" to "Favorito",
                    "L1 R1" to "Prateleira", "START" to "Opções")
            }
        }
        // Cached like the top bar, keyed by the status text and the hints.
        footLayer.draw(c, "$status$hints", 0f, H - LayoutMetrics.FOOTER) {
            uiKit.footer(it, H, LayoutMetrics.MX, status, hints, LayoutMetrics.FOOTER)
        }
        prof.mark(4)

        c.restore()
        prof.end()
        // Repaint every half minute so the clock stays current.
        if (!clockPosted) {
            clockPosted = true
            postDelayed(clockTick, 30000L)
        }
    }

    private var clockPosted = false
    private val clockTick = Runnable { clockPosted = false; invalidate() }

    // ==================================================================
    // Drawing
    // ==================================================================

    private fun focusedOrHero(): LibraryItem? = if (zone == Zone.SHELVES) focusedItem() else hero

    private fun actionLabel(item: LibraryItem): String {
        // Progress outranks everything: an active download offers to pause.
        if (downloads.containsKey(item.id)) return "Pausar"
        return when (item.action) {
            TitleAction.PLAY -> "Jogar"
            TitleAction.DOWNLOAD -> "Baixar"
            TitleAction.IMPORT -> "Como importar"
            TitleAction.OFFLINE -> "Conecte o pendrive"
        }
    }

    private fun drawBackdrop(c: Canvas) {
        val cf = console
        if (cf != null) {
            c.drawBitmap(consoleArt.background(cf.info.system), null, fullDst, bmpPaint)

            // Off the shelves a console page shows its device image instead of any cover wash.
            if (zone != Zone.SHELVES) {
                c.drawBitmap(consoleArt.device(cf.info.system), null, deviceDst, bmpPaint)
                return
            }
        } else {
            c.drawColor(Palette.BG)
        }
        // The crossfade draws the outgoing title at 1 - heroT underneath the incoming one.
        heroPrev?.let { drawHeroArt(c, it, 1f - heroT) }
        hero?.let { drawHeroArt(c, it, if (heroPrev != null) heroT else 1f) }
    }

    private fun drawHeroArt(c: Canvas, item: LibraryItem, alpha: Float) {
        if (alpha <= 0f) return
        val art = covers.get(item, LayoutMetrics.HERO_W, LayoutMetrics.HERO_H, CoverArt.Style.HERO) ?: return

        // The reveal timestamps are dropped all at once past 64 titles, so any title shown again
        // afterwards replays its reveal.
        if (heroRevealAt.size > 64) heroRevealAt.clear()
        // The first draw of a title starts its reveal clock. The opacity then ramps over 220 ms,
        // and 220 is also the offset the slideshow subtracts.
        val revealedAt = heroRevealAt.getOrPut(item.id) { SystemClock.uptimeMillis() }
        val reveal = if (reduceMotion) 1f else {
            ((SystemClock.uptimeMillis() - revealedAt) / 220f)
                .coerceIn(0f, 1f)
        }

        // After a short reveal, the hero cycles through the title's extra
        // frames in the same slot.
        val frames: List<CoverArt.Art> =
            if (!reduceMotion && console == null) covers.heroFrames(item, LayoutMetrics.HERO_W, LayoutMetrics.HERO_H)
            else emptyList()
        // After the 220 ms reveal the hero becomes a slideshow of the cover plus its extra frames,
        // each held HOLD_MS. For example, with 3 slides and elapsed 11000 ms: slide 2, local 1000,
        // current is slides[2] and outgoing is slides[1].
        if (frames.isNotEmpty() && reveal >= 1f) {
            val slides = listOf(art) + frames
            val elapsed = SystemClock.uptimeMillis() - revealedAt - 220
            val slide = elapsed / LayoutMetrics.HOLD_MS
            val local = elapsed % LayoutMetrics.HOLD_MS
            val current = slides[(slide % slides.size).toInt()]
            val outgoing = slides[((slides.size + slide - 1) % slides.size).toInt()]
            // Slide 0 has no fade. Later slides fade in over their first 700 ms of local time, so
            // local 350 gives fadeIn 0.5. outgoing is drawn underneath until the fade completes.
            val fadeIn = if (slide == 0L) 1f else (local / LayoutMetrics.FADE_MS.toFloat()).coerceIn(0f, 1f)
            if (fadeIn < 1f) {
                bmpPaint.alpha = (255 * alpha).toInt()
                c.drawBitmap(outgoing.bitmap, null, heroDst, bmpPaint)
            }
            bmpPaint.alpha = (255 * alpha * fadeIn).toInt()
            c.drawBitmap(current.bitmap, null, heroDst, bmpPaint)
            bmpPaint.alpha = 255
            // While fading, redraw every frame. Otherwise sleep until the current slide's hold
            // ends, at HOLD_MS - local.
            if (fadeIn < 1f) postInvalidateOnAnimation()
            else postInvalidateDelayed(LayoutMetrics.HOLD_MS - local)
            return
        }

        val opacity = alpha * reveal
        bmpPaint.alpha = (255 * opacity).toInt()
        c.drawBitmap(art.bitmap, null, heroDst, bmpPaint)
        bmpPaint.alpha = 255
        if (reveal < 1f) postInvalidateOnAnimation()
        else if (!reduceMotion && console == null && covers.hasHeroFrames(item))
            postInvalidateDelayed(LayoutMetrics.HOLD_MS)
    }

    private fun drawHeader(c: Canvas) {
        // Logo + wordmark.
        uiKit.logo(c, 68f, 24f, 48f)
        textPaint.typeface = f.display; textPaint.textSize = 23f
        textPaint.color = Palette.TEXT; textPaint.letterSpacing = 0.2f
        c.drawText("FLIPER", 126f, 58f, textPaint)
        textPaint.letterSpacing = 0f

        paint.color = UiKit.withAlpha(Palette.TEXT, 28)
        c.drawRect(258f, 36f, 259f, 66f, paint)

        // Tabs, left-aligned after the wordmark. In console mode each one is a
        // console and the selected one names the system you are browsing.
        textPaint.typeface = f.displayMedium; textPaint.textSize = 22f
        // The tab strip lists consoles in console mode and app tabs otherwise.
        val labels = console?.let { cf -> Consoles.ALL.map { it.name } }
            ?: Tab.entries.map { it.label }
        val tabGap = 42f
        var x = 258f + 36f
        labels.forEachIndexed { i, label ->
            val tabEntry = Tab.entries.getOrNull(i)
            val w = textPaint.measureText(label)
            // Outside console mode Home is always the marked tab, since this view is Home.
            val active = console?.let { Consoles.ALL[i].system == it.info.system } ?: (tabEntry == Tab.HOME)
            val focused = zone == Zone.TOP && i == tab
            if (focused) {
                paint.color = UiKit.withAlpha(Palette.TEXT, 18)
                scratch.set(x - 18f, 30f, x + w + 18f, 74f)
                c.drawRoundRect(scratch, 22f, 22f, paint)
                // A visible boundary, not just a fill.
                uiKit.ring(c, scratch.left, scratch.top, scratch.right, scratch.bottom, 22f)
            }
            textPaint.color = if (active || focused) Palette.TEXT else UiKit.withAlpha(Palette.MUTED, 190)
            c.drawText(label, x, 60f, textPaint)
            if (active && !focused) {
                paint.color = UiKit.withAlpha(accent, 56)
                scratch.set(x - 4f, 78f, x + w + 4f, 86f)
                c.drawRoundRect(scratch, 4f, 4f, paint)
                paint.color = accent
                scratch.set(x, 80.5f, x + w, 83.5f)
                c.drawRoundRect(scratch, 1.5f, 1.5f, paint)
            }
            x += w + tabGap
        }

        // Time (right-aligned), then storage and network status to its left.
        textPaint.typeface = f.textMedium; textPaint.textSize = 21f
        textPaint.color = Palette.TEXT
        val stamp = clockText
        // Right-aligned to 1848, which is 1920 minus the 72 margin.
        var r = 1848f - textPaint.measureText(stamp)
        c.drawText(stamp, r, 59f, textPaint)
        r -= 30f
        textPaint.typeface = f.text; textPaint.textSize = 16f
        textPaint.color = Palette.MUTED
        if (storageLabel.isNotEmpty()) {
            r -= textPaint.measureText(storageLabel)
            c.drawText(storageLabel, r, 58f, textPaint)
            r -= 22f
            uiKit.storage(c, r, 52f, usb, storageOk)
            r -= 34f
        }
        uiKit.wifi(c, r, 58f, online)
        paint.color = UiKit.withAlpha(Palette.TEXT, 12)
        c.drawRect(LayoutMetrics.MX, LayoutMetrics.TOP - 1f, 1920f - LayoutMetrics.MX, LayoutMetrics.TOP, paint)
    }

    private fun drawHero(c: Canvas) {
        val item = hero
        if (item == null) {
            textPaint.typeface = f.display; textPaint.textSize = 52f; textPaint.color = Palette.TEXT
            c.drawText(if (loading) "Carregando…" else "Bem-vindo ao Fliper", LayoutMetrics.MX, LayoutMetrics.TOP + 170f, textPaint)
            textPaint.typeface = f.text; textPaint.textSize = 22f; textPaint.color = Palette.MUTED
            if (!loading) c.drawText("Nenhum jogo instalado ainda. Abra a Biblioteca para baixar um gratuito ou importar um cartucho seu.",
                LayoutMetrics.MX, LayoutMetrics.TOP + 220f, textPaint)
            return
        }

        val a = if (heroPrev != null) heroT else 1f
        val al = (255 * a).toInt()

        // A small shift while the content settles.
        val slide = (1f - a) * 14f
        c.save(); c.translate(slide, 0f)

        val system = item.system
        val tint = Palette.systemTint(system)
        // Only themed shelves without a system add their title after the system label.
        val topic = (zone == Zone.SHELVES).takeIf { it }
            ?.let { feed.shelves.getOrNull(shelf) }?.takeIf { it.system == null }?.title?.uppercase()
        textPaint.typeface = f.textSemi; textPaint.textSize = 15f; textPaint.letterSpacing = 0.24f
        textPaint.color = UiKit.withAlpha(UiKit.lighten(tint, 0.35f), al)
        c.drawText(Palette.systemLabel(system) + (if (topic == null) "" else "   ·   $topic"), LayoutMetrics.MX, LayoutMetrics.TOP + 90f, textPaint)
        textPaint.letterSpacing = 0f

        textPaint.typeface = f.display; textPaint.textSize = 60f
        textPaint.color = UiKit.withAlpha(Palette.TEXT, al)
        var y = LayoutMetrics.TOP + 162f
        // Up to two lines, measured rather than assumed; cached per title
        // so the wrapping is not re-measured every frame.
        heroLines.getOrPut(item.id) {
            UiKit.wrap(item.title, textPaint, 900f, 2)
        }.forEach { c.drawText(it, LayoutMetrics.MX, y, textPaint); y += 66f }
        // y returns to the baseline of the last title line drawn.
        y -= 66f

        // Metadata, also cached per title.
        val entry = item.catalog
        textPaint.typeface = f.text; textPaint.textSize = 21f
        textPaint.color = UiKit.withAlpha(Palette.MUTED, al)
        val meta = heroMeta.getOrPut(item.id) {
            var m = listOfNotNull(entry?.year?.takeIf { it.isNotEmpty() },
                (entry?.developer?.takeIf { it.isNotEmpty() } ?: item.cloud?.authorLabel),
                Curation.genreLabel(item).takeIf { it.isNotEmpty() },
                Curation.playersLabel(item)).joinToString("  ·  ")
            // With no year, developer, genre or player count, the title is described as a local
            // file.
            if (m.isEmpty()) m = "Arquivo local"
            UiKit.ellipsize(m, textPaint, 900f)
        }
        c.drawText(meta, LayoutMetrics.MX, y + 44f, textPaint)
        y += 86f

        // Status.
        val dot = statusOf(item, downloads.containsKey(item.id))
        val where = item.playable?.let { if (it.location == Location.USB) "no pendrive" else "no aparelho" }
        val status = when {
            downloads.containsKey(item.id) -> "Baixando"
            // trim() drops the trailing space when the location is unknown.
            item.action == TitleAction.PLAY -> "Instalado ${where ?: ""}".trim()
            item.action == TitleAction.DOWNLOAD ->
                "Na nuvem · ${StoragePolicy.format(item.cloud?.size ?: 0L)} para baixar"
            item.action == TitleAction.OFFLINE -> "No pendrive desconectado"
            else -> "Não pode ser baixado · importe sua cópia"
        }
        paint.color = UiKit.withAlpha(dot?.second ?: Palette.FAINT, al)
        c.drawCircle(LayoutMetrics.MX + 5f, y - 6f, 5f, paint)
        textPaint.typeface = f.textMedium; textPaint.textSize = 18f
        textPaint.color = UiKit.withAlpha(Palette.TEXT, al)
        c.drawText(status, LayoutMetrics.MX + 20f, y, textPaint)
        val sx = LayoutMetrics.MX + 20f + textPaint.measureText(status) + 26f

        // Saved-progress badge when any of the title's files has a save.
        if (item.files.any { it.hashes.sha256 in savedShas }) {
            paint.color = UiKit.withAlpha(Palette.TEXT, (40 * a).toInt())
            scratch.set(sx, y - 24f, sx + textPaint.measureText("Progresso salvo") + 40f, y + 8f)
            c.drawRoundRect(scratch, 16f, 16f, paint)
            paint.color = UiKit.withAlpha(Palette.BRIGHT, al)
            c.drawRect(sx + 14f, y - 12f, sx + 22f, y - 4f, paint)
            textPaint.color = UiKit.withAlpha(Palette.TEXT, al)
            c.drawText("Progresso salvo", sx + 30f, y, textPaint)
        }
        // Restores the settle shift, so everything above moved with it.
        c.restore()   // end of the settle offset — the buttons don't slide

        // Buttons, then (if downloading) a progress strip.
        val by = y + 52f
        val prog = downloads[item.id]
        // Same floor as the shelf: the focused button cannot blend into the
        // wash behind it.
        val hf = if (zone == Zone.HERO) focusAnim.coerceAtLeast(0.6f) else 0f
        var bx = LayoutMetrics.MX
        bx += uiKit.button(c, bx, by, 58f, "✕", actionLabel(item),
            if (item.action == TitleAction.PLAY || item.action == TitleAction.DOWNLOAD || prog != null)
                UiKit.Style.PRIMARY else UiKit.Style.SECONDARY,
            if (zone == Zone.HERO && heroButton == 0) hf else 0f,
            if (zone == Zone.HERO && heroButton == 0) press else 0f) + 16f
        bx += uiKit.button(c, bx, by, 58f, "□", "Detalhes",
            UiKit.Style.SECONDARY,
            if (zone == Zone.HERO && heroButton == 1) hf else 0f,
            if (zone == Zone.HERO && heroButton == 1) press else 0f) + 16f
        bx += uiKit.button(c, bx, by, 58f, "△",
            if (item.favorite) "Nos favoritos" else "Favoritar",
            UiKit.Style.GHOST,
            if (zone == Zone.HERO && heroButton == 2) hf else 0f,
            if (zone == Zone.HERO && heroButton == 2) press else 0f) + 28f

        if (prog != null) {
            y = by + 24f
            paint.color = UiKit.withAlpha(Palette.TEXT, 26)
            scratch.set(bx, y, bx + 420f, y + 6f); c.drawRoundRect(scratch, 3f, 3f, paint)
            paint.color = Palette.ACCENT_HI
            // maxOf(1L, ...) avoids division by zero while the total is unknown.
            val frac = prog.done.toFloat() / maxOf(1L, prog.total)
            scratch.set(bx, y, bx + 420f * frac, y + 6f); c.drawRoundRect(scratch, 3f, 3f, paint)
            textPaint.typeface = f.textMedium; textPaint.textSize = 16f; textPaint.color = Palette.TEXT
            // Integer percent: 512 of 2048 bytes shows 25%.
            c.drawText("${prog.done * 100 / maxOf(1L, prog.total)}%  ·  ${StoragePolicy.format(prog.bytesPerSecond)}/s",
                bx, y + 30f, textPaint)
        }
    }

    /** The focused console's hero, and the way back out of it. */
    private fun drawConsolePanel(c: Canvas) {
        val cf = console ?: return
        val info = cf.info
        // Without a theme for the system, only the backdrop shows.
        val theme = this.theme ?: return

        textPaint.typeface = f.textSemi; textPaint.textSize = 15f; textPaint.letterSpacing = 0.24f
        textPaint.color = UiKit.lighten(theme.accent, 0.2f)
        c.drawText(info.subtitle.uppercase().replace(" · ", "   ·   "),
            LayoutMetrics.MX, LayoutMetrics.TOP + 70f, textPaint)
        textPaint.letterSpacing = 0f

        textPaint.typeface = f.display; textPaint.textSize = 72f; textPaint.color = Palette.TEXT
        c.drawText(info.name, LayoutMetrics.MX, LayoutMetrics.TOP + 148f, textPaint)

        textPaint.typeface = f.textMedium; textPaint.textSize = 19f; textPaint.color = theme.accentSoft
        c.drawText(info.releases.joinToString("   ·   ") { "${it.first} ${it.second}" },
            LayoutMetrics.MX, LayoutMetrics.TOP + 190f, textPaint)

        // History, wrapped once per console: the text never changes while the page is open.
        textPaint.typeface = f.text; textPaint.textSize = 21f
        textPaint.color = UiKit.withAlpha(Palette.TEXT, 215)
        var ty = LayoutMetrics.TOP + 238f
        panelLines.getOrPut(info.system) {
            UiKit.wrap(info.history, textPaint, 960f, 3)
        }.forEach {
            c.drawText(it, LayoutMetrics.MX, ty, textPaint); ty += 32f
        }

        // The facts the shelf cannot show, and a way out.
        textPaint.typeface = f.textMedium; textPaint.textSize = 18f; textPaint.color = Palette.MUTED
        val facts = listOf(PtBr.count(cf.catalogued, "título catalogado", "títulos catalogados"),
            PtBr.count(cf.installed, "instalado", "instalados"),
            cf.free.takeIf { it > 0 }?.let { PtBr.count(it, "gratuito", "gratuitos") },
            cf.lastPlayed?.let { "último: ${it.title}" })
            .filterNotNull().joinToString("   ·   ")
        c.drawText(UiKit.ellipsize(facts, textPaint, 1000f),
            LayoutMetrics.MX, ty + 14f, textPaint)

        val by = ty + 52f
        // Floored like the main hero.
        val hf = if (zone == Zone.HERO) focusAnim.coerceAtLeast(0.6f) else 0f
        var bx = LayoutMetrics.MX
        bx += uiKit.button(c, bx, by, 58f, "✕", "Buscar no ${info.name}", UiKit.Style.PRIMARY,
            if (zone == Zone.HERO && heroButton == 0) hf else 0f,
            if (zone == Zone.HERO && heroButton == 0) press else 0f) + 16f
        bx += uiKit.button(c, bx, by, 58f, "□", "Acervo completo", UiKit.Style.SECONDARY,
            if (zone == Zone.HERO && heroButton == 1) hf else 0f,
            if (zone == Zone.HERO && heroButton == 1) press else 0f) + 16f
        uiKit.button(c, bx, by, 58f, "○", "Início", UiKit.Style.GHOST,
            if (zone == Zone.HERO && heroButton == 2) hf else 0f,
            if (zone == Zone.HERO && heroButton == 2) press else 0f)
    }

    // Per-console history lines, built once on first open.
    private val panelLines = HashMap<String, List<String>>()

    // Room around a tile for its blurred shadow.
    private val PAD = 22f

    // The feather under every tile is the same for all of them: blur it once.
    private val shadow by lazy {
        // The bitmap is 332 x 260, the tile plus a 22-unit margin on each side, so the 14-unit
        // blur is not cut off.
        val bmp = Bitmap.createBitmap((LayoutMetrics.TILE_W + PAD * 2).toInt(), (LayoutMetrics.TILE_H + PAD * 2).toInt(),
            Bitmap.Config.ALPHA_8)
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // 48 + 92 = 140 alpha. The ALPHA_8 bitmap keeps only this coverage; the color comes
            // from the paint at draw time.
            color = UiKit.withAlpha(Color.BLACK, 48 + 92)
            maskFilter = BlurMaskFilter(14f, BlurMaskFilter.Blur.NORMAL)
        }
        Canvas(bmp).drawRoundRect(RectF(PAD + 4f, PAD + 10f,
            PAD + LayoutMetrics.TILE_W - 4f, PAD + LayoutMetrics.TILE_H + 6f),
            LayoutMetrics.RAD, LayoutMetrics.RAD, p)
        bmp
    }

    private val labelCache = HashMap<String, String>()

    // Bottom of the shelf clip; tile labels below it are skipped.
    private var clipBottom = 1080f

    private fun drawShelves(c: Canvas, h: Float) {
        if (feed.shelves.isEmpty()) return
        val bottom = h - LayoutMetrics.FOOTER
        c.save()
        c.clipRect(0f, 542f, 1920f, bottom)
        // One extra row is drawn on each side of the visible range so rows gliding in are already
        // painted. With shelfScroll 0 and bottom 1028: to = (416 / 334 = 1.245) as int, + 1 = 2.
        val from = maxOf(0, shelfScroll.toInt() - 1)
        val to = minOf(feed.shelves.size - 1,
            (shelfScroll + (bottom - LayoutMetrics.SHELF_Y) / LayoutMetrics.ROW).toInt() + 1)
        clipBottom = bottom
        for (row in from..to) {
            val s = feed.shelves[row]
            // Example: row 1 at shelfScroll 0 sits at y 946.
            val y = (row - shelfScroll) * LayoutMetrics.ROW + LayoutMetrics.SHELF_Y
            // Skip rows entirely outside the visible strip.
            if (LayoutMetrics.TILE_H + y + 52f < 542f || y - 40f > bottom) continue
            val focusedRow = zone == Zone.SHELVES && row == shelf
            textPaint.typeface = f.displayMedium; textPaint.textSize = 22f
            textPaint.color = if (focusedRow) Palette.TEXT else UiKit.withAlpha(Palette.MUTED, 210)
            val captionY = y - 18f
            c.drawText(s.title, LayoutMetrics.MX, captionY, textPaint)
            if (focusedRow) {
                val counter = "${(col[s.key] ?: 0) + 1} / ${lastIndex(s) + 1}"
                textPaint.typeface = f.textSemi; textPaint.textSize = 14f
                textPaint.color = Palette.FAINT; textPaint.letterSpacing = 0.12f
                c.drawText(counter, 1848f - textPaint.measureText(counter), captionY, textPaint)
                textPaint.letterSpacing = 0f
            }
            // Only the focused row glides; other rows sit at their remembered first column.
            val scroll = if (row == shelf) colScroll else (firstCol[s.key] ?: 0).toFloat()
            val last = lastIndex(s)
            val first = maxOf(0, scroll.toInt())
            // One tile beyond the window is drawn so partly scrolled tiles at both edges appear.
            // scroll 2.5 gives columns 2 to 8.
            val end = minOf(last, (LayoutMetrics.COLS + scroll + 1).toInt())
            val focusedCol = col[s.key] ?: 0
            for (j in first..end) {
                if (!focusedRow || j != focusedCol) {
                    // x example: column 3 at scroll 2.5 is 0.5 * 312 + 72 = 228.
                    drawTile(c, s, j, (j - scroll) * (LayoutMetrics.TILE_W + LayoutMetrics.GAP) + LayoutMetrics.MX, y, false)
                }
            }
            // The focused tile goes last so its scale-up sits above its neighbours.
            if (focusedRow && focusedCol in first..end) {
                drawTile(c, s, focusedCol, (focusedCol - scroll) * (LayoutMetrics.TILE_W + LayoutMetrics.GAP) + LayoutMetrics.MX, y, true)
            }
        }
        c.restore()
        paint.alpha = 255
        // Drawn after the clip is restored, over the bottom 90 units of the shelf area.
        paint.shader = scrimFor(bottom)
        c.drawRect(0f, bottom - 90f, 1920f, bottom, paint)
        paint.shader = null
    }

    /** Fade above the footer, rebuilt only when the footer's position changes. */
    private fun scrimFor(b: Float): Shader {
        if (scrimH != b) {
            // From fully transparent to the background color at the footer's edge.
            scrim = LinearGradient(0f, b - 90f, 0f, b, Color.TRANSPARENT, Palette.BG, Shader.TileMode.CLAMP)
            scrimH = b
        }
        return scrim!!
    }

    private fun drawTile(c: Canvas, s: HomeShelf, j: Int, x: Float, y: Float, focused: Boolean) {
        val item = s.items.getOrNull(j)
        c.save()
        if (focused) {
            // Fully focused, the scale is 1.08; at the press peak it is 1.05. The pivot is the
            // tile's centre in layout units.
            val scale = focusAnim * 0.08f + 1f - press * 0.03f
            c.scale(scale, scale, LayoutMetrics.TILE_W / 2f + x, LayoutMetrics.TILE_H / 2f + y)
        }
        c.translate(x, y)
        paint.color = Color.BLACK
        // The shadow bitmap has PAD of margin, so it is offset back by PAD.
        c.drawBitmap(shadow, -PAD, -PAD, paint)
        if (focused) {
            // Soft accent glow in three widening rings.
            for (i in 1 until 4) {
                // Ring alphas are 17, 12 and 7, scaled by focusAnim; each ring is 7 units wider.
                paint.color = UiKit.withAlpha(accent, ((22 - i * 5) * focusAnim).toInt())
                val g = i * 7f
                scratch.set(-g, -g, LayoutMetrics.TILE_W + g, LayoutMetrics.TILE_H + g)
                c.drawRoundRect(scratch, g + LayoutMetrics.RAD, g + LayoutMetrics.RAD, paint)
            }
        }
        scratch.set(0f, 0f, LayoutMetrics.TILE_W.toFloat(), LayoutMetrics.TILE_H.toFloat())
        paint.color = Color.WHITE
        // A null item means the index past the shelf's items.
        if (item == null) {
            // The shelf's "Ver todos" tile.
            paint.color = UiKit.withAlpha(Palette.TEXT, if (focused) 30 else 14)
            c.drawRoundRect(scratch, LayoutMetrics.RAD, LayoutMetrics.RAD, paint)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 1f
            paint.color = UiKit.withAlpha(Palette.TEXT, 40)
            c.drawRoundRect(scratch, LayoutMetrics.RAD, LayoutMetrics.RAD, paint)
            paint.style = Paint.Style.FILL
            textPaint.typeface = f.display; textPaint.textSize = 26f; textPaint.color = Palette.TEXT
            val mid = LayoutMetrics.TILE_H / 2f
            c.drawText("Ver todos", 26f, mid - 4f, textPaint)
            textPaint.typeface = f.text; textPaint.textSize = 17f; textPaint.color = Palette.MUTED
            // Commas become dots for grouping, so 12,345 shows as 12.345.
            c.drawText("%,d".format(s.total).replace(',', '.') + " títulos na Biblioteca  →",
                26f, mid + 28f, textPaint)
        } else {
            val art = covers.get(item, LayoutMetrics.TILE_W, LayoutMetrics.TILE_H, CoverArt.Style.TILE)
                ?: covers.placeholder(item.system, LayoutMetrics.TILE_W, LayoutMetrics.TILE_H, CoverArt.Style.TILE)
            paint.shader = art.shader
            c.drawRoundRect(scratch, LayoutMetrics.RAD, LayoutMetrics.RAD, paint)
            paint.shader = null
            val prog = downloads[item.id]
            if (prog != null) {
                paint.color = UiKit.withAlpha(Palette.BG, 180)
                // A 6-unit progress strip along the tile's bottom edge, from 210 to 216.
                c.drawRect(0f, 210f, LayoutMetrics.TILE_W.toFloat(), LayoutMetrics.TILE_H.toFloat(), paint)
                paint.color = Palette.ACCENT_HI
                c.drawRect(0f, 210f, prog.done.toFloat() / maxOf(1L, prog.total) * LayoutMetrics.TILE_W,
                    LayoutMetrics.TILE_H.toFloat(), paint)
            }
            if (item.favorite) {
                textPaint.typeface = f.display; textPaint.textSize = 20f; textPaint.color = Palette.BRIGHT
                c.drawText("★", 256f, 32f, textPaint)
            }
        }
        if (focused) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 2.5f
            paint.color = UiKit.withAlpha(Color.WHITE, (235 * focusAnim).toInt())
            scratch.set(0f, 0f, LayoutMetrics.TILE_W.toFloat(), LayoutMetrics.TILE_H.toFloat())
            c.drawRoundRect(scratch, LayoutMetrics.RAD, LayoutMetrics.RAD, paint)
            paint.strokeWidth = 2f
            paint.color = UiKit.withAlpha(accent, (170 * focusAnim).toInt())
            scratch.set(-5f, -5f, LayoutMetrics.TILE_W + 5f, LayoutMetrics.TILE_H + 5f)
            c.drawRoundRect(scratch, 19f, 19f, paint)
            paint.style = Paint.Style.FILL
        }
        // The label is drawn after restore, so it is never scaled with the focused tile.
        c.restore()
        if (item != null) {
            val base = y + LayoutMetrics.TILE_H
            // Labels that would fall below the shelf clip are skipped.
            if (base + 30f < clipBottom) {
                textPaint.typeface = if (focused) f.textSemi else f.textMedium
                textPaint.textSize = 18f
                textPaint.color = if (focused) Palette.TEXT else UiKit.withAlpha(Palette.TEXT, 190)
                val dot = statusOf(item, downloads.containsKey(item.id))
                val tx = x + (if (dot != null) 16f else 0f)
                val ty = base + (if (focused) 46f else 36f)
                // Each title is ellipsized once and reused on every later frame.
                val label = labelCache.getOrPut(item.id) {
                    UiKit.ellipsize(item.title, textPaint, 268f)
                }
                if (dot != null) {
                    paint.color = dot.second
                    c.drawCircle(x + 5f, ty - 6f, 4.5f, paint)
                }
                c.drawText(label, tx, ty, textPaint)
            }
        }
    }
}
