package br.com.lanletia.fliper

import android.text.format.DateUtils

/**
 * Regras puras de espaço em disco e de limpeza de cópias parciais.
 */
object StoragePolicy {

    /** Folga exigida além do que ainda falta gravar. */
    const val SAFETY_MARGIN = 16L * 1024 * 1024

    /**
     * Indica se há espaço para gravar [remaining] bytes mais a folga. Espaço livre nulo significa
     * que o volume não informa o valor; nesse caso a checagem não bloqueia.
     */
    fun hasSpaceFor(free: Long?, remaining: Long): Boolean = free == null || free >= remaining + SAFETY_MARGIN

    /**
     * Apaga arquivos parciais mais antigos que [maxAgeMs] nas pastas dadas, exceto os das sessões
     * ativas, e devolve os caminhos efetivamente apagados.
     */
    fun cleanupStaleParts(
        storage: GameStorage,
        dirs: List<String>,
        active: Set<String>,
        now: Long,
        maxAgeMs: Long = DateUtils.WEEK_IN_MILLIS,
    ): List<String> = dirs.flatMap { dir ->
        storage.list(dir)
            .filter { !it.isDir && UsbLayout.isPart(it.name) && "$dir/${it.name}" !in active && now - it.lastModified > maxAgeMs }
            .map { "$dir/${it.name}" }
            .filter { storage.delete(it) }
    }

    /** Tamanho legível em unidades binárias. */
    fun format(bytes: Long): String = when {
        // Checked from the largest unit down. 1536 MiB gives "1.5 GB". The decimal separator
        // follows the default locale.
        bytes >= 1L shl 30 -> "%.1f GB".format(bytes / (1L shl 30).toDouble())
        // Below 1 MiB the value rounds up to whole KB: 1 byte gives "1 KB", and 0 gives "0 KB".
        bytes >= 1L shl 20 -> "%.1f MB".format(bytes / (1L shl 20).toDouble())
        else -> "${(bytes + 1023) / 1024} KB"
    }
}
