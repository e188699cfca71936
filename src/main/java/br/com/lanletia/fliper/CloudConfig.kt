package br.com.lanletia.fliper

import java.net.URI

object CloudConfig {
    /** O valor salvo vence; vazio ou ausente cai no padrão do build. */
    fun effectiveBase(saved: String?, buildDefault: String): String? =
        saved?.trim()?.takeIf { it.isNotEmpty() } ?: buildDefault.trim().takeIf { it.isNotEmpty() }

    /** Política privada só quando o host da nuvem está na lista `privateHosts` (separada por vírgulas). */
    fun policyFor(base: String?, privateHosts: String): ManifestPolicy {
        // A null, unparseable or host-less base falls back to PUBLIC.
        val host = base?.trim()
            ?.let { runCatching { URI(it).host }.getOrNull() }
            ?.lowercase()
            ?: return ManifestPolicy.PUBLIC
        // Entries are trimmed and lowercased and empty ones dropped, so "a, ,B" gives [a, b]. The
        // host must match exactly, and subdomains do not count.
        val private = privateHosts.split(',').map { it.trim().lowercase() }.filter { it.isNotEmpty() }
        return if (host in private) ManifestPolicy.PRIVATE else ManifestPolicy.PUBLIC
    }
}
