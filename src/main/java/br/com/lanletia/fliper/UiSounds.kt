/*
 * Builds five short interface sounds as PCM on a background thread, caches each as a 16-bit mono
 * WAV in the cache directory, and loads them into a SoundPool. A sound plays only after its load
 * has finished successfully, so calls to play() made before then are silently ignored. The enabled
 * flag and volume live in shared preferences and are read again on every play, so changes apply at
 * once.
 */
package br.com.lanletia.fliper

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

class UiSounds(context: Context) {

    enum class Kind { MOVE, TYPE, CONFIRM, BACK, LAUNCH }

    private val prefs = context.getSharedPreferences("sons", Context.MODE_PRIVATE)
    /**
     * With at most three streams, a fourth overlapping play makes SoundPool stop an existing
     * stream, since every sound uses priority 1.
     */
    private val pool = SoundPool.Builder()
        .setMaxStreams(3)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        )
        .build()
    /**
     * Filled by the loader thread and read by play() on the caller's thread, hence the concurrent
     * map.
     */
    private val ids = ConcurrentHashMap<Kind, Int>()
    /**
     * Holds the pool ids whose load finished with status 0, and play() needs a kind to be in both
     * ids and ready.
     */
    private val ready = ConcurrentHashMap.newKeySet<Int>()
    /**
     * The fixed seed makes the pitch jitter sequence repeat on every run.
     */
    private val rnd = Random(7)
    /**
     * MOVE and TYPE share this single timestamp for throttling.
     */
    private var lastMove = 0L

    var enabled: Boolean
        get() = prefs.getBoolean("ligado", true)
        set(v) { prefs.edit().putBoolean("ligado", v).apply() }

    /** 0..100. */
    var volume: Int
        get() = prefs.getInt("volume", 40)
        set(v) { prefs.edit().putInt("volume", v.coerceIn(0, 100)).apply() }

    init {
        // Status 0 is success, and the log line appears once ready holds as many ids as there are
        // kinds.
        pool.setOnLoadCompleteListener { _, id, status ->
            if (status == 0) ready.add(id)
            if (ready.size == Kind.entries.size) {
                Log.i(TAG, "${ready.size} sons prontos (volume $volume%, ${if (enabled) "ligados" else "desligados"})")
            }
        }
        // An existing file for a kind is reused without resynthesis, and a failed write is
        // swallowed, which leaves that kind without an id so it never plays.
        Thread({
            val dir = File(context.cacheDir, "sons").apply { mkdirs() }
            for (k in Kind.entries) {
                // For example, MOVE with VERSION 1 is cached as "move-v1.wav".
                val f = File(dir, "${k.name.lowercase()}-v$VERSION.wav")
                if (!f.isFile) runCatching { writeWav(f, synth(k)) }
                if (f.isFile) ids[k] = pool.load(f.path, 1)
            }
        }, "fliper-sons").apply { isDaemon = true; start() }
    }

    fun play(k: Kind) {
        if (!enabled || volume == 0) return
        val id = ids[k]?.takeIf { it in ready } ?: return
        val now = SystemClock.uptimeMillis()
        if (k == Kind.MOVE || k == Kind.TYPE) {
            // A call within 45 ms of the last accepted MOVE or TYPE is dropped without updating
            // the timestamp, so a MOVE at 100 ms followed by a TYPE at 130 ms plays only the MOVE.
            if (now - lastMove < 45) return
            lastMove = now
        }
        // At volume 40, MOVE gets 0.4 × 0.7 = 0.28 and other kinds get 0.4.
        val gain = (volume / 100f) * (if (k == Kind.MOVE) 0.7f else 1f)
        // MOVE and TYPE play at a random rate from 0.96 to 1.04.
        val rate = if (k == Kind.MOVE || k == Kind.TYPE) 0.96f + rnd.nextFloat() * 0.08f else 1f
        pool.play(id, gain, gain, 1, 0, rate)
    }

    fun release() = pool.release()

    // --- síntese -------------------------------------------------------------
    //
    // Sons curtos, gerados em tempo de execução, com ataque suave (sem pico no
    // início).

    private fun synth(k: Kind): FloatArray = when (k) {
        Kind.MOVE -> tone(0.045, listOf(Note(0.0, 740.0, 0.22, decay = 55.0)), harmonic = 0.25)
        Kind.TYPE -> tone(0.035, listOf(Note(0.0, 988.0, 0.16, decay = 70.0)), harmonic = 0.15)
        // Confirmação: duas notas curtas, abertura para cima.
        Kind.CONFIRM -> tone(0.16, listOf(
            Note(0.0, 659.0, 0.22, decay = 22.0),
            Note(0.055, 988.0, 0.24, decay = 16.0),
        ), harmonic = 0.2)
        Kind.BACK -> tone(0.14, listOf(
            Note(0.0, 784.0, 0.2, decay = 24.0),
            Note(0.05, 523.0, 0.2, decay = 18.0),
        ), harmonic = 0.2)
        // Lançamento: arpejo de quatro notas, um pouco mais longo.
        Kind.LAUNCH -> tone(0.42, listOf(
            Note(0.0, 523.0, 0.16, decay = 7.0),
            Note(0.05, 659.0, 0.16, decay = 7.0),
            Note(0.1, 784.0, 0.16, decay = 7.0),
            Note(0.15, 1047.0, 0.18, decay = 6.0),
        ), harmonic = 0.12, attack = 0.012)
    }

    private class Note(val start: Double, val freq: Double, val amp: Double, val decay: Double)

    /**
     * Each note starts at its offset and runs to the end of the buffer, and overlapping notes are
     * summed. For example, a note starting at 0.055 s begins at sample 2425 of CONFIRM's 7056.
     */
    private fun tone(seconds: Double, notes: List<Note>, harmonic: Double, attack: Double = 0.003): FloatArray {
        val n = (RATE * seconds).toInt()
        val out = FloatArray(n)
        for (note in notes) {
            val from = (note.start * RATE).toInt()
            for (i in from until n) {
                val t = (i - from) / RATE.toDouble()
                // Rises linearly to full level over `attack` seconds while decaying exponentially,
                // so with decay 22 the level at t = 3 ms is about 0.94.
                val env = min(1.0, t / attack) * kotlin.math.exp(-t * note.decay)
                val s = sin(2 * PI * note.freq * t) + harmonic * sin(2 * PI * note.freq * 2 * t)
                // Sums can exceed 1, and writeWav clamps them to the range -1 to 1.
                out[i] += (note.amp * env * s).toFloat()
            }
        }
        // Fade na cauda: nunca corta seco (estalo).
        val tail = min(n, RATE / 200)
        /**
         * The tail is 220 samples (5 ms), and the final sample is scaled by 0.
         */
        for (i in 0 until tail) out[n - 1 - i] *= i.toFloat() / tail
        return out
    }

    /**
     * Writes to a ".part" file and renames it afterwards, so a half-written file never passes the
     * isFile check that skips synthesis.
     */
    private fun writeWav(f: File, pcm: FloatArray) {
        val data = ByteBuffer.allocate(pcm.size * Short.SIZE_BYTES).order(ByteOrder.LITTLE_ENDIAN)
        // Scales each sample by 32767 into signed 16-bit.
        for (s in pcm) data.putShort((s.coerceIn(-1f, 1f) * Short.MAX_VALUE).toInt().toShort())
        val h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size covers the 36 header bytes after this field plus the data.
        h.put("RIFF".toByteArray()); h.putInt(36 + pcm.size * Short.SIZE_BYTES); h.put("WAVE".toByteArray())
        // Chunk size 16, format 1 (PCM), one channel.
        h.put("fmt ".toByteArray()); h.putInt(16); h.putShort(1); h.putShort(1)
        // The byte rate is RATE × 2 because each mono frame is 2 bytes, the block align is 2 and
        // there are 16 bits per sample.
        h.putInt(RATE); h.putInt(RATE * Short.SIZE_BYTES); h.putShort(2); h.putShort(16)
        h.put("data".toByteArray()); h.putInt(pcm.size * Short.SIZE_BYTES)
        val tmp = File(f.path + ".part")
        FileOutputStream(tmp).use { it.write(h.array()); it.write(data.array()) }
        tmp.renameTo(f)
    }

    private companion object {
        const val TAG = "FliperSons"
        // Mudar os sintetizadores exige mudar isto, para a nova geração ser gerada.
        const val VERSION = 1
        const val RATE = 44_100
    }
}
