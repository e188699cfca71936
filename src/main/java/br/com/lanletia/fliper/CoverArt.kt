/*
 * Produces cover bitmaps for library items at a requested size and style without blocking the
 * caller. get returns an Art from a byte-bounded LRU, or queues a render for a background worker
 * and returns null. The worker resolves a source in order: an indexed image, then cloud box art,
 * then a painted cover. It applies style-specific finishing, and on the main thread stores the
 * result and schedules one coalesced onReady call. A second, lazily started thread downloads
 * missing box art; on arrival it evicts that item's cached entries, and generated covers whose
 * render began before the arrival are discarded.
 */
package br.com.lanletia.fliper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.LruCache
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.LinkedBlockingDeque

class CoverArt(private val context: Context, private val onReady: () -> Unit) {

    /**
     * Selects the finishing step in render and the layout in boxArt; it is also part of every
     * cache key, so each style is cached separately.
     */
    enum class Style {
        TILE,
        CARD,
        HERO,
    }

    /**
     * The clamp shader is built once per Art. bytes feeds the LRU's size accounting. textBaked is
     * true only for card renders at LibraryCard.W, where cardText drew the label, title and status
     * into the bitmap itself.
     */
    class Art(val bitmap: Bitmap, val kind: CoverKind, val textBaked: Boolean = false) {
        val shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val bytes get() = bitmap.byteCount
    }

    /**
     * Replaced as a whole by loadIndex on the worker thread and on reloadIndex's thread, and read
     * by render; volatile so each reader sees the latest complete index.
     */
    @Volatile var index: CoverIndex = CoverIndex.EMPTY
    /** Declared ahead of the thread below, whose loadIndex sets it, so this initializer can't overwrite what it loaded. */
    @Volatile private var usbNames: List<String> = emptyList()

    /**
     * Bounded by bitmap bytes rather than entry count. For example, a 200x300 RGB_565 bitmap is
     * 120,000 bytes, so about 52 of them fit in MAX_BYTES.
     */
    private val cache = object : LruCache<String, Art>(MAX_BYTES) {
        override fun sizeOf(key: String, value: Art) = value.bytes
    }

    /**
     * Placeholders keyed by system, size and style; entries are only dropped by trim.
     */
    private val plain = HashMap<String, Art>()

    /**
     * Pairs of cache key and builder. Requests go in at the front and the worker takes from the
     * front, so the newest request renders first and overflow is dropped from the oldest end.
     */
    private val queue = LinkedBlockingDeque<Pair<String, () -> Art>>()
    /**
     * Keys that are queued or being built, so repeated get calls for the same key enqueue only
     * once; a key is removed after its build finishes or when it is dropped from the queue tail.
     */
    private val pending = Collections.synchronizedSet(HashSet<String>())

    /**
     * redraw is only called from runnables posted to the main looper, so this flag is read and
     * written on one thread.
     */
    private var notifyPosted = false
    private val main = Handler(Looper.getMainLooper())

    /**
     * Coalesces completions: every result finishing within the same 16 ms window produces a single
     * onReady call.
     */
    private fun redraw() {
        if (notifyPosted) return
        notifyPosted = true
        main.postDelayed(
            {
                notifyPosted = false
                onReady()
            },
            16,
        )
    }

    /**
     * Loads the index first, so no queued render runs against the empty index. A build that throws
     * is logged and yields null; the posted runnable still clears pending, so a later get queues
     * the key again.
     */
    private val thread = Thread({
        index = loadIndex()
        while (!Thread.currentThread().isInterrupted) {
            val (key, build) = try {
                queue.takeFirst()
            } catch (_: InterruptedException) {
                return@Thread
            }
            // Compared against boxArrived to tell whether this render began before the item's box
            // art was downloaded.
            val started = System.nanoTime()
            val art = try {
                build()
            } catch (e: Exception) {
                Log.i(TAG, "capa $key: ${e.message}")
                null
            }
            main.post {
                // Runs on the main thread, so cache writes and pending removal for finished work
                // happen on one thread.
                pending.remove(key)
                // A generated cover started before the cloud box art arrived is already stale.
                val superseded = art?.kind == CoverKind.GENERATED &&
                    (boxArrived[key.substringBefore('|')] ?: Long.MIN_VALUE) >= started
                // A null or superseded result is not cached, so the next get for this key renders
                // it again.
                if (art != null && !superseded) cache.put(key, art)
                redraw()
            }
        }
    }, "fliper-capas").apply {
        priority = Thread.MIN_PRIORITY + 1
        isDaemon = true
        start()
    }

    /**
     * Created on first use, which happens on the worker thread inside boxArt.
     */
    private val repo by lazy { LibraryRepository(context.applicationContext) }

    /**
     * Same newest-first scheme as queue, holding item id and cloud game, capped at MAX_BOX_QUEUE.
     */
    private val boxQueue = LinkedBlockingDeque<Pair<String, CloudGame>>()
    /**
     * Deduplicates downloads by game id, so two items sharing a game fetch once.
     */
    private val boxPending = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
    /**
     * Game id mapped to the nanoTime of its last failed fetch; requestBox consults it before
     * retrying.
     */
    private val boxFailed = java.util.concurrent.ConcurrentHashMap<String, Long>()
    /**
     * Item id mapped to the nanoTime of a successful fetch, read by the worker's superseded check.
     */
    private val boxArrived = java.util.concurrent.ConcurrentHashMap<String, Long>()
    /**
     * Lets requestBox start boxThread on the first download request.
     */
    @Volatile private var boxStarted = false

    /**
     * On failure it records the time and skips; the finally block always releases boxPending so
     * the game can be requested again. On success it evicts, on the main thread, every cached size
     * and style whose key begins with "itemId|", so the next get re-renders with the box art.
     */
    private val boxThread = Thread({
        while (!Thread.currentThread().isInterrupted) {
            val (itemId, game) = try {
                boxQueue.takeFirst()
            } catch (_: InterruptedException) {
                return@Thread
            }
            val ok = try {
                repo.fetchCover(game)
                true
            } catch (e: Exception) {
                boxFailed[game.id] = System.nanoTime()
                Log.i(TAG, "capa da nuvem ${game.id}: ${e.message}")
                false
            } finally {
                boxPending.remove(game.id)
            }
            if (!ok) continue
            boxArrived[itemId] = System.nanoTime()
            main.post {
                // Iterates a copied key list so removals don't alter the collection being walked.
                cache.snapshot().keys.toList().filter { it.startsWith("$itemId|") }
                    .forEach { cache.remove(it) }
                redraw()
            }
        }
    }, "fliper-capas-rede").apply {
        priority = Thread.MIN_PRIORITY
        isDaemon = true
    }

    private fun requestBox(itemId: String, game: CloudGame) {
        // Failed downloads are not retried before RETRY_NS has passed.
        boxFailed[game.id]?.let { if (System.nanoTime() - it < RETRY_NS) return }
        // A game already queued or downloading is not queued twice.
        if (!boxPending.add(game.id)) return
        boxQueue.offerFirst(itemId to game)
        // Entries dropped from the tail also leave boxPending, so they can be requested again
        // later.
        while (boxQueue.size > MAX_BOX_QUEUE) boxQueue.pollLast()?.let { boxPending.remove(it.second.id) }
        // Double-checked under a lock so start runs once; starting a Thread twice throws
        // IllegalThreadStateException.
        if (!boxStarted) synchronized(boxThread) {
            if (!boxStarted) { boxStarted = true; boxThread.start() }
        }
    }

    /**
     * Returns null while the art is pending; callers get a result on a later call after onReady
     * fires. Card keys at LibraryCard.W include item.action because cardText bakes the action's
     * status text into the bitmap, e.g. "abc|W|H|CARD|PLAY".
     */
    fun get(item: LibraryItem, w: Int, h: Int, style: Style): Art? {
        val key = if (style == Style.CARD && w == LibraryCard.W)
            "${item.id}|$w|$h|$style|${item.action}" else "${item.id}|$w|$h|$style"
        cache[key]?.let { return it }
        if (pending.add(key)) {
            queue.offerFirst(key to { render(item, w, h, style) })
            // Keeps at most MAX_QUEUE pending renders; for example, the 41st request pushes out
            // the oldest and clears its pending flag.
            while (queue.size > MAX_QUEUE) queue.pollLast()?.let { pending.remove(it.first) }
        }
        return null
    }

    /**
     * Builds a gradient tinted by the system synchronously on the calling thread and memoizes it
     * in plain, so a caller always gets something to draw.
     */
    fun placeholder(system: String, w: Int, h: Int, style: Style): Art {
        val key = "$system|$w|$h|$style"
        plain[key]?.let { return it }
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565)
        val c = Canvas(bmp)
        val tint = Palette.systemTint(system)
        val paint = Paint(Paint.DITHER_FLAG)
        paint.shader = LinearGradient(
            0f, 0f, w * 0.35f, h.toFloat(),
            intArrayOf(UiKit.mix(tint, Palette.SURFACE, 0.62f), UiKit.mix(tint, Palette.BG, 0.84f)),
            null, Shader.TileMode.CLAMP,
        )
        c.drawRect(0f, 0f, w.toFloat(), h.toFloat(), paint)
        if (style == Style.CARD) veil(c, w, h)
        return Art(bmp, CoverKind.GENERATED).also { plain[key] = it }
    }

    /**
     * Frees both caches; queued renders and downloads continue, and their results refill the LRU.
     */
    fun trim() {
        cache.evictAll()
        plain.clear()
    }

    /**
     * Interrupting makes takeFirst throw, which ends each loop; queued work is abandoned.
     */
    fun close() {
        thread.interrupt()
        boxThread.interrupt()
    }

    /**
     * Any failure, whether reading or parsing, yields CoverIndex.EMPTY and is logged instead of
     * thrown.
     */
    private fun readIndex(read: () -> String): CoverIndex =
        runCatching { CoverIndex.parse(read()) }
            .onFailure { Log.i(TAG, "índice de capas recusado: ${it.message}") }
            .getOrDefault(CoverIndex.EMPTY)

    /**
     * Combines the bundled asset index, a downloaded index in filesDir and entries built from the
     * USB folder, in that order. A missing source contributes EMPTY. It also refreshes usbNames,
     * leaving out names ending in ".part".
     */
    private fun loadIndex(): CoverIndex {
        val bundled = runCatching { context.assets.list("covers")?.contains("index.json") == true }
            .getOrDefault(false)
        val shipped = if (bundled) readIndex {
            context.assets.open("covers/index.json").use { it.readBytes().toString(Charsets.UTF_8) }
        } else CoverIndex.EMPTY
        val downloaded = java.io.File(context.filesDir, "covers/index.json").takeIf { it.isFile }
        val demos = if (downloaded != null) readIndex { downloaded.readText() }
        else CoverIndex.EMPTY
        val names = java.io.File(context.filesDir, "covers/usb").list()
            ?.filterNot { it.endsWith(".part") } ?: emptyList()
        usbNames = names
        return shipped + demos + CoverIndex(LocalCovers.entries(names))
    }

    /**
     * Loads on its own thread so the caller never waits, then evicts rendered covers on the main
     * thread so they re-render against the new index; placeholders are kept.
     */
    fun reloadIndex() {
        Thread({
            index = loadIndex()
            main.post { cache.evictAll(); redraw() }
        }, "fliper-capas-indice").apply { isDaemon = true }.start()
    }

    /**
     * Returns only frames already rendered and queues the rest, so the list grows over calls as
     * onReady fires.
     */
    fun heroFrames(item: LibraryItem, w: Int, h: Int): List<Art> {
        val out = ArrayList<Art>()
        for (image in LocalCovers.frames(usbNames, item.id)) {
            // Frame keys carry "quadro-N" instead of a style, so they never collide with get's
            // keys, yet box-art arrival still evicts them through the shared "itemId|" prefix.
            val key = "${item.id}|$w|$h|quadro-${image.frame}"
            val cached = cache[key]
            if (cached != null) { out += cached; continue }
            if (pending.add(key)) queue.offerFirst(key to { frame(image, w, h) })
        }
        return out
    }

    fun hasHeroFrames(item: LibraryItem): Boolean =
        LocalCovers.frames(usbNames, item.id).isNotEmpty()

    /**
     * Throws when the file can't be decoded; the worker logs it and caches nothing. The crop is
     * drawn onto ARGB_8888 and then passed through backdrop.
     */
    private fun frame(f: LocalCovers.Image, w: Int, h: Int): Art {
        val source = BitmapFactory.decodeFile(
            java.io.File(context.filesDir, "covers/usb/${f.file}").path,
        ) ?: throw IllegalStateException("quadro ilegível")
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        Canvas(bmp).drawBitmap(
            source, centerCrop(source.width, source.height, w, h),
            Rect(0, 0, w, h), Paint(),
        )
        source.recycle()
        return Art(backdrop(bmp), CoverKind.BOXART)
    }

    /**
     * Errors from the indexed image are logged and fall through to boxArt. A null from boxArt
     * falls through to a painted cover, so render returns an Art unless finishing throws. Renders
     * slower than 40 ms are logged.
     */
    private fun render(item: LibraryItem, w: Int, h: Int, style: Style): Art {
        val started = System.nanoTime()
        val art = index.resolve(item.id)?.let { entry ->
            runCatching { image(entry, w, h, style) }
                .onFailure { Log.i(TAG, "capa ${entry.path} indisponível: ${it.message}") }
                .getOrNull()
        } ?: boxArt(item, w, h, style)
            ?: Art(CoverPainter.paint(item, w, h, style == Style.CARD, style == Style.HERO), CoverKind.GENERATED)
        val final = when (style) {
            Style.TILE -> {
                // badge draws into art.bitmap in place, so the returned Art carries the system
                // pill.
                if (w == HomeTile.W) badge(art.bitmap, item.system)
                art
            }
            // backdrop recycles the bitmap it is given, so only the new Art is kept.
            Style.HERO -> Art(backdrop(art.bitmap), art.kind)
            Style.CARD ->
                if (w == LibraryCard.W) {
                    // mutable may copy and recycle, so only bmp is used after this point.
                    val bmp = mutable(art.bitmap)
                    cardText(bmp, item, art.kind == CoverKind.BOXART)
                    Art(bmp, art.kind, true)
                } else art
        }
        val ms = (System.nanoTime() - started) / 1_000_000
        if (ms > 40) Log.i(TAG, "capa ${item.id} ${w}x$h demorou $ms ms")
        return final
    }

    /**
     * Rendered results are kept as JPEGs in cacheDir, named from a SHA-256 of path plus kind, the
     * size and the style. A hit is decoded mutable so badge and cardText can draw on it. A miss
     * reads from filesDir first, then assets.
     */
    private fun image(entry: CoverEntry, w: Int, h: Int, style: Style): Art {
        val sized = BitmapFactory.Options()
        val dir = java.io.File(context.cacheDir, "covers").apply { mkdirs() }
        val stem = "${entry.path}${entry.kind}".toByteArray().sha256().take(24)
        val out = java.io.File(dir, "$stem-${w}x$h-$style.jpg")

        sized.inPreferredConfig = Bitmap.Config.RGB_565
        sized.inMutable = true
        BitmapFactory.decodeFile(out.path, sized)?.let { return Art(it, entry.kind) }

        val source = java.io.File(context.filesDir, "covers/${entry.path}")
            .takeIf { it.isFile }?.readBytes()
            ?: context.assets.open("covers/${entry.path}").use { it.readBytes() }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(source, 0, source.size, bounds)
        var sample = 1
        // Doubles the sample size while the next halving still covers the target. For example,
        // 1600x2400 into 200x300 gives sample 8 and decodes a 200x300 image.
        while (bounds.outWidth / (sample * 2) >= w && bounds.outHeight / (sample * 2) >= h) sample *= 2

        val opts = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.RGB_565
        }
        val decoded = BitmapFactory.decodeByteArray(source, 0, source.size, opts)
            ?: throw IllegalStateException("imagem ilegível")

        val fitted = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565)
        val canvas = Canvas(fitted)
        // Same centered cover crop as centerCrop. For example, 400x300 into 200x300 gives scale 1
        // and source rect (100, 0, 300, 300).
        val scale = maxOf(w / decoded.width.toFloat(), h / decoded.height.toFloat())
        val dw = w / scale
        val dh = h / scale
        val src = Rect(
            ((decoded.width - dw) / 2).toInt(),
            ((decoded.height - dh) / 2).toInt(),
            ((decoded.width + dw) / 2).toInt(),
            ((decoded.height + dh) / 2).toInt(),
        )
        canvas.drawBitmap(decoded, src, Rect(0, 0, w, h), Paint(Paint.FILTER_BITMAP_FLAG))
        decoded.recycle()
        // The veil is baked before saving, so a cached CARD JPEG already includes it.
        if (style == Style.CARD) veil(canvas, w, h)
        // A failed cache write is ignored; the fitted bitmap is still returned.
        runCatching {
            java.io.FileOutputStream(out).use { fitted.compress(Bitmap.CompressFormat.JPEG, 88, it) }
        }
        return Art(fitted, entry.kind)
    }

    /**
     * Only cloud games with a coverKey qualify. If no file is available, a download is requested
     * when the cloud is configured, and null makes render fall back to a painted cover. An
     * undecodable file is deleted.
     */
    private fun boxArt(item: LibraryItem, w: Int, h: Int, style: Style): Art? {
        val game = item.cloud?.takeIf { it.coverKey != null } ?: return null
        val file = runCatching { repo.coverFile(game) }.getOrNull() ?: run {
            if (repo.cloudConfigured()) requestBox(item.id, game)
            return null
        }
        val options = BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.RGB_565 }
        val source = BitmapFactory.decodeFile(file.path, options) ?: run {
            file.delete()
            return null
        }

        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565)
        val canvas = Canvas(bmp)
        val filter = Paint(Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
        // Source aspect relative to the target aspect; near 1 means a crop loses little.
        val ratio = (source.width.toFloat() / source.height.toFloat()) / (w.toFloat() / h.toFloat())

        // A near-matching aspect is simply cropped. HERO, or an aspect off by more than about 15%,
        // gets a letterbox: a 1/16-scale copy stretched back up as a blurred background, darkened,
        // with the whole cover fitted on top. For example, 1000x600 into 200x300 gives ratio 2.5.
        if (style == Style.HERO || ratio !in 0.86f..1.16f) {
            val small = Bitmap.createBitmap(
                (w / 16).coerceAtLeast(1), (h / 16).coerceAtLeast(1), Bitmap.Config.RGB_565,
            )
            Canvas(small).drawBitmap(
                source, centerCrop(source.width, source.height, small.width, small.height),
                Rect(0, 0, small.width, small.height), filter,
            )
            canvas.drawBitmap(small, null, Rect(0, 0, w, h), filter)
            small.recycle()
            canvas.drawColor(UiKit.withAlpha(Palette.BG, 120))

            // Total margin across both sides; for a CARD with h = 300 it is 0.04 * 300 * 2 = 24
            // px.
            val inset = (if (style == Style.HERO) 0.06f else 0.04f) * h * 2
            val scale = minOf((w - inset) / source.width.toFloat(), (h - inset) / source.height.toFloat())
            val cw = source.width * scale
            val ch = source.height * scale
            // HERO places the cover at the right with 7% of the width to spare; other styles
            // center it.
            val left = if (style == Style.HERO) w - cw - w * 0.07f else (w - cw) / 2
            val top = (h - ch) / 2
            // Drop shadow offset 3 px right and 6 px down behind the cover.
            canvas.drawRect(
                left + 3f, top + 6f, left + cw + 3f, top + ch + 6f,
                Paint().apply { color = UiKit.withAlpha(Color.BLACK, 110) },
            )
            canvas.drawBitmap(source, null, RectF(left, top, left + cw, top + ch), filter)
        } else {
            canvas.drawBitmap(source, centerCrop(source.width, source.height, w, h), Rect(0, 0, w, h), filter)
        }
        source.recycle()

        if (style == Style.CARD) veil(canvas, w, h)
        return Art(bmp, CoverKind.BOXART)
    }

    /**
     * Scales the target up until it covers the source, then centers it. For example, 400x300 into
     * 100x100 gives scale 1/3 and rect (50, 0, 350, 300).
     */
    private fun centerCrop(sw: Int, sh: Int, w: Int, h: Int): Rect {
        val scale = maxOf(w / sw.toFloat(), h / sh.toFloat())
        val dw = w / scale
        val dh = h / scale
        return Rect(
            ((sw - dw) / 2).toInt(), ((sh - dh) / 2).toInt(),
            ((sw + dw) / 2).toInt(), ((sh + dh) / 2).toInt(),
        )
    }

    /**
     * The original is recycled when a copy is made, so callers must use only the returned bitmap.
     */
    private fun mutable(b: Bitmap): Bitmap =
        if (b.isMutable) b else b.copy(Bitmap.Config.RGB_565, true).also { b.recycle() }

    /**
     * Card paints are created on first card render. cardText and badge set colors on shared Paint
     * objects before drawing, so they rely on all rendering running on the worker thread.
     */
    private val cardLabel by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            typeface = Fonts.of(context).textSemi
            textSize = 11f
            letterSpacing = 0.18f
            color = UiKit.withAlpha(Color.WHITE, 165)
        }
    }
    private val cardTitle by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            typeface = Fonts.of(context).display
            textSize = 21f
            color = Palette.TEXT
        }
    }
    private val cardStatus by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            typeface = Fonts.of(context).textSemi
            textSize = 13f
            color = UiKit.withAlpha(Color.WHITE, 225)
        }
    }
    private val cardSub by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            typeface = Fonts.of(context).text
            textSize = 14f
        }
    }
    private val dot = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Uses fixed pixel positions and is only reached for cards at LibraryCard.W. boxed adds a dark
     * pill behind the system label. The title wraps to 196 px, at most 3 lines, with the last
     * baseline at 266; for 3 lines the baselines are 216, 241 and 266.
     */
    private fun cardText(b: Bitmap, item: LibraryItem, boxed: Boolean = false) {
        val c = Canvas(b)

        if (boxed) {
            val w = cardLabel.measureText(Palette.systemLabel(item.system))
            c.drawRoundRect(RectF(10f, 14f, w + 26f, 40f), 13f, 13f,
                Paint(Paint.ANTI_ALIAS_FLAG).apply { color = UiKit.withAlpha(Palette.BG, 170) })
        }

        c.drawText(Palette.systemLabel(item.system), 18f, 31f, cardLabel)

        val lines = UiKit.wrap(item.title, cardTitle, 196f, 3)
        var y = 266f - (lines.size - 1) * 25f
        for (line in lines) {
            c.drawText(line, 18f, y, cardTitle)
            y += 25f
        }

        val status = cardStatusOf(item)
        // Year and publisher, with the cloud author used when publisher is missing or empty,
        // joined by " · "; empty parts are skipped.
        val sub = listOf(item.catalog?.year?.takeIf { it.isNotEmpty() }, item.catalog?.publisher?.takeIf { it.isNotEmpty() } ?: item.cloud?.authorLabel)
            .filterNotNull().joinToString(" · ")
        // With a status, the subtitle follows the status text and is ellipsized to the 162 px that
        // remain after it.
        if (status != null) {
            dot.color = status.second
            c.drawCircle(22f, 287f, 4f, dot)
            c.drawText(status.first, 33f, 291.5f, cardStatus)
            val w = cardStatus.measureText(status.first)
            cardSub.color = UiKit.withAlpha(Palette.MUTED, 200)
            if (sub.isNotEmpty())
                c.drawText(UiKit.ellipsize(" · $sub", cardSub, 162f - w), 33f + w, 292f, cardSub)
        } else {
            cardSub.color = UiKit.withAlpha(Palette.MUTED, 230)
            c.drawText(UiKit.ellipsize(sub, cardSub, 180f), 18f, 292f, cardSub)
        }
    }

    /**
     * Maps the item's action to a label and dot color; any other action gives null, and the card
     * shows only the subtitle.
     */
    fun cardStatusOf(item: LibraryItem): Pair<String, Int>? = when (item.action) {
        TitleAction.PLAY     -> "Instalado" to Palette.GREEN
        TitleAction.DOWNLOAD -> "Na nuvem" to Palette.CYAN
        TitleAction.OFFLINE  -> "Pendrive" to Palette.AMBER
        else                 -> null
    }

    /**
     * Sizes the pill to the measured label with 9 px padding on each side and draws into the
     * bitmap in place.
     */
    private fun badge(b: Bitmap, system: String) {
        val c = Canvas(b)
        val label = Palette.systemLabel(system)
        val w = badgePaint.measureText(label)
        val pill = RectF(12f, 12f, 12f + w + 18f, 34f)
        c.drawRoundRect(pill, 11f, 11f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = UiKit.withAlpha(Palette.BG, 150)
        })
        badgePaint.color = UiKit.withAlpha(Color.WHITE, 210)
        c.drawText(label, 21f, 27.5f, badgePaint)
    }

    private val badgePaint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            typeface = Fonts.of(context).textSemi
            textSize = 11f
            letterSpacing = 0.16f
        }
    }

    /**
     * Copies onto ARGB_8888 because the fades need alpha, then recycles src. SRC_ATOP darkens only
     * pixels that are already opaque.
     */
    private fun backdrop(src: Bitmap): Bitmap {
        val w = src.width
        val h = src.height
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        c.drawBitmap(src, 0f, 0f, null)
        src.recycle()
        c.drawColor(UiKit.withAlpha(Palette.BG, 70), PorterDuff.Mode.SRC_ATOP)
        val mask = Paint()
        mask.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
        // Fade the left edge and the bottom into transparency.
        mask.shader = LinearGradient(
            0f, 0f, w * 0.46f, 0f,
            intArrayOf(Color.TRANSPARENT, UiKit.withAlpha(Color.WHITE, 120), Color.WHITE),
            floatArrayOf(0f, 0.45f, 1f),
            Shader.TileMode.CLAMP,
        )
        // DST_IN keeps destination pixels scaled by the gradient's alpha: transparent at the left
        // edge, 120/255 at 45% of the band, opaque from 46% of the width.
        c.drawRect(0f, 0f, w * 0.46f, h.toFloat(), mask)
        // Under DST_IN this keeps full alpha at 60% of the height and fades to none at the bottom.
        mask.shader = LinearGradient(0f, h * 0.6f, 0f, h.toFloat(), Color.WHITE, Color.TRANSPARENT, Shader.TileMode.CLAMP)
        c.drawRect(0f, h * 0.6f, w.toFloat(), h.toFloat(), mask)
        return out
    }

    companion object {
        /**
         * Total byte budget of the LRU, 6 MiB.
         */
        const val MAX_BYTES = 6 * 1024 * 1024
        private const val MAX_QUEUE = 40
        private const val MAX_BOX_QUEUE = 24

        /**
         * Ten minutes in nanoseconds: 10 * 60 s * 1e9.
         */
        private const val RETRY_NS = 10L * 60_000_000_000L
        private const val TAG = "FliperCapas"

        /**
         * Shades the bottom 60% from transparent at 40% height to the background color at alpha
         * 240. Placeholders, indexed images and box art apply it for CARD before cardText draws on
         * top.
         */
        fun veil(c: Canvas, w: Int, h: Int) {
            c.drawRect(
                0f, h * 0.40f, w.toFloat(), h.toFloat(),
                Paint(Paint.DITHER_FLAG).apply {
                    shader = LinearGradient(
                        0f, h * 0.40f, 0f, h.toFloat(),
                        intArrayOf(Color.TRANSPARENT, UiKit.withAlpha(Palette.BG, 240)),
                        null, Shader.TileMode.CLAMP,
                    )
                },
            )
        }
    }
}
