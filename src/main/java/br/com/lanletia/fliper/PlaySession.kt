package br.com.lanletia.fliper

/**
 * Uma sessão de jogo: mede o tempo com um [PlayClock] e o grava no
 * [PlayStatsStore] sob [key] a cada [flush]. A partida só é contada uma vez,
 * quando o tempo jogado na sessão alcança [minPlayMs].
 */
class PlaySession(
    private val store: PlayStatsStore,
    private val key: String,
    private val clock: PlayClock = PlayClock(),
    private val minPlayMs: Long = 10_000,
) {
    private var counted = false
    private var played = 0L

    /** O jogo voltou para a frente, no instante monótono [monotonic]. */
    fun resume(monotonic: Long) = clock.resume(monotonic)

    /** O jogo saiu da frente, no instante monótono [monotonic]. */
    fun pause(monotonic: Long) = clock.pause(monotonic)

    /**
     * Grava o tempo medido desde o último flush, com [wall] como horário de
     * parede. Devolve null quando não houve tempo a gravar.
     */
    fun flush(monotonic: Long, wall: Long): PlayStats? {
        val raw = clock.drain(monotonic)
        // With no time to record, the store is not touched.
        if (raw <= 0) {
            return null
        }
        played += raw
        // conta a partida uma única vez, quando o acumulado da sessão passa do mínimo
        val granted = !counted && played >= minPlayMs
        val stats = store.add(key, raw, wall, granted, counted || granted)
        // Set only after store.add returns, so if add throws, a later flush grants again.
        if (granted) counted = true
        return stats
    }
}
