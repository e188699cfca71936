package br.com.lanletia.fliper

/** Feed Home pronto para a tela consumir: destaque e estantes. */
data class HomeFeed(
    val featured: LibraryItem?,
    val shelves: List<HomeShelf>,
) {
    /**
     * Null when that shelf was left out for being empty.
     */
    fun shelf(key: String): HomeShelf? = shelves.firstOrNull { it.key == key }
}
