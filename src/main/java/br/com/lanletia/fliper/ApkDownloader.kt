package br.com.lanletia.fliper

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest

/**
 * Baixa e confere o APK de uma [AppRelease] em [dir] como `fliper-<versionCode>.apk`,
 * retomando de um `.part` quando possível.
 */
class ApkDownloader(private val dir: File, private val clock: () -> Long = { System.currentTimeMillis() }) {

    fun fileFor(r: AppRelease) = File(dir, "fliper-${r.versionCode}.apk")

    /** Bytes já em disco desta versão: o APK completo ou, senão, o `.part`. */
    fun downloaded(r: AppRelease): Long = (fileFor(r).takeIf(File::isFile)?.length()
        ?: File(dir, "fliper-${r.versionCode}.apk.part").takeIf(File::isFile)?.length() ?: 0L)

    /**
     * Devolve o APK da versão, conferido pelo SHA-256 de [r]. Se já está completo e confere, só
     * devolve; senão baixa (ou retoma) num `.part` e renomeia só depois do tamanho e do hash
     * baterem. [cancelled] interrompe o download, que continua de onde parou na próxima chamada.
     */
    fun download(r: AppRelease, source: RangeSource, onProgress: (DownloadProgress) -> Unit = {}, cancelled: () -> Boolean = { false }): File {
        dir.mkdirs()
        val target = fileFor(r)
        val part = File(dir, "${target.name}.part")
        // GC: só APKs do próprio app, nunca o atual nem o .part — qualquer outro arquivo do diretório é alheio e fica.
        dir.listFiles()?.filter { it.isFile && it != target && it != part && it.name.startsWith("fliper-") }?.forEach { it.delete() }
        // Even an existing full-size file is hashed again. A mismatch discards it and downloads
        // again.
        if (!target.isFile || target.length() != r.size || sha256(target) != r.sha256) {
            target.delete()
            var have = part.takeIf(File::isFile)?.length() ?: 0L
            // A .part larger than the announced size cannot be resumed, so the download restarts
            // from zero.
            if (have > r.size) { part.delete(); have = 0L }
            if (have < r.size) {
                val (input, offset) = source.open(r.url, have)
                // Offset 0 means the server ignored the resume request. The stream opens without
                // append, which truncates the .part.
                if (offset == 0L) have = 0L
                input.use { body ->
                    FileOutputStream(part, offset > 0L).use { out -> // servidor retomou (offset > 0): anexa ao .part; senão recomeça do zero
                        val buf = ByteArray(64 * 1024); var written = have; var lastEmit = 0L
                        val started = clock()
                        while (true) {
                            if (cancelled()) throw IOException("Download pausado; continua de onde parou")
                            val n = body.read(buf); if (n < 0) break
                            written += n
                            // Excess bytes make the file unusable, so the .part is deleted instead
                            // of kept for resuming.
                            if (written > r.size) { out.close(); part.delete(); throw IOException("Servidor enviou mais bytes que o anunciado") }
                            out.write(buf, 0, n)
                            val now = clock()
                            // Progress is sent at most every 250 ms, but always once the last byte
                            // arrives.
                            if (now - lastEmit >= 250 || written == r.size) {
                                // Speed is in bytes/s and counts only bytes from this call. maxOf
                                // avoids dividing by zero elapsed time.
                                onProgress(DownloadProgress(written, r.size, (written - have) * 1_000L / maxOf(1L, now - started)))
                                lastEmit = now
                            }
                        }
                        // Flushes to disk before the size check, hash and rename.
                        out.fd.sync()
                    }
                }
            }
            // A short .part is kept so the next call resumes from its length.
            if (part.length() != r.size) throw IOException("Download interrompido em ${StoragePolicy.format(part.length())}; continua de onde parou")
            if (sha256(part) != r.sha256) {
                part.delete()
                throw IOException("A atualização baixada veio diferente do publicado (SHA-256); foi apagada. Tente de novo.")
            }
            // The rename happens only after size and hash match, so the .apk name never holds
            // partial or wrong data.
            if (!part.renameTo(target)) throw IOException("Não foi possível guardar a atualização")
        }
        return target
    }

    /** Apaga `fliper-N.apk`/`.part` com N ≤ [installedVersionCode]; versões maiores ficam. Devolve quantos arquivos apagou. */
    fun cleanup(installedVersionCode: Long): Int = (dir.listFiles().orEmpty())
        .count { f ->
            f.name.matches(Regex("fliper-(\\d+)\\.apk(\\.part)?"))
                && f.name.substringAfter('-').substringBefore('.').toLongOrNull()
                .let { it != null && it <= installedVersionCode }
                && f.delete()
        }

    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { s -> val b = ByteArray(64 * 1024); while (true) { val n = s.read(b); if (n < 0) break; md.update(b, 0, n) } }
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
