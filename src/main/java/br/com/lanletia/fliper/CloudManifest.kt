package br.com.lanletia.fliper

import java.net.URI
import java.net.URISyntaxException

/**
 * Jogos da nuvem do Fliper, validados antes de chegarem à interface.
 */
data class CloudManifest(
    val version: Int,
    val generated: String,
    val minApp: Int,
    val games: List<CloudGame>,
    /** Itens da gaveta privada recusados na leitura, no formato "id: motivo". */
    val rejected: List<String> = emptyList(),
    /** BIOS da gaveta privada; no manifesto público fica vazia. */
    val bios: List<CloudBios> = emptyList(),
) {
    fun find(id: String): CloudGame? = games.firstOrNull { it.id == id }

    /** ROM de montagem conforme o alvo pedido pelo núcleo. */
    fun bios(name: String): CloudBios? = bios.firstOrNull { it.name == name.lowercase() }

    /** Jogo cujo catalogSha1 é exatamente o informado. */
    fun forCatalogSha1(sha1: String): CloudGame? = games.firstOrNull { it.catalogSha1 == sha1 }

    companion object {
        /**
         * parse rejects any other format value.
         */
        const val FORMAT = "fliper-manifest-1"
        /** Teto de tamanho de um jogo no manifesto público. */
        const val PUBLIC_MAX_BYTES = 64L * 1024 * 1024
        /** Teto de tamanho de um jogo na gaveta privada. */
        const val PRIVATE_MAX_BYTES = 8L * 1024 * 1024 * 1024
        /** Licenças aceitas no manifesto público. */
        val ACCEPTED_LICENSES = setOf(
            "MIT", "GPL-2.0", "GPL-2.0-or-later", "GPL-3.0", "GPL-3.0-or-later",
            "BSD-2-Clause", "BSD-3-Clause", "Zlib", "CC0-1.0", "CC-BY-4.0", "CC-BY-SA-4.0",
            "Permissão-escrita-do-autor", "FSFAP", "MIT+CC0-1.0",
            "GPL-3.0-or-later+CC-BY-NC-SA-4.0",
        )

        /** Prefixo exige sistema REGISTRADO no app. Chave com system desconhecido não abre. */
        val KEY: Regex
            get() = Regex("roms/(${CoreRegistry.ALL.map { it.system }.distinct().joinToString("|")})/[a-z0-9][a-z0-9._-]{0,120}")

        /** Capas vivem em prefixo paralelo às ROMs. O mesmo sistema registrado manda nas duas. */
        val COVER_KEY: Regex
            get() = Regex("covers/(${CoreRegistry.ALL.map { it.system }.distinct().joinToString("|")})/[a-z0-9][a-z0-9._-]{0,120}\\.(webp|jpg|png)")
        /**
         * 512 KiB, that is 524288 bytes; covers must be 16 bytes or more up to this value.
         */
        const val COVER_MAX_BYTES = 512L * 1024

        /**
         * Na gaveta privada, um item inválido fica fora (e vai para rejected) e os demais entram.
         * No manifesto público, qualquer item inválido derruba a leitura inteira.
         *
         * @throws IllegalArgumentException licença, hash, tamanho ou chave fora da regra.
         * @throws IllegalStateException campo obrigatório ausente.
         * @throws URISyntaxException licença não é URL.
         */
        @Throws(URISyntaxException::class)
        fun parse(text: String, appVersion: Int, policy: ManifestPolicy = ManifestPolicy.PUBLIC): CloudManifest {
            @Suppress("UNCHECKED_CAST")
            val root = Json.parse(text) as? Map<String, Any?> ?: error("Manifesto não é um objeto")
            require(root["format"] == FORMAT) { "Formato de manifesto desconhecido" }
            val version = (root["version"] as? Long ?: error("Versão ausente")).toInt()
            // A missing minApp becomes 0, so any app version accepts the manifest.
            val minApp = (root["minApp"] as? Long)?.toInt() ?: 0
            require(minApp <= appVersion) { "Manifesto exige app mais novo" }
            val private = policy == ManifestPolicy.PRIVATE
            // The KEY getter rebuilds its Regex from CoreRegistry on every access, so it is read
            // once here rather than once per item.
            val key = KEY
            val rejected = mutableListOf<String>()
            val games = (root["games"] as? List<*> ?: error("Lista de jogos ausente")).mapNotNull { item ->
                try {
                    @Suppress("UNCHECKED_CAST")
                    val g = item as? Map<String, Any?> ?: error("Item inválido")
                    // Na gaveta privada o link da licença é opcional; no público é obrigatório.
                    val rawLicenseUrl = if (private) (g["licenseUrl"] as? String).orEmpty().trim() else requireString(g, "licenseUrl")
                    val game = CloudGame(
                        id = requireString(g, "id").safeComponent(),
                        system = requireString(g, "system"),
                        title = requireString(g, "title"),
                        author = requireString(g, "author"),
                        license = requireString(g, "license"),
                        licenseUrl = URI(rawLicenseUrl),
                        proof = requireString(g, "proof"),
                        objectKey = requireString(g, "objectKey"),
                        sha256 = requireString(g, "sha256"),
                        size = g["size"] as? Long ?: error("Tamanho ausente"),
                        extension = requireString(g, "extension"),
                        // opcionais
                        catalogSha1 = (g["catalogSha1"] as? String)?.lowercase(),
                        version = g["version"] as? String ?: "",
                        genre = g["genre"] as? String ?: "",
                        // ausente ou alvo desconhecido = não é de montagem.
                        needsBios = (g["needsBios"] as? String)?.lowercase()?.takeIf { Bios.target(it) != null },
                        // id fora do formato é descartado
                        catalogTitleId = (g["catalogTitleId"] as? String)?.takeIf { it.matches(Regex("[a-z0-9][a-z0-9-]{0,159}")) },
                        testTool = g["testTool"] == true,
                    )
                    // This check fails before the extension check, which therefore always finds a
                    // core.
                    requireNotNull(CoreRegistry.forSystem(game.system)) { "Sistema sem núcleo: ${game.system}" }
                    if (private) {
                        // Link vazio é aceito; se houver, precisa ser HTTPS.
                        require(rawLicenseUrl.isEmpty() || game.licenseUrl.scheme == "https") { "Link da licença deve ser HTTPS" }
                    } else {
                        require(game.license in ACCEPTED_LICENSES) { "Licença não aceita: ${game.license}" }
                        require(game.licenseUrl.scheme == "https") { "Link da licença deve ser HTTPS" }
                    }
                    require(game.sha256.matches(Regex("[a-f0-9]{64}"))) { "SHA-256 inválido" }
                    val maxBytes = if (private) PRIVATE_MAX_BYTES else PUBLIC_MAX_BYTES
                    // The range is inclusive at both ends. Public accepts 16 to 67108864 bytes (64
                    // MiB); private accepts up to 8589934592 bytes (8 GiB).
                    require(game.size in 16..maxBytes) { "Tamanho fora do limite" }
                    require(game.extension in (CoreRegistry.forSystem(game.system)?.extensions ?: emptySet())) { "Extensão não abre no núcleo" }
                    // The key's character class allows '.', so the regex alone would accept names
                    // containing "..". The substring check rejects them.
                    require(key.matches(game.objectKey) && ".." !in game.objectKey) { "Caminho no bucket inválido" }
                    // Capa é opcional: uma capa inválida só fica de fora, o jogo continua.
                    withCover(game, g)
                } catch (e: Exception) {
                    // Only the private drawer collects validation failures (IllegalArgument,
                    // IllegalState, URISyntax) into rejected; any other exception type, and every
                    // failure in the public manifest, propagates and aborts the whole parse.
                    if (!private || (e !is IllegalArgumentException && e !is IllegalStateException && e !is URISyntaxException)) throw e
                    // The raw id from the item is used, not the safeComponent form; it becomes "?"
                    // when missing or not a string.
                    rejected += "${(item as? Map<*, *>)?.get("id") as? String ?: "?"}: ${e.message}"
                    null
                }
            }.let { candidates ->
                // Na gaveta privada, id repetido fica de fora; no público derruba o manifesto.
                if (private) {
                    val seen = HashSet<String>()
                    candidates.filter {
                        // The first occurrence of an id wins; later duplicates go to rejected and
                        // list order is kept.
                        if (seen.add(it.id)) true else {
                            rejected += "${it.id}: id repetido"
                            false
                        }
                    }
                } else {
                    // Duplicates are detected by comparing the count of items with the count of
                    // distinct ids.
                    require(candidates.size == candidates.map { it.id }.toSet().size) { "Id repetido no manifesto" }
                    candidates
                }
            }
            // Só a gaveta privada traz BIOS; repetidas pelo nome ficam de fora.
            val bios = if (private) (root["bios"] as? List<*> ?: emptyList<Any?>()).mapNotNull {
                // Entries for which parse returns null are dropped without a rejected entry;
                // distinctBy keeps the first entry per name.
                CloudBios.parse(it)
            }.distinctBy { it.name } else emptyList()
            return CloudManifest(version, root["generated"] as? String ?: "", minApp, games, rejected, bios)
        }

        /**
         * A blank string counts as missing.
         */
        private fun requireString(map: Map<String, Any?>, key: String) =
            (map[key] as? String)?.takeIf { it.isNotBlank() } ?: error("Campo $key ausente")

        /** Anexa a capa do jogo quando o manifesto a descreve corretamente; senão fica sem ela. */
        private fun withCover(game: CloudGame, g: Map<String, Any?>): CloudGame {
            val key = g["coverKey"] as? String ?: return game
            // The cover hash is lowercased before checking, while the game sha256 is not, so
            // uppercase hex fails at the game check.
            val sha = (g["coverSha256"] as? String)?.lowercase()
            val size = g["coverSize"] as? Long
            // COVER_KEY accepts any registered system; the prefix check ties the cover to this
            // game's own system.
            val ok = COVER_KEY.matches(key) && ".." !in key && key.startsWith("covers/${game.system}/") &&
                sha != null && sha.matches(Regex("[a-f0-9]{64}")) && size != null && size in 16..COVER_MAX_BYTES
            // If any cover field is invalid, the game is returned without a cover; the stored hash
            // is the lowercased one.
            return if (ok) game.copy(coverKey = key, coverSha256 = sha, coverSize = size) else game
        }
    }
}
