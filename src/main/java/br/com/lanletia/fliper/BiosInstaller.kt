package br.com.lanletia.fliper

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URI
import java.security.MessageDigest

/**
 * Instala BIOS na pasta system do emulador.
 *
 * O download vai para um `.part`, retomando de onde parou; o arquivo só ganha o nome final
 * depois de conferidos o tamanho e o SHA-256. Se já existir algo no destino, nada é tocado.
 */
class BiosInstaller(private val systemDir: File) {

    fun target(name: String): File =
        File(systemDir, Bios.target(name) ?: throw IllegalArgumentException("BIOS desconhecida: $name"))

    /** Já existe algo lá, e não está vazio. */
    fun installed(name: String): Boolean = target(name).let { it.isFile && it.length() > 0 }

    /**
     * Baixa [bios] de [url], confere todos os bytes e instala.
     *
     * Nunca sobrescreve uma BIOS já presente no destino.
     */
    fun install(bios: CloudBios, url: URI, source: RangeSource): File {
        require(url.scheme == "https" && url.userInfo == null) { "Só HTTPS" }
        val destination = target(bios.name)
        if (installed(bios.name)) return destination
        destination.parentFile?.mkdirs()

        val part = File(destination.parentFile, "${destination.name}.part")
        var from = if (part.isFile) part.length() else 0L
        if (from > bios.size) { part.delete(); from = 0L }
        if (from < bios.size) {
            val (input, offset) = source.open(url, from)
            // O servidor diz de onde começou: se não for do zero, o que chega é continuação.
            var received = offset
            input.use { stream ->
                FileOutputStream(part, received > 0).use { out ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = stream.read(buffer)
                        if (read < 0) break
                        received += read
                        if (received > bios.size) {
                            throw IOException("Servidor enviou mais bytes que o manifesto")
                        }
                        out.write(buffer, 0, read)
                    }
                }
            }
        }
        if (part.length() != bios.size) {
            throw IOException("BIOS incompleta (${part.length()}${bios.size} bytes)")
        }
        val hash = part.inputStream().use { stream ->
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = stream.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
            digest.digest().joinToString("") { "".format(it.toInt() and 0xff) }
        }
        if (hash != bios.sha256) {
            part.delete()
            throw IntegrityException()
        }
        // Confirmado byte a byte: só aí o arquivo ganha o nome que o core espera.
        if (!part.renameTo(destination)) {
            throw IOException("Não foi possível instalar ${bios.name}")
        }
        return destination
    }
}
