package br.com.lanletia.fliper

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Persistência dos perfis: id TAB nome TAB cor, uma linha por perfil,
 * escrita por um `.part` movido atomicamente sobre o destino. `jogador1`
 * existe sempre e não pode ser removido.
 */
class ProfileStore(
    private val file: File,
    private val mainName: String = "Jogador 1",
) {
    @Synchronized
    fun all(): List<Profile> {
        // A missing or unreadable file counts as empty, giving just the main profile.
        val parsed = runCatching { file.readLines() }.getOrDefault(emptyList())
            .mapNotNull { line ->
                val f = line.split('\t')
                // Short lines or invalid ids are dropped; fields past the third are ignored.
                if (f.size < 3 || !Profile.validId(f[0])) return@mapNotNull null
                val name = Profile.cleanName(f[1])
                if (name.isEmpty()) return@mapNotNull null
                // mod keeps negatives in range, so -1 becomes 5; a non-numeric color becomes 0.
                Profile(f[0], name, f[2].toIntOrNull()?.mod(Profile.COLORS) ?: 0)
            }
            .distinctBy { it.id }
        // The main profile is prepended only when absent, so the list is never empty.
        return if (parsed.any { it.id == Profile.MAIN })
            parsed
        else listOf(Profile(Profile.MAIN, mainName, 0)) + parsed
    }

    fun get(id: String) = all().firstOrNull { it.id == id }

    /** Cria um perfil novo com a cor no ciclo; devolve-o (o id segue jogadorN livre). */
    @Synchronized
    fun add(name: String): Profile {
        val n = Profile.cleanName(name)
        require(n.isNotEmpty()) { "Nome vazio" }
        val all = all()
        // The main profile counts even when implied, so seven more at most.
        require(all.size < 8) { "Máximo de 8 perfis" }
        require(all.none { it.name.equals(n, true) }) { "Já existe um perfil com esse nome" }
        // Ids freed by remove are reused, lowest first.
        val id = (2..99).first { "jogador$it" !in all.map(Profile::id) }.let { "jogador$it" }
        // Color follows the current count: with three profiles, the new one gets 3.
        val profile = Profile(id, n, all.size % Profile.COLORS)
        write(all + profile)
        return profile
    }

    @Synchronized
    fun rename(id: String, name: String) {
        val n = Profile.cleanName(name)
        require(n.isNotEmpty()) { "Nome vazio" }
        val all = all()
        require(all.none { it.id != id && it.name.equals(n, true) }) {
            "Já existe um perfil com esse nome"
        }
        write(all.map { if (it.id == id) it.copy(name = n) else it })
    }

    @Synchronized
    fun remove(id: String) {
        require(id != Profile.MAIN) { "O perfil principal não sai" }
        write(all().filterNot { it.id == id })
    }

    private fun write(profiles: List<Profile>) {
        file.parentFile?.mkdirs()
        // The temp file sits beside the target so ATOMIC_MOVE stays on one filesystem.
        val part = File(file.parentFile, file.name + ".part")
        part.writeText(profiles.joinToString("") { "${it.id}\t${it.name}\t${it.color}\n" })
        Files.move(part.toPath(), file.toPath(),
            StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    }

    companion object {
        /**
         * Caminho das estatísticas de um perfil. O principal usa o arquivo base
         * (`estatisticas.tsv` por padrão); os demais ganham `<base>-<id>.tsv`.
         * Id inválido cai no arquivo base.
         */
        fun statsFile(dir: File, profile: String, base: String = "estatisticas.tsv"): File =
            if (profile == Profile.MAIN || !Profile.validId(profile)) File(dir, base)
            else File(dir, base.removeSuffix(".tsv") + "-$profile.tsv")
    }
}
