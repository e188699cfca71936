package br.com.lanletia.fliper

/**
 * Capas lidas do próprio pendrive. O dono grava em `Fliper/Capas/` imagens
 * nomeadas pela identidade do catálogo:
 *
 * ```
 * mega-man-2.png           → caixa
 * mega-man-2.titulo.jpg    → quadro "titulo"
 * mega-man-2.jogo.jpg      → quadro "jogo"
 * ```
 */
object LocalCovers {
    const val DIR = "Fliper/Capas"

    /** Prefixo de `source` das capas locais. */
    const val LOCAL = "usb"

    /** Quadros reconhecidos, na ordem em que [frames] os devolve. */
    val FRAMES = listOf("titulo", "jogo")

    /** Capas de caixa (imagens sem quadro) como entradas do catálogo. */
    fun entries(names: Collection<String>): List<CoverEntry> =
        parse(names).filter { it.frame == null }.map { image ->
            CoverEntry(
                id = image.id,
                kind = CoverKind.BOXART,
                path = "$LOCAL/${image.file}",
                license = "uso pessoal",
                credit = "pendrive do dono",
                proof = "Fliper/Capas no pendrive",
            )
        }

    /**
     * Whole name must match, in lowercase: the id starts with a letter or digit and has at most 80
     * characters, the frame must be one of FRAMES, and the extension is png, jpg or webp. So
     * "Mega-Man.PNG" is dropped.
     */
    private val NAME =
        Regex("""([a-z0-9][a-z0-9-]{0,79})(?:\.(${FRAMES.joinToString("|")}))?\.(png|jpg|webp)""")

    /**
     * Orders by position in FRAMES, so "titulo" comes before "jogo". The same frame saved with two
     * extensions is returned twice.
     */
    fun frames(names: Collection<String>, id: String): List<Image> =
        parse(names).filter { it.id == id && it.frame != null }
            .sortedBy { FRAMES.indexOf(it.frame) }

    /**
     * Names that fail to match are skipped silently. An empty frame group becomes null, which
     * marks a boxart.
     */
    fun parse(names: Collection<String>): List<Image> = names.mapNotNull { name ->
        NAME.matchEntire(name)?.let { match ->
            Image(
                id = match.groupValues[1],
                frame = match.groupValues[2].takeIf { it.isNotEmpty() },
                file = name,
            )
        }
    }

    /** Uma imagem local reconhecida: id do catálogo, quadro opcional, arquivo. */
    data class Image(val id: String, val frame: String?, val file: String)
}
