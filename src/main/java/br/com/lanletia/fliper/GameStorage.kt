package br.com.lanletia.fliper

import java.io.FileNotFoundException
import java.io.InputStream
import java.io.OutputStream

/**
 * Armazenamento de arquivos da biblioteca.
 */
interface GameStorage {

    /**
     * One row of a list result; isDir tells folders from files.
     */
    data class Entry(
        val name: String,
        val size: Long,
        val lastModified: Long,
        val isDir: Boolean
    )

    /** Bytes livres no volume, ou nulo quando não dá para saber. */
    fun freeBytes(): Long?

    fun size(path: String): Long?
    fun list(dir: String): List<Entry>
    fun delete(path: String): Boolean
    @Throws(FileNotFoundException::class)
    fun mkdirs(dir: String)
    @Throws(FileNotFoundException::class)
    fun openRead(path: String): InputStream
    @Throws(FileNotFoundException::class)
    fun openWrite(path: String, append: Boolean): OutputStream?
    /** Renomeia o arquivo sem mudá-lo de pasta. */
    @Throws(FileNotFoundException::class)
    fun renameInPlace(path: String, newName: String)
}
