/*
 * Keeps imported ROMs in one directory, named by content hash and extension, so importing the same
 * bytes again reuses one file. importRom checks the extension and size against a core spec before
 * writing, and list and remove only see names CoreRegistry.forFile accepts.
 */
package br.com.lanletia.fliper

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Armazenamento de ROMs em [root], com nomes [sha256].[ext].
 */
class RomStore(private val root: File) {

    /** Salva os bytes da ROM como [sha256].[ext] e devolve o arquivo. */
    fun importRom(bytes: ByteArray, extension: String): File {
        val ext = extension.lowercase()
        // The extension is lowercased first, so both the lookup and the stored name use lower
        // case; the first spec listing it wins.
        val spec = CoreRegistry.ALL.firstOrNull { ext in it.extensions }
            ?: throw IllegalArgumentException("Nenhum núcleo abre .$ext")
        require(bytes.size.toLong() in 16L..spec.maxRomBytes) {
            "Tamanho fora do esperado para ${spec.system}"
        }
        val sha = sha256(bytes)
        check(root.mkdirs() || root.isDirectory)
        val dest = File(root, "$sha.$ext")
        // Writes only when the file is absent or no longer hashes to sha. Writing a .part file and
        // then moving it atomically keeps a partial ROM from appearing under the final name.
        if (!dest.isFile || sha256(dest.readBytes()) != sha) {
            val tmp = File(root, "$sha.part")
            tmp.writeBytes(bytes)
            Files.move(
                tmp.toPath(),
                dest.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        }
        return dest
    }

    fun list(): List<File> {
        return root.listFiles()
            ?.filter { candidate -> candidate.isFile && CoreRegistry.forFile(candidate.name) != null }
            ?.sortedBy { file -> file.name }
            ?: emptyList()
    }

    fun remove(gameSha256: String): Boolean {
        // Lowercase hex only, matching the names importRom writes.
        require(gameSha256.matches(Regex("[a-f0-9]{64}"))) {
            "Jogo deve ser identificado pelo SHA-256"
        }
        // map is eager, so every matching file is deleted before any runs; the result is true if
        // at least one deletion succeeded.
        return list()
            .filter { rom -> rom.name.substringBefore('.') == gameSha256 }
            .map(File::delete)
            .any { deleted -> deleted }
    }
}
