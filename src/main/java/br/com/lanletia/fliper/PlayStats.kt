package br.com.lanletia.fliper

/** Estatísticas locais e desse PC de um jogo, indexadas por uma chave hexadecimal de 64 caracteres. */
data class PlayStats(
  val key: String,
  val plays: Int = 0,
  val totalMs: Long = 0,
  val lastPlayed: Long = 0,
  /** Checkpoint manual de quando o jogador marcou o ciclo atual como zerado. */
  val completedAt: Long = 0,
) {
  /**
   * Zero means not completed and any positive timestamp counts, so clearing the mark must store
   * zero rather than a past time.
   */
  val completed: Boolean
    get() = completedAt > 0
}

/** Jogos com pelo menos um minuto de jogo, ordenados por tempo total, execuções e última vez jogado. */
fun mostPlayed(
  stats: Collection<PlayStats>,
  limit: Int = 12,
): List<PlayStats> =
  stats
    .filter { it.totalMs >= 60_000 }
    .sortedWith(
      compareByDescending<PlayStats> { it.totalMs }.thenByDescending { it.plays }.thenByDescending { it.lastPlayed },
    )
    .take(limit)
