package br.com.lanletia.fliper

import java.net.URI

/**
 * Um jogo disponível no catálogo em nuvem.
 */
data class CloudGame(
    val id: String,
    val system: String,           // "nes"
    val title: String,
    val author: String,
    val license: String,
    val licenseUrl: URI,
    val proof: String,
    val objectKey: String,         // key no bucket
    val sha256: String,
    val size: Long,
    val extension: String,
    val catalogSha1: String?,
    val version: String = "",
    val genre: String = "",
    val coverKey: String? = null,
    val coverSha256: String? = null,
    val coverSize: Long = 0,
    /** Chaves de BIOS exigidas pelo sistema. Null = não precisa. */
    val needsBios: String? = null,
    val catalogTitleId: String? = null,
    /** True pra ferramenta/demo de teste. */
    val testTool: Boolean = false,
) {
    /** Autor pra exibir no card do catálogo. Null se vazio/"unknown". */
    val authorLabel: String? get() = author.trim().takeUnless { Catalog.isUnknown(it) }

    /** Rótulo legível da licença. O identificador interno
     *  "proprietaria-uso-pessoal" não é mostrado cru ao usuário. */
    val licenseLabel: String
        get() = if (license == "proprietaria-uso-pessoal") {
            "Cópia pessoal (biblioteca privada)"
        } else {
            // Any other license identifier is shown as stored, except that every "+" gets a space
            // on each side so combined licenses read apart, e.g. "MIT+Apache-2.0" becomes "MIT +
            // Apache-2.0".
            license.replace("+", " + ")
        }
}
