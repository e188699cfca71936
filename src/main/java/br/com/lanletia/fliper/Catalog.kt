/*
 * Parses a tab-separated catalog, plain or gzipped, whose header must equal COLUMNS exactly. The
 * body is cut at line boundaries into ranges that worker threads parse in parallel, and the parts
 * are joined back in file order. Consecutive rows that share a title_id then become one
 * CatalogTitle. Lookups use indexes over the variant list: titles by id are built eagerly, while
 * the SHA1 and system/crc32/size indexes are built lazily on first use. parseSubset filters raw
 * bytes before parsing, so only the kept rows are decoded, and lastParseMs holds the duration of
 * the most recent parse of either kind.
 */
package br.com.lanletia.fliper

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.text.Normalizer
import java.util.zip.GZIPInputStream

/** Os tipos que entram na cara do usuário. */
val MAIN_KINDS = setOf("oficial", "nao_licenciado", "independente")

/** Ordem de preferência das REGIÕES. */
internal val REGION_PREFERENCE = listOf("World", "", "Brazil", "Europe", "Japan")

/** Marcas de relançamento no nome de um jogo (sem diferenciar maiúsculas). */
internal val REREL = Regex(
    "Virtual Console|Evercade|Mini|Switch Online|Sega Channel|Collection|Retro-Bit|Digital" +
        "|Steam|Toshokan|Kanzume|Classic|Arcade Legends|Sega Ages|Nintendo Power|Wii" +
        "|Lock-On|Limited Run|iam8bit|Piko",
    RegexOption.IGNORE_CASE
)

/**
 * Catálogo de variantes de ROM lido de um TSV e agrupado por título.
 */
class Catalog(val variants: List<CatalogVariant>) {
    // In the fast path titles keep file order, and the fallback path sorts them by searchKey.
    val titles: List<CatalogTitle> = groupTitles(variants)
    // Ids are unique here, because groupTitles regroups everything as soon as an id reappears out
    // of sequence.
    private val byId = titles.associateBy { it.id }
    // A SHA1 maps to a bare CatalogVariant, or to a List when several rows share it, so most
    // entries allocate no list.
    private val bySha1 by lazy {
        // A capacity of twice the row count keeps the map below the default load factor, so it
        // never rehashes while filling.
        HashMap<String, Any>(variants.size * 2).also { map ->
            for (v in variants) {
                // Rows with an empty SHA1 are left to byCrc.
                if (v.sha1.isEmpty()) continue
                // Example: the first row stores v alone, a second row stores listOf(prev, v), and
                // a third row builds a new list with v appended.
                map[v.sha1] = when (val prev = map[v.sha1]) {
                    null -> v
                    is CatalogVariant -> listOf(prev, v)
                    else -> (prev as List<CatalogVariant>) + v
                }
            }
        }
    }
    // Variantes sem SHA1, indexadas por system/crc32/size; montado só quando usado.
    private val byCrc by lazy {
        // size is a Long?, so a missing size appears as the text "null" in the key, and two rows
        // with missing size and equal crc32 still collide.
        variants.filter { it.sha1.isEmpty() }
            .groupBy { "${it.system}/${it.crc32}/${it.size}" }
    }

    // Returns null for an id this catalog doesn't hold.
    fun title(id: String): CatalogTitle? = byId[id]

    /** CRC32+tamanho podem mapear para mais de uma variante; devolve só quando a
     *  combinação é unívoca. */
    fun identify(h: RomHashes, system: String): CatalogVariant? =
        bySha1(system, h.sha1)
            ?: byCrc["$system/${h.crc32}/${h.size}"]?.singleOrNull()

    // getValue throws for a variant whose titleId isn't in byId; every variant of this catalog has
    // an entry, because titles are grouped from the same list.
    fun titleOf(v: CatalogVariant): CatalogTitle = byId.getValue(v.titleId)

    /** Títulos de uma plataforma; `query` casa contra a chave de busca do título ou o
     *  rótulo de uma variante. Sem `includeExtras`, só entram títulos principais. */
    fun browse(system: String? = null, query: String = "", includeExtras: Boolean = false): List<CatalogTitle> {
        // The query is normalized once, but each variant label is normalized again on every call.
        val q = normalize(query)
        // An empty normalized query keeps every title that passes the system and main filters.
        return titles.filter {
            (system == null || it.system == system) &&
                (includeExtras || it.isMain) &&
                (q.isEmpty() || it.searchKey.contains(q) ||
                    it.variants.any { v -> normalize(v.variant).contains(q) })
        }
    }

    // Counts only main titles, the same set that browse returns by default.
    fun count(system: String): Int = titles.count { it.system == system && it.isMain }

    // Unwraps the mixed single-or-list index entry; when several rows share a SHA1 within one
    // system, the first in file order wins.
    private fun bySha1(system: String, sha1: String): CatalogVariant? =
        when (val hit = bySha1[sha1]) {
            null -> null
            is CatalogVariant -> hit.takeIf { it.system == system }
            else -> (hit as List<CatalogVariant>).firstOrNull { it.system == system }
        }

    companion object {
        /** Colunas do TSV, na ordem do cabeçalho. */
        val COLUMNS = listOf(
            "system", "title_id", "title", "variant", "region", "languages", "kind", "flags",
            "size", "", "", "sha1", "extension", "year", "month", "developer", "publisher",
            "genre", "serial", "franchise", "players", "source", "thumbnail_ref",
            "search_key", "primary")

        // Colunas ignoradas na leitura: ficam como string vazia.
        private val UNUSED = BooleanArray(COLUMNS.size).also { m ->
            for (i in intArrayOf(10, 14, 18, 19, 22)) m[i] = true
        }
        // Colunas de poucos valores distintos: cada valor é reaproveitado por referência em
        // vez de manter uma String própria por linha.
        private val SHARED = BooleanArray(COLUMNS.size).also { m ->
            for (i in intArrayOf(0, 3, 4, 5, 6, 7, 12, 15, 16, 17, 20)) m[i] = true
        }
        /**
         * BRAZIL and PT are matched against raw UTF-8 bytes in scanRange, without decoding the
         * row.
         */
        private val BRAZIL = "Brazil".toByteArray()
        private val PT = "".toByteArray()

        /**
         * The fast path relies on the rows of each title being contiguous in the file.
         */
        private fun groupTitles(variants: List<CatalogVariant>): List<CatalogTitle> {
            // An empty input returns no titles.
            if (variants.isEmpty()) return emptyList()
            // When any row lacks a search key, rows are grouped by id and sorted instead of being
            // kept in file order.
            if (variants.any { it.searchKey.isEmpty() }) {
                return variants.groupBy { it.titleId }.map { (id, group) ->
                    CatalogTitle(id, group.first().system, group)
                }.sortedBy { it.searchKey }
            }
            // Sized on the guess of about two variants per title.
            val out = ArrayList<CatalogTitle>(variants.size / 2 + 16)
            // seen catches an id that comes back after a different id has started.
            val seen = HashSet<String>(variants.size)
            var i = 0
            while (i < variants.size) {
                var j = i + 1
                // j moves to the first row of the next title, so the range from i until j is one
                // run.
                while (j < variants.size && variants[j].titleId == variants[i].titleId) j++
                val id = variants[i].titleId
                // Example: for ids A, A, B, A, the third run starts with A, which is already in
                // seen, so everything is regrouped.
                if (!seen.add(id)) {
                    // Título repetido fora de sequência: agrupa tudo de novo por título.
                    return variants.groupBy { it.titleId }.map { (key, group) ->
                        CatalogTitle(key, group.first().system, group)
                    }.sortedBy { it.searchKey }
                }
                // subList is a view backed by variants, so no rows are copied.
                out += CatalogTitle(id, variants[i].system, variants.subList(i, j))
                i = j
            }
            return out
        }

        /**
         * Volatile makes the value written by the parsing thread visible to readers on other
         * threads; each parse overwrites it.
         */
        @Volatile var lastParseMs = 0L

        /**
         * use closes the GZIP stream and, with it, the input stream.
         */
        @Throws(IOException::class)
        fun parseGzip(input: InputStream): Catalog = GZIPInputStream(input).use { parse(it) }

        /**
         * The whole stream is read into memory before parsing.
         */
        fun parse(input: InputStream): Catalog = parse(input.readBytes())

        /**
         * threads defaults to the processor count, clamped to 1..4.
         */
        fun parse(
            bytes: ByteArray,
            threads: Int = Runtime.getRuntime().availableProcessors().coerceIn(1, 4),
        ): Catalog {
            val start = System.nanoTime()
            // Without a newline, the whole input is the header and the body is empty.
            val firstLf = bytes.indexOf('\n'.code.toByte()).let { if (it < 0) bytes.size else it }
            // trimEnd drops the CR of a CRLF header line.
            val header = String(bytes, 0, firstLf, Charsets.UTF_8).trimEnd('\r')
            val columns = header.split('\t')
            // O cabeçalho precisa coincidir exatamente com COLUMNS.
            require(columns == COLUMNS) { "Catálogo com colunas inesperadas; atualizar o leitor junto com o gerador" }
            // bodyStart can be one past the end when there is no newline, so the next use is
            // clamped.
            val bodyStart = firstLf + 1
            val bounds = IntArray(threads + 1)
            bounds[0] = bodyStart.coerceAtMost(bytes.size)
            bounds[threads] = bytes.size
            // Example: a 1000-byte body at offset 100 with 4 threads gives 350 as the first
            // target, then p moves forward until the byte before it is a newline, so each range
            // starts on a line. maxOf keeps the bounds non-decreasing, and a bound that reaches
            // the end leaves the later ranges empty.
            for (i in 1 until threads) {
                var p = maxOf(bounds[i - 1],
                    bodyStart + ((bytes.size - bodyStart).toLong() * i / threads).toInt())
                while (p < bytes.size && bytes[p - 1] != '\n'.code.toByte()) p++
                bounds[i] = p
            }
            // Each worker writes only its own slot, and join makes those writes visible to this
            // thread.
            val parts = arrayOfNulls<List<CatalogVariant>>(threads)
            val failures = arrayOfNulls<Throwable>(threads)
            fun work(i: Int) {
                try {
                    // Each slice decodes correctly on its own, because it begins after a newline
                    // byte, which never appears inside a multi-byte UTF-8 sequence.
                    parts[i] = parseLines(String(bytes, bounds[i], bounds[i + 1] - bounds[i], Charsets.UTF_8))
                } catch (t: Throwable) {
                    failures[i] = t
                }
            }
            // With one thread, run() executes on the calling thread instead of starting a new one.
            val threadsToRun = (0 until threads).map { Thread { work(it) } }
            // Com uma única parte, roda na thread atual.
            if (threads == 1) threadsToRun[0].run()
            else { threadsToRun.forEach { it.start() }; threadsToRun.forEach { it.join() } }
            // Only the first failure in slot order is rethrown; any others are dropped.
            failures.firstOrNull { it != null }?.let { throw it }
            // With no failures every slot is set, so the non-null assertions hold.
            val joined = ArrayList<CatalogVariant>(parts.sumOf { it!!.size })
            parts.forEach { joined.addAll(it!!) }
            lastParseMs = (System.nanoTime() - start) / 1_000_000
            // Parts are joined in range order, which keeps each title contiguous for the
            // groupTitles fast path.
            return Catalog(joined)
        }

        /** Lê só parte do catálogo: os grupos completos dos títulos pedidos e, fora deles,
         *  as variantes sem SHA1, com região contendo BRAZIL, idiomas contendo PT ou SHA1
         *  pedido. Os limites entre threads não partem um título ao meio. */
        fun parseSubset(
            bytes: ByteArray,
            titles: Set<String>,
            sha1s: Set<String>,
            threads: Int = Runtime.getRuntime().availableProcessors().coerceIn(1, 4),
        ): Catalog {
            // Unlike parse, this skips the header without comparing it with COLUMNS.
            val start = System.nanoTime()
            val end = bytes.size
            // With no newline, indexOf returns -1 and the body starts at 0.
            val bodyStart = (bytes.indexOf('\n'.code.toByte()) + 1).coerceAtLeast(0)
            val bounds = IntArray(threads + 1)
            bounds[0] = bodyStart
            bounds[threads] = end
            // After snapping to a line start, the bound also moves past every line with the same
            // title_id as the previous line, so no worker gets half of a title group.
            for (i in 1 until threads) {
                var p = maxOf(bounds[i - 1], bodyStart + ((end - bodyStart).toLong() * i / threads).toInt())
                while (p < end && bytes[p - 1] != '\n'.code.toByte()) p++
                val title = titleAt(bytes, lineStartBefore(bytes, p))
                while (p < end && titleAt(bytes, p) == title) {
                    while (p < end && bytes[p] != '\n'.code.toByte()) p++
                    p++
                }
                // The inner p++ can step one past the end, so the bound is clamped.
                bounds[i] = minOf(p, end)
            }
            val parts = arrayOfNulls<List<CatalogVariant>>(threads)
            val failures = arrayOfNulls<Throwable>(threads)
            fun work(i: Int) {
                try {
                    parts[i] = scanRange(bytes, bounds[i], bounds[i + 1], titles, sha1s)
                } catch (t: Throwable) {
                    failures[i] = t
                }
            }
            val workers = (0 until threads).map { Thread { work(it) } }
            if (threads == 1) {
                workers[0].run()
            } else {
                workers.forEach(Thread::start); workers.forEach(Thread::join)
            }
            failures.firstOrNull { it != null }?.let { throw it }
            val joined = ArrayList<CatalogVariant>(parts.sumOf { it!!.size })
            parts.forEach { joined.addAll(it!!) }
            lastParseMs = (System.nanoTime() - start) / 1_000_000
            return Catalog(joined)
        }

        /**
         * Returns the start of the line that ends just before position; for example, a position at
         * a line start yields the start of the previous line.
         */
        private fun lineStartBefore(bytes: ByteArray, position: Int): Int {
            var i = position - 1
            while (i > 0 && bytes[i - 1] != '\n'.code.toByte()) i--
            return i.coerceAtLeast(0)
        }

        /**
         * Reads the second field, title_id, as ISO-8859-1, so each byte becomes exactly one char;
         * it returns null only when lineStart is past the end.
         */
        private fun titleAt(b: ByteArray, lineStart: Int): String? {
            if (lineStart >= b.size) return null
            var i = lineStart
            while (i < b.size && b[i] != '\t'.code.toByte()) i++
            var j = i + 1
            while (j < b.size && b[j] != '\t'.code.toByte()) j++
            return if (j <= b.size) String(b, i + 1, j - i - 1, Charsets.ISO_8859_1) else null
        }

        /**
         * A row that qualifies sets include, and include stays true for the rest of its title, so
         * the write at the next title change copies the whole group from groupStart, including its
         * earlier rows.
         */
        private fun scanRange(
            b: ByteArray,
            start: Int,
            end: Int,
            titles: Set<String>,
            sha1s: Set<String>,
        ): List<CatalogVariant> {
            // Posição do próximo byte `c` a partir de `from`, limitada ao fim do trecho.
            fun next(from: Int, c: Byte): Int {
                // Scanning stops at end, so a missing separator yields end and never overruns the
                // range.
                var p = from
                while (p < end && b[p] != c) p++
                return p
            }
            val tab = '\t'.code.toByte()
            // The output buffer starts at 64 KiB.
            val out = ByteArrayOutputStream(64 shl 10)
            var groupStart = start
            var lineStart = start
            var currentTitle: String? = null
            var include = false
            while (lineStart < end) {
                val lineEnd = next(lineStart, '\n'.code.toByte())
                val t0 = next(lineStart, tab)
                var t1 = next(t0 + 1, tab)
                // Bytes t0+1 until t1 hold title_id, the second column.
                val title = String(b, t0 + 1, t1 - t0 - 1, Charsets.ISO_8859_1)
                // When the title changes, the previous group is flushed if it was included, and a
                // new group starts at this line.
                if (title != currentTitle) {
                    if (include) out.write(b, groupStart, lineStart - groupStart)
                    // Requested titles are included whole, without checking their rows.
                    include = title in titles
                    groupStart = lineStart
                    currentTitle = title
                }
                // Fora dos títulos pedidos, a linha entra se não tem SHA1, se a região contém
                // BRAZIL, se os idiomas contêm PT ou se o SHA1 foi pedido.
                if (!include) {
                    // t1 ends title_id, and two more tabs end title and variant, so the region
                    // column (4) starts next. Languages is column 5, five more tabs end columns 6
                    // to 10, and sha1Start lands on column 11.
                    repeat(2) { t1 = next(t1 + 1, tab) }
                    val regionStart = t1 + 1
                    val regionEnd = next(regionStart, tab)
                    val languageStart = regionEnd + 1
                    var t = next(languageStart, tab)
                    val languageEnd = t
                    repeat(5) { t = next(t + 1, tab) }
                    val sha1Start = t + 1
                    val sha1End = next(sha1Start, tab)
                    // An empty SHA1 qualifies at once; a SHA1 is looked up in sha1s only when it
                    // is exactly 40 bytes long.
                    include = sha1End == sha1Start ||
                        within(b, BRAZIL, regionStart, regionEnd) ||
                        within(b, PT, languageStart, languageEnd) ||
                        (sha1End - sha1Start == 40 && String(b, sha1Start, 40, Charsets.ISO_8859_1) in sha1s)
                }
                // When the last line has no newline, lineEnd is end, and end + 1 ends the loop.
                lineStart = lineEnd + 1
            }
            // Flushes the last group, which runs to the end of the range.
            if (include && groupStart < end) out.write(b, groupStart, end - groupStart)
            // Only whole lines are copied, so the kept bytes decode as UTF-8 without splitting a
            // character.
            return parseLines(out.toString("UTF-8"))
        }

        /**
         * Plain byte search in from until to; the loop bound keeps the whole needle inside the
         * field.
         */
        private fun within(b: ByteArray, needle: ByteArray, from: Int, to: Int): Boolean {
            var i = from
            while (i <= to - needle.size) {
                if (needle.indices.all { b[i + it] == needle[it] }) return true
                i++
            }
            return false
        }

        private fun parseLines(text: String): List<CatalogVariant> {
            val out = ArrayList<CatalogVariant>(8192)
            // The values array is reused across rows; the require below ensures every slot is
            // rewritten before a row is built.
            val values = arrayOfNulls<String>(COLUMNS.size)
            // Each call has its own dedup map, so parallel workers share no state.
            val dedup = HashMap<String, String>(4096)
            var i = 0
            while (i < text.length) {
                var eol = text.indexOf('\n', i)
                if (eol < 0) eol = text.length
                val next = eol + 1
                // Strips the CR of a CRLF line ending.
                if (eol > i && text[eol - 1] == '\r') eol--
                if (eol == i) { i = next; continue }
                // Blank lines are skipped rather than rejected.
                if (text.substring(i, eol).isBlank()) { i = next; continue }
                var col = 0
                while (col < COLUMNS.size) {
                    // A field ends at the next tab or at the end of the line, whichever comes
                    // first.
                    var tab = text.indexOf('\t', i)
                    if (tab < 0 || tab > eol) tab = eol
                    val v = when {
                        // Unused columns become "" whatever they contain.
                        UNUSED[col] -> ""
                        tab == i -> ""
                        // Repeated values of low-variety columns resolve to one shared String
                        // instance.
                        SHARED[col] -> {
                            val s = text.substring(i, tab)
                            dedup.getOrPut(s) { s }
                        }
                        else -> text.substring(i, tab) // campo único: substring já aloca a String exata
                    }
                    values[col] = v
                    i = tab + 1
                    col++
                    if (tab == eol) break
                }
                // Example: a row with 24 fields stops at col 24 and fails the check. A row with 26
                // fields stops at col 25 with i still within the line, so i > eol is false and it
                // fails too.
                require(col == COLUMNS.size && i > eol) { "Linha de catálogo inválida" }
                i = next
                // Because of UNUSED, md5, month, serial, franchise and thumbnailRef are always "".
                // A non-numeric size becomes null, and only the value "1" marks a row as primary.
                out.add(CatalogVariant(
                    system = values[0]!!, titleId = values[1]!!, title = values[2]!!, variant = values[3]!!,
                    region = values[4]!!, languages = values[5]!!, kind = values[6]!!,
                    flags = if (values[7]!!.isEmpty()) emptyList() else values[7]!!.split(','),
                    size = values[8]!!.toLongOrNull(), crc32 = values[9]!!, md5 = values[10]!!, sha1 = values[11]!!,
                    extension = values[12]!!, year = values[13]!!, month = values[14]!!,
                    developer = values[15]!!, publisher = values[16]!!, genre = values[17]!!,
                    serial = values[18]!!, franchise = values[19]!!, players = values[20]!!,
                    source = values[21]!!, thumbnailRef = values[22]!!, searchKey = values[23]!!,
                    isPrimary = values[24] == "1",
                ))
            }
            return out
        }

        // Valores em branco ou marcadores de ausência contam como desconhecidos.
        fun isUnknown(v: String) = v.isBlank() ||
            v.trim().lowercase() in setOf("unknown", "não informado", "nao informado", "desconhecido", "", "-", "")
        // A chave de busca desconsidera acento e caixa.
        fun normalize(value: String): String = value.lowercase()
            .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
            .replace(MARKS, "")
            .replace(NON_ALNUM, " ").trim()
        private val MARKS = "".toRegex()
        private val NON_ALNUM = "".toRegex()
    }
}
