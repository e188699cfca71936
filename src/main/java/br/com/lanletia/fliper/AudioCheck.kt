/*
 * Builds a stereo test signal in memory and plays it once on its own thread: a 440 Hz tone on the
 * left, then on the right, then on both, each followed by silence. Every sample is computed before
 * the AudioTrack exists, because the static track receives the whole buffer in one write. Any
 * failure is only logged.
 */
package br.com.lanletia.fliper

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.util.Log

/**
 * O som de teste dos testes guiados: um tom no lado esquerdo, depois no direito, depois nos
 * dois.
 */
object AudioCheck {
    /**
     * Frames per second; used both for the sine phase and as the track's sample rate.
     */
    private const val RATE = 44100
    private const val TONE_MS = 800
    private const val GAP_MS = 250

    fun play() {
        Thread {
            try {
                // Tone frames per part: 44100 × 800 / 1000 = 35280.
                val tone = RATE * TONE_MS / 1000
                // Adding 250 ms of silence (11025 frames) gives 46305 frames per part, and the
                // buffer holds 46305 × 3 × 4 = 555660 bytes.
                val part = tone + RATE * GAP_MS / 1000
                // PCM 16 bits little-endian, estéreo intercalado: esquerdo, direito. Parte 0 só à
                // esquerda, 1 só à direita, 2 nos dois; cada parte termina em silêncio.
                val pcm = ByteArray(part * 3 * 4)
                // Only the tone frames are written; the gap at the end of each part stays zero
                // from the array's initial contents.
                for (p in 0 until 3) for (i in 0 until tone) {
                    // Rampa de 10 ms nas pontas, para o tom não estalar.
                    val env = minOf(1.0, minOf(i, tone - i) / (RATE * 0.01))
                    // The 0.4 factor keeps the peak at about 0.4 × 32767 ≈ 13106, well inside the
                    // 16-bit range.
                    val v = (env * 0.4 * Math.sin(2 * Math.PI * 440.0 * i / RATE) * Short.MAX_VALUE).toInt()
                    // Each stereo frame takes 4 bytes: the left sample is at +0 and the right
                    // sample at +2.
                    val at = (p * part + i) * 4
                    // side 0 is left and side 1 is right; part 2 writes both sides.
                    for (side in 0..1) if (p == 2 || p == side) {
                        // Low byte first, then the high byte (little-endian); toByte keeps only
                        // the lowest 8 bits.
                        pcm[at + side * 2] = v.toByte()
                        pcm[at + side * 2 + 1] = (v shr 8).toByte()
                    }
                }
                // In static mode the buffer size is fixed at pcm.size, so the single write below
                // fills it exactly before play.
                val track = AudioTrack.Builder()
                    .setAudioAttributes(AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                    .setAudioFormat(AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(RATE)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build())
                    .setTransferMode(AudioTrack.MODE_STATIC).setBufferSizeInBytes(pcm.size).build()
                track.write(pcm, 0, pcm.size)
                track.play()
                // Sleeps for the full signal before releasing: 3 × 46305 × 1000 / 44100 = 3150 ms,
                // plus a 150 ms margin.
                Thread.sleep(3L * part * 1000 / RATE + 150)
                track.release()
            } catch (e: Throwable) {
                // Errors are only logged; the caller is not told.
                Log.i("FliperTestes", "som de teste indisponível: ${e.message}")
            }
        }.start()
    }
}
