/*
 * Validates the release description from the update endpoint into an AppRelease and holds the
 * small rules the updater applies around it: whether enough time has passed to query again,
 * whether a release is newer than the installed build, and how many bytes must be free. Every
 * malformed or missing field ends in the same CloudException, so callers only handle one failure.
 */
package br.com.lanletia.fliper

import java.net.URI

/** Regras da atualização do app: a resposta de `/v1/app/latest`, quando consultar, versão e espaço. */
object AppUpdates {
    /** Consulta em segundo plano no máximo a cada 6 horas. */
    private const val CHECK_INTERVAL_MS = 6 * 60 * 60 * 1000L

    /** Lê a versão publicada; a URL do APK pode vir relativa a [base]. */
    @Throws(CloudException::class)
    fun parse(text: String, base: URI): AppRelease {
        // A parse failure and a top level that is not an object both become the same
        // invalid-response error.
        val m = runCatching { Json.parse(text) }.getOrNull() as? Map<*, *> ?: throw invalid()
        // A relative "url" such as "apk/app.apk" resolves against base; a missing or non-string
        // value makes the cast throw inside runCatching, which is also treated as invalid.
        val url = runCatching { base.resolve(m["url"] as String) }.getOrNull() ?: throw invalid()
        // The hash is lowercased before the check, so uppercase hex is accepted; anything other
        // than exactly 64 hex characters is rejected.
        val sha = (m["sha256"] as? String)?.lowercase()?.takeIf { it.matches(Regex("[a-f0-9]{64}")) } ?: throw invalid()
        // Checked after resolution, so a relative path inherits the scheme of base; only https
        // passes.
        if (url.scheme != "https") throw invalid()
        // The numeric fields must come out of the parser as Long; a Double or a string fails the
        // cast. versionCode and size must be positive.
        return AppRelease(
            versionCode = (m["versionCode"] as? Long)?.toInt()?.takeIf { it > 0 } ?: throw invalid(),
            versionName = m["versionName"] as? String ?: throw invalid(),
            size = (m["size"] as? Long)?.takeIf { it > 0 } ?: throw invalid(),
            sha256 = sha,
            notes = m["notes"] as? String ?: "",
            url = url,
        )
    }

    /** Passou o intervalo desde a última consulta, ou o relógio voltou para trás. */
    fun shouldCheck(lastCheck: Long, now: Long): Boolean = now - lastCheck !in 0 until CHECK_INTERVAL_MS

    /**
     * Strictly greater, so an equal versionCode is not offered as an update.
     */
    fun isNewer(r: AppRelease, installedVersionCode: Long): Boolean = r.versionCode > installedVersionCode

    /** O que falta baixar mais a cópia que o Android faz ao instalar. */
    fun spaceNeeded(r: AppRelease, downloaded: Long): Long = (r.size - downloaded).coerceAtLeast(0L) + r.size

    /**
     * Builds a new exception on every call, always with the same message.
     */
    private fun invalid() = CloudException("Resposta inválida do servidor.")
}
