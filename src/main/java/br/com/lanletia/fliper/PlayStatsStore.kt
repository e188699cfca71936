/*
 * Stores PlayStats rows in a tab-separated text file that starts with a version header. Reads keep
 * only well-formed rows. add and setCompleted go through update, which takes a JVM monitor shared
 * per path and then an exclusive lock on a sibling .lock file. It then rereads the file, changes
 * one row and writes every row to a temporary file that replaces the original by atomic move. all
 * and get take only the monitor.
 */
package br.com.lanletia.fliper

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.normalize
import kotlin.text.Charsets

/**
 * Armazena as estatísticas em texto com escrita promovida por `rename`. Uma trava de arquivo entre
 * processos serializa clientes distintos e um monitor por caminho serializa as threads da JVM.
 */
class PlayStatsStore(
  private val file: File,
) {
  private val lock = File(file.parentFile, "${file.name}.lock")
  /**
   * Stores for the same normalized path share one monitor. This matters because FileChannel.lock
   * throws OverlappingFileLockException if this JVM already holds the lock.
   */
  private val monitor = MONITORS.computeIfAbsent(file.absoluteFile.normalize().path) { Any() }

  /** A file that can't be read shows as no statistics here; an update stops on it instead. */
  fun all(): Map<String, PlayStats> =
    synchronized(monitor) {
      try {
        read()
      } catch (_: IOException) {
        emptyMap()
      }
    }

  fun get(key: String): PlayStats =
    all()[key] ?: PlayStats(key)

  fun add(
    key: String,
    ms: Long,
    now: Long,
    countPlay: Boolean,
    inSession: Boolean = countPlay,
  ): PlayStats =
    update(key) {
      it.copy(
        plays = it.plays + if (countPlay) 1 else 0,
        totalMs = it.totalMs + ms.coerceAtLeast(0),
        // Uma sessão retomada também é atividade recente.
        lastPlayed = if (!countPlay && !inSession) it.lastPlayed else now,
      )
    }

  fun setCompleted(key: String, on: Boolean, now: Long): PlayStats =
    update(key) {
      // Marking a game completed again keeps the first timestamp (500 stays 500). Unmarking it
      // resets the value to 0.
      it.copy(completedAt = if (on) it.completedAt.takeIf { value -> value > 0 } ?: now else 0)
    }

  private fun update(key: String, change: (PlayStats) -> PlayStats): PlayStats =
    synchronized(monitor) {
      require(validKey(key)) { "Chave de jogo inválida" }
      // mkdirs returns false when the directory already exists, so isDirectory accepts that case.
      file.parentFile?.also { check(it.mkdirs() || it.isDirectory) }

      FileChannel.open(lock.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE).use { channel ->
        channel.lock().use {
          // Rereading under the lock picks up rows that other processes wrote, so their changes
          // are not lost.
          val values = read().toMutableMap()
          val updated = change(values[key] ?: PlayStats(key))
          values[key] = updated
          write(values.values)
          updated
        }
      }
    }

  private fun read(): Map<String, PlayStats> {
    if (!file.isFile) return emptyMap()
    val lines = file.readLines()
    // Cabeçalho desconhecido: o conteúdo é ignorado.
    if (lines.firstOrNull() != HEADER) return emptyMap()
    // If a key appears twice, associateBy keeps the last row.
    return lines.drop(1).mapNotNull(::parse).associateBy { it.key }
  }

  private fun parse(line: String): PlayStats? {
    val parts = line.split('\t')
    if (parts.size != 5 || !validKey(parts[0])) return null
    // The return inside map's inline lambda returns null from parse itself.
    val numbers = parts.drop(1).map { it.toLongOrNull() ?: return null }
    if (numbers.any { it < 0 } || numbers[0] > Int.MAX_VALUE) return null
    return PlayStats(
      key = parts[0],
      plays = numbers[0].toInt(),
      totalMs = numbers[1],
      lastPlayed = numbers[2],
      completedAt = numbers[3],
    )
  }

  private fun write(rows: Collection<PlayStats>) {
    // Creating the temporary file in the same directory keeps the rename on one filesystem, as
    // ATOMIC_MOVE needs.
    val temporary = File.createTempFile("${file.name}-", ".part", file.parentFile)
    try {
      FileOutputStream(temporary).use { output ->
        val writer = output.bufferedWriter(Charsets.UTF_8)
        writer.write(HEADER)
        writer.write("\n")
        rows.sortedBy { it.key }.forEach {
          writer.write("${it.key}\t${it.plays}\t${it.totalMs}\t${it.lastPlayed}\t${it.completedAt}\n")
        }
        writer.flush()
        // The data is synced to disk before the rename, so the new file is never empty.
        output.fd.sync()
      }
      Files.move(
        temporary.toPath(),
        file.toPath(),
        StandardCopyOption.REPLACE_EXISTING,
        StandardCopyOption.ATOMIC_MOVE,
      )
    } finally {
      // After a successful move the temporary file is gone and delete just returns false.
      temporary.delete()
    }
  }

  companion object {
    const val HEADER = "fliper-estatisticas 1"
    private val MONITORS = ConcurrentHashMap<String, Any>()

    fun validKey(key: String): Boolean =
      key.matches(Regex("[0-9a-f]{64}"))
  }
}
