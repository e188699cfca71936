package br.com.lanletia.fliper

import java.io.File
import java.io.IOException
import java.net.URISyntaxException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Guarda em disco o último manifesto aceito.
 *
 * A troca é atômica: o texto vai para `<nome>.part` e só então substitui o
 * arquivo, de modo que o manifesto anterior fica intacto até a escrita terminar.
 */
class ManifestCache(
    private val file: File,
    private val appVersion: Int,
    private val policy: ManifestPolicy = ManifestPolicy.PUBLIC,
) {
    /** Volta o manifesto em disco, ou null se faltar ou não passar no parse. */
    fun current(): CloudManifest? =
        runCatching {
            CloudManifest.parse(file.readText(), appVersion, policy)
        }.getOrNull()

    /**
     * Instala o texto inteiro ou preserva o manifesto anterior. No catálogo
     * público só versão maior substitui; no privado, qualquer texto diferente
     * do gravado substitui.
     */
    @Throws(IOException::class, URISyntaxException::class)
    fun offer(text: String): CloudManifest {
        // Parsing runs first, so text that fails to parse throws before the cached file is
        // touched.
        val result = CloudManifest.parse(text, appVersion, policy)
        val previous = current()
        val replaces =
            when (policy) {
                // With no previous manifest, Int.MIN_VALUE lets any version win. An equal version
                // keeps the old one.
                ManifestPolicy.PUBLIC -> result.version > (previous?.version ?: Int.MIN_VALUE)
                // Compares the raw text. An unreadable file counts as different and is rewritten.
                ManifestPolicy.PRIVATE ->
                    previous == null ||
                        !runCatching { file.readText() == text }.getOrDefault(false)
            }
        if (previous != null && !replaces) return previous

        // The .part file sits in the same directory so ATOMIC_MOVE stays on one filesystem. A
        // failed write leaves the old file intact.
        val partial = File(file.parentFile, "${file.name}.part")
        partial.writeText(text)
        Files.move(
            partial.toPath(),
            file.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING,
        )
        return result
    }
}
