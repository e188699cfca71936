/*
 * Parses a JSON cover manifest and keeps one entry per id, choosing the one whose kind has the
 * lowest CoverKind ordinal. parse checks the format tag, then rejects the whole manifest at the
 * first entry with a missing or blank string field, an unlisted kind, or a path that fails the
 * regex or contains `..` or `//`. The plus operator rebuilds from both value sets, so the same
 * per-id choice settles clashes between two indexes.
 */
package br.com.lanletia.fliper

/**
 * The licensed-cover manifest. Shape:
 * `{"format":"fliper-covers-1","covers":[{"id","kind","path","license","credit","proof"}]}`.
 * Entries whose `kind` is not an allow-listed value are rejected outright
 * rather than silently downgraded.
 */
class CoverIndex(entries: List<CoverEntry>) {
    /**
     * For example, two entries with one id and kinds DEVELOPER and LICENSED reduce to the LICENSED
     * one, since its ordinal is 0.
     */
    private val byId = entries.groupBy { it.id }.mapValues { (_, same) ->
        same.minBy { it.kind.ordinal }
    }

    val size: Int get() = byId.size

    fun resolve(id: String): CoverEntry? = byId[id]

    /**
     * When both sides hold the same id with the same kind, minBy keeps the first, which is this
     * index's entry.
     */
    operator fun plus(other: CoverIndex): CoverIndex = CoverIndex(byId.values + other.byId.values)

    companion object {
        const val FORMAT = "fliper-covers-1"

        val EMPTY = CoverIndex(emptyList())

        // Relative, forward-slash image path. No host, no scheme, no `..`.
        private val PATH = Regex("[a-z0-9][a-z0-9._/-]{0,160}\\.(webp|png|jpg)")

        private val KINDS = mapOf(
            "licensed" to CoverKind.LICENSED,
            "developer" to CoverKind.DEVELOPER,
            "original" to CoverKind.ORIGINAL,
        )

        fun parse(text: String): CoverIndex {
            val root = Json.parse(text) as? Map<*, *> ?: error("Índice de capas não é um objeto")
            require(root["format"] == FORMAT) { "Formato de índice de capas desconhecido" }
            val covers = root["covers"] as? List<*> ?: error("Lista de capas ausente")
            val entries = covers.map { raw ->
                val o = raw as? Map<*, *> ?: error("Capa inválida")
                val path = o.str("path")
                require(PATH.matches(path) && ".." !in path && "//" !in path) {
                    "Caminho de capa inválido: $path"
                }
                CoverEntry(
                    id = o.str("id"),
                    kind = KINDS[o.str("kind")] ?: error("Tipo de capa não aceito: ${o["kind"]}"),
                    path = path,
                    license = o.str("license"),
                    credit = o.str("credit"),
                    proof = o.str("proof"),
                )
            }
            return CoverIndex(entries)
        }

        private fun Map<*, *>.str(key: String): String =
            (this[key] as? String)?.takeIf { it.isNotBlank() } ?: error("Campo $key ausente na capa")
    }
}
