package br.com.lanletia.fliper

import android.util.Log

/**
 * Tempos por fase do draw. No-op com [enabled] falso (default). Imprime a média e o máximo por fase a cada
 * 120 quadros, junto com quantos quadros passaram de 8 ms.
 */
class DrawProfiler(private val screen: String, private val names: List<String>) {
    var enabled = false
    private var t0 = 0L
    private var last = 0L
    private val sum = LongArray(names.size)
    private val max = LongArray(names.size)
    private var frames = 0
    private var total = 0L
    private var slow = 0

    fun start() { if (enabled) { t0 = System.nanoTime(); last = t0 } }
    fun mark(i: Int) {
        if (!enabled) return
        val now = System.nanoTime(); val d = now - last
        // Measured from the previous mark or start, so phases must be marked in order; i must be
        // below names.size.
        sum[i] += d; if (d > max[i]) max[i] = d; last = now
    }
    fun end() {
        if (!enabled) return
        val all = System.nanoTime() - t0; total += all
        if (all > 8_000_000L) slow++
        if (++frames >= 120) {
            Log.i("FliperPerfil", String.format("$screen $frames quadros · média %.2f ms · >8 ms: $slow · ",
                total / 1e6 / frames) +
                names.indices.joinToString(" ") {
                    // Per-phase mean and peak in ms: 240_000_000 ns over 120 frames prints 2.00.
                    String.format("${names[it]}=%.2f/%.1f", sum[it] / 1e6 / frames, max[it] / 1e6)
                })
            // Each report covers only the last 120 frames.
            java.util.Arrays.fill(sum, 0L); java.util.Arrays.fill(max, 0L)
            frames = 0; total = 0L; slow = 0
        }
    }
}
