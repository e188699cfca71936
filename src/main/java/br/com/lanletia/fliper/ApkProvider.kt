package br.com.lanletia.fliper

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException

/** Entrega ao instalador de pacotes o APK baixado por URI `content://`; só serve `fliper-N.apk` do diretório de atualizações, somente leitura. */
class ApkProvider : ContentProvider() {

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val ctx = context ?: throw FileNotFoundException()
        val name = uri.lastPathSegment ?: throw FileNotFoundException()
        // The exact pattern allows no path separators or "..", so the lookup stays inside the
        // update directory.
        if (!name.matches(Regex("fliper-\\d+\\.apk"))) throw FileNotFoundException() // só APKs baixados, nunca outro arquivo do diretório
        val f = File(AppUpdater.dir(ctx), name).takeIf { it.isFile } ?: throw FileNotFoundException()
        // The file is always opened read-only, whatever mode the caller asked for.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri) = "application/vnd.android.package-archive"
    override fun onCreate() = true
    /**
     * Queries and writes are not supported. They return null or 0.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    /**
     * The authority is the package name plus ".atualizacao" and must match the authority this
     * provider is registered under.
     */
    companion object {
        /** URI `content://` deste provider para o APK [f]. */
        fun uriFor(c: Context, f: File): Uri = Uri.parse("content://${c.packageName}.atualizacao/${f.name}")
    }
}
