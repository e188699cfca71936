package br.com.lanletia.fliper

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.random.Random

/**
 * Música ambiente procedural: quatro acordes sustentados em pad, cada um com um arpejo
 * uma oitava acima por cima. O resultado é PCM 16-bit mono, normalizado.
 */
object AmbientMusic {
    // Am | F | C | G — notas MIDI de cada acorde.
    private val CHORDS = listOf(
        intArrayOf(57, 60, 64), // Am: Lá Dó Mi
        intArrayOf(53, 57, 60), // F: Fá Lá Dó
        intArrayOf(48, 55, 60), // C (quinta): Dó Sol Dó
        intArrayOf(55, 59, 62), // G: Sol Si Ré
    )
    // Índices das notas do acorde no arpejo; -1 é pausa.
    private val PATTERN = intArrayOf(0, 1, 2, 1, -1, 2, 1, -1)

    fun compose(sampleRate: Int = 22_050, chordSeconds: Double = 6.0, seed: Int = 26): ShortArray {
        require(sampleRate in 8_000..48_000 && chordSeconds in 2.0..20.0)
        // With the defaults this is 4 × 6.0 × 22050 = 529200 samples, a 24 s loop.
        val total = (CHORDS.size * chordSeconds * sampleRate).toInt()
        val mix = DoubleArray(total)
        val rng = Random(seed)
        CHORDS.forEachIndexed { i, chord ->
            val start = i * chordSeconds
            chord.forEach { midi ->
                val f = freq(midi)
                // The pad rings 2.5 s past its chord, so it overlaps the next one. The last
                // chord's tail wraps onto the start.
                addSamples(sampleRate, mix, total, start, chordSeconds + 2.5) { t ->
                    pad(t, chordSeconds + 2.5) * 0.07 * (
                        sin(2 * PI * f * t) + sin(2 * PI * f * 1.003 * t) +
                            sin(2 * PI * f * 0.5 * t) * 0.30
                        )
                }
            }
            // The pattern plays twice per chord. For 6.0 s that gives 6.0 / 16 = 0.375 s per step.
            val eighth = chordSeconds / (PATTERN.size * 2)
            repeat(PATTERN.size * 2) { step ->
                val idx = PATTERN[step % PATTERN.size]
                if (idx < 0) return@repeat
                val f = freq(chord[idx] + 12)
                val gain = 0.05 + rng.nextDouble() * 0.02
                addSamples(sampleRate, mix, total, start + step * eighth, 1.6) { t ->
                    gain * min(1.0, t / 0.008) * exp(-t * 3.2) *
                        (sin(2 * PI * f * t) + sin(2 * PI * f * 2 * t) * 0.20)
                }
            }
        }
        // A silent mix would give peak 0. Using 1.0 instead avoids dividing by zero.
        val peak = mix.maxOf { abs(it) }.takeIf { it > 0 } ?: 1.0
        // Scales the loudest sample to 0.45 of full scale. The coerceIn below only guards against
        // rounding.
        val norm = 0.45 / peak
        return ShortArray(total) { (mix[it] * norm * Short.MAX_VALUE).toInt()
            .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort() }
    }

    // Soma o tom no buffer a partir de startSec, dando a volta no fim (o loop fecha sem emenda).
    private inline fun addSamples(
        rate: Int, mix: DoubleArray, total: Int,
        startSec: Double, lenSec: Double,
        tone: (Double) -> Double,
    ) {
        val start = (startSec * rate).toInt()
        val len = (lenSec * rate).toInt()
        // The index wraps modulo total, so tails past the end land on the start and the loop
        // closes seamlessly.
        for (i in 0 until len) mix[(start + i) % total] += tone(i / rate.toDouble())
    }

    /**
     * MIDI 69 is 440 Hz and each semitone multiplies by 2^(1/12). For example, 57 gives 220 Hz.
     */
    private fun freq(midi: Int) = 440.0 * 2.0.pow((midi - 69) / 12.0)

    /**
     * Fades in over 1.5 s and out over the last 1.5 s. It is clamped at 0 once t passes len.
     */
    private fun pad(t: Double, len: Double) = min(1.0, min(t / 1.5, (len - t) / 1.5)).coerceAtLeast(0.0)

    /** Envolve PCM 16-bit mono num .wav. */
    fun wav(pcm: ShortArray, sampleRate: Int = 22_050): ByteArray {
        val data = pcm.size * Short.SIZE_BYTES
        val out = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
        fun ascii(s: String) = s.toByteArray(Charsets.US_ASCII).forEach { out.put(it) }
        ascii("RIFF"); out.putInt(36 + data); ascii("WAVE"); ascii("fmt ")
        out.putInt(16); out.putShort(1); out.putShort(1); out.putInt(sampleRate)
        // Byte rate is sampleRate × 2 and block align is 2, because the data is mono 16-bit.
        out.putInt(sampleRate * Short.SIZE_BYTES); out.putShort(2); out.putShort(16)
        ascii("data"); out.putInt(data)
        pcm.forEach { out.putShort(it) }
        return out.array()
    }
}
