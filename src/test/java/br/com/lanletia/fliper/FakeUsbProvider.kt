package br.com.lanletia.fliper

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import org.robolectric.Robolectric
import java.io.File

/**
 * Test-side stand-in for the system's storage provider: serves a folder on disk as a SAF document
 * tree, answering the queries, file opens and calls that DocumentsContract makes. Document ids are
 * "usb:" plus the path under [root].
 */
class FakeUsbProvider : ContentProvider() {
    companion object {
        const val AUTHORITY = "br.com.lanletia.fliper.teste.usb"
        lateinit var root: File

        /** Registers the provider for [folder] and returns the tree URI a picker would hand back. */
        fun install(folder: File): Uri {
            root = folder.apply { mkdirs() }
            Robolectric.setupContentProvider(FakeUsbProvider::class.java, AUTHORITY)
            return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "usb:")
        }
    }

    private fun file(uri: Uri) = File(root, DocumentsContract.getDocumentId(uri).removePrefix("usb:"))
    private fun id(file: File) = "usb:" + file.relativeTo(root).invariantSeparatorsPath

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor {
        val columns = projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME)
        val files = if (uri.lastPathSegment == "children") file(uri).listFiles().orEmpty().sortedBy { it.name }
            else listOf(file(uri))
        return MatrixCursor(columns).apply {
            for (f in files) addRow(columns.map { column ->
                when (column) {
                    Document.COLUMN_DOCUMENT_ID -> id(f)
                    Document.COLUMN_DISPLAY_NAME -> f.name
                    Document.COLUMN_SIZE -> f.length()
                    Document.COLUMN_LAST_MODIFIED -> f.lastModified()
                    Document.COLUMN_MIME_TYPE -> if (f.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream"
                    else -> null
                }
            })
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        @Suppress("DEPRECATION") val uri = extras?.getParcelable<Uri>("uri") ?: return null
        val target = file(uri)
        val name = extras.getString(Document.COLUMN_DISPLAY_NAME)
        val result = when (method) {
            "android:createDocument" -> File(target, name!!).also {
                check(if (extras.getString(Document.COLUMN_MIME_TYPE) == Document.MIME_TYPE_DIR) it.mkdir() else it.createNewFile())
            }
            "android:renameDocument" -> File(target.parentFile, name!!).also { check(target.renameTo(it)) }
            "android:deleteDocument" -> target.also { check(it.deleteRecursively()) }
            else -> return null
        }
        return Bundle().apply { putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, id(result))) }
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
