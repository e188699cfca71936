package br.com.lanletia.fliper

/**
 * Uma carreira da tela inicial: título, entradas e, opcionalmente, o sistema, o total e a query que a produziu.
 */
data class HomeShelf(
    val key: String,
    val title: String,
    val items: List<LibraryItem>,
    val system: String? = null,
    val total: Int = 0,
    val query: String? = null,
)
