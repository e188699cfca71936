/*
 * Maps relative slash-separated paths onto files under one root folder for reading, writing,
 * listing, renaming and deleting. Every operation first passes its path through resolve, which
 * rejects empty or ".." segments and any file whose canonical path leaves the root.
 */
package br.com.lanletia.fliper

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

/** Implementação padrão, restrita a uma pasta raiz. */
class FileGameStorage(private val root: File, private val free: () -> Long? = { root.usableSpace }) : GameStorage {
    private fun resolve(path: String): File {
        // Splitting "a//b" or "/a" yields an empty segment, so leading, trailing or doubled
        // slashes fail here.
        require(path.split('/').none { it == ".." || it.isEmpty() }) { "Caminho inválido" }
        val file = File(root, path)
        // Canonicalization resolves symbolic links, so a link pointing outside the root fails even
        // with clean segments.
        require(file.canonicalPath.startsWith(root.canonicalPath)) { "Fora da pasta autorizada" }
        return file
    }
    // Null when the path is missing or is a directory.
    override fun size(path: String) = resolve(path).takeIf { it.isFile }?.length()
    // A missing or non-directory path makes listFiles return null, which becomes an empty list.
    override fun list(dir: String) = (resolve(dir).listFiles().orEmpty()).map {
        GameStorage.Entry(it.name, it.length(), it.lastModified(), it.isDirectory)
    }
    override fun mkdirs(dir: String) { resolve(dir).mkdirs() }
    override fun openRead(path: String): InputStream = resolve(path).inputStream()
    override fun openWrite(path: String, append: Boolean): OutputStream = FileOutputStream(resolve(path), append)
    override fun renameInPlace(path: String, newName: String) {
        require(!newName.contains('/'))
        val file = resolve(path)
        // The renamed file stays in the same parent; a false result from renameTo becomes
        // IllegalStateException.
        check(file.renameTo(File(file.parentFile, newName))) { "Não foi possível renomear" }
    }
    override fun delete(path: String) = resolve(path).delete()
    override fun freeBytes() = free()
}
