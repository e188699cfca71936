package br.com.lanletia.fliper

/**
 * Acumula o tempo em que o jogo ficou de verdade na frente, em trechos entre
 * [resume] e [pause]. Os instantes vêm de quem chama, num relógio monótono.
 */
class PlayClock(private val maxSegmentMs: Long = 4L * 60 * 60 * 1000) {
    var totalMs = 0L
        private set

    // início do trecho em andamento; -1 quando parado
    private var since = -1L

    /**
     * -1 marks stopped, so instants must be non-negative.
     */
    val running: Boolean get() = since >= 0

    /** O foco chegou. Se já está rodando, o primeiro início vence. */
    fun resume(now: Long) { if (since < 0) since = now }

    /**
     * Fecha o trecho. `coerceIn` porque um trecho negativo não conta e um trecho
     * maior que [maxSegmentMs] fica limitado a ele.
     */
    fun pause(now: Long) {
        if (since < 0) return
        // resume(1000) then pause(500) adds 0. A gap of 5 h adds the default limit of 14,400,000
        // ms.
        totalMs += (now - since).coerceIn(0, maxSegmentMs)
        since = -1
    }

    /**
     * Tira o que foi medido e zera, no mesmo passo; se estava rodando, um novo
     * trecho começa em [now].
     */
    fun drain(now: Long): Long {
        val wasRunning = running
        pause(now)
        // The pause comes before the read, so time running up to [now] is included. resume
        // restarts at the same [now], so nothing is counted twice.
        return totalMs.also { totalMs = 0 }.also { if (wasRunning) resume(now) }
    }
}
