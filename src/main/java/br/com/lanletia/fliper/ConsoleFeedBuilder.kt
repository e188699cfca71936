package br.com.lanletia.fliper

/** Curadoria por CONSOLE: a mesma ideia da [HomeFeedBuilder] (Clássicos,
 *  Continue jogando, Multiplayer, prateleiras por gênero), mas restrita ao
 *  sistema, ao padrão Netflix de "canal". Prateleiras que ficariam vazias somem. */
object ConsoleFeedBuilder {

    fun build(lib: Library, system: String, limit: Int = HomeFeedBuilder.LIMIT): ConsoleFeed {
        // An unknown system is a caller error. It throws IllegalArgumentException instead of
        // returning an empty feed.
        val console = Consoles.of(system)
            ?: throw IllegalArgumentException("Console desconhecido: $system")

        // Universo do canal: o console inteiro (principais e visíveis), para as
        // contagens por gênero refletirem o catálogo, não só o já baixado.
        val universe = lib.all.filter {
            // Items without catalog data count as main. Hidden items stay out of every shelf and
            // every count built from the universe.
            it.system == system && (it.catalog?.isMain ?: true) && lib.visible(it)
        }
        // Disponível para jogar agora.
        val ready = universe.filter { it.files.isNotEmpty() }
        val free = universe.filter { it.freeAuthorized }

        val shelves = mutableListOf<HomeShelf>()
        fun addIfNotEmpty(id: String, title: String, items: List<LibraryItem>) {
            // Caps only the items shown. An empty list adds no shelf, so the final order is that
            // of the non-empty shelves.
            if (items.isNotEmpty()) shelves += HomeShelf(id, title, items.take(limit))
        }

        // 1. Continue jogando (histórico real + estilo jogável).
        val cont = ready.filter { it.lastPlayed != null && it.action == TitleAction.PLAY }
            .sortedByDescending { it.lastPlayed }
        addIfNotEmpty("continue", "Continue jogando", cont)

        // 2. Clássicos do console (curadoria fixa).
        val classics = Curation.classics(system).mapNotNull { lib.get(it) }
        // Curated ids that the library does not resolve are dropped. The ids that do resolve are
        // not checked against the universe filter.
        addIfNotEmpty("classics", "Clássicos do ${console.name}", classics)

        // 3-5. O que já está na mão, o que dá para baixar e o que está em português.
        // Ferramentas de teste por último, depois pela ação, pelos conhecidos e pelo nome.
        val playOrder = compareBy<LibraryItem>(
            { Curation.isTestTool(it) },
            { HomeFeedBuilder.actionRank(it.action) },
            { !Curation.isKnown(it) },
            { it.searchKey },
        )
        addIfNotEmpty("installed", "Instalados", ready.sortedWith(playOrder))
        addIfNotEmpty("free", "Para baixar", free.sortedWith(playOrder))
        addIfNotEmpty("portuguese", "Em português",
            Curation.byRelevance(universe.filter { Curation.language(it).portuguese }))

        // 6. Multiplayer (2+ jogadores), por relevância.
        addIfNotEmpty(
            "multiplayer", Category.MULTIPLAYER.label,
            Curation.byRelevance(universe.filter { (Curation.players(it) ?: 0) >= 2 }),
        )

        // 7. Um canal por gênero com jogos no console, na ordem definida na [Category].
        val byGenre = universe.groupBy { Curation.category(it) }
        // Shelf order follows Category.GENRES. A category outside that list never gets a shelf,
        // even when items group into it.
        for (cat in Category.GENRES) {
            val list = byGenre[cat] ?: continue
            if (list.isEmpty()) continue
            // total keeps the full genre size while items are capped. For example, 40 games
            // with limit 24 show 24 and report 40.
            shelves += HomeShelf(
                key = cat.name.lowercase(), title = cat.label,
                items = Curation.byRelevance(list).take(limit),
                system = system, total = list.size, query = cat.searchTerm,
            )
        }

        // Destaque: o da HomeFeedBuilder; senão, o primeiro item da primeira
        // prateleira que não é ferramenta de teste.
        val featured =
            HomeFeedBuilder.featured(cont, emptyList(), ready.sortedWith(playOrder) + free.sortedWith(playOrder))
                ?: shelves.firstOrNull()?.items?.firstOrNull { !Curation.isTestTool(it) }

        // Falls back to the most recently played ready item, whatever its action. The takeIf
        // returns null when nothing was ever played, because the 0L default would otherwise still
        // return some item.
        val last = cont.firstOrNull()
            ?: ready.maxByOrNull { it.lastPlayed ?: 0L }?.takeIf { it.lastPlayed != null }

        return ConsoleFeed(
            info = console,
            catalogued = lib.total(system),
            installed = ready.size,
            free = free.size,
            lastPlayed = last,
            feed = HomeFeed(featured, shelves),
        )
    }
}
