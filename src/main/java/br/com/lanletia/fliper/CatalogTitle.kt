package br.com.lanletia.fliper

/**
 * Um jogo no catálogo: todas as variantes agrupadas de um título.
 */
class CatalogTitle(
    val id: String,
    val system: String,
    val variants: List<CatalogVariant>,
) {
    /**
     * A versão que representa o título na lista/detalhe.
     *
     * Usa a variante marcada com `isPrimary` quando existe. Sem marcação, ordena as variantes:
     * oficial > sem relançamento > região preferida > sem revisão/versão > nome da variante,
     * e fica com a primeira.
     */
    val primary: CatalogVariant = variants.firstOrNull { it.isPrimary } ?: variants.sortedWith(compareBy(
        { it.kind != "oficial" },      // oficial primeiro
        { it.flags.any { f -> REREL.containsMatchIn(f) } },  // relançamentos por último
        { v -> REGION_PREFERENCE.indexOfFirst { it.isNotEmpty() && v.region.contains(it) }.let { if (it < 0) REGION_PREFERENCE.size else it } },
        { v -> v.flags.any { it.startsWith("Rev") || it.startsWith("v") } },  // revisões por último
        { it.variant },
    )).first()

    /**
     * Chave usada para BUSCAR. Vem da primária; se estiver vazia, usa o título normalizado.
     */
    val searchKey: String = primary.searchKey.ifEmpty { Catalog.normalize(primary.title) }

    /** Verdadeiro se alguma variante for de um tipo em [MAIN_KINDS]. */
    val isMain: Boolean get() = variants.any { it.kind in MAIN_KINDS }

    // Valor da primária; se vazio, o primeiro não vazio entre as variantes.
    private fun field(f: (CatalogVariant) -> String): String =
        f(primary).ifEmpty { variants.map(f).firstOrNull { it.isNotEmpty() } ?: "" }

    /**
     * Unlike the other fields, this has no fallback to other variants.
     */
    val title get() = primary.title
    val year get() = field { it.year }

    /**
     * The fallback runs before cleaning, so a primary holding only "???" still wins over other
     * variants and ends up blank.
     */
    val developer get() = known(field { it.developer })
    val publisher get() = known(field { it.publisher })

    /**
     * Strips every "???" and trims, then blanks values Catalog.isUnknown rejects, so "??? Konami"
     * becomes "Konami".
     */
    private fun known(v: String): String = v.replace("???", "").trim().let { if (Catalog.isUnknown(it)) "" else it }
    val genre get() = field { it.genre }
    val players get() = field { it.players }
    /**
     * Splits only on ", " exactly, so "USA,Europe" stays one entry; empties are dropped and
     * duplicates keep first-seen order.
     */
    val regions get() = variants.flatMap { it.region.split(", ") }.filter { it.isNotEmpty() }.distinct()

    // Um jogo é "completo" quando tem ano, desenvolvedora, publicadora e gênero.
    val hasCoreMetadata get() = year.isNotEmpty() && developer.isNotEmpty() && publisher.isNotEmpty() && genre.isNotEmpty()
}
