package br.com.lanletia.fliper

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.util.Log
import java.io.File

/**
 * A música do menu: sintetizada por [AmbientMusic], tocada em loop.
 *
 * Ligada/desligada e volume ficam em [prefs]; o arquivo WAV mora no cache e é
 * gerado de novo se sumir.
 */
class MenuMusic(context: Context) {
    private val prefs = context.getSharedPreferences("musica", Context.MODE_PRIVATE)
    private val file = File(context.cacheDir, "sons/musica-menu-v1.wav")

    private var player: MediaPlayer? = null
    @Volatile private var preparing = false
    /**
     * Last intent from start/pause/release. The worker thread checks it before playing.
     */
    private var wanted = false
    /** Set by [release]; a player that the worker finishes preparing afterwards is let go at once. */
    private var released = false

    /** Liga/desliga da música. Padrão: ligada. */
    var enabled: Boolean
        get() = prefs.getBoolean("ligada", true)
        set(v) {
            prefs.edit().putBoolean("ligada", v).apply()
            if (v) {
                // Re-enabling resumes only if start was asked for and nothing paused it since.
                if (wanted) start()
            } else player?.pause()
        }

    /** 0..100; padrão 25. */
    var volume: Int
        get() = prefs.getInt("volume", 25)
        set(v) {
            prefs.edit().putInt("volume", v.coerceIn(0, 100)).apply()
            applyVolume()
        }

    /** Pede a música tocando. Idempotente. */
    fun start() {
        wanted = true
        if (!enabled) return
        // The return inside let leaves start only when a player already exists.
        player?.let { if (!it.isPlaying) it.start(); return }
        // Stops a second synthesis thread. Volatile because the worker clears it.
        if (preparing) return
        preparing = true

        // Sintetizar e preparar fora da thread principal.
        Thread({
            runCatching {
                if (!file.isFile) {
                    file.parentFile?.mkdirs()
                    // Write to .part and rename it, so a half-written WAV never passes the isFile
                    // check.
                    val tmp = File(file.path + ".part")
                    tmp.writeBytes(AmbientMusic.wav(AmbientMusic.compose()))
                    // A failed rename fails the whole preparation, which is logged, and the menu
                    // has no music.
                    check(tmp.renameTo(file))
                }
                MediaPlayer().apply {
                    setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build(),
                    )
                    setDataSource(file.path)
                    isLooping = true
                    prepare()
                }
            }.onSuccess {
                synchronized(this@MenuMusic) { if (released) it.release() else player = it }
                applyVolume()
                // Checked again because pause or disable may have happened while preparing.
                if (wanted && enabled) it.start()
                Log.i("FliperSons", "música do menu pronta (volume $volume%, ${if (enabled) "ligada" else "desligada"})")
            }.onFailure {
                // Sem música o app segue normalmente.
                Log.w("FliperSons", "música do menu indisponível", it)
            }
            // Cleared after success and failure alike, so a later start can retry.
            preparing = false
        }, "fliper-musica").apply { isDaemon = true }.start()
    }

    /** Pausa sem soltar o player; o próximo [start] retoma. */
    fun pause() {
        wanted = false
        player?.takeIf { it.isPlaying }?.pause()
    }

    /** Solta o player. */
    fun release() {
        wanted = false
        synchronized(this) { released = true; player?.release(); player = null }
    }

    private fun applyVolume() {
        // Ganho quadrático: o volume percebido não é linear.
        val linear = volume / 100f
        // Example: volume 50 gives gain 0.25, and 25 gives about 0.06.
        val gain = linear * linear
        player?.setVolume(gain, gain)
    }
}
