package br.com.lanletia.fliper

/**
 * As estantes da biblioteca; cada categoria carrega só o rótulo exibido.
 */
enum class Category(val label: String) {
    CLASSICS("Clássicos indispensáveis"),
    STARTERS("Para começar"),
    MULTIPLAYER("Para jogar junto"),
    PLATFORM("Plataforma"),
    ADVENTURE("Aventura"),
    RACING("Corrida"),
    FIGHTING("Luta"),
    ACTION("Ação"),
    RPG("RPG"),
    STRATEGY("Estratégia e simulação"),
    SPORTS("Esportes"),
    PUZZLE("Quebra-cabeça"),
    KIDS("Infantil e educativo"),
    PORTUGUESE("Em português"),
    AVAILABLE("Para baixar"),
    INSTALLED("Instalados"),
    FAVORITES("Favoritos"),
    RECENT("Jogados recentemente");

    /**
     * O padrão de busca para as prateleiras de gênero. Não é sempre `label`
     * normalizado: algumas categorias usam um termo fixo.
     */
    val searchTerm: String
        get() = when (this) {
            // These three use a fixed term instead of the normalized label; the other shelves
            // search by their whole label.
            STRATEGY -> "estrategia"
            KIDS -> "educativo"
            PUZZLE -> "quebra-cabeca"
            else -> Catalog.normalize(label)
        }

    /**
     * GENRES leaves out the curated shelves (CLASSICS, STARTERS, MULTIPLAYER, PORTUGUESE) and the
     * state shelves (AVAILABLE, INSTALLED, FAVORITES, RECENT).
     */
    companion object {
        /** As prateleiras de gênero. */
        val GENRES = listOf(PLATFORM, ACTION, ADVENTURE, RACING, FIGHTING, RPG, SPORTS, PUZZLE, STRATEGY, KIDS)
    }
}
