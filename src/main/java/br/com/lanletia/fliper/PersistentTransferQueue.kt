/*
 * Keeps a queue of downloads keyed by lowercase SHA-256 in a tab-separated text file, and holds an
 * exclusive lock on a sibling ".lock" file so that only one open queue owns that file at a time.
 * Every change goes through commit, which rewrites the whole list to a temporary file, syncs it
 * and moves it over the state file, and only then swaps the in-memory rows. Once start supplies an
 * executor, dispatch marks queued rows running and hands each to a fixed pool, up to maxConcurrent
 * at once. Workers report progress and their outcome through callbacks that take the queue's
 * monitor, while pause, cancel and close signal them through a shared Attempt flag. After a write
 * fails, every public change throws until the queue is closed and reopened.
 */
package br.com.lanletia.fliper

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class PersistentTransferQueue(
    file: File,
    private val maxConcurrent: Int = 3,
) : AutoCloseable {
    private val file: File
    private val lockChannel: FileChannel
    private val fileLock: FileLock
    private val pool: ExecutorService
    /**
     * Always replaced as a whole list and assigned only after a successful write, so memory and
     * file agree.
     */
    private var rows: List<QueuedTransfer>
    /**
     * Holds one entry per attempt submitted to the pool, keyed by hash; an entry stays until its
     * worker returns, even after it is stopped.
     */
    private val active = mutableMapOf<String, Attempt>()
    /**
     * Stays null until start is called, and dispatch starts nothing while it is null.
     */
    private var executor: ((QueuedTransfer, TransferContext) -> Unit)? = null
    private var closed = false
    /**
     * Set only by commit and never cleared, so it blocks every later change until the queue is
     * reopened.
     */
    var persistenceFailure: IOException? = null
        @Synchronized get
        private set

    init {
        require(maxConcurrent in 1..3) { "Limite deve estar entre 1 e 3 transferências" }
        this.file = file.canonicalFile
        val directory = this.file.parentFile
        // mkdirs returns false when the folder already exists, hence the second test.
        check(directory.mkdirs() || directory.isDirectory) { "Pasta da fila indisponível" }
        lockChannel = FileChannel.open(
            File(directory, "${this.file.name}.lock").toPath(),
            StandardOpenOption.CREATE,
            StandardOpenOption.WRITE,
        )
        fileLock = try {
            // tryLock returns null when another process holds the lock, and throws
            // OverlappingFileLockException when this JVM already does.
            lockChannel.tryLock() ?: error("Fila já está aberta")
        } catch (exception: OverlappingFileLockException) {
            lockChannel.close()
            throw IllegalStateException("Fila já está aberta", exception)
        } catch (exception: Exception) {
            lockChannel.close()
            throw exception
        }
        // If reading fails, the lock is released first so that a later open can succeed.
        try {
            rows = read()
        } catch (exception: Exception) {
            fileLock.release()
            lockChannel.close()
            throw exception
        }
        pool = Executors.newFixedThreadPool(maxConcurrent) { runnable ->
            Thread(runnable, "fliper-transferencia").apply { isDaemon = true }
        }
        // A row still marked running was left by a session that ended mid-transfer and has no
        // worker now, so it becomes paused and waits for resume.
        if (rows.any { it.state == TransferState.running }) {
            val interrupted = rows.map {
                if (it.state == TransferState.running) it.copy(state = TransferState.paused) else it
            }
            try {
                write(interrupted)
                rows = interrupted
            } catch (exception: Exception) {
                fileLock.release()
                lockChannel.close()
                pool.shutdown()
                throw exception
            }
        }
    }

    @Synchronized
    fun snapshot() = rows.toList()

    @Synchronized
    fun progress() = TransferProgress(rows.sumOf { it.completedBytes }, rows.sumOf { it.totalBytes })

    @Synchronized
    fun enqueue(sha256: String, source: String, totalBytes: Long): QueuedTransfer {
        checkWritable()
        val normalized = sha256.lowercase()
        // The hash is lowercased before this check, so uppercase hex is accepted.
        require(normalized.matches(Regex("[0-9a-f]{64}"))) { "SHA-256 inválido" }
        require(source.isNotBlank() && totalBytes >= 0) { "Origem ou tamanho inválido" }
        // A repeated hash returns the existing row while it is live, ignoring the new source and
        // size. A completed or cancelled row gives way to a new one, so the game downloads again
        // (from its part file, when one was left).
        rows.firstOrNull { it.sha256 == normalized }
            ?.let { if (it.state != TransferState.completed && it.state != TransferState.cancelled) return it }
        // An earlier completed or cancelled row with the same hash is dropped, and the new row
        // goes to the end of the list.
        val others = rows.filter { it.sha256 != normalized }
        val aggregateBytes = others.sumOf { it.totalBytes }
        // Written as a subtraction so the test cannot overflow: if the others sum to
        // Long.MAX_VALUE - 10, a size of 11 is rejected.
        require(totalBytes <= Long.MAX_VALUE - aggregateBytes) { "Tamanho agregado excede o limite" }
        val transfer = QueuedTransfer(sha256 = normalized, source = source, totalBytes = totalBytes)
        commit(others + transfer)
        dispatch()
        return transfer
    }

    @Synchronized
    fun start(executor: (QueuedTransfer, TransferContext) -> Unit) {
        checkWritable()
        // Calling start again only changes the executor for later dispatches; running attempts
        // keep the one they captured.
        this.executor = executor
        dispatch()
    }

    @Synchronized
    fun pause(sha256: String): Boolean {
        checkWritable()
        val transfer = rows.firstOrNull { it.sha256 == sha256.lowercase() } ?: return false
        if (transfer.state !in setOf(TransferState.queued, TransferState.running)) return false
        // The new state is written before the flag is set; if the write fails, commit has already
        // stopped every active attempt.
        replace(transfer.copy(state = TransferState.paused))
        // The worker's next report throws TransferStopped, yet its slot stays taken until it
        // returns.
        active[transfer.sha256]?.stopped = true
        dispatch()
        return true
    }

    @Synchronized
    fun resume(sha256: String): Boolean {
        checkWritable()
        val transfer = rows.firstOrNull { it.sha256 == sha256.lowercase() } ?: return false
        // Only a paused row, or a failed row whose failure was an IOException, can be resumed.
        if (transfer.state != TransferState.paused &&
            (transfer.state != TransferState.failed || !transfer.recoverable)
        ) return false
        // completedBytes is kept, so the executor can continue from the earlier progress.
        replace(transfer.copy(state = TransferState.queued, failureMessage = null, recoverable = false))
        dispatch()
        return true
    }

    @Synchronized
    fun cancel(sha256: String): Boolean {
        checkWritable()
        val transfer = rows.firstOrNull { it.sha256 == sha256.lowercase() } ?: return false
        if (transfer.state in setOf(TransferState.completed, TransferState.cancelled)) return false
        replace(transfer.copy(state = TransferState.cancelled))
        active[transfer.sha256]?.stopped = true
        dispatch()
        return true
    }

    /**
     * Matches by hash, which read and enqueue keep unique.
     */
    private fun replace(item: QueuedTransfer) {
        commit(rows.map { if (it.sha256 == item.sha256) item else it })
    }

    private fun checkWritable() {
        check(!closed) { "Fila fechada" }
        persistenceFailure?.let { throw IOException("Persistência indisponível; feche e reabra a fila", it) }
    }

    /**
     * A non-IO error, such as the folder check in write, propagates without marking the queue as
     * failed.
     */
    private fun commit(next: List<QueuedTransfer>) {
        try {
            write(next)
            rows = next
        } catch (exception: IOException) {
            persistenceFailure = exception
            active.values.forEach { it.stopped = true }
            throw exception
        }
    }

    /**
     * Starts queued rows in list order, so with maxConcurrent 3, one active attempt and queued
     * rows A, B and C, only A and B start.
     */
    private fun dispatch() {
        val run = executor ?: return
        if (closed || persistenceFailure != null) return
        while (active.size < maxConcurrent) {
            val item = rows.firstOrNull {
                // A row resumed while its stopped attempt is still running gets no second worker
                // until that attempt returns.
                it.state == TransferState.queued && !active.containsKey(it.sha256)
            } ?: return
            val running = item.copy(state = TransferState.running)
            // The running state is written before submission; if that write throws, no worker is
            // started.
            replace(running)
            val attempt = Attempt()
            active[item.sha256] = attempt
            pool.execute { runAttempt(running, attempt, run) }
        }
    }

    private fun runAttempt(
        item: QueuedTransfer,
        attempt: Attempt,
        run: (QueuedTransfer, TransferContext) -> Unit,
    ) {
        // Each report rewrites the whole state file while holding the queue's monitor.
        val context = TransferContext(
            report = { completed ->
                synchronized(this) {
                    val current = rows.single { it.sha256 == item.sha256 }
                    // Throwing into the executor ends its work; the outcome is then ignored below
                    // because the attempt is stopped or the row is no longer running.
                    if (attempt.stopped || current.state != TransferState.running) throw TransferStopped()
                    // Progress never passes totalBytes. It may fall: a retried download whose part
                    // file was discarded (a failed checksum, say) starts over from 0.
                    require(completed in 0..current.totalBytes) { "Progresso inválido" }
                    replace(current.copy(completedBytes = completed))
                }
            },
            stopped = {
                synchronized(this) { attempt.stopped }
            },
        )
        // Catching Throwable means any error, TransferStopped included, reaches the bookkeeping
        // below instead of escaping into the pool.
        val failure = try {
            run(item, context)
            null
        } catch (exception: Throwable) {
            exception
        }
        synchronized(this) {
            try {
                val current = rows.single { it.sha256 == item.sha256 }
                // A paused or cancelled row keeps its state, whatever the executor returned.
                if (!attempt.stopped && current.state == TransferState.running) {
                    replace(
                        if (failure == null) {
                            current.copy(
                                state = TransferState.completed,
                                completedBytes = current.totalBytes,
                                failureMessage = null,
                                recoverable = false,
                            )
                        } else {
                            current.copy(
                                state = TransferState.failed,
                                failureMessage = failure.message ?: failure.javaClass.simpleName,
                                recoverable = failure is IOException,
                            )
                        },
                    )
                }
            } catch (exception: IOException) {
                // A falha já está registrada; a fila segue imutável até reabertura.
            } finally {
                // The slot is freed even when the write failed, so close does not count it as
                // active.
                active.remove(item.sha256)
            }
            try {
                // Fills the freed slot while still holding the monitor.
                dispatch()
            } catch (exception: IOException) {
                // Um commit falho mantém a execução parada sem propagar ao executor.
            }
        }
    }

    /**
     * A missing file means an empty queue, but an empty file fails the header check.
     */
    private fun read(): List<QueuedTransfer> {
        if (!file.exists()) return emptyList()
        val lines = file.readLines(Charsets.UTF_8)
        require(lines.firstOrNull() == HEADER) { "Formato de fila inválido" }
        val result = lines.drop(1).map { line ->
            val fields = line.split('\t')
            // Sources and messages are Base64, so tabs and line breaks cannot split a field; "-"
            // is outside the standard Base64 alphabet and marks a missing message.
            require(fields.size == 7) { "Registro de fila inválido" }
            QueuedTransfer(
                sha256 = fields[0],
                source = decode(fields[1]),
                totalBytes = fields[2].toLong(),
                state = TransferState.valueOf(fields[3]),
                completedBytes = fields[4].toLong(),
                failureMessage = fields[5].takeIf { it != "-" }?.let(::decode),
                recoverable = fields[6].toBooleanStrict(),
            )
        }
        var aggregateBytes = 0L
        result.forEach {
            // Applies the same rules as enqueue, plus the rule that a completed row holds all of
            // its bytes; any violation rejects the whole file.
            require(it.sha256.matches(Regex("[0-9a-f]{64}"))) { "SHA-256 inválido no estado" }
            require(it.source.isNotBlank() && it.totalBytes >= 0 && it.completedBytes in 0..it.totalBytes) {
                "Progresso inválido no estado"
            }
            require(it.state != TransferState.completed || it.completedBytes == it.totalBytes) {
                "Conclusão inválida no estado"
            }
            require(it.totalBytes <= Long.MAX_VALUE - aggregateBytes) {
                "Tamanho agregado inválido"
            }
            aggregateBytes += it.totalBytes
        }
        // Duplicate hashes would make replace and rows.single ambiguous.
        require(result.map { it.sha256 }.distinct().size == result.size) {
            "SHA-256 repetido no estado"
        }
        return result
    }

    private fun write(next: List<QueuedTransfer>) {
        val directory = file.absoluteFile.parentFile
        check(directory.mkdirs() || directory.isDirectory) { "Pasta da fila indisponível" }
        // The temporary file lives in the same folder so the move stays on one file system and can
        // be atomic.
        val temporary = File.createTempFile("fliper-fila-", ".part", directory)
        try {
            FileOutputStream(temporary).use { output ->
                val writer = output.bufferedWriter(Charsets.UTF_8)
                writer.appendLine(HEADER)
                next.forEach {
                    writer.appendLine(
                        listOf(
                            it.sha256,
                            encode(it.source),
                            it.totalBytes,
                            it.state,
                            it.completedBytes,
                            it.failureMessage?.let(::encode) ?: "-",
                            it.recoverable,
                        ).joinToString("\t"),
                    )
                }
                writer.flush()
                // Forces the bytes to storage before the rename, so the renamed file is never
                // partly written.
                output.fd.sync()
            }
            Files.move(
                temporary.toPath(),
                file.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } finally {
            // After a successful move the temporary file is gone and this does nothing; after a
            // failure it removes the leftover.
            temporary.delete()
        }
    }

    override fun close() {
        // A failed write of the paused rows or a stuck executor still ends in a closed queue with
        // its pool stopped and its lock released, and the failure is thrown after that.
        try {
            synchronized(this) {
                // A second close skips this block but still waits for the pool and closes the
                // channel.
                if (!closed) {
                    try {
                        val interrupted = rows.map {
                            if (it.state == TransferState.running) it.copy(state = TransferState.paused) else it
                        }
                        // Writes only when some row was running.
                        if (interrupted != rows) commit(interrupted)
                    } finally {
                        closed = true
                        // Workers' next report then throws TransferStopped, which lets them end
                        // quickly.
                        active.values.forEach { it.stopped = true }
                        pool.shutdown()
                    }
                }
            }
            // Waits up to five seconds, interrupts the workers, then waits five more before
            // throwing.
            if (!pool.awaitTermination(5, TimeUnit.SECONDS)) {
                pool.shutdownNow()
                check(pool.awaitTermination(5, TimeUnit.SECONDS)) { "Executor não encerrou" }
            }
        } finally {
            synchronized(this) {
                // After the channel is closed the lock is no longer valid, so a repeated close
                // skips the release.
                if (fileLock.isValid) fileLock.release()
                lockChannel.close()
            }
        }
    }

    private fun encode(value: String) = Base64.getEncoder().encodeToString(value.toByteArray(Charsets.UTF_8))
    private fun decode(value: String) = String(Base64.getDecoder().decode(value), Charsets.UTF_8)
    /**
     * Each dispatch creates a new flag, so stopping an old attempt never affects a later one for
     * the same hash; it is read and written under the queue's monitor.
     */
    private class Attempt { var stopped = false }

    private companion object {
        /**
         * read rejects any file whose first line differs from this.
         */
        const val HEADER = "fliper-transferencias 1"
    }
}
