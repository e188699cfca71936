/*
 * Walks a SAF document tree depth first and builds one library row per recognised game file.
 * Cached rows whose size and modification time are unchanged are reused; every other file is
 * hashed through RomHasher. The nearest ancestor folder that names a system is passed down the
 * recursion and combined with the file name by CoreRegistry.forFile. BIOS files go to the callback
 * instead of becoming rows. Cancellation is polled before every entry and aborts the whole scan
 * with an IOException.
 */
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

    fun scan(
        tree: Uri,
        cache: Map<String, LibraryDb.Row>,
        cancelled: () -> Boolean,
        onBios: (name: String, uri: Uri, size: Long) -> Unit,
    ): Result {
        val rows = mutableListOf<LibraryDb.Row>()
        var hashed = 0
        var reused = 0
        val storage = SafGameStorage(resolver, tree)
        /**
         * A local recursive function that shares rows and the counters. folder is the closest
         * ancestor whose name CoreRegistry maps to a system, else the inherited value: if "nes"
         * names a system, a file in nes/extra/ still gets "nes".
         */
        fun walk(docId: String, folder: String?) {
            for ((id, doc) in storage.children(docId)) {
                if (cancelled()) throw IOException("Leitura cancelada")
                if (UsbLayout.isIgnored(doc.name)) continue
                if (doc.isDir) {
                    walk(id, doc.name.takeIf { CoreRegistry.systemForFolder(it) != null } ?: folder)
                    continue
                }
                val uri = DocumentsContract.buildDocumentUriUsingTree(tree, id)
                // The BIOS check comes before system detection, so a file taken as BIOS never
                // becomes a row, even if a core accepts its extension.
                if (Bios.target(doc.name) != null) {
                    onBios(doc.name, uri, doc.size)
                    continue
                }
                val spec = CoreRegistry.forFile(doc.name, folder) ?: continue
                // Files over the core's limit are skipped silently, before any hashing.
                if (doc.size > spec.maxRomBytes) continue
                val ref = uri.toString()
                // The cache is keyed by the document URI string. A row is reused only when both
                // bytes and modified match exactly, and the copy is marked present.
                val cached = cache[ref]?.takeIf { it.bytes == doc.size && it.modified == doc.lastModified }
                rows += if (cached != null) {
                    reused++
                    cached.copy(file = cached.file.copy(present = true))
                } else {
                    // A null stream becomes FileNotFoundException, which ends the scan like any
                    // other failure.
                    val hashes = (resolver.openInputStream(uri) ?: throw FileNotFoundException(doc.name)).use {
                        RomHasher.hash(it, doc.name.substringAfterLast('.', ""), doc.size, spec.maxRomBytes, cancelled)
                    }
                    hashed++
                    LibraryDb.Row(LocalFile(ref, doc.name, Location.USB, hashes, spec.system, true), tree.toString(), doc.size, doc.lastModified)
                }
            }
        }
        walk(DocumentsContract.getTreeDocumentId(tree), null)
        /**
         * added counts the URIs not in the cache. hashed also counts cached files that changed,
         * and hashed plus reused always equals rows.size.
         */
        return Result(rows, rows.count { it.file.ref !in cache }, hashed, reused)
    }
}
