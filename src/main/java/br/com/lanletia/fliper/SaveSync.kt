/*
 * Compares the newest save of each vault key with a remote store, uploads changed saves and
 * restores chosen remote ones. A state file records, for this origin, the hash last sent or
 * restored under each save's label. pending() picks saves whose hash differs from that record, and
 * upload and restore update it per item through markSent. plan() sorts remote saves into absent,
 * identical and conflicting locally; the caller then passes chosen ones to restore(), or to
 * keepLocal() so the local copies upload again.
 */
package br.com.lanletia.fliper

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

class SaveSync(
    private val vault: SaveVault,
    private val stateFile: File,
    private val remote: SaveRemote,
    private val origin: String,
) {
    data class Local(val key: SaveKey, val game: String, val file: String, val bytes: ByteArray, val sha256: String)
    data class Conflict(val remote: RemoteSave, val localSha: String)
    data class Plan(val fresh: List<RemoteSave>, val same: List<RemoteSave>, val conflicts: List<Conflict>)
    data class UploadResult(val sent: Int, val pending: Int, val error: String?)
    data class RestoreResult(val restored: Int, val backupDir: File?)

    private val header = "fliper-save-sync-1"

    /**
     * Keys with no latest bytes are dropped, so only saves that currently hold data are listed.
     */
    fun local(): List<Local> = vault.keys().mapNotNull { key ->
        val bytes = vault.latest(key) ?: return@mapNotNull null
        val (game, file) = CloudSaveName.of(key)
        Local(key, game, file, bytes, sha256(bytes))
    }

    fun pending(): List<Local> {
        val state = readState()
        // A save is pending when its label has no entry or a different hash; an empty state, from
        // an unreadable file or another origin, makes every save pending.
        return local().filter { state[CloudSaveName.label(it.game, it.file)] != it.sha256 }
    }

    fun upload(): UploadResult {
        val items = pending()
        for ((index, item) in items.withIndex()) {
            try {
                remote.upload(item.game, item.file, item.bytes, item.sha256)
            } catch (ex: IOException) {
                // Stops at the first IOException: sent is the index reached and pending the rest,
                // so five items failing at index 2 give sent 2, pending 3; earlier items are
                // already marked, so a retry sends only the rest.
                return UploadResult(index, items.size - index, ex.message ?: "Falha no envio")
            }
            // Marked only after the remote call returns, one item at a time, so finished uploads
            // stay recorded if a later one fails.
            markSent(item.game, item.file, item.sha256)
        }
        return UploadResult(items.size, 0, null)
    }

    fun plan(remoteSaves: List<RemoteSave> = remote.list()): Plan {
        val localByLabel = local().associateBy { CloudSaveName.label(it.game, it.file) }
        val fresh = mutableListOf<RemoteSave>()
        val same = mutableListOf<RemoteSave>()
        val conflicts = mutableListOf<Conflict>()
        for (item in remoteSaves) {
            // Entries without a key are skipped here; restore rejects them.
            if (item.key == null) continue
            val currentLocal = localByLabel[CloudSaveName.label(item.game, item.file)]
            when {
                currentLocal == null -> fresh += item
                // Matching hashes need no action, while differing ones are returned for the caller
                // to decide.
                currentLocal.sha256 == item.sha256 -> same += item
                else -> conflicts += Conflict(item, currentLocal.sha256)
            }
        }
        return Plan(fresh, same, conflicts)
    }

    fun restore(items: List<RemoteSave>, backupRoot: File, stamp: String): RestoreResult {
        // The stamp becomes part of the backup folder name, so it must be eight digits, a dash and
        // six digits.
        require(Regex("[0-9]{8}-[0-9]{6}").matches(stamp)) { "Carimbo de data inválido" }
        // Download and verify everything before touching the device
        val verified = items.map { item ->
            val key = item.key ?: throw CloudException("Nome inválido no servidor.")
            val bytes = remote.download(item.game, item.file)
            if (sha256(bytes) != item.sha256) {
                throw CloudException("O progresso chegou diferente do esperado. Nada foi alterado no aparelho.")
            }
            Triple(item, key, bytes)
        }
        // Stays null when no restored key had local data, telling the caller no backup was made.
        var backup: File? = null
        for ((_, key, _) in verified) {
            if (vault.latest(key) == null) continue
            backup = File(backupRoot, "antes-de-restaurar-" + stamp)
            // Each key's folder is mirrored under the backup by profile, game, core, version and
            // kind.
            val dst = File(backup, listOf(key.profile, key.game, key.core, key.version, key.kind).joinToString(File.separator))
            copyFolder(vault.folder(key), dst)
        }
        for ((item, key, bytes) in verified) {
            val current = vault.latest(key)
            // Writes only when the bytes differ but marks sent either way, so the restored save is
            // not seen as pending and uploaded back.
            if (current == null || !current.contentEquals(bytes)) vault.write(key, bytes)
            markSent(item.game, item.file, item.sha256)
        }
        return RestoreResult(verified.size, backup)
    }

    fun keepLocal(items: List<RemoteSave>) {
        val state = readState()
        val labels = items.map { CloudSaveName.label(it.game, it.file) }.toSet()
        // Dropping these labels makes the local saves pending, so the next upload sends them over
        // the remote ones.
        writeState(state - labels)
    }

    private fun copyFolder(src: File, dst: File) {
        if (!dst.mkdirs() && !dst.isDirectory) throw IllegalStateException("Não foi possível criar a cópia de segurança")
        // Only files ending in .snapshot are copied; a missing folder yields an empty list.
        val files = src.listFiles { file -> file.isFile && file.name.endsWith(".snapshot") }.orEmpty()
        for (file in files) {
            val out = File(dst, file.name)
            Files.copy(file.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING)
            // Each copy is checked by length and hash; a mismatch throws before any vault write
            // happens.
            if (out.length() != file.length() || sha256(out) != sha256(file)) {
                throw IllegalStateException("Cópia de segurança não conferiu; nada foi restaurado")
            }
        }
    }

    // State file: header line, origin line, then "label sha" pairs; any mismatch means no state
    @Synchronized
    private fun readState(): Map<String, String> = try {
        val lines = stateFile.readLines()
        // A file written for another origin is ignored whole; lines that do not split into exactly
        // two words are skipped.
        if (lines.getOrNull(0) != header || lines.getOrNull(1) != origin) emptyMap()
        else lines.drop(2).mapNotNull { line -> line.split(' ').takeIf { it.size == 2 }?.let { it[0] to it[1] } }.toMap()
    } catch (e: IOException) {
        emptyMap()
    }

    @Synchronized
    private fun markSent(game: String, file: String, sha: String) {
        val state = readState().toMutableMap()
        state[CloudSaveName.label(game, file)] = sha
        writeState(state)
    }

    @Synchronized
    private fun writeState(m: Map<String, String>) {
        stateFile.parentFile?.mkdirs()
        // Writing a .part file and then moving it atomically leaves the previous state intact if
        // the write fails.
        val tmp = File(stateFile.parentFile, stateFile.name + ".part")
        tmp.writeText(buildString {
            append(header).append('\n').append(origin).append('\n')
            m.toSortedMap().forEach { (k, v) -> append(k).append(' ').append(v).append('\n') }
        })
        Files.move(tmp.toPath(), stateFile.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    }
}
