/*
 * Maps arcade romset names to a title and a board read from a tab-separated catalog, and uses that
 * map to pick display names for files. parse builds the map once with lowercase keys, and get
 * lowercases the lookup, so "MSLUG.zip" and "mslug.zip" resolve to the same entry. Files of other
 * systems, and romsets missing from the map, fall back to Library.fileDisplayName.
 */
package br.com.lanletia.fliper

import java.io.InputStream

/**
 * Nomes e placas dos jogos de arcade por romset, lidos de `catalog/arcade.tsv`
 * (cabeçalho e linhas com romset, title e board separados por tab).
 */
class ArcadeNames(private val entries: Map<String, Entry>) {

    /**
     * One catalog row without its romset column: the title and the board exactly as written.
     */
    data class Entry(val title: String, val board: String)

    /** Entrada do romset (nome do zip sem extensão, sem diferenciar maiúsculas). */
    operator fun get(romset: String): Entry? = entries[romset.lowercase()]

    /** Nome para mostrar de um arquivo: o título curto do romset de arcade, senão o nome do arquivo. */
    fun title(file: LocalFile): String =
        file.takeIf { it.system == CoreRegistry.FBNEO.system }
            ?.let { get(it.name.substringBeforeLast('.'))?.title }
            ?.let(::shortTitle)
            ?: Library.fileDisplayName(file.name, file.system)

    companion object {
        // The first line is dropped as the header and blank lines are skipped; if a romset appears
        // twice, associate keeps the last row. useLines closes the reader when the block ends.
        fun parse(input: InputStream): ArcadeNames = input.bufferedReader().useLines { lines ->
            ArcadeNames(lines.drop(1).filter { it.isNotBlank() }.associate { line ->
                val fields = line.split('\t')
                // A row with more or fewer than three tab fields throws IllegalArgumentException,
                // and the whole load fails.
                require(fields.size == 3) { "Linha de arcade.tsv inválida: $line" }
                // The key is lowercased here so it matches the lowercased lookup in get.
                fields[0].lowercase() to Entry(fields[1], fields[2])
            })
        }

        /** Título sem as observações entre parênteses ou colchetes: "Metal Slug (World)" → "Metal Slug". */
        fun shortTitle(title: String): String =
            title.substringBefore(" (").substringBefore(" [").trim().ifEmpty { title }
    }
}
