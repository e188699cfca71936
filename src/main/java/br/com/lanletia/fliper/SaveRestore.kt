package br.com.lanletia.fliper

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Restaura o progresso a partir de tudo o que puder encontrar: a pasta
 * "importar-progresso" no armazenamento do app, a cópia mais recente no
 * armazenamento do app e a cópia mais recente no pendrive.
 *
 * Saves do aparelho mais novos ou diferentes ficam como estão.
 */
object SaveRestore {

    /** Pasta de importação na raiz do armazenamento do app. */
    const val IMPORT = "importar-progresso"

    private fun vault(c: Context) = File(c.filesDir, "saves")
    /**
     * Locale.US keeps the digits ASCII, and fixed-width stamps sort by name in time order.
     */
    fun stamp() = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())

    /**
     * Grava uma cópia de segurança com data e hora no armazenamento do app
     * e confere a cópia gravada.
     */
    fun exportToAppFolder(c: Context): String {
        // This is null when shared storage is unavailable, and error() then throws
        // IllegalStateException.
        val root = c.getExternalFilesDir(null)
            ?: error("Armazenamento do app indisponível")
        val storage = FileGameStorage(root)
        val result = SaveBackup(vault(c), storage).export(stamp())
        // Reads the written copy back, and a mismatch throws instead of returning a success line.
        if (!SaveBackup(vault(c), storage).verify(result.dir)) {
            error("A cópia não conferiu")
        }
        return "${result.files} arquivos (${StoragePolicy.format(result.bytes)}) " +
            "em ${File(root, result.dir).path}"
    }

    fun restore(c: Context, repo: LibraryRepository): String {
        val out = ArrayList<String>()

        // Sources run in order: the import folder, then the latest app copy, then the latest USB
        // copy. A vault file that is newer or different is kept, so an earlier source wins a
        // conflict.
        c.getExternalFilesDir(null)?.let { hd ->
            val hdStorage = FileGameStorage(hd)
            if (File(hd, IMPORT).isDirectory) {
                out.add("Pasta $IMPORT: " + restoreLine(
                    SaveBackup(vault(c), hdStorage).restore(hdStorage, IMPORT)))
            }
            val latest = SaveBackup(vault(c), hdStorage).latest()
            if (latest != null) {
                out.add("Cópia na pasta do app (${latest.substringAfterLast('/')}): " + restoreLine(
                    SaveBackup(vault(c), hdStorage).restore(hdStorage, latest)))
            }
        }

        // An unset or unreachable USB drive is skipped without adding a line.
        repo.usb()?.takeIf { it.reachable() }?.let { usb ->
            val latest = SaveBackup(vault(c), usb).latest()
            if (latest != null) {
                out.add("Pendrive (${latest.substringAfterLast('/')}): " + restoreLine(
                    SaveBackup(vault(c), usb).restore(usb, latest)))
            }
        }

        // Empty only when no source was found; a source that restored nothing still adds a line.
        if (out.isEmpty()) return "Nenhuma cópia encontrada.\n\n" +
            "Conecte o pendrive onde está a cópia de segurança (e autorize em " +
            "Opções → Escolher pendrive), ou copie o progresso pelo computador " +
            "(docs/ATUALIZACAO.md)."
        return out.joinToString("\n") + "\n\nNada do aparelho foi sobrescrito."
    }

    private fun restoreLine(r: SaveBackup.Restore) =
        "${r.copied} arquivos restaurados" +
            (if (r.same > 0) ", ${r.same} já estavam iguais" else "") +
            (if (r.keptLocal > 0) ", ${r.keptLocal} mantidos como estavam no aparelho " +
                "(mais novos ou diferentes)" else "") + "."
}
