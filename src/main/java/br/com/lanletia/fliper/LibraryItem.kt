/*
 * Joins a title's catalog entry, cloud entry, local files and profile state into one list entry.
 * playable prefers a present USB file, then any present file, else null.
 */
package br.com.lanletia.fliper

data class LibraryItem(
    val id: String,
    val system: String,
    val title: String,
    val catalog: CatalogTitle?,
    val cloud: CloudGame?,
    val files: List<LocalFile>,
    val action: TitleAction,
    val favorite: Boolean,
    val lastPlayed: Long?
) {
    // Normalizado uma vez por item.
    val searchKey: String by lazy { catalog?.searchKey ?: Catalog.normalize(title) }

    val playable: LocalFile?
        get() = files.firstOrNull { it.present && it.location == Location.USB }
            ?: files.firstOrNull { it.present }

    val freeAuthorized: Boolean get() = cloud != null
}
