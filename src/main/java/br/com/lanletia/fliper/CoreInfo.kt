package br.com.lanletia.fliper

/** Nome e versão do núcleo. */
data class CoreInfo(
    val name: String,
    val version: String,
) {
    /**
     * Also runs on copy(), which calls the primary constructor.
     */
    init {
        // Valida os dois campos ao construir.
        safeComponent(name)
        safeComponent(version)
    }
}
