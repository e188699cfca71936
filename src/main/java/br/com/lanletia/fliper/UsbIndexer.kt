package br.com.lanletia.fliper

import android.content.ContentResolver
import android.net.Uri
import android.provider.DocumentsContract
import java.io.FileNotFoundException
import java.io.IOException

/**
 * Varre uma árvore SAF (pendrive) atrás de jogos. O sistema de cada arquivo vem do CoreRegistry,
 * pela extensão e pela pasta de sistema mais próxima; BIOS vão para `onBios`; uma linha do cache com
 * o mesmo tamanho e a mesma data é reaproveitada sem reler o arquivo.
 */
class UsbIndexer(private val resolver: ContentResolver) {

    /** [added] conta as linhas que não estavam no cache; [hashed] as lidas agora; [reused] as reaproveitadas. */
    data class Result(val rows: List<LibraryDb.Row>, val added: Int, val hashed: Int, val reused: Int)

    private class Doc(val id: String, val name: String, val size: Long, val modified: Long, val isDir: Boolean)

    fun scan(
        tree: Uri,
        cache: Map<String, LibraryDb.Row>,
        cancelled: () -> Boolean,
        onBios: (name: String, uri: Uri, size: Long) -> Unit,
    ): Result {
        val rows = mutableListOf<LibraryDb.Row>()
        var hashed = 0
        var reused = 0
        fun walk(docId: String, folder: String?) {
            for (doc in children(tree, docId)) {
                if (cancelled()) throw IOException("Leitura cancelada")
                if (UsbLayout.isIgnored(doc.name)) continue
                if (doc.isDir) {
                    walk(doc.id, doc.name.takeIf { CoreRegistry.systemForFolder(it) != null } ?: folder)
                    continue
                }
                val uri = DocumentsContract.buildDocumentUriUsingTree(tree, doc.id)
                if (Bios.target(doc.name) != null) {
                    onBios(doc.name, uri, doc.size)
                    continue
                }
                val spec = CoreRegistry.forFile(doc.name, folder) ?: continue
                if (doc.size > spec.maxRomBytes) continue
                val ref = uri.toString()
                val cached = cache[ref]?.takeIf { it.bytes == doc.size && it.modified == doc.modified }
                rows += if (cached != null) {
                    reused++
                    cached.copy(file = cached.file.copy(present = true))
                } else {
                    val hashes = (resolver.openInputStream(uri) ?: throw FileNotFoundException(doc.name)).use {
                        RomHasher.hash(it, doc.name.substringAfterLast('.', ""), doc.size, spec.maxRomBytes, cancelled)
                    }
                    hashed++
                    LibraryDb.Row(LocalFile(ref, doc.name, Location.USB, hashes, spec.system, true), tree.toString(), doc.size, doc.modified)
                }
            }
        }
        walk(DocumentsContract.getTreeDocumentId(tree), null)
        return Result(rows, rows.count { it.file.ref !in cache }, hashed, reused)
    }

    private fun children(tree: Uri, docId: String): List<Doc> {
        val projection = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_SIZE,
            DocumentsContract.Document.COLUMN_LAST_MODIFIED,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
        )
        val cursor = resolver.query(DocumentsContract.buildChildDocumentsUriUsingTree(tree, docId), projection, null, null, null)
            ?: throw FileNotFoundException("Pendrive indisponível")
        return cursor.use { c ->
            generateSequence { if (c.moveToNext()) c else null }.map { r ->
                Doc(
                    r.getString(0), r.getString(1) ?: "",
                    if (r.isNull(2)) 0L else r.getLong(2),
                    if (r.isNull(3)) 0L else r.getLong(3),
                    r.getString(4) == DocumentsContract.Document.MIME_TYPE_DIR,
                )
            }.toList()
        }
    }
}
