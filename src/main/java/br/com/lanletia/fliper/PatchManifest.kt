package br.com.lanletia.fliper

import java.security.MessageDigest

/**
 * Manifesto de patches de tradução. Cada entrada ata o patch ao SHA-1 do
 * jogo de origem e ao SHA-256 do arquivo de patch, e exige licença, prova
 * e endereço https da licença.
 */
object PatchManifest {
    const val FORMAT = "fliper-patches-1"

    /** Códigos de idioma aceitos no manifesto. */
    private val LANGUAGES: Map<String, GameLanguage> = mapOf(
        "pt-BR" to GameLanguage.PT_FAN,
        "en" to GameLanguage.EN,
    )

    fun parse(json: String): List<TranslationPatch> {
        val root = Json.parse(json) as? Map<*, *>
            ?: throw IllegalArgumentException("Manifesto de patches inválido")
        require(root["format"] == FORMAT) { "Formato de manifesto de patches desconhecido" }
        // A missing or non-list "patches" yields an empty list. Any entry that is not an object
        // throws, so the whole manifest is rejected.
        return (root["patches"] as? List<*> ?: emptyList<Any>()).map { raw ->
            val p = raw as? Map<*, *> ?: throw IllegalArgumentException("Entrada de patch inválida")
            // A missing or non-string field becomes "", so the checks below reject it instead of
            // failing on a cast.
            fun s(k: String) = (p[k] as? String)?.trim().orEmpty()
            TranslationPatch(
                id = s("id"),
                titleId = s("titleId"),
                sourceSha1 = s("sourceSha1").lowercase(),
                language = LANGUAGES[s("language")]
                    ?: throw IllegalArgumentException("Idioma do patch não suportado: ${s("language")}"),
                author = s("author"),
                version = s("version"),
                license = s("license"),
                licenseUrl = s("licenseUrl"),
                proof = s("proof"),
                sha256 = s("sha256").lowercase(),
                resultSha1 = s("resultSha1").lowercase().ifEmpty { null },
            ).also { patch ->
                require(patch.id.matches(Regex("[a-z0-9-]{1,80}")) && patch.titleId.isNotEmpty()) {
                    "Patch sem identificação"
                }
                require(patch.sourceSha1.matches(Regex("[0-9a-f]{40}"))) {
                    "Patch ${patch.id}: SHA-1 do jogo de origem obrigatório"
                }
                require(patch.sha256.matches(Regex("[0-9a-f]{64}"))) {
                    "Patch ${patch.id}: SHA-256 do arquivo de patch obrigatório"
                }
                require(
                    patch.license.isNotEmpty() && patch.proof.isNotEmpty() &&
                        patch.licenseUrl.startsWith("https://"),
                ) { "Patch ${patch.id}: licença, prova e endereço da licença obrigatórios" }
            }
        }
    }

    /**
     * Recusa patch para outra versão do jogo (SHA-1 do ROM != sourceSha1),
     * confere o arquivo de patch contra o SHA-256 do manifesto, aplica e,
     * quando o manifesto informa, confere o SHA-1 do resultado.
     */
    fun applyVerified(
        entry: TranslationPatch,
        rom: ByteArray,
        romSha1: String,
        patch: ByteArray,
    ): ByteArray {
        // The source check runs before any hashing or patching, so a ROM from another version or
        // region fails with its own message. The ROM hash is lowercased because parse stores
        // sourceSha1 in lowercase.
        if (romSha1.lowercase() != entry.sourceSha1) {
            throw RomPatcher.PatchException("Este patch é para outra versão/região do jogo")
        }
        if (hex("SHA-256", patch) != entry.sha256) {
            throw RomPatcher.PatchException("Arquivo de patch diferente do autorizado")
        }
        val out = RomPatcher.apply(rom, patch)
        // resultSha1 is null when the manifest omits it or leaves it blank, and only then is the
        // output accepted without a hash check.
        if (entry.resultSha1 != null && hex("SHA-1", out) != entry.resultSha1) {
            throw RomPatcher.PatchException("Resultado diferente do esperado pelo manifesto")
        }
        return out
    }

    /**
     * Masking with 0xff stops negative bytes from sign-extending, and "%02x" pads each byte, so
     * 0x0a becomes "0a". The result is lowercase, matching the manifest values.
     */
    private fun hex(alg: String, b: ByteArray): String =
        MessageDigest.getInstance(alg).digest(b).joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
