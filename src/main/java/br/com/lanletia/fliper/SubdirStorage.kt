/*
 * Wraps another GameStorage so every path is placed under a fixed prefix, rejecting empty or ".."
 * segments in both the prefix and each path. freeBytes passes straight through, since the
 * subfolder shares the base's space.
 */
package br.com.lanletia.fliper

internal class SubdirStorage(private val base: GameStorage, private val prefix: String) : GameStorage {
    init { require(prefix.isNotEmpty() && prefix.split('/').none { it == ".." || it.isEmpty() }) { "Subpasta inválida" } }

    // Rejects empty or ".." segments and places the path under the prefix.
    private fun resolve(path: String): String {
        require(path.isEmpty() || path.split('/').all { it != ".." && it.isNotEmpty() }) { "Caminho inválido" }
        // Example: with prefix "games", "" maps to "games" and "a/b" to "games/a/b".
        return if (path.isEmpty()) prefix else "$prefix/$path"
    }
    override fun size(path: String) = base.size(resolve(path))
    override fun list(dir: String) = base.list(resolve(dir))
    override fun mkdirs(dir: String) = base.mkdirs(resolve(dir))
    override fun openRead(path: String) = base.openRead(resolve(path))
    override fun openWrite(path: String, append: Boolean) = base.openWrite(resolve(path), append)
    /**
     * Only the path is prefixed; newName goes through unchanged.
     */
    override fun renameInPlace(path: String, newName: String) = base.renameInPlace(resolve(path), newName)
    override fun delete(path: String) = base.delete(resolve(path))
    override fun freeBytes() = base.freeBytes()
    fun full(path: String): String = resolve(path)
}
