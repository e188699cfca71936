package br.com.lanletia.fliper

/** Uma capa bundlada, com licença, crédito e prova de origem. */
data class CoverEntry(
    val id: String,
    val kind: CoverKind,
    val path: String,
    val license: String,
    val credit: String,
    val proof: String,
)
