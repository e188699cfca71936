/*
 * Downloads authorized cloud games through a persistent transfer queue: enqueue checks the hash
 * and stores the resolved destination in the item's source key, and start runs a worker that
 * resolves the job again, reserves storage, retries the download and reports the outcome through
 * onFinished. Storage reservations are reconciled against the queue before the worker starts, and
 * are released when an item ends or a pause or cancel succeeds. Progress from the downloader
 * reaches the queue only in throttled steps, while onProgress receives every update.
 */
package br.com.lanletia.fliper

import java.io.File
import java.io.IOException
import java.net.URI

class CloudTransferService(
    stateFile: File,
    maxConcurrent: Int = 3,
    private val resolve: (String) -> CloudTransferJob?,
    private val onProgress: (String, DownloadProgress) -> Unit = { _, _ -> },
    private val onFinished: (String, Result<String>) -> Unit = { _, _ -> },
    private val reservations: StorageReservationManager? = null,
) : AutoCloseable {
    private val queue = PersistentTransferQueue(stateFile, maxConcurrent)

    fun snapshot(): List<QueuedTransfer> = queue.snapshot()

    fun progress(): TransferProgress = queue.progress()

    fun enqueue(game: CloudGame): QueuedTransfer {
        // Exactly 64 lowercase hex characters are accepted; an uppercase digest fails with
        // IllegalArgumentException.
        require(game.sha256.matches(Regex("[a-f0-9]{64}"))) { "SHA-256 inválido" }
        val job = resolve(game.id)
        val destination = job?.destination.orEmpty()
        // The source key is the bare game id, or "id|destination" when the resolved job has a
        // non-blank destination; for example id g1 with destination sd becomes "g1|sd", and the
        // worker falls back to the text before the first '|' when the full key no longer resolves.
        return queue.enqueue(game.sha256, if (destination.isBlank()) game.id else "${game.id}|$destination", game.size)
    }

    fun enqueueAll(games: Iterable<CloudGame>): List<QueuedTransfer> =
        games.map { game -> enqueue(game) }

    fun start() {
        reservations?.let(::reconcileReservations)
        queue.start { item, control ->
            var reserved = false
            try {
                val job = resolve(item.source)
                    ?: resolve(item.source.substringBefore('|'))
                    ?: throw CloudException("O jogo autorizado não está mais disponível na nuvem.")
                // Reservation gets the total and already completed bytes plus the volume's free
                // space; a blank destination is grouped under a fixed placeholder name.
                reservations?.reserve(item.sha256, job.destination.ifBlank { "volume-desconhecido" }, item.totalBytes, item.completedBytes, job.storage.freeBytes())
                // Set only after reserve returns, so a reserve that throws is never followed by a
                // release in finally.
                reserved = reservations != null
                var installed: String? = null
                var lastError: Throwable? = null
                // The throttle state lives outside the attempt loop, so a retry continues from the
                // last report instead of restarting it.
                var lastReportedBytes = item.completedBytes
                var lastReportedAt = System.currentTimeMillis()
                for (attempt in 1..3) {
                    try {
                        // URLs e tokens são gerados imediatamente antes da abertura da conexão.
                        val current = resolve(item.source)
                            ?: resolve(item.source.substringBefore('|'))
                            ?: throw CloudException("O jogo autorizado não está mais disponível na nuvem.")
                        // A changed hash or size throws IllegalArgumentException, which is not an
                        // IOException, so the catch below rethrows it without another attempt.
                        require(current.game.sha256 == item.sha256 && current.game.size == item.totalBytes) {
                            "O manifesto mudou; a transferência foi bloqueada."
                        }
                        // Signing happens inside each attempt, so a retry always opens the
                        // connection with a freshly signed URL.
                        val signedUrl: URI = current.signer.sign(current.game.objectKey)
                        installed = ResumableDownloader(current.storage).install(
                            game = current.game,
                            url = signedUrl,
                            source = current.source,
                            onProgress = { progress ->
                            val now = System.currentTimeMillis()
                            if (
                                progress.done == progress.total ||
                                progress.done - lastReportedBytes >= 8 * 1024 * 1024 ||
                                now - lastReportedAt >= 5_000
                            ) {
                                // The queue is updated on completion, after 8,388,608 new bytes,
                                // or after 5 seconds; at 3 MiB after 2 s nothing is stored here,
                                // though onProgress below still fires.
                                control.reportProgress(progress.done)
                                lastReportedBytes = progress.done
                                lastReportedAt = now
                            }
                                onProgress(item.sha256, progress)
                            },
                            cancelled = { control.isStopRequested() },
                        )
                        // Leaving the loop with installed set is the only path that skips the
                        // retry checks.
                        break
                    } catch (error: Throwable) {
                        lastError = error
                        // Falhas de integridade e falta de espaço não são repetidas automaticamente.
                        if (error !is IOException || error is IntegrityException || error is NoSpaceException) throw error
                        // A CloudException reaching this check is retried only for status 403,
                        // which leads to a new signature on the next attempt.
                        if (error is CloudException && error.status != 403) throw error
                        // The third failure, or a stop request, ends the loop by propagating the
                        // error.
                        if (attempt == 3 || control.isStopRequested()) throw error
                        // The backoff grows linearly: 500 ms after the first failure, 1000 ms
                        // after the second; on interrupt the flag is restored before failing.
                        try { Thread.sleep(500L * attempt) } catch (_: InterruptedException) {
                            Thread.currentThread().interrupt()
                            throw IOException("Transferência interrompida", error)
                        }
                    }
                }
                // The total is reported explicitly because the throttle may have skipped the final
                // chunk.
                control.reportProgress(item.totalBytes)
                // After a break, installed is non-null, so the fallback message only matters if
                // the loop ends without a result.
                onFinished(item.sha256, Result.success(checkNotNull(installed) { lastError?.message ?: "Transferência sem resultado" }))
            } catch (error: Throwable) {
                onFinished(item.sha256, Result.failure(error))
                // Rethrowing after onFinished lets the queue record the failure as well.
                throw error
            } finally {
                if (reserved) reservations?.release(item.sha256)
            }
        }
    }

    // Only queued, paused and running transfers whose job resolves and whose volume reports free
    // space are kept; others are dropped from the reconcile, and the last free value seen wins for
    // each volume.
    private fun reconcileReservations(manager: StorageReservationManager) {
        val active = linkedMapOf<String, ReservationRequest>()
        val freeByVolume = linkedMapOf<String, Long>()
        queue.snapshot()
            .filter { it.state == TransferState.queued || it.state == TransferState.paused || it.state == TransferState.running }
            .forEach { transfer ->
                val job = runCatching { resolve(transfer.source) ?: resolve(transfer.source.substringBefore('|')) }.getOrNull() ?: return@forEach
                val destination = job.destination.ifBlank { "volume-desconhecido" }
                val free = job.storage.freeBytes() ?: return@forEach
                active[transfer.sha256] = ReservationRequest(transfer.sha256, destination, transfer.totalBytes, transfer.completedBytes)
                freeByVolume[destination] = free
            }
        manager.reconcile(active, freeByVolume)
    }

    // The reservation is released only when the queue accepted the pause; resume takes none here.
    fun pause(sha256: String): Boolean = queue.pause(sha256).also { if (it) reservations?.release(sha256) }

    fun resume(sha256: String): Boolean = queue.resume(sha256)

    fun cancel(sha256: String): Boolean = queue.cancel(sha256).also { if (it) reservations?.release(sha256) }

    override fun close() = queue.close()
}
