/*
 * Turns a Library into the home screen's shelves and hero item. A single pass over the usable
 * items sorts them into installed, downloadable, favorite and dated lists. Shelves are then
 * appended in a fixed order, and that order is the display order. Each shelf goes through
 * addShelf, which drops empty lists and cuts the rest to limit. The hero is chosen last by
 * featured, from the continue-playing, prioritized and usable lists.
 */
package br.com.lanletia.fliper

/**
 * Pure, Android-free home-feed model. It filters and copies the persisted item/file state,
 * respects the visibility preference and uses [Curation] only for semantic buckets/relevance.
 * Recently added is based on the [build] `addedAt` timestamps.
 */
object HomeFeedBuilder {
    /**
     * Default item cap per shelf, applied after each list is sorted.
     */
    const val LIMIT = 24

    /** Console list (system -> name), sourced from the [Consoles] registry. */
    val SYSTEMS: List<Pair<String, String>>
        get() = Consoles.ALL.map { it.system to it.name }

    fun build(
        lib: Library,
        addedAt: Map<String, Long> = emptyMap(),
        limit: Int = LIMIT,
        priority: List<String> = emptyList(),
    ): HomeFeed {
        val all = lib.usable

        val installed = mutableListOf<LibraryItem>()
        val downloadable = mutableListOf<LibraryItem>()
        val favorites = mutableListOf<LibraryItem>()
        val dated = mutableListOf<Pair<LibraryItem, Long>>()

        all.forEach { item ->
            if (item.files.isNotEmpty()) {
                installed += item
                // The item's date is the newest addedAt among its file refs, and refs with no
                // entry are ignored; for example, entries a=100 and b=250 give 250. If the only
                // entry is -1, the item stays out of "recent".
                val newestForItem = item.files.mapNotNull { addedAt[it.ref] }.maxOrNull()
                if (newestForItem != null && newestForItem >= 0) dated += item to newestForItem
            }
            if (item.freeAuthorized) downloadable += item
            if (item.favorite) favorites += item
        }

        // Booleans sort false first, so real games come before test tools and known titles before
        // unknown ones. Within that, PLAY sorts before DOWNLOAD, OFFLINE and IMPORT, then the most
        // recent lastPlayed comes first (null counts as 0, so unplayed items go last), and
        // searchKey breaks ties.
        val installedOrder = compareBy<LibraryItem>(
            { Curation.isTestTool(it) },
            { actionRank(it.action) },
            { -(it.lastPlayed ?: 0L) },
            { !Curation.isKnown(it) },
            { it.searchKey },
        )

        val shelves = mutableListOf<HomeShelf>()

        // Only installed items that are playable and have been played qualify, newest first and at
        // most CONTINUE_LIMIT before limit also applies.
        val continuePlaying = installed
            .filter { it.lastPlayed != null && it.action == TitleAction.PLAY }
            .sortedByDescending { it.lastPlayed }
            .take(CONTINUE_LIMIT)
        shelves.addShelf(limit, key = "continue", title = "Continue jogando", items = continuePlaying)

        // Each priority id is looked up first among the usable items and then through lib[id]; ids
        // that resolve to nothing are dropped. The sort is stable, so the caller's order holds
        // within each test-tool/action group.
        val prioritized = priority
            .mapNotNull { id -> all.firstOrNull { it.id == id } ?: lib[id] }
            .filter { lib.visible(it) }
            .sortedWith(compareBy({ Curation.isTestTool(it) }, { actionRank(it.action) }))
        // If the prioritized list is empty or holds only IMPORT items, the "priority" shelf is
        // placed after "free" instead of before "installed". Either way the key appears at most
        // once.
        val hasRealQuickStartItems = prioritized.any { it.action != TitleAction.IMPORT }
        if (hasRealQuickStartItems) {
            shelves.addShelf(limit, key = "priority", title = "Seus primeiros clássicos", items = prioritized)
        }

        shelves.addShelf(
            limit,
            key = "installed",
            title = "Meus jogos instalados",
            items = installed.sortedWith(installedOrder),
        )

        // Classics already in the priority shelf are excluded, so the same title is not shown on
        // both shelves.
        val starterIds = prioritized.mapTo(mutableSetOf()) { it.id }
        val curatedStarters = Curation.classics()
            .filterNot(starterIds::contains)
            .mapNotNull { lib[it] }
            .filter { lib.visible(it) }
            .sortedBy { actionRank(it.action) }
        shelves.addShelf(
            limit,
            key = Category.CLASSICS.name.lowercase(),
            title = Category.CLASSICS.label,
            items = curatedStarters,
        )

        shelves.addShelf(
            limit,
            key = "free",
            title = "Disponíveis para baixar",
            items = downloadable.sortedWith(installedOrder),
        )

        if (!hasRealQuickStartItems) {
            shelves.addShelf(limit, key = "priority", title = "Seus primeiros clássicos", items = prioritized)
        }

        // The Portuguese and multiplayer shelves draw from lib.curated, not from the usable list;
        // a missing player count counts as 0.
        val curated = lib.curated
        shelves.addShelf(
            limit,
            key = Category.PORTUGUESE.name.lowercase(),
            title = "Em português",
            items = Curation.byRelevance(curated.filter { Curation.language(it).portuguese }),
        )
        shelves.addShelf(
            limit,
            key = Category.MULTIPLAYER.name.lowercase(),
            title = Category.MULTIPLAYER.label,
            items = Curation.byRelevance(curated.filter { (Curation.players(it) ?: 0) >= 2 }),
        )

        // Pairs are ranked by their newest file timestamp, descending, and only the items are
        // kept.
        val recentlyAdded = dated
            .sortedByDescending { it.second }
            .take(RECENT_LIMIT)
            .map { it.first }
        shelves.addShelf(limit, key = "recent", title = "Adicionados recentemente", items = recentlyAdded)

        shelves.addShelf(
            limit,
            key = "favorites",
            title = "Favoritos",
            items = favorites.sortedWith(installedOrder),
        )

        // featured receives continuePlaying after the CONTINUE_LIMIT cut but before the per-shelf
        // limit.
        return HomeFeed(featured(continuePlaying, prioritized, all), shelves)
    }

    private fun MutableList<HomeShelf>.addShelf(
        limit: Int,
        key: String,
        title: String,
        items: List<LibraryItem>,
        system: String? = null,
        total: Int = 0,
    ) {
        // Emptiness is checked before take, so limit = 0 still adds a shelf with no items.
        if (items.isNotEmpty()) add(HomeShelf(key, title, items.take(limit), system, total))
    }

    private fun isGame(item: LibraryItem): Boolean = !Curation.isTestTool(item)

    /**
     * Hero priority: real game continuing -> pinned real game ready to play -> other real game ready
     * to play -> known real game to download -> any real game to download. Diagnostic tools are
     * never picked; `null` if nothing matches.
     */
    fun featured(
        continuePlaying: List<LibraryItem>,
        pinned: List<LibraryItem>,
        usable: List<LibraryItem>,
    ): LibraryItem? =
        continuePlaying.firstOrNull(::isGame)
            ?: pinned.firstOrNull { isGame(it) && it.action == TitleAction.PLAY }
            ?: usable.firstOrNull { isGame(it) && it.action == TitleAction.PLAY }
            ?: usable.firstOrNull { isGame(it) && it.action == TitleAction.DOWNLOAD && Curation.isKnown(it) }
            ?: usable.firstOrNull { isGame(it) && it.action == TitleAction.DOWNLOAD }

    private const val CONTINUE_LIMIT = 12
    private const val RECENT_LIMIT = 12

    /**
     * Lower rank sorts first in every ordering that uses it.
     */
    internal fun actionRank(a: TitleAction): Int = when (a) {
        TitleAction.PLAY -> 0
        TitleAction.DOWNLOAD -> 1
        TitleAction.OFFLINE -> 2
        TitleAction.IMPORT -> 3
    }
}
