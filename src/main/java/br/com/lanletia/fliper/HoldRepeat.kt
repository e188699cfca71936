package br.com.lanletia.fliper

/**
 * `HoldRepeat` — "segurar pra repetir" (autofire). Ao segurar um botão, ele volta a disparar em
 * intervalo fixo até você soltar. É puro e sem Android: o relógio entra como `now` (ms) e a
 * repetição é testável.
 *
 * Semântica do `hold`: `hold(b, now)` registra `b` e devolve o instante do PRÓXIMO repeat
 * (`now + delayMs`); `hold(null, _)` para tudo e devolve `null`.
 * Semântica do `tick(now)`: devolve `b` se já passou do instante do próximo repeat E avança o
 * agendamento — senão `null`. Com `b == null`, `tick` é sempre `null`.
 */
class HoldRepeat(
    val delayMs: Long = 380L,
    val intervalMs: Long = 110L,
) {
    /** O botão sendo segurado e repetido agora, ou `null` se nada. */
    var held: PadButton? = null
        private set

    /**
     * -1 means nothing is scheduled; nextAt() treats it as null, which is why hold(null) resets to
     * it.
     */
    private var next = -1L

    /** Passa a segurar [b] a partir de [now] (ou solta tudo com `null`). Devolve o instante do
     *  próximo agendamento, ou `null` se `b == null`. */
    fun hold(b: PadButton?, now: Long): Long? {
        held = b
        // The first repeat waits delayMs and later ones intervalMs. A hold at 1000 fires at 1380,
        // then 1490, 1600 and so on.
        next = if (b == null) -1L else now + delayMs
        return if (next >= 0) next else null
    }

    /** Ponto da repetição: devolve o botão se [now] já passou do agendamento e avança; senão `null`. */
    fun tick(now: Long): PadButton? {
        val b = held ?: return null
        if (now < next) return null
        // Reschedules from now, not from next, so a late tick fires once instead of bursting to
        // catch up.
        next = now + intervalMs
        return b
    }

    /** Próximo instante agendado, ou `null` se nada sendo repetido. */
    fun nextAt(): Long? = if (held != null && next >= 0) next else null
}
