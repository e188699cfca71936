package br.com.lanletia.fliper

/**
 * Aritmética pura do tempo do pareamento e suas renovações.
 */
class PairingTimer(private val start: PairingClient.Start, private val startedAtMs: Long) {
  val expiresAtMs = startedAtMs + start.expiresInSeconds * 1000L

  fun expired(nowMs: Long) = nowMs >= expiresAtMs

  fun nextPollDelayMs(): Long = start.intervalSeconds * 1000L

  fun remaining(nowMs: Long): String {
    // Rounds up and never goes negative: 61001 ms left gives 62 s, shown as "1:02"; after expiry
    // it shows "0:00".
    val sec = (((expiresAtMs - nowMs).coerceAtLeast(0) + 999) / 1000)
    return "%d:%02d".format(sec / 60, sec % 60)
  }

  companion object {
    /** Máximo de renovações automáticas do código. */
    const val MAX_AUTO_RENEWALS = 6

    /** Retentativa de start com backoff curto: 5 s, 10 s, 20 s, teto 30 s. */
    fun retryDelayMs(failures: Int): Long =
      (5000L * (1 shl (failures - 1).coerceIn(0, 3))).coerceAtMost(30_000L)
  }
}
