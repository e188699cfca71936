package br.com.lanletia.fliper

/**
 * Um sistema emulável: o core ([info]), a biblioteca `.so`, a(s) extensão(ões) que abre e o
 * tamanho máximo de ROM.
 */
data class CoreSpec(
    val system: String,
    val info: CoreInfo,
    val library: String,
    val extensions: Set<String>,
    val maxRomBytes: Long,
    /** Extensões aceitas quando a ROM vem dentro de uma pasta (ex.: PS1 `.bin`). */
    val folderExtensions: Set<String> = emptySet(),
    /** Manter o nome original do arquivo. */
    val keepName: Boolean = false,
    /** Opções de core. */
    val options: Map<String, String> = emptyMap(),
) {
    /**
     * The check ignores case and also accepts folder extensions, so PCSX opens "BIN" here even
     * though forFile without a folder rejects it.
     */
    fun opens(extension: String): Boolean { val ext = extension.lowercase(); if (ext in extensions) return true; return ext in folderExtensions }
}
