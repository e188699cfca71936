package br.com.lanletia.fliper

/** Download progress: bytes done/total and current speed. */
data class DownloadProgress(val done: Long, val total: Long, val bytesPerSecond: Long) {
    /**
     * Not clamped: goes negative if done exceeds total.
     */
    val remaining: Long get() = total - done
}
