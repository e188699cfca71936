/*
 * Parses the inventory text into entries and checks each entry against the file read through
 * GameStorage, hashing its contents with PcReceiver.sha256Of. Parsing is strict: the first line
 * out of format throws. verify only reads files and counts them; it changes nothing.
 */
package br.com.lanletia.fliper

/**
 * Inventário que quem preparou o pendrive grava em Fliper/INVENTARIO.txt: uma linha por jogo,
 * `<sha256>  <caminho>` como o `shasum -a 256` escreve, com o caminho relativo à pasta Fliper.
 * Linhas vazias e as iniciadas por `#` são ignoradas.
 */
object UsbInventory {

    data class Entry(val path: String, val sha256: String)

    /** Resultado da conferência: caminhos ausentes e com conteúdo diferente do inventário. */
    data class Check(val total: Int, val ok: Int, val missing: List<String>, val different: List<String>) {
        fun summary(): String = "Inventário do pendrive: $ok de $total jogos conferidos" +
            (if (missing.isEmpty()) "" else " · ${missing.size} ausentes") +
            (if (different.isEmpty()) "" else " · ${different.size} diferentes")
    }

    /**
     * Matches 64 hex digits, one space, then either a space (text mode) or '*' (binary mode), then
     * the path up to the end of the line; the path may contain spaces.
     */
    private val LINE = Regex("([0-9a-fA-F]{64}) [ *](.+)")

    /** @throws IllegalArgumentException linha fora do formato. */
    fun parse(text: String): List<Entry> = text.lineSequence()
        .map { it.trimEnd('\r') }
        .filter { it.isNotBlank() && !it.startsWith("#") }
        .map { line ->
            val match = LINE.matchEntire(line) ?: throw IllegalArgumentException("Linha de inventário inválida: $line")
            // The hash is kept lower-cased and a leading "./" is removed, so "./nes/a.nes" is
            // stored as "nes/a.nes".
            Entry(match.groupValues[2].removePrefix("./"), match.groupValues[1].lowercase())
        }.toList()

    /** Confere cada arquivo do inventário pelo SHA-256 do que está gravado no pendrive. */
    fun verify(storage: GameStorage, inventory: List<Entry>): Check {
        val missing = mutableListOf<String>()
        val different = mutableListOf<String>()
        for (entry in inventory) {
            val path = "${UsbLayout.ROOT}/${entry.path}"
            when {
                // A null size means the file is absent, and it is not opened; each file that is
                // present is read in full once.
                storage.size(path) == null -> missing += entry.path
                storage.openRead(path).use { PcReceiver.sha256Of(it) } != entry.sha256 -> different += entry.path
            }
        }
        // ok is derived: 10 entries with 1 missing and 2 different give ok = 7.
        return Check(inventory.size, inventory.size - missing.size - different.size, missing, different)
    }
}
