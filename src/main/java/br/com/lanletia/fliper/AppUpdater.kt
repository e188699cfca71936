/*
 * Runs the app's self-update: it asks the server for the latest release on one background thread,
 * decides on the UI thread whether to show a notice or a dialog, then downloads the APK and hands
 * it to the Android package installer. The fields available, progress and running are written from
 * the executor thread and read from the UI thread, and onNotice is called after each change so the
 * activity can redraw the notice text. SharedPreferences keep the time of the last completed
 * check, a once-a-day popup stamp per version, and a resume mark that outlives the process while
 * the user grants the install permission. Call onStart when the screen opens and onResume when it
 * returns, use check and offer from the UI, and call close to stop the executor.
 */
package br.com.lanletia.fliper

import android.app.Activity
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.os.StatFs
import android.provider.Settings
import android.text.format.DateUtils
import android.util.Log
import java.io.File
import java.util.concurrent.Executors
import kotlin.math.max

/**
 * Estado e fluxo da atualização do app.
 *
 * O Fliper consulta o servidor pelo cliente do [LibraryRepository], baixa a
 * própria atualização e a entrega ao instalador do Android. As mensagens
 * aparecem no [OverlayView]; [onNotice] avisa a Activity para repintar o
 * aviso de atualização.
 */
class AppUpdater(
    private val activity: Activity,
    private val repo: LibraryRepository,
    private val overlay: OverlayView,
    private val onNotice: () -> Unit,
) {
    /**
     * One thread runs cleanup, checks and downloads in submission order, so no two of them run at
     * the same time.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val prefs = activity.getSharedPreferences("atualizacao", Context.MODE_PRIVATE)
    /**
     * Rooted at dir(activity), the same directory that cleanup in onStart purges of
     * already-installed versions.
     */
    private val downloader = ApkDownloader(dir(activity))

    // Lidos/escritos pela thread do executor e lidos pela thread da UI.
    @Volatile
    var available: AppRelease? = null
        /**
         * Set only inside check's UI-thread callback, and only after a check that completed.
         */
        private set
    /**
     * Not volatile and not persisted, so it is lost if the process dies while the settings screen
     * is open; KEY_RESUME covers that case.
     */
    private var awaitingPermission = false
    @Volatile
    private var progress: DownloadProgress? = null
    @Volatile
    private var running = false

    /**
     * Re-read on each access, so it reflects a newly installed version. It is 0 if the package
     * lookup fails.
     */
    val installedVersionCode: Long get() = versionCode(activity)
    /**
     * Empty when the lookup throws or versionName is null.
     */
    val installedVersionName: String
        get() = runCatching {
            activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
        }.getOrNull().orEmpty()

    val notice: String?
        get() {
            // No notice at all while no newer release is known.
            val r = available ?: return null
            val p = progress
            // Integer percent, truncated: 5_000_000 done of 20_000_000 gives 25. The max(1L,
            // total) avoids a division by zero when total is 0.
            return if (p != null) "Baixando o Fliper ${r.versionName}: ${p.done * 100 / max(1L, p.total)}% de ${StoragePolicy.format(p.total)}"
            else "Nova versão ${r.versionName} disponível — Configurações → Atualizar app"
        }

    /**
     * Apaga APKs de versões já instaladas e consulta o servidor ao abrir.
     * Se a permissão foi pedida há no máximo 30 minutos, retoma a atualização.
     */
    fun onStart() {
        // Queued before the check task, so on the single thread the cleanup finishes before the
        // server is queried. Failures are swallowed.
        executor.execute {
            runCatching { downloader.cleanup(installedVersionCode) }
                .onSuccess { if (it > 0) Log.i(TAG, "APK de atualização já instalada apagado ($it arquivos)") }
        }
        // With a mark stored ten minutes ago, sinceAsked is 600_000, inside the 30-minute range,
        // so the flow resumes. With no mark, sinceAsked is the whole current time, far outside the
        // range. A negative value from a clock moved back also fails.
        val sinceAsked = System.currentTimeMillis() - prefs.getLong(KEY_RESUME, 0L)
        // onOpen skips the throttle, so every launch queries the server.
        check(force = false, resumeAfterPermission = sinceAsked in 0L..1_800_000L, onOpen = true)
    }

    /** Ao voltar da configuração com a permissão concedida, retoma o fluxo. */
    fun onResume() {
        // The user may come back without turning the option on. In that case the flag stays set
        // and the next resume checks again.
        if (awaitingPermission && canInstall()) {
            awaitingPermission = false
            prefs.edit().remove(KEY_RESUME).apply()
            // Goes through confirmDownload so the free-space check still runs before downloading.
            available?.let(::confirmDownload)
        }
    }

    /** Consulta o servidor fora da thread da UI; o resultado volta à UI. */
    fun check(force: Boolean, resumeAfterPermission: Boolean = false, onOpen: Boolean = false) {
        // Without a server link nothing is queried. Only a user-forced check explains why.
        if (!repo.cloudConfigured()) {
            if (force) info("Atualizar app", "Este aparelho ainda não está ligado ao servidor do Fliper " +
                "(Opções → Conectar à biblioteca). A atualização vem de lá.")
            return
        }
        val now = System.currentTimeMillis()
        // Only background checks that are neither forced, resuming nor on open are throttled,
        // using the time of the last completed check.
        if (!force && !resumeAfterPermission && !onOpen &&
            !AppUpdates.shouldCheck(prefs.getLong("ultimaConsulta", 0L), now)) return
        executor.execute {
            // Any network or parse error is captured in result instead of killing the executor
            // task.
            val result = runCatching { repo.client().latestApp() }
            // Só uma consulta que completou conta como última consulta.
            if (result.isSuccess) prefs.edit().putLong("ultimaConsulta", now).apply()
            val latest = result.getOrNull()
            // The log summary prefers the failure message, then the server's version, then the
            // no-version case.
            val summary = result.exceptionOrNull()?.let { "falhou: ${it.message}" }
                ?: latest?.let { "servidor tem ${it.versionName} (${it.versionCode})" }
                ?: "nenhuma versão publicada"
            Log.i(TAG, "consulta: $summary; instalada $installedVersionCode")
            activity.runOnUiThread {
                // The activity may have closed while the request ran. Its overlay is then left
                // alone.
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                val newer = latest?.takeIf { AppUpdates.isNewer(it, installedVersionCode) }
                // After a failure the previous value of available is kept, so a network error does
                // not hide an update that is already known.
                if (result.isSuccess) { available = newer; onNotice() }
                // A marca de continuação vale uma vez só.
                if (resumeAfterPermission) prefs.edit().remove(KEY_RESUME).apply()
                // The first matching branch wins. Resuming with the permission now granted
                // downloads at once. A newer release is offered when the check is forced, when
                // resuming without the permission yet, or when the daily popup is allowed. Forced
                // checks report a failure or that the app is current. Silent checks otherwise do
                // nothing.
                when {
                    // Voltou das configurações com a permissão: segue sem perguntar de novo.
                    newer != null && resumeAfterPermission && canInstall() -> {
                        Log.i(TAG, "permissão concedida; continuando a atualização")
                        confirmDownload(newer)
                    }
                    newer != null && (force || resumeAfterPermission || shouldPopup(newer)) ->
                        offer(newer)
                    force && result.isFailure -> info("Atualizar app",
                        result.exceptionOrNull()?.message ?: "Não foi possível consultar o servidor.")
                    force -> info("Atualizar app", "O Fliper já está na versão mais nova " +
                        "(${installedVersionName}).")
                    else -> Unit
                }
            }
        }
    }

    /**
     * Mostra a janela de nova versão no máximo uma vez por dia para cada
     * versão, e nunca por cima de outra janela do overlay.
     */
    private fun shouldPopup(r: AppRelease): Boolean {
        // One stamp per versionCode, so a newer release gets its own daily slot.
        val key = "$KEY_POPUP-${r.versionCode}"
        val now = System.currentTimeMillis()
        // Checked before stamping, so a popup blocked by another window does not use up the day's
        // slot.
        if (overlay.showing) return false
        if (now - prefs.getLong(key, 0L) < POPUP_INTERVAL_MS) return false
        // Stamped before returning true, so the day counts even if the user picks "Depois".
        prefs.edit().putLong(key, now).apply()
        return true
    }

    fun offer(r: AppRelease) {
        // While a download runs, the user sees its progress instead of a second offer.
        if (running) { info("Atualização", notice ?: "Atualização em andamento."); return }
        // The notes section is added only when the notes are not blank after trimming.
        val novidades = r.notes.trim().takeIf { it.isNotEmpty() }?.let { "\n\nNovidades:\n$it" }.orEmpty()
        overlay.message(
            "Nova versão ${r.versionName} disponível",
            "Você está na versão $installedVersionName. A nova tem ${StoragePolicy.format(r.size)}.$novidades" +
                "\n\nSeus jogos, o progresso salvo e as configurações continuam no aparelho.",
            listOf("Atualizar agora", "Depois"),
            0,
        ) { if (it == 0) confirmDownload(r) }
    }

    /**
     * Stays false until the user allows this app to install unknown apps.
     */
    private fun canInstall(): Boolean = activity.packageManager.canRequestPackageInstalls()

    private fun confirmDownload(r: AppRelease) {
        // Without the permission the flow stops here. It continues from onResume, or from onStart
        // after the process restarts.
        if (!canInstall()) { askPermission(); return }
        // If StatFs throws, free becomes Long.MAX_VALUE, the space check passes and the download
        // goes ahead.
        val free = runCatching { StatFs(activity.filesDir.path).availableBytes }
            .getOrDefault(Long.MAX_VALUE)
        // Takes into account the bytes already on disk for this release, so a partial download
        // lowers the requirement.
        val needed = AppUpdates.spaceNeeded(r, downloader.downloaded(r))
        if (free < needed) {
            // The default button cancels. Only index 1 downloads despite the low space.
            overlay.message(
                "Pouco espaço no Fire TV",
                "A atualização precisa de cerca de ${StoragePolicy.format(needed)} livres (o arquivo de " +
                    "${StoragePolicy.format(r.size)} e a cópia que o Android faz ao instalar). " +
                    "Livre agora: ${StoragePolicy.format(free)}.\n\nPara liberar: Opções → Copiar jogos " +
                    "baixados para o pendrive, ou apague apps que não usa no Fire TV. O progresso salvo " +
                    "não é apagado.",
                listOf("Cancelar", "Tentar mesmo assim"),
                0,
            ) { if (it == 1) download(r) }
            return
        }
        download(r)
    }

    private fun askPermission() {
        overlay.message(
            "Falta uma permissão do Fire TV",
            "Para o Fliper instalar a própria atualização, o Fire TV precisa permitir " +
                "“instalar apps desconhecidos” para ele. É uma vez só.\n\nNa próxima tela, " +
                "ligue a opção do Fliper. O Fire TV fecha o Fliper nessa hora: é normal. " +
                "Abra o Fliper de novo e a atualização continua sozinha.\n\nSe a tela não " +
                "abrir: Configurações → Minha Fire TV → Opções do desenvolvedor → " +
                "Instalar apps desconhecidos → Fliper → Ligado.",
            listOf("Abrir a configuração", "Cancelar"),
            0,
        ) { if (it == 0) {
            // Lets onResume in this same process continue without another check.
            awaitingPermission = true
            // commit síncrono: o processo pode ser fechado ao abrir a
            // configuração, e onStart() lê a marca ao reabrir.
            prefs.edit().putLong(KEY_RESUME, System.currentTimeMillis()).commit()
            openUnknownSourcesSettings()
        } }
    }

    private fun openUnknownSourcesSettings() {
        val packageUri = Uri.parse("package:${activity.packageName}")
        // Ordered from this app's own screen down to the general settings. The first intent that
        // starts wins.
        val attempts = listOf(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri),
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES),
            // Alternativas para quando a tela específica não existe.
            Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS),
            Intent(Settings.ACTION_SECURITY_SETTINGS),
            Intent(Settings.ACTION_SETTINGS),
        )
        for (intent in attempts) {
            try {
                activity.startActivity(intent)
                Log.i(TAG, "permissão: abriu ${intent.action}")
                return
            } catch (e: ActivityNotFoundException) { } catch (e: SecurityException) { }
        }
        // Reached only after all five intents failed.
        info("Instalar apps desconhecidos", "Não consegui abrir a configuração. No Fire TV: Configurações → " +
            "Minha Fire TV → Opções do desenvolvedor → Instalar apps desconhecidos → Fliper → Ligado.")
    }

    private fun download(r: AppRelease) {
        // Stops a second confirm, for example from two dialogs, from starting a parallel download.
        if (running) return
        running = true
        // Seeded with the bytes already downloaded, so the notice starts at the resume point.
        progress = DownloadProgress(downloader.downloaded(r), r.size, 0L)
        // The notice switches to progress before any network work starts.
        onNotice()
        executor.execute {
            val result = runCatching {
                // Confere se o servidor ainda publica a mesma versão antes de baixar.
                val atual = repo.client().latestApp()
                // Aborts if the server now publishes a different version or hash than the release
                // the user accepted.
                if (atual == null || atual.versionCode != r.versionCode || atual.sha256 != r.sha256) {
                    throw CloudException("A versão no servidor mudou. Procure a atualização de novo.")
                }
                // The callback runs on the executor thread. It writes the volatile progress field
                // and posts the redraw to the UI thread.
                downloader.download(atual, repo.client().rangeSource(), { p ->
                    progress = p
                    activity.runOnUiThread { onNotice() }
                })
            }
            Log.i(TAG, "download ${r.versionName}: " +
                (result.exceptionOrNull()?.let { "falhou: ${it.message}" } ?: "ok ${result.getOrThrow().length()} bytes, SHA-256 conferido"))
            activity.runOnUiThread {
                // Cleared on both success and failure so that a later attempt can start.
                running = false
                progress = null
                onNotice()
                val apk = result.getOrNull()
                if (apk != null) install(apk) else info(
                    "Não foi possível baixar a atualização",
                    (result.exceptionOrNull()?.message ?: "Erro inesperado.") +
                        "\n\nO que já foi baixado fica guardado: tente de novo e ele continua de onde parou.",
                )
            }
        }
    }

    /**
     * Tenta primeiro uma sessão do [PackageInstaller] (o resultado chega em
     * [UpdateReceiver]); se ela for recusada, ou se a Activity foi aberta
     * pedindo o instalador do sistema, abre o instalador do sistema.
     */
    private fun install(apk: File) {
        // A launch intent carrying the extra with the value "sistema" skips the session and goes
        // straight to the system installer.
        if (activity.intent?.getStringExtra("fliper.instalador") != "sistema") {
            try {
                installSession(apk)
                // The outcome of the session arrives later as a broadcast, not here.
                return
            } catch (e: Exception) {
                Log.w(TAG, "sessão do instalador recusada (${e.javaClass.simpleName}: ${e.message}); usando o instalador do sistema")
            }
        }
        try {
            activity.startActivity(
                Intent(Intent.ACTION_INSTALL_PACKAGE)
                    .setData(ApkProvider.uriFor(activity, apk))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true),
            )
        } catch (e: Exception) {
            info("Não foi possível instalar", "O Fire TV recusou abrir o instalador " +
                "(${e.javaClass.simpleName}). O arquivo baixado continua guardado; tente de novo.")
        }
    }

    /** Grava o APK numa sessão do instalador e a envia; em erro, abandona a sessão. */
    private fun installSession(apk: File) {
        val pi = activity.packageManager.packageInstaller
        // Sessões antigas deste app não devem ficar segurando espaço.
        for (staleInfo in pi.mySessions) runCatching { pi.abandonSession(staleInfo.sessionId) }
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(activity.packageName)
        // The size hint lets the installer check space up front.
        params.setSize(apk.length())
        val sessionId = pi.createSession(params)
        try {
            pi.openSession(sessionId).use { session ->
                session.openWrite("fliper.apk", 0, apk.length()).use { out ->
                    apk.inputStream().use { it.copyTo(out, 64 * 1024) }
                    // Makes sure the written bytes reach storage before the commit.
                    session.fsync(out)
                }
                // On Android 12 and later the mutability flag must be set explicitly. A mutable
                // intent lets the installer add its status extras.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
                val pending = PendingIntent.getBroadcast(
                    activity, sessionId,
                    Intent(activity, UpdateReceiver::class.java).setAction(UpdateReceiver.STATUS),
                    flags,
                )
                session.commit(pending.intentSender)
            }
            Log.i(TAG, "sessão $sessionId enviada ao instalador")
        } catch (e: Exception) {
            // Frees the partly written session and rethrows, so install() falls back to the system
            // installer.
            runCatching { pi.abandonSession(sessionId) }
            throw e
        }
    }

    private fun info(title: String, message: String) {
        // Results arrive asynchronously, so dialogs are skipped once the activity is finishing or
        // destroyed.
        if (!activity.isFinishing && !activity.isDestroyed) overlay.message(title, message)
    }

    fun close() {
        // Drops queued tasks and interrupts the running one. After this the executor accepts no
        // more tasks.
        executor.shutdownNow()
    }

    companion object {
        const val TAG = "FliperAtualizacao"
        private const val KEY_RESUME = "continuarDepoisDaPermissao"
        // Janela de nova versão: uma vez por dia para cada versão.
        private const val KEY_POPUP = "janela"
        private const val POPUP_INTERVAL_MS = DateUtils.DAY_IN_MILLIS

        /**
         * Static so the directory can be located without an AppUpdater instance.
         */
        fun dir(c: Context): File = File(c.filesDir, "atualizacao")

        /**
         * Returns 0 when the package lookup throws.
         */
        fun versionCode(c: Context): Long = runCatching {
            c.packageManager.getPackageInfo(c.packageName, 0).longVersionCode
        }.getOrDefault(0L)
    }
}
