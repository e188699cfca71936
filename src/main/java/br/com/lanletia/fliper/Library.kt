package br.com.lanletia.fliper

/**
 * Biblioteca: junta catálogo, nuvem e arquivos locais em itens por título e monta as prateleiras.
 */
class Library(
    private val catalog: Catalog,
    private val manifest: CloudManifest?,
    files: List<LocalFile>,
    private val player: PlayerData,
    private val fileTitle: (LocalFile) -> String? = { null },
    val hideUnavailable: Boolean = false
) {
    enum class Shelf(val label: String) {
        CURATED("Destaques"), INSTALLED("Instalados"), FREE("Para baixar"),
        FAVORITES("Favoritos"),
        HISTORY("Histórico"), CONTINUE("Continuar jogando"), ALL("Acervo completo")
    }
    // jogos da nuvem ligados a títulos do catálogo (id do jogo -> id do título).
    private val cloudIds = cloudTitleIds(catalog, manifest?.games ?: emptyList())

    private fun cloudId(g: CloudGame) = cloudIds[g.id] ?: "free-${g.id}"

    private val matched = mutableMapOf<String, MutableList<LocalFile>>()   // por título do catálogo
    val unknownFiles: List<LocalFile>

    init {
        val unknown = mutableListOf<LocalFile>()
        for (f in files) {
            // arquivo baixado da nuvem: sem casar no catálogo, fica no título do jogo da nuvem
            val game = manifest?.games?.firstOrNull { it.sha256 == f.hashes.sha256 }
            // Catalog identification wins over the cloud sha256 match. A file that matches neither
            // lands in unknownFiles.
            val tid = catalog.identify(f.hashes, f.system)?.titleId ?: game?.let { cloudId(it) }
            if (tid != null) matched.getOrPut(tid) { mutableListOf() }.add(f) else unknown += f
        }
        unknownFiles = unknown
    }

    // A game whose cloudId has no catalog title keeps its own "free-<id>" key, because
    // cloudTitleIds maps at most one game per title. So keys here do not collide across titles.
    private val cloudByTitle = manifest?.games?.associateBy { cloudId(it) } ?: emptyMap()

    private val totals = mutableMapOf<String, Int>()     // total por sistema (1 pass, nada recomputa)
    private val usableItems = mutableListOf<LibraryItem>()
    private val curatedItems = mutableListOf<LibraryItem>()   // destaques da curadoria
    private fun item(id: String, system: String, title: String, cat: CatalogTitle?, cloud: CloudGame?): LibraryItem {
        val files = matched[id].orEmpty()
        // Precedence: a present file beats an absent file, which beats a cloud download, which
        // beats import.
        val action = when {
            files.any { it.present } -> TitleAction.PLAY
            files.isNotEmpty() -> TitleAction.OFFLINE
            cloud != null -> TitleAction.DOWNLOAD
            else -> TitleAction.IMPORT
        }
        return LibraryItem(id, system, title, cat, cloud, files, action,
            favorite = id in player.favorites, lastPlayed = player.lastPlayed[id])
    }

    /** coleta única: conta o total do sistema e separa os itens utilizáveis e os destaques. */
    private fun track(own: MutableList<LibraryItem>, item: LibraryItem): LibraryItem {
        // Counts every item of the system, including those hidden by hideUnavailable.
        totals[item.system] = (totals[item.system] ?: 0) + 1
        // só o que o usuário tem, o que a nuvem autoriza baixar (freeAuthorized) ou o que favoritou.
        if ((item.files.isNotEmpty() || item.freeAuthorized || item.favorite) && visible(item)) own += item
        // destaques: critério de Curation.featured.
        if (Curation.featured(item) && visible(item)) curatedItems += item
        return item
    }

    // títulos principais do catálogo (e os com arquivo ou na nuvem) + o que só existe na nuvem +
    // arquivos que não casaram. Sem truncamento.
    val all: List<LibraryItem> by lazy {
        val own = mutableListOf<LibraryItem>()
        val mainList = catalog.titles.filter { it.isMain || it.id in matched || it.id in cloudByTitle }
            .map { track(own, item(it.id, it.system, it.title, it, cloudByTitle[it.id])) }
        val cloudonly = cloudByTitle.filterKeys { catalog.title(it) == null }
            .map { (id, g) -> track(own, item(id, g.system, g.title, null, g)) }
        val unk = unknownFiles.map { f ->
            val tid = "file-${f.hashes.sha256.take(16)}"   // identidade estável (favoritos/recentes sobrevivem)
            track(own, LibraryItem(
                id = tid, system = f.system,
                title = fileTitle(f) ?: fileDisplayName(f.name, f.system), catalog = null, cloud = null, files = listOf(f),
                action = if (f.present) TitleAction.PLAY else TitleAction.OFFLINE,
                favorite = tid in player.favorites, lastPlayed = player.lastPlayed[tid]
            ))
        }
        usableItems += own.sortedBy { it.searchKey }
        (mainList + cloudonly + unk).sortedBy { it.searchKey }
    }

    // Touching `all` forces the lazy build, which is what fills totals. Before that, every system
    // would read 0.
    fun total(system: String) = all.let { totals[system] ?: 0 }
    /** itens que o usuário tem, pode baixar ou favoritou, em ordem alfabética. */
    val usable: List<LibraryItem> get() { all; return usableItems }
    val curated: List<LibraryItem> get() { all; return curatedItems }
    fun visible(item: LibraryItem) = !hideUnavailable || item.action != TitleAction.IMPORT
    private val byId: Map<String, LibraryItem> by lazy { all.associateBy { it.id } }   // 1 indexação O(1)
    private val visibleAll by lazy { all.filter { visible(it) } }
    operator fun get(id: String): LibraryItem? = byId[id]

    fun shelf(shelf: Shelf, system: String? = null, query: String = ""): List<LibraryItem> {
        val q = Catalog.normalize(query)
        val pool = when {
            // curated was already filtered by visible() during track, so it needs no visibleAll
            // here.
            shelf == Shelf.CURATED && q.isEmpty() -> curated   // ordenação de destaque, montada uma vez
            // The ALL shelf always draws from the full list, even when hideUnavailable is set.
            shelf != Shelf.ALL && hideUnavailable -> visibleAll
            else -> all
        }
        // sem termo só filtra por sistema; com termo, busca.
        val base = if (q.isEmpty()) pool.filter { system == null || it.system == system }
            else search(q, system, pool)
        return when (shelf) {
            Shelf.INSTALLED -> base.filter { it.files.isNotEmpty() }
            // para baixar só o que a nuvem autoriza (freeAuthorized).
            Shelf.FREE -> base.filter { it.freeAuthorized }
            Shelf.FAVORITES -> base.filter { it.favorite }
            Shelf.HISTORY -> base.filter { it.lastPlayed != null }.sortedByDescending { it.lastPlayed }
            // sem termo, ordem de relevância da curadoria; com termo, a ordem da busca.
            Shelf.CURATED -> if (q.isEmpty()) Curation.byRelevance(base) else base
            // "Continuar jogando": os últimos acessados, em ordem de uso, só os prontos para jogar;
            // limitado a 12.
            Shelf.CONTINUE -> base.filter { it.lastPlayed != null && it.action == TitleAction.PLAY }
                .sortedByDescending { it.lastPlayed }.take(12)
            Shelf.ALL -> base
        }
    }

    /** Busca por nome (início, palavra, trecho) e pelo gênero traduzido pt-BR; `q` já normalizado. */
    fun search(q: String, system: String? = null, pool: List<LibraryItem> = all): List<LibraryItem> {
        if (q.isEmpty()) return pool.filter { system == null || it.system == system }
        // gêneros cujo nome pt-BR combina com o termo (ex.: "acao" casa com "Ação")
        val hitGenres = PtBr.GENRES.filterValues { v ->
            val n = Catalog.normalize(v)
            // Prefix in both directions. Query "acao" hits a genre normalized as "acao e
            // aventura", and query "acaoxyz" still hits "acao".
            n == q || n.startsWith(q) || q.startsWith(n)
        }.keys
        // níveis: início do nome > início de palavra > trecho > gênero.
        val nameStart = mutableListOf<LibraryItem>()
        val wordStart = mutableListOf<LibraryItem>()
        val contains = mutableListOf<LibraryItem>()
        val genre = mutableListOf<LibraryItem>()
        for (item in pool) {
            if (system != null && item.system != system) continue
            val hay = item.searchKey   // pré-normalizado
            when {
                hay.startsWith(q) -> nameStart += item
                // The leading space limits this level to matches at a word start after the first
                // word.
                hay.contains(" $q") -> wordStart += item
                hay.contains(q) -> contains += item   // substring
                // Genre hits are only added when the name did not match, and only for uncatalogued
                // items or main titles.
                hitGenres.isNotEmpty() && Curation.rawGenre(item) in hitGenres
                    && (item.catalog == null || item.catalog.isMain) -> genre += item
            }
        }
        // dentro de cada nível, ordem de relevância da curadoria.
        return Curation.byRelevance(nameStart) + Curation.byRelevance(wordStart) +
            Curation.byRelevance(contains) + Curation.byRelevance(genre)
    }

    companion object {
        /**
         * Liga jogos da nuvem a títulos do catálogo, por camadas:
         *   1. `catalog_sha1` do jogo nas variantes do catálogo do mesmo sistema.
         *   2. `catalog_title_id` do manifesto, se o título for do mesmo sistema.
         *   3. nome normalizado, só quando único entre os títulos principais; nome ambíguo fica
         *      sem título.
         * Por título fica só o jogo da melhor camada (o primeiro, em empate).
         * Devolve id do jogo -> id do título.
         */
        fun cloudTitleIds(catalog: Catalog, games: List<CloudGame>): Map<String, String> {
            if (games.isEmpty()) return emptyMap()
            // Built lazily, so the sha1 and name indexes are only paid for when some game reaches
            // that layer.
            val bySha1 by lazy {
                buildMap<String, String> {
                    for (v in catalog.variants) if (v.sha1.isNotEmpty())
                        // When one sha1 appears in several variants of a system, the first
                        // variant's title is kept.
                        putIfAbsent("${v.system}/${v.sha1}", v.titleId)
                }
            }
            val byName by lazy {
                buildMap<String, MutableList<String>> {
                    for (t in catalog.titles) if (t.isMain)
                        getOrPut("${t.system}/${t.searchKey}") { ArrayList(1) }.add(t.id)
                }
            }
            val votes = games.mapNotNull { g ->
                val sha1Hit = g.catalogSha1?.let { bySha1["${g.system}/$it"] }
                if (sha1Hit != null) return@mapNotNull Triple(g.id, sha1Hit, 0)
                // The manifest's title id is accepted only if that title exists and is on the
                // game's system.
                val cataloged = g.catalogTitleId?.takeIf { catalog.title(it)?.system == g.system }
                if (cataloged != null) return@mapNotNull Triple(g.id, cataloged, 1)
                // A name shared by two main titles on the same system gives null from
                // singleOrNull, so the game stays unlinked.
                byName["${g.system}/${nameKey(g.title)}"]?.singleOrNull()
                    ?.let { Triple(g.id, it, 2) }
            }
            // For each title, the lowest layer wins, and on a tie minBy keeps the first game.
            // Example: game A matched by name (layer 2) and game B by sha1 (layer 0) both point at
            // title T. Only B maps to T, and A falls back to "free-A".
            return votes.groupBy { it.second }.mapNotNull { (_, list) ->
                list.minBy { it.third }.first to list.minBy { it.third }.second
            }.toMap()
        }

        /** Chave comparável do nome de um jogo: o trecho final entre parênteses/colchetes
         *  (região, dump, idioma) some e o resto é normalizado. */
        fun nameKey(title: String): String =
            Catalog.normalize(title.replace(Regex("\\s*[(\\[][^)\\]]*[)\\]]\\s*$"), ""))

        /** Nome amigável para arquivo nomeado pelo sha256 (`<sha256>.ext`):
         *  "Jogo de <Sistema> (<8 primeiros hex>)". Outros nomes passam intactos, só sem a extensão. */
        fun fileDisplayName(fileName: String, system: String): String {
            val base = fileName.substringBeforeLast('.')
            // Only a 64-hex base, in any case, is treated as a hash name. A name like ".sfc" has a
            // blank base and is returned unchanged.
            if (!base.lowercase().matches(Regex("[a-f0-9]{64}"))) return base.ifBlank { fileName }
            val name = Consoles.of(system)?.name ?: system.uppercase()
            return "Jogo de $name (${base.take(8).lowercase()})"
        }
    }
}
