/*
 * Keeps checksummed save snapshots on disk, with one folder per profile, game, core, version and
 * kind under the root. write builds a headed snapshot in a temporary file, syncs it, renames it
 * atomically to a sequence-numbered name, reads it back through read, and then prunes older valid
 * points. latest, points and keys scan files newest first and count only those that read accepts.
 * write, read and the scans are synchronized on the instance, so they don't interleave within one
 * vault.
 */
package br.com.lanletia.fliper

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import kotlin.text.Charsets

class SaveVault(
    private val root: File,
    private val keep: Int = 4
) {
    init {
        // keep counts valid snapshots kept after pruning, and a value below 4 makes the
        // constructor throw IllegalArgumentException.
        require(keep >= 4) { "Preservar último ponto e pelo menos três backups" }
    }

    /**
     * The same joined path is hashed into each header, so read rejects a snapshot that is copied
     * into another key's folder.
     */
    private fun identity(key: SaveKey) = listOf(key.profile, key.game, key.core, key.version, key.kind)
        .joinToString("/") { it.safeComponent() }

    private fun directory(key: SaveKey): File {
        // Any kind other than these two throws IllegalArgumentException.
        require(setOf("states", "battery").contains(key.kind))
        val output = File(root, identity(key))
        // The trailing separator stops a sibling such as "vault2" from passing the prefix test for
        // a root named "vault".
        val base = root.canonicalPath + File.separator
        // The resolved folder must stay inside the vault root
        require(output.canonicalPath.startsWith(base))
        return output
    }

    @Synchronized
    fun write(key: SaveKey, bytes: ByteArray): File {
        // An empty payload is rejected, and the upper bound is 16777216 bytes.
        require(bytes.size in 1..16 * 1024 * 1024)
        val destination = directory(key)
        check(destination.mkdirs() || destination.isDirectory)
        // Removes ".part" files left by interrupted writes before a new one is created.
        destination.listFiles { file -> file.isFile && file.name.startsWith("save-") && file.name.endsWith(".part") }
            ?.forEach { it.delete() }
        // The number comes from the highest numeric prefix, so a newest file starting
        // "00000000000000000007-" gives 8, and an empty folder gives 1.
        val next = candidates(destination).mapNotNull { it.name.substringBefore('-').toLongOrNull() }.maxOrNull()
            ?.plus(1) ?: 1
        check(next > 0)
        val temporary = File.createTempFile("save-", ".part", destination)
        // Zero-padding to 20 digits makes name order match numeric order, which candidates relies
        // on when it sorts descending.
        val output = File(
            destination,
            "${next.toString().padStart(20, '0')}-${UUID.randomUUID()}.snapshot"
        )
        try {
            // Layout: magic, identity hash, payload length, payload hash, payload
            FileOutputStream(temporary).use { stream ->
                DataOutputStream(stream).apply {
                    writeUTF("DECKSAVE1")
                    writeUTF(sha256(identity(key).toByteArray(Charsets.UTF_8)))
                    writeInt(bytes.size)
                    writeUTF(sha256(bytes))
                    write(bytes)
                    flush()
                }
                // Forces the bytes to disk before the rename, so a crash can't leave a renamed but
                // incomplete snapshot.
                stream.fd.sync()
            }
            Files.move(temporary.toPath(), output.toPath(), StandardCopyOption.ATOMIC_MOVE)
            // Reads back under the same key, and a mismatch throws IllegalStateException.
            val verified = read(output, key)
            check(verified?.contentEquals(bytes) == true) { "Verificação de save falhou" }
            // points is newest first, so drop(keep) deletes only the oldest valid snapshots, and
            // invalid files are neither counted nor deleted.
            points(key).drop(keep).forEach(File::delete)
        } catch (error: Throwable) {
            temporary.delete()
            throw error
        } finally {
            temporary.delete()
        }
        return output
    }

    @Synchronized
    fun latest(key: SaveKey): ByteArray? =
        candidates(directory(key)).firstNotNullOfOrNull { read(it, key) }

    @Synchronized
    fun points(key: SaveKey): List<File> =
        candidates(directory(key)).filter { read(it, key) != null }

    private fun subdirectories(directory: File): List<File> =
        (directory.listFiles().orEmpty())
            .filter { it.isDirectory && it.name.matches(Regex("[a-zA-Z0-9_-]{1,80}")) }
            .sortedBy { it.name }

    @Synchronized
    fun keys(): List<SaveKey> = subdirectories(root).flatMap { profile ->
        subdirectories(profile).flatMap { game ->
            subdirectories(game).flatMap { core ->
                subdirectories(core).flatMap { version ->
                    subdirectories(version).mapNotNull { kind ->
                        if (kind.name !in setOf("states", "battery")) return@mapNotNull null
                        SaveKey(
                            profile.name,
                            game.name,
                            core.name,
                            version.name,
                            kind.name
                        )
                    }
                }
            }
        }
    }.filter { latest(it) != null }

    fun folder(key: SaveKey): File = directory(key)

    private fun candidates(directory: File): List<File> =
        (directory.listFiles().orEmpty()).filter {
            // Comparing canonical parents excludes links that resolve outside this folder.
            it.isFile && it.name.endsWith(".snapshot") && it.canonicalFile.parentFile == directory.canonicalFile
        }
        .sortedByDescending { it.name }

    @Synchronized
    fun read(file: File, key: SaveKey): ByteArray? {
        if (file.canonicalFile.parentFile != directory(key).canonicalFile) return null
        // Largest payload plus room for the header
        if (file.length() > 16 * 1024 * 1024 + 1024) return null
        return try {
            DataInputStream(file.inputStream()).use { stream ->
                if (stream.readUTF() != "DECKSAVE1") return null
                if (stream.readUTF() != sha256(identity(key).toByteArray(Charsets.UTF_8))) {
                    return null
                }
                val length = stream.readInt()
                // This also rejects negative lengths and lengths larger than the file.
                if (length !in 1..16 * 1024 * 1024 || length > file.length()) return null
                val expected = stream.readUTF()
                val bytes = ByteArray(length)
                stream.readFully(bytes)
                // Trailing bytes after the payload, or a hash mismatch, invalidate the snapshot.
                if (stream.read() != -1 || sha256(bytes) != expected) return null
                bytes
            }
        } catch (_: IOException) {
            // Truncated or malformed files raise IOException subclasses and are treated as
            // invalid.
            null
        }
    }
}
