/*
 * Implements GameStorage on top of a Storage Access Framework document tree by turning
 * slash-separated relative paths into document ids. find walks a path from the tree root, listing
 * each uncached level through children and caching what it resolves in ids. mkdirs, openWrite and
 * renameInPlace add the ids of documents they create or rename to that cache, and delete drops the
 * entry of a removed path. Metadata is read fresh from the provider on each call, and only
 * path-to-id lookups are cached.
 */
package br.com.lanletia.fliper

import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.os.StatFs
import android.provider.DocumentsContract
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.io.OutputStream

/**
 * GameStorage sobre uma árvore do Storage Access Framework (SAF).
 * Caminhos relativos são resolvidos em document ids, com cache.
 */
class SafGameStorage(private val resolver: ContentResolver, val tree: Uri) : GameStorage {

    private val rootId: String = DocumentsContract.getTreeDocumentId(tree)

    /** caminho relativo -> documentId resolvido. */
    private val ids = HashMap<String, String>()

    /**
     * Document URIs are built under the tree URI, so every access goes through the permission
     * granted for that tree.
     */
    private fun uri(id: String): Uri = DocumentsContract.buildDocumentUriUsingTree(tree, id)

    /** Filhos de `docId`, lidos do provedor. */
    internal fun children(docId: String): List<Pair<String, GameStorage.Entry>> {
        // The order of these columns matters, because the cursor below reads them by index from 0
        // to 4.
        val projection = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_SIZE,
            DocumentsContract.Document.COLUMN_LAST_MODIFIED,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
        )
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(tree, docId)
        // A null cursor means the provider could not answer, and it is reported as a missing file.
        val cursor = resolver.query(childrenUri, projection, null, null, null)
            ?: throw FileNotFoundException("Pendrive indisponível")
        // The sequence yields the same cursor for each row, so map must read the row before the
        // next move. toList consumes every row before use closes the cursor. A null name becomes
        // an empty string, and a null size or date becomes 0.
        return cursor.use { c ->
            generateSequence { if (c.moveToNext()) c else null }.map { r ->
                r.getString(0) to GameStorage.Entry(
                    name = r.getString(1) ?: "",
                    size = if (r.isNull(2)) 0L else r.getLong(2),
                    lastModified = if (r.isNull(3)) 0L else r.getLong(3),
                    isDir = r.getString(4) == DocumentsContract.Document.MIME_TYPE_DIR,
                )
            }.toList()
        }
    }

    /** Resolve caminho -> document id; usa o cache e lista só o necessário. */
    private fun find(path: String): String? {
        // The empty path is the tree root, which ends the recursion.
        if (path.isEmpty()) return rootId
        ids[path]?.let { return it }
        // For "a/b/c" this resolves "a/b", then "a", then the root. Each level that is not cached
        // costs one query. Only successful lookups are cached, so a missing path is listed again
        // on every call.
        val parentId = find(path.substringBeforeLast('/', "")) ?: return null
        val name = path.substringAfterLast('/')
        // If several children share a display name, the first one the provider returns wins.
        val id = children(parentId).firstOrNull { it.second.name == name }?.first ?: return null
        ids[path] = id
        return id
    }

    /**
     * The parent is listed again on every call, so size and dates come from the provider rather
     * than the cache.
     */
    private fun entry(path: String): GameStorage.Entry? {
        val parentId = find(path.substringBeforeLast('/', "")) ?: return null
        val name = path.substringAfterLast('/')
        return children(parentId).firstOrNull { it.second.name == name }?.second
    }

    /**
     * A directory gives null, the same as a missing path.
     */
    override fun size(path: String): Long? = entry(path)?.takeIf { !it.isDir }?.size

    override fun list(dir: String): List<GameStorage.Entry> {
        val id = find(dir) ?: return emptyList()
        return children(id).map { it.second }
    }

    /**
     * For "a/b" the candidates are "a" and then "a/b". The find(acc)!! call is safe because the
     * previous step found or created acc, and at the start acc is the root.
     */
    override fun mkdirs(dir: String) {
        var acc = ""
        for (part in dir.split('/')) {
            val candidate = if (acc.isEmpty()) part else "$acc/$part"
            if (find(candidate) == null) {
                val parentId = find(acc)!!
                val created = DocumentsContract.createDocument(
                    resolver, uri(parentId), DocumentsContract.Document.MIME_TYPE_DIR, part
                ) ?: throw IllegalStateException("Não foi possível criar a pasta $part")
                ids[candidate] = DocumentsContract.getDocumentId(created)
            }
            acc = candidate
        }
    }

    override fun openRead(path: String): InputStream {
        val id = find(path) ?: throw FileNotFoundException(path)
        return resolver.openInputStream(uri(id)) ?: throw FileNotFoundException(path)
    }

    /**
     * A missing file is created in its parent, which must already exist. mkdirs does not run here.
     */
    override fun openWrite(path: String, append: Boolean): OutputStream? {
        var id = find(path)
        if (id == null) {
            val parentId = find(path.substringBeforeLast('/', ""))
                ?: throw FileNotFoundException("Pasta ausente")
            val created = DocumentsContract.createDocument(
                resolver, uri(parentId), "application/octet-stream",
                path.substringAfterLast('/')
            ) ?: throw IllegalStateException("Não foi possível criar o arquivo")
            id = DocumentsContract.getDocumentId(created)
            ids[path] = id
        }
        // Se o provedor não aceitar append, devolve null em vez de lançar.
        return try {
            // Mode "wa" appends and "w" writes.
            resolver.openOutputStream(uri(id), if (append) "wa" else "w")
        } catch (e: Exception) {
            if (!append) throw e
            null
        }
    }

    override fun renameInPlace(path: String, newName: String) {
        val id = find(path) ?: throw FileNotFoundException(path)
        val renamed = DocumentsContract.renameDocument(resolver, uri(id), newName)
            ?: throw IllegalStateException("Não foi possível renomear")
        ids.remove(path)
        // "x/old" renamed to "new" becomes "x/new". At the top level, "/new" is trimmed to "new".
        val newPath = (path.substringBeforeLast('/', "") + "/" + newName).trimStart('/')
        ids[newPath] = DocumentsContract.getDocumentId(renamed)
    }

    override fun delete(path: String): Boolean {
        // A path that cannot be resolved returns false without calling the provider.
        val id = find(path) ?: return false
        val ok = DocumentsContract.deleteDocument(resolver, uri(id))
        if (ok) ids.remove(path)
        return ok
    }

    override fun freeBytes(): Long? = try {
        // Free space is only computed for the external storage provider. Any other provider, and
        // any failure, gives null.
        if (tree.authority != "com.android.externalstorage.documents") null
        else {
            // The volume is the part of the root id before the colon. "primary" maps to the main
            // external storage directory, and any other volume maps to /storage/<volume>.
            val volumeId = rootId.substringBefore(':')
            val root = if (volumeId == "primary") Environment.getExternalStorageDirectory()
            else File("/storage/$volumeId")
            StatFs(root.path).availableBytes
        }
    } catch (_: Throwable) { null }

    /** Indica se a árvore ainda responde (falha, por exemplo, com o pendrive desconectado). */
    fun reachable(): Boolean =
        try { children(rootId); true } catch (_: Throwable) { false }

    /** Uri do documento no caminho dado, ou null se não existir. */
    fun documentUri(path: String): Uri? = find(path)?.let { uri(it) }
}
