package br.com.lanletia.fliper

import android.app.ActivityManager
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.util.Log
import java.io.File
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A ponte entre as saves locais e a nuvem da biblioteca.
 *
 * Só envia quando a nuvem configurada é o servidor privado da biblioteca
 * (CloudConfig decide a política). Fora daí os arquivos pendentes ficam
 * na fila do SaveSync, em disco.
 */
class SaveCloud(private val context: Context) {

    private val cloud = context.getSharedPreferences("cloud", Context.MODE_PRIVATE)
    private val status = context.getSharedPreferences("saves_nuvem", Context.MODE_PRIVATE)

    private val vaultRoot = File(context.filesDir, "saves")

    /** Pasta das cópias de segurança locais. */
    val backupRoot = File(context.filesDir, "saves-copias")

    private fun base(): String? = CloudConfig.effectiveBase(
        cloud.getString("base", null), BuildConfig.FLIPER_CLOUD_BASE,
    )

    private fun token(): String? = cloud.getString("token", null)

    /** Nuvem configurada E servidor privado: só aí o envio acontece. */
    fun enabled(): Boolean = base() != null && token() != null &&
        CloudConfig.policyFor(base(), BuildConfig.FLIPER_PRIVATE_HOSTS) == ManifestPolicy.PRIVATE

    /** Por que NÃO vai, numa frase. */
    fun disabledReason(): String = if (base() == null || token() == null) {
        "A nuvem do Fliper ainda não foi configurada neste aparelho " +
            "(Opções → Conectar à biblioteca)."
    } else {
        "O progresso só vai para o servidor próprio do Beto " +
            "(biblioteca privada). Nesta nuvem ele fica só no aparelho."
    }

    fun sync(): SaveSync {
        // Throws IllegalStateException carrying disabledReason(); upload() records that as an
        // error, so a disabled cloud still updates the status.
        check(enabled()) { disabledReason() }
        val base = base()!!
        return SaveSync(
            SaveVault(vaultRoot),
            File(context.filesDir, "saves-nuvem.txt"),
            CloudSaveClient(URI(base), token()!!),
            URI(base).host ?: "",
        )
    }

    /** Envia o pendente. Escreve o andamento (lido pelo "saves na nuvem"). */
    @Synchronized
    fun upload(): SaveSync.UploadResult {
        // Any failure, including a disabled cloud, becomes sent 0 and pending -1, with the message
        // as the error.
        val result = try {
            sync().upload()
        } catch (e: Exception) {
            SaveSync.UploadResult(0, -1, e.message ?: e.javaClass.simpleName)
        }
        status.edit()
            .putLong("tentativa", System.currentTimeMillis())
            .putInt("pendentes", result.pending)
            .putString("erro", result.error)
            .apply {
                // This runs inside Kotlin's apply on the editor. "ultimo" advances only on an
                // error-free run, and "enviados" keeps the last nonzero count rather than dropping
                // to zero.
                if (result.error == null) putLong("ultimo", System.currentTimeMillis())
                if (result.sent > 0) putInt("enviados", result.sent)
            }
            .apply()
        Log.i(TAG, "saves na nuvem: ${result.sent} enviados, ${result.pending} na fila" +
            (result.error?.let { " — $it" } ?: ""))
        return result
    }

    fun lastUpload(): Long = status.getLong("ultimo", 0)

    /** A frase que a tela pede: certeza do envio, ou a razão de não haver. */
    fun statusLine(): String {
        if (!enabled()) return "Desligado nesta nuvem"
        val lastUpload = lastUpload()
        return when {
            // A failed run stores pending -1, which is nonzero, so it shows as queued.
            status.getString("erro", null) != null && status.getInt("pendentes", 0) != 0 ->
                "Na fila: vai quando o servidor responder"
            lastUpload == 0L -> "Ainda não enviado"
            else -> "Último envio: ${formatTime(lastUpload)}"
        }
    }

    fun formatTime(t: Long): String = SimpleDateFormat("dd/MM 'às' HH:mm", Locale("pt", "BR"))
        .format(Date(t))

    fun lastError(): String? = status.getString("erro", null)

    /** O processo do jogo (":game") está vivo agora. */
    fun gameRunning(): Boolean = runCatching {
        val am = context.getSystemService(ActivityManager::class.java)
        // runningAppProcesses may be null, and any failure here reads as not running.
        am.runningAppProcesses.orEmpty()
            .any { it.processName == context.packageName + ":game" }
    }.getOrDefault(false)

    companion object {
        const val TAG = "FliperSaves"
        private const val JOB_ID = 4711

        /** Agenda um envio assim que houver rede. */
        fun schedule(context: Context) {
            // A scheduling failure is only logged, and the files stay queued on disk.
            runCatching {
                // The fixed JOB_ID makes a new schedule replace the pending job rather than add
                // another. Retries back off exponentially from 30 s: 30, 60, 120 s, and so on.
                val job = JobInfo.Builder(JOB_ID, ComponentName(context, SaveSyncJob::class.java))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                    .build()
                context.getSystemService(JobScheduler::class.java).schedule(job)
            }.onFailure { Log.w(TAG, "envio dos saves não agendado", it) }
        }
    }
}
