package br.com.lanletia.fliper

import java.io.File
import java.io.IOException
import java.security.MessageDigest

/**
 * Backup dos saves do cofre.
 *
 * Copia a árvore de [vaultRoot] para `Fliper/Saves/backup-<carimbo>` em
 * [storage], com um índice (`INDICE.txt`) que traz checksum SHA-256, tamanho
 * e caminho relativo de cada arquivo. O índice permite conferir o backup e
 * restaurá-lo ao cofre sem sobrescrever saves locais divergentes.
 */
class SaveBackup(
    private val vaultRoot: File,
    private val storage: GameStorage,
) {

    data class Result(val dir: String, val files: Int, val bytes: Long)

    /**
     * Copia o cofre inteiro para `Fliper/Saves/backup-<carimbo>` e grava o
     * índice. Arquivos `.part` não são copiados. Falha se o tamanho gravado de
     * algum arquivo divergir do original.
     *
     * @param stamp carimbo de data já formatado.
     */
    fun export(stamp: String): Result {
        require(Regex("").matches(stamp)) { "Carimbo de data inválido" }
        val dest = "Fliper/Saves/backup-$stamp"
        val files = vaultRoot.walkTopDown()
            .filter { it.isFile && !it.name.endsWith(".part") }
            .sortedBy { it.path }
            .toList()
        val index = StringBuilder("fliper-save-backup-1\n")
        var total = 0L
        for (file in files) {
            val rel = file.relativeTo(vaultRoot).invariantSeparatorsPath
            storage.mkdirs("$dest/${rel.substringBeforeLast('/', "")}".trimEnd('/'))
            val data = file.readBytes()
            (storage.openWrite("$dest/$rel", false) ?: error("")).use { it.write(data) }
            // Confere o tamanho gravado antes de registrar o arquivo no índice.
            if (storage.size("$dest/$rel") != data.size.toLong()) {
                error("Cópia incompleta de $rel")
            }
            index.append(sha256Of(data)).append(' ').append(data.size).append(' ').append(rel).append('\n')
            total += data.size
        }
        (storage.openWrite("$dest/INDICE.txt", false) ?: error(""))
            .use { it.write(index.toString().toByteArray()) }
        return Result(dest, files.size, total)
    }

    /**
     * Confere um backup já gravado: o índice existe, tem o cabeçalho esperado
     * e cada arquivo listado bate em tamanho e checksum. Qualquer falha = falso.
     * Lê todos os arquivos de volta, então é uma operação cara.
     */
    fun verify(dir: String): Boolean = runCatching {
        val index = storage.openRead("$dir/INDICE.txt").use { it.readBytes().toString(Charsets.UTF_8) }
        val lines = index.lines().filter { it.isNotBlank() }
        if (lines.first() != "fliper-save-backup-1") return@runCatching false
        lines.drop(1).all { line ->
            val (hash, size, rel) = line.split(' ', limit = 3)
            storage.size("$dir/$rel") == size.toLong() &&
                sha256Of(storage.openRead("$dir/$rel").use { it.readBytes() }) == hash
        }
    }.getOrDefault(false)

    /**
     * Caminho do backup mais recente em `Fliper/Saves/` que passa em [verify],
     * ou `null`. O nome traz o carimbo, então a ordem lexicográfica decrescente
     * é a cronológica; os backups são conferidos do mais novo para o mais velho.
     */
    fun latest(storage: GameStorage = this.storage): String? {
        val carimbos = Regex("backup-[0-9]{8}-[0-9]{6}")
        return runCatching { storage.list("Fliper/Saves") }.getOrElse { emptyList() }
            .filter { it.isDir && carimbos.matches(it.name) }
            .sortedByDescending { it.name }
            .firstNotNullOfOrNull { entry ->
                val dir = "Fliper/Saves/${entry.name}"
                dir.takeIf { SaveBackup(vaultRoot, storage).verify(it) }
            }
    }

    // ── restore do backup gravado ao cofre ───────────────────────────────────

    /** Resultado da restauração ao cofre. */
    data class Restore(val dir: String, val copied: Int, val same: Int, val keptLocal: Int)

    /**
     * Restaura [dir] de [source] para [vaultRoot]. Com índice, o backup é
     * conferido antes e a lista de arquivos e checksums vem dele; sem índice,
     * copia todos os arquivos não ocultos da árvore, sem checksum.
     *
     * Cada arquivo novo é gravado num temporário vizinho, conferido no tamanho
     * e só então renomeado para o destino. Um arquivo que já existe no cofre
     * com conteúdo diferente não é sobrescrito; é contado em `keptLocal`.
     *
     * Nunca grava fora de [vaultRoot]: caminho com `..`, vazio ou que escape
     * pela resolução canônica é recusado.
     */
    fun restore(source: GameStorage, dir: String): Restore {
        val haveIndex = source.size("$dir/INDICE.txt") != null
        if (haveIndex && !SaveBackup(vaultRoot, source).verify(dir)) {
            throw IOException("O backup não confere com o próprio índice; nada foi copiado")
        }
        val entries: List<Pair<String, String?>> = if (haveIndex) {
            val index = source.openRead("$dir/INDICE.txt").use { it.readBytes().toString(Charsets.UTF_8) }
            val lines = index.lines().filter { it.isNotBlank() }
            require(lines.firstOrNull() == "fliper-save-backup-1") { "Índice do backup em formato desconhecido" }
            lines.drop(1).map { line ->
                val (hash, _, rel) = line.split(' ', limit = 3)
                rel to hash
            }
        } else {
            walk(source, dir, "").map { it to null }
        }

        var copied = 0; var same = 0; var keptLocal = 0
        for ((rel, hash) in entries) {
            require(rel.split('/').none { it == ".." || it.isEmpty() }) { "Caminho inválido no backup" }
            val data = source.openRead("$dir/$rel").use { it.readBytes() }
            if (hash != null && sha256Of(data) != hash) {
                throw IOException("Backup corrompido em $rel; nada mais foi copiado")
            }
            val target = File(vaultRoot, rel)
            require(target.canonicalPath.startsWith(vaultRoot.canonicalPath + File.separator)) {
                "Caminho inválido no backup"
            }
            if (!target.exists()) {
                target.parentFile?.mkdirs()
                // O temporário começa com ponto: o [walk] ignora nomes ocultos.
                val part = File(target.parentFile, ".${target.name}.restaurando")
                part.writeBytes(data)
                check(part.length() == data.size.toLong() && part.renameTo(target)) { "Não foi possível gravar $rel" }
                copied++
            } else if (target.isFile && target.readBytes().contentEquals(data)) {
                same++
            } else {
                keptLocal++ // divergente: o arquivo local fica intocado
            }
        }
        return Restore(dir, copied, same, keptLocal)
    }

    /** Lista recursivamente os arquivos sob [root], ignorando nomes ocultos. */
    private fun walk(source: GameStorage, root: String, rel: String): List<String> =
        source.list(if (rel.isEmpty()) root else "$root/$rel").flatMap { e ->
            val child = if (rel.isEmpty()) e.name else "$rel/${e.name}"
            when {
                e.name.startsWith('.') -> emptyList()
                e.isDir -> walk(source, root, child)
                else -> listOf(child)
            }
        }

    private fun sha256Of(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        return digest.joinToString("") { "".format(it.toInt() and 0xff) }
    }
}
