package br.com.lanletia.fliper

/**
 * Um BIOS que o núcleo precisa para abrir os jogos, baixado da nuvem.
 */
data class CloudBios(
    val name: String,
    /** Sistema da CoreRegistry. */
    val system: String,
    /** Objeto assinável; precisa ser exatamente `roms/<system>/<name>`. */
    val objectKey: String,
    val sha256: String,
    val size: Long,
) {
    companion object {
        /** Tamanho máximo aceito para um BIOS. */
        const val MAX_BYTES = 64L * 1024 * 1024

        /**
         * Lê uma entrada do manifesto; devolve null quando o nome não é um BIOS
         * conhecido, o sistema não existe ou algum campo está fora do formato.
         */
        fun parse(raw: Any?): CloudBios? = runCatching {
            // Any missing key or wrong type throws a cast error, and runCatching turns that into
            // null, so a bad entry is skipped.
            val m = raw as Map<*, *>
            val name = (m["name"] as String).lowercase()
            val system = m["system"] as String
            val objectKey = m["objectKey"] as String
            val sha = (m["sha256"] as String).lowercase()
            // The size must already be a Long; a number parsed as another type fails the cast and
            // drops the entry.
            val size = m["size"] as Long
            // The name and hash are lowercased first. The size may run from 16 bytes up to
            // 67108864 (64 MiB), both ends included.
            if (Bios.target(name) == null || CoreRegistry.forSystem(system) == null
                || objectKey != "roms/$system/$name"
                || !CloudManifest.KEY.matches(objectKey)
                || !sha.matches(Regex("[a-f0-9]{64}")) || size !in 16..MAX_BYTES
            ) null else CloudBios(name, system, objectKey, sha, size)
        }.getOrNull()
    }
}
