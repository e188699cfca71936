/*
 * Builds the relative paths used on a USB volume: fixed folders and files under one root,
 * per-system game folders, and cleaned game file names with hidden in-progress versions.
 */
package br.com.lanletia.fliper

object UsbLayout {
    const val ROOT = "Fliper"
    const val GAMES = "$ROOT/Jogos"
    const val SAVES = "$ROOT/Saves"
    const val INVENTORY = "$ROOT/INVENTARIO.txt"
    const val MARKER = "$ROOT/.fliper-volume"
    const val PART = ".part"

    fun gamesDir(system: String): String = "$GAMES/${safeComponent(system)}"

    /**
     * Example: title "Zelda: A/B", a hash starting abcdef01 and extension "NES" give "Zelda A B
     * [abcdef01].nes"; a title left empty after cleaning becomes "Jogo".
     */
    fun fileName(title: String, sha256: String, extension: String): String {
        val cleanTitle = title
            .replace(Regex("[\\\\/:*?\"<>|\\x00-\\x1f]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
            .take(80)
            .ifEmpty { "Jogo" }
        return "$cleanTitle [${sha256.take(8)}].${extension.lowercase()}"
    }

    /**
     * The leading dot makes both isPart and isIgnored match the result.
     */
    fun partName(finalName: String): String = ".$finalName$PART"

    fun isPart(name: String): Boolean = name.startsWith(".") && name.endsWith(PART)

    fun isIgnored(name: String): Boolean =
        name.startsWith(".") || name == "System Volume Information" || name == "LOST.DIR" || name == "\$RECYCLE.BIN"
}
