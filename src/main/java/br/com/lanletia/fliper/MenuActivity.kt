/*
 * The main menu Activity owns every screen view and keeps exactly one of them under the overlay in
 * a FrameLayout. Controller keys become PadButtons, which go to the overlay or to the visible
 * view, and the Activity carries out the actions those views return. Repository work runs on one
 * single-thread worker, and publish hands each new Library and the storage indicators to every
 * view on the UI thread. Downloads go through a CloudTransferService that reports by sha256; these
 * reports are mapped back to item ids. Back navigation uses a map from each opened view to the
 * view it was opened from.
 */
package br.com.lanletia.fliper

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Environment
import android.os.storage.StorageManager
import android.provider.DocumentsContract
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import java.io.File
import java.util.concurrent.Executors

/**
 * Menu principal: abertura, Início, páginas de console, biblioteca, detalhes, Minha Nuvem e
 * opções. Nenhuma tela trata teclas sozinha: os eventos viram [PadButton] e vão para o overlay,
 * quando ele aparece, ou para a tela à vista; a Activity executa o que cada uma devolve.
 */
class MenuActivity : Activity() {
    /**
     * Lazy, so the repository is built with the Activity as its context on first use rather than
     * during construction.
     */
    private val repo by lazy { LibraryRepository(this) }
    /**
     * A single thread, so worker tasks run one at a time in the order they were submitted.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * One InputMapper per input device id, created on that device's first key; events with no
     * device share the entry -1.
     */
    private val mappers = HashMap<Int, InputMapper>()
    /** Estatísticas do perfil ativo: seguem a troca de perfil. */
    private val stats get() = PlayStatsStore(ProfileStore.statsFile(filesDir, repo.profileId))
    /**
     * Index 0, with an empty system key, means all consoles; library.consoleIndex is an index into
     * this list.
     */
    private val systems = listOf("" to "Todos") + HomeFeedBuilder.SYSTEMS

    private lateinit var root: FrameLayout
    private lateinit var splash: SplashView
    private lateinit var home: HomeView
    private lateinit var console: HomeView
    private lateinit var library: LibraryView
    private lateinit var details: DetailsView
    private lateinit var cloud: CloudView
    private lateinit var overlay: OverlayView
    private lateinit var covers: CoverArt
    private lateinit var music: MenuMusic
    private lateinit var sounds: UiSounds
    private lateinit var updater: AppUpdater
    private lateinit var guided: GuidedTests
    private lateinit var transfers: CloudTransferService
    /**
     * The view currently attached to root at index 0, below the overlay; show() swaps it.
     */
    private lateinit var current: View
    /**
     * For each view opened with open(), the view that was current at that moment; back() returns
     * there, or to home when there is no entry.
     */
    private val backTo = HashMap<View, View>()

    /**
     * The last published Library, assigned only on the UI thread; it stays null until the first
     * publish, and the actions that need it return early until then.
     */
    private var lib: Library? = null
    /** Progresso dos downloads por id do item; o serviço informa pelo sha256 do jogo. */
    private val downloads = HashMap<String, DownloadProgress>()
    /** Jogos pedidos com "Baixar e jogar": abrem quando o download termina. */
    private val playAfter = HashSet<String>()
    /** Presença do pendrive na última varredura (null = ainda não lida); só o worker a usa. */
    private var usbPresent: Boolean? = null
    /** Se a nuvem respondeu na última atualização do manifesto. */
    @Volatile private var online = false
    /** Pendrive montado ou removido: varre de novo. */
    private val media = object : BroadcastReceiver() {
        // Mount and removal broadcasts only schedule the scan on the worker; nothing is read on
        // the receiver's thread.
        override fun onReceive(c: Context, i: Intent) { worker.execute(::watchUsb) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // An animator duration scale of 0 means animations are turned off in system settings;
        // every view then receives still = true.
        val still = Settings.Global.getFloat(contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
        // When a cover finishes loading, whichever view is current redraws.
        covers = CoverArt(this) { current.invalidate() }
        // The splash callback shows home and starts the music, so the music does not play during
        // the splash.
        splash = SplashView(this, still) { show(home); music.start() }
        home = HomeView(this, still, covers)
        console = HomeView(this, still, covers, consoleMode = true)
        library = LibraryView(this, still, covers).apply { consoles = systems; shelves = Library.Shelf.entries }
        details = DetailsView(this, still, covers)
        cloud = CloudView(this, covers, ::cloudAction)
        overlay = OverlayView(this, still)
        music = MenuMusic(this)
        sounds = UiSounds(this)
        // When the updater has news, its notice becomes the status text on home, or an empty
        // string when there is none.
        updater = AppUpdater(this, repo, overlay) { home.status = updater.notice.orEmpty(); home.invalidate() }
        // The callbacks open the installed shelf, run work through background(), and run the cloud
        // self-test on the worker; the self-test intent is then started on the UI thread, or its
        // error is shown.
        guided = GuidedTests(this, overlay, repo, { openLibrary(Library.Shelf.INSTALLED, null) }, ::background) {
            worker.execute {
                val test = runCatching { repo.cloudSelfTest() }
                runOnUiThread {
                    test.fold({ startActivity(repo.selfTestIntent(it)) }, { overlay.message("Autoteste da nuvem", it.message ?: "$it") })
                }
            }
        }
        // The transfer callbacks may arrive off the UI thread. Progress is posted to the UI and
        // stored under the item id found by sha256; a sha256 with no item only triggers a redraw.
        transfers = CloudTransferService(
            repo.cloudQueueStateFile(),
            resolve = repo::cloudTransferJob,
            onProgress = { sha, p -> runOnUiThread { itemOf(sha)?.let { downloads[it.id] = p }; progressChanged() } },
            onFinished = { sha, result -> finished(sha, result) },
            reservations = StorageReservationManager(repo.cloudReservationStateFile()),
        )
        // current must point at the splash before root is built, because show() removes current
        // from root.
        current = splash
        root = FrameLayout(this)
        // The overlay is added last so it draws above everything; show() always inserts the new
        // view at index 0 to keep it that way.
        root.addView(splash); root.addView(overlay)
        setContentView(root)
        splash.begin()
        SplashView.playBootSound(this)
        // Media mount and removal intents carry file: data URIs, so without addDataScheme("file")
        // this filter would match nothing.
        registerReceiver(media, IntentFilter().apply {
            listOf(Intent.ACTION_MEDIA_MOUNTED, Intent.ACTION_MEDIA_UNMOUNTED, Intent.ACTION_MEDIA_REMOVED, Intent.ACTION_MEDIA_BAD_REMOVAL).forEach(::addAction)
            addDataScheme("file")
        })
        // Startup order: input support, indexing, wishlist, then a quick library published so the
        // splash can finish, then the transfer queue and the manifest refresh. Failures of those
        // two are caught, so the full library is still published at the end.
        worker.execute {
            ControllerSupport.init(this)
            index()
            repo.seedWishlist()
            publish(repo.quickLibrary())
            runCatching { transfers.start() }
            // online is false whenever the manifest refresh throws; publish copies it into the
            // home and console views.
            online = runCatching { repo.refreshManifest() }.isSuccess
            publish(repo.library())
        }
    }

    override fun onStart() { super.onStart(); updater.onStart() }

    override fun onRestart() {
        super.onRestart()
        // Volta de um jogo, do pareamento ou do recebimento: histórico e arquivos podem ter mudado.
        worker.execute { index(); publish(repo.library()) }
    }

    /**
     * Music is not started while the splash is still showing; the splash callback starts it later.
     */
    override fun onResume() {
        super.onResume()
        updater.onResume()
        if (current !== splash) music.start()
        // USB presence is rescanned on every resume, because a drive may have been plugged in or
        // removed while the app was in the background.
        worker.execute(::watchUsb)
    }

    override fun onPause() { music.pause(); super.onPause() }

    /**
     * The receiver is unregistered first so no new scan is queued. shutdownNow interrupts the
     * running task and drops any queued ones.
     */
    override fun onDestroy() {
        unregisterReceiver(media)
        updater.close(); music.release(); sounds.release(); covers.close(); transfers.close()
        worker.shutdownNow()
        super.onDestroy()
    }

    // ── Dados ─────────────────────────────────────────────────────────────────

    private fun index() {
        // Each step's failure is ignored separately, so a failed presence check does not skip
        // internal indexing.
        runCatching { repo.refreshPresence() }
        runCatching { repo.indexInternal() }
    }

    /**
     * A varredura automática do pendrive (na abertura, na volta ao app e quando um volume monta ou
     * sai): indexa o autorizado que apareceu, mostra como ausente o que saiu e oferece uma vez cada
     * volume novo. Roda no worker.
     */
    private fun watchUsb() {
        // The presence from the previous scan is kept so UsbAuto.decide can detect a change
        // between scans.
        val was = usbPresent
        // A failing presence check counts as the drive being absent.
        usbPresent = runCatching { repo.refreshPresence() }.getOrDefault(false)
        val mounted = runCatching {
            (getSystemService(STORAGE_SERVICE) as StorageManager).storageVolumes
                .filter { it.isRemovable && it.state == Environment.MEDIA_MOUNTED }
                .map { UsbAuto.Volume(it.uuid, it.getDescription(this)) }
        }.getOrDefault(emptyList())
        // The keys of volumes already offered are stored in preferences, so each volume is offered
        // only once, even across restarts.
        val prefs = getSharedPreferences("storage", MODE_PRIVATE)
        val offered = prefs.getStringSet("oferecidos", null).orEmpty()
        // decide receives the authorized volume, whether a folder was chosen, the previous and
        // current presence, the mounted removable volumes, and the keys already offered.
        val d = UsbAuto.decide(repo.authorizedVolume(), repo.tree() != null, was, usbPresent == true, mounted, offered)
        // Recorded before the dialog appears, so choosing "Agora não" still counts as offered.
        d.offer?.let { prefs.edit().putStringSet("oferecidos", offered + it.key).apply() }
        // Republished right away on the worker so items from the removed drive show as absent.
        if (d.disconnected) publish(repo.library())
        runOnUiThread {
            // background() runs the indexing on the worker and shows the summary it returns.
            if (d.index) background("Pendrive", ::indexUsb)
            d.offer?.let { v ->
                overlay.message("Pendrive encontrado", "“${v.label}” foi conectado. Autorize o Fliper a ler os jogos dele escolhendo a pasta raiz.",
                    listOf("Autorizar", "Agora não")) { if (it == 0) chooseTree(v) }
            }
        }
    }

    /** Indexa o pendrive, espelha as capas, confere o inventário e republica; devolve o resumo. */
    private fun indexUsb(): String {
        // Presence is refreshed first so the indexing and the later publish see the drive's
        // current state.
        usbPresent = runCatching { repo.refreshPresence() }.getOrDefault(false)
        val result = repo.indexUsb()
        // The cover index is reloaded only when the sync reports a change; a failing sync counts
        // as no change.
        if (runCatching { repo.syncUsbCovers() }.getOrDefault(false)) covers.reloadIndex()
        // A failed inventory check shows its exception message as the second summary line; a null
        // summary is left out.
        val inventory = runCatching { repo.checkInventory()?.summary() }.getOrElse { it.message }
        publish(repo.library())
        return listOfNotNull(UsbAuto.summary(result.added, result.rows.size), inventory).joinToString("\n")
    }

    /** Seletor de pasta do sistema, aberto no volume oferecido quando há um. */
    private fun chooseTree(volume: UsbAuto.Volume? = null) {
        // The persistable grant is requested so onActivityResult can keep access across restarts
        // with takePersistableUriPermission.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or
            Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        // For an offered volume, the picker starts at that volume's root, the external-storage
        // document id "<uuid>:". Without a uuid it opens wherever the picker defaults.
        volume?.uuid?.let { intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "$it:")) }
        // Request code 10 is the only code onActivityResult accepts.
        try { @Suppress("DEPRECATION") startActivityForResult(intent, 10) }
        catch (_: ActivityNotFoundException) { overlay.message("Seletor indisponível", "Este Fire OS não oferece seleção de pasta. É necessário um provedor SAF compatível instalado pelo usuário.") }
    }

    @Deprecated("Compatibilidade com API 28")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Anything other than request 10 with RESULT_OK and a URI is ignored.
        val tree = data?.data?.takeIf { requestCode == 10 && resultCode == RESULT_OK } ?: return
        // Only the read and write bits are kept, the only mode flags takePersistableUriPermission
        // takes.
        val flags = data.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        try {
            // Without a read grant, require throws and the same "not persisted" message is shown.
            require(flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            contentResolver.takePersistableUriPermission(tree, flags)
        } catch (_: Exception) {
            return overlay.message("Acesso não persistido", "O provedor não concedeu permissão persistente. Selecione novamente com um provedor compatível.")
        }
        // The folder is stored and indexed on the worker, and the summary replaces the waiting
        // message.
        background("Pendrive") { repo.setTree(tree); indexUsb() }
    }

    /** Monta o feed fora da thread da UI e entrega a biblioteca nova a todas as telas. */
    private fun publish(l: Library) {
        // Runs on the worker. The feed receives each indexed file's modified time, keyed by its
        // file ref.
        val feed = HomeFeedBuilder.build(l, repo.db.files().associate { it.file.ref to it.modified }, priority = LibraryRepository.PRIORITY)
        // Onde os jogos estão, para a barra de cima do Início e da biblioteca.
        val usb = repo.usb()
        // The internal free space is read only when no USB folder is configured; a non-null free
        // therefore means games go to internal storage.
        val free = if (usb == null) repo.internalFree() else null
        val present = usb?.reachable() == true
        // Example: with no USB folder and 3 GB free the label reads "3 GB livres" (in
        // StoragePolicy's format); with a configured drive that cannot be reached it reads
        // "Pendrive desconectado".
        val label = when {
            free != null -> "${StoragePolicy.format(free)} livres"
            present -> "Pendrive" + (usb?.freeBytes()?.let { " · ${StoragePolicy.format(it)} livres" } ?: "")
            else -> "Pendrive desconectado"
        }
        // Storage is OK when the drive is reachable, or when internal storage has at least
        // WARN_FREE free; a configured but unreachable drive gives false, because free is null.
        val ok = present || free != null && free >= LibraryRepository.WARN_FREE
        // The file names inside the active profile's saves folder; a missing folder gives an empty
        // set.
        val saved = File(filesDir, "saves/${repo.profileId}").list()?.toSet().orEmpty()
        // Everything computed above is applied in one UI-thread pass, so the views never see half
        // of an update.
        runOnUiThread {
            for (v in listOf(home, console)) { v.usb = usb != null; v.storageOk = ok; v.storageLabel = label; v.online = online; v.savedShas = saved }
            library.indicator = label; library.indicatorOk = ok
            lib = l
            home.setFeed(feed)
            // The console page is rebuilt only if one was opened before.
            console.console?.let { console.setConsole(ConsoleFeedBuilder.build(l, it.info.system)) }
            fillLibrary()
            // If an open details item still exists in the new library, it is reloaded from it with
            // fresh sizes; if not, details stays as it was.
            details.item?.let { l[it.id] }?.let { details.deviceBytes = repo.downloadedBytes(it); details.show(it) }
            fillCloud()
            // Called on every publish; the splash can only end once data has arrived.
            splash.markReady()
            // Only the first item whose download was pending and that is now playable launches,
            // and its sha256 is removed so it does not launch again.
            l.all.firstOrNull { it.cloud?.sha256 in playAfter && it.action == TitleAction.PLAY }
                ?.let { playAfter.remove(it.cloud?.sha256); play(it) }
        }
    }

    /**
     * A linear search by sha256; it returns null before the first publish or when no cloud item
     * has that hash.
     */
    private fun itemOf(sha256: String) = lib?.all?.firstOrNull { it.cloud?.sha256 == sha256 }

    private fun progressChanged() {
        // Each view receives a copy, so later changes to downloads do not reach the views until
        // the next call.
        for (v in listOf(home, console)) v.downloads = downloads.toMap()
        library.downloads = downloads.toMap(); details.downloads = downloads.toMap()
        fillCloud()
        current.invalidate()
    }

    /**
     * Any UI change is posted with runOnUiThread; reindexing and republishing are queued on the
     * worker.
     */
    private fun finished(sha256: String, result: Result<String>) {
        // O arquivo baixado entra na biblioteca pela indexação do lugar onde foi gravado.
        if (result.isSuccess) runCatching<Unit> { if (repo.usb()?.reachable() == true) repo.indexUsb() }
        // Pausa e cancelamento também terminam a tentativa; só a falha de verdade é avisada.
        val stopped = transfers.snapshot().firstOrNull { it.sha256 == sha256 }?.state.let { it == TransferState.paused || it == TransferState.cancelled }
        runOnUiThread {
            itemOf(sha256)?.let { downloads.remove(it.id) }
            // A failure drops the pending "Baixar e jogar"; on success it is kept, so the next
            // publish launches the game.
            if (result.isFailure) playAfter.remove(sha256)
            progressChanged()
            result.exceptionOrNull()?.let { if (!stopped) overlay.message("Não foi possível baixar", it.message ?: "$it") }
        }
        // Reindexing picks up the new file, and the publish that follows checks playAfter.
        worker.execute { index(); publish(repo.library()) }
    }

    // ── Teclas ────────────────────────────────────────────────────────────────

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Actions other than down and up are left to the default handling.
        if (event.action != KeyEvent.ACTION_DOWN && event.action != KeyEvent.ACTION_UP) {
            return super.dispatchKeyEvent(event)
        }
        // The mapper is looked up before the repeat check, so the first event from a new device
        // creates its mapper.
        val mapper = mappers.getOrPut(event.device?.id ?: -1) { ControllerSupport.mapper(this, event.device) }
        // Auto-repeat is consumed without acting, so holding a button moves only one step.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount > 0) return true
        // Keys the mapper does not turn into a PadButton fall through to the default handling.
        val button = mapper.onKey(event.keyCode, event.action == KeyEvent.ACTION_DOWN)
            ?: return super.dispatchKeyEvent(event)
        // Both down and up go to the mapper, but only down acts; the up is still consumed.
        if (event.action == KeyEvent.ACTION_DOWN) press(button)
        return true
    }

    private fun press(b: PadButton) {
        // While the overlay shows, it takes every key; the sound kind it returns is played.
        if (overlay.showing) { overlay.key(b)?.let(sounds::play); return }
        when (current) {
            // Any key skips the splash.
            splash -> splash.skip()
            home, console -> homeKey(current as HomeView, b)
            library -> libraryKey(b)
            // A details key with no action still plays the move sound.
            details -> details.key(b)?.let(::detailsAction) ?: sounds.play(UiSounds.Kind.MOVE)
            cloud -> when (b) {
                PadButton.LEFT, PadButton.RIGHT -> { cloud.move(if (b == PadButton.RIGHT) 1 else -1); sounds.play(UiSounds.Kind.MOVE) }
                PadButton.SOUTH -> cloud.confirm()
                PadButton.NORTH -> cloud.cancel()
                PadButton.EAST, PadButton.MENU -> cloud.back()
                else -> {}
            }
        }
    }

    private fun homeKey(view: HomeView, b: PadButton) {
        // Start and Menu open the options from both home and the console page, before the view
        // sees the key.
        if (b == PadButton.START || b == PadButton.MENU) return options()
        when (val a = view.key(b)) {
            null -> sounds.play(UiSounds.Kind.MOVE)
            is HomeView.Action.Primary -> primary(a.item)
            is HomeView.Action.Details -> openDetails(a.item)
            is HomeView.Action.Favorite -> favorite(a.item)
            is HomeView.Action.OpenTab -> when (a.tab) {
                HomeView.Tab.HOME -> show(home)
                HomeView.Tab.CONSOLES -> openConsole(Consoles.ALL.first().system)
                HomeView.Tab.SEARCH -> search(null)
                HomeView.Tab.LIBRARY -> openLibrary(Library.Shelf.CURATED, null)
                HomeView.Tab.FAVORITES -> openLibrary(Library.Shelf.FAVORITES, null)
                HomeView.Tab.SETTINGS -> options()
            }
            is HomeView.Action.SeeAll -> openLibrary(Library.Shelf.ALL, a.system, a.query.orEmpty())
            is HomeView.Action.Collection -> openLibrary(Library.Shelf.ALL, a.system)
            is HomeView.Action.Search -> search(a.system)
            is HomeView.Action.SwitchConsole -> openConsole(a.system)
            // Exit on the console page goes back to home; on home it finishes the Activity.
            HomeView.Action.Exit -> if (view === console) { sounds.play(UiSounds.Kind.BACK); show(home) } else finish()
        }
    }

    private fun libraryKey(b: PadButton) {
        val v = library
        // +1 for RIGHT, R1 and R2, and -1 for every other button; only the horizontal and shoulder
        // branches use it.
        val step = if (b == PadButton.RIGHT || b == PadButton.R1 || b == PadButton.R2) 1 else -1
        when (b) {
            // UP in the grid moves first, and moves to the shelves only when move() fails (the top
            // row); from the shelves or the consoles it goes to the consoles.
            PadButton.UP -> when (v.zone) {
                LibraryView.Zone.GRID -> if (!v.move(0, -1)) v.zone = LibraryView.Zone.SHELVES
                else -> v.zone = LibraryView.Zone.CONSOLES
            }
            PadButton.DOWN -> when (v.zone) {
                LibraryView.Zone.CONSOLES -> v.zone = LibraryView.Zone.SHELVES
                LibraryView.Zone.SHELVES -> v.zone = LibraryView.Zone.GRID
                LibraryView.Zone.GRID -> v.move(0, 1)
            }
            PadButton.LEFT, PadButton.RIGHT -> when (v.zone) {
                LibraryView.Zone.GRID -> v.move(step, 0)
                // fillLibrary clamps the index, so stepping past either end stays at that end.
                LibraryView.Zone.SHELVES -> fillLibrary(shelf = v.shelfIndex + step)
                LibraryView.Zone.CONSOLES -> fillLibrary(system = v.consoleIndex + step)
            }
            PadButton.L1, PadButton.R1 -> fillLibrary(system = v.consoleIndex + step)
            PadButton.L2, PadButton.R2 -> fillLibrary(shelf = v.shelfIndex + step)
            // SOUTH runs the primary action on the focused item in the grid; from the other zones
            // it enters the grid.
            PadButton.SOUTH -> return if (v.zone == LibraryView.Zone.GRID) v.focused()?.let(::primary) ?: Unit
                else { v.zone = LibraryView.Zone.GRID; v.invalidate() }
            PadButton.NORTH -> return v.focused()?.let(::favorite) ?: Unit
            // Searches within the current console; index 0, whose key is empty, searches all
            // consoles.
            PadButton.WEST -> return search(systems[v.consoleIndex].first.ifEmpty { null })
            PadButton.SELECT -> return v.focused()?.let(::openDetails) ?: Unit
            PadButton.EAST, PadButton.MENU -> {
                sounds.play(UiSounds.Kind.BACK)
                // Com busca ativa, ○ limpa a busca; sem busca, volta.
                return if (v.query.isNotEmpty()) fillLibrary(query = "") else back()
            }
            else -> return
        }
        // Only the navigation branches reach here; the branches that return skip the move sound
        // and the redraw.
        sounds.play(UiSounds.Kind.MOVE)
        v.invalidate()
    }

    private fun detailsAction(a: DetailsView.Action) {
        when (a) {
            DetailsView.Action.Close -> { sounds.play(UiSounds.Kind.BACK); back() }
            is DetailsView.Action.Primary -> primary(a.item)
            is DetailsView.Action.Favorite -> favorite(a.item)
            is DetailsView.Action.Completed -> {
                // Every distinct valid sha256 among the item's files is marked with the same
                // timestamp, so a game made of several files is marked on each of them.
                a.item.files.map { it.hashes.sha256 }.distinct().filter(PlayStatsStore::validKey)
                    .forEach { stats.setCompleted(it, a.on, System.currentTimeMillis()) }
                // The stats are read again so details shows the new completed state.
                details.stats = stats.all()
                sounds.play(UiSounds.Kind.CONFIRM)
                details.show(a.item)
            }
            is DetailsView.Action.Delete -> worker.execute {
                repo.deleteDownloaded(a.item)
                publish(repo.library())
            }
        }
    }

    private fun cloudAction(a: CloudView.Action) {
        // The action applies to the focused item; on an empty list there is none and nothing
        // happens.
        val item = cloud.focused()
        val game = item?.cloud
        when (a) {
            CloudView.Action.BACK -> { sounds.play(UiSounds.Kind.BACK); back() }
            // Cancelling runs on the worker, and the cloud list refreshes afterwards.
            CloudView.Action.CANCEL -> if (game != null) worker.execute { transfers.cancel(game.sha256); runOnUiThread { fillCloud() } }
            CloudView.Action.DOWNLOAD -> if (item != null) download(item)
        }
    }

    // ── Ações ─────────────────────────────────────────────────────────────────

    /** A ação principal de um título, conforme o estado dele. */
    private fun primary(item: LibraryItem) {
        // Order matters: an item with a download already in progress toggles pause or resume, even
        // when its action is PLAY.
        when {
            downloads.containsKey(item.id) -> download(item)
            item.action == TitleAction.PLAY -> play(item)
            // Marks "Baixar e jogar", so the publish after the download finishes starts the game.
            item.action == TitleAction.DOWNLOAD -> { item.cloud?.let { playAfter += it.sha256 }; download(item) }
            item.action == TitleAction.OFFLINE -> overlay.message("Conecte o pendrive",
                "No pendrive · conecte para jogar (o progresso está guardado)")
            else -> overlay.message("Como importar", LibraryRepository.WISHLIST[item.id]
                ?: "Não pode ser baixado · coloque sua cópia no pendrive e indexe")
        }
    }

    private fun play(item: LibraryItem) {
        sounds.play(UiSounds.Kind.LAUNCH)
        worker.execute {
            // The launch intent is built on the worker; a failure is shown under the game's title.
            val launch = runCatching { repo.launchIntent(item) }
            runOnUiThread {
                launch.fold({ startActivity(it) }, { overlay.message(item.title, it.message ?: "$it") })
            }
        }
    }

    /**
     * Baixar, pausar ou retomar pela fila de transferências. Um download novo para o armazenamento
     * interno que deixaria o aparelho com pouco espaço pergunta antes ([confirmed] depois do sim).
     */
    private fun download(item: LibraryItem, confirmed: Boolean = false) {
        // Items without a cloud entry cannot be downloaded and are ignored.
        val game = item.cloud ?: return
        sounds.play(UiSounds.Kind.CONFIRM)
        worker.execute {
            var warning: String? = null
            val queued = runCatching {
                // The queue state decides: queued or running pauses, paused or failed resumes, and
                // anything else is a new download with a space check.
                val state = transfers.snapshot().firstOrNull { it.sha256 == game.sha256 }?.state
                when (state) {
                    TransferState.queued, TransferState.running -> transfers.pause(game.sha256)
                    TransferState.paused, TransferState.failed -> transfers.resume(game.sha256)
                    else -> {
                        // A confirmed request skips the space warning.
                        warning = repo.spaceWarning(item).takeUnless { confirmed }
                        // While a warning is pending nothing is enqueued; the download only starts
                        // after the user confirms.
                        if (warning == null) transfers.enqueue(game)
                    }
                }
            }
            runOnUiThread {
                warning?.let {
                    // "Baixar e jogar" só segue se o download for confirmado.
                    val play = playAfter.remove(game.sha256)
                    // Choosing "Baixar mesmo assim" runs download again with confirmed = true and
                    // restores the play-after mark if it was set.
                    overlay.message("Pouco espaço no Fire Stick", it, listOf("Cancelar", "Baixar mesmo assim")) { i ->
                        if (i == 1) { if (play) playAfter += game.sha256; download(item, true) }
                    }
                }
                // Errors from the snapshot, pause, resume or enqueue are shown here.
                queued.exceptionOrNull()?.let { overlay.message("Não foi possível baixar", it.message ?: "$it") }
                fillCloud()
            }
        }
    }

    private fun favorite(item: LibraryItem) {
        sounds.play(UiSounds.Kind.CONFIRM)
        worker.execute {
            // Toggles relative to the favorite state the item had when the key was pressed.
            repo.db.setFavorite(item.id, !item.favorite)
            publish(repo.library())
        }
    }

    /** Roda um autoteste fora da thread da UI e mostra o resultado. */
    private fun background(title: String, work: () -> String) {
        // The waiting message is closed by closeAll when the result arrives, and the result
        // replaces it.
        overlay.message(title, "Aguarde…")
        worker.execute {
            // An exception becomes the text "Falhou: <message>" instead of escaping the worker.
            val result = runCatching(work).getOrElse { "Falhou: ${it.message}" }
            runOnUiThread { overlay.closeAll(); overlay.message(title, result) }
        }
    }

    // ── Telas ─────────────────────────────────────────────────────────────────

    private fun show(v: View) {
        // Showing the current view does nothing; otherwise the old view is detached and the new
        // one goes in at index 0, below the overlay.
        if (v === current) return
        root.removeView(current)
        root.addView(v, 0)
        current = v
    }

    /** Abre uma tela guardando para onde ○ volta. */
    private fun open(v: View) {
        // Reopening the current view keeps its earlier back target.
        if (v !== current) backTo[v] = current
        show(v)
    }

    /**
     * Views with no entry in backTo, such as home and the console page, go back to home.
     */
    private fun back() = show(backTo[current] ?: home)

    private fun openConsole(system: String) {
        // Before the first publish there is nothing to build from.
        val l = lib ?: return
        console.setConsole(ConsoleFeedBuilder.build(l, system))
        sounds.play(UiSounds.Kind.CONFIRM)
        show(console)
    }

    private fun openLibrary(shelf: Library.Shelf, system: String?, query: String = "") {
        // Opening the library always puts focus in the grid.
        library.zone = LibraryView.Zone.GRID
        // A null system maps to "" at index 0; a system not in the list gives -1, which
        // fillLibrary clamps to 0 (all consoles).
        fillLibrary(systems.indexOfFirst { it.first == system.orEmpty() }, shelf.ordinal, query, null)
        sounds.play(UiSounds.Kind.CONFIRM)
        open(library)
    }

    private fun fillLibrary(
        system: Int = library.consoleIndex,
        shelf: Int = library.shelfIndex,
        query: String = library.query,
        keepId: String? = library.focused()?.id,
    ) {
        // Before the first publish the library is not filled.
        val l = lib ?: return
        // Clamped, with no wrap-around: stepping left from 0 stays at 0.
        library.consoleIndex = system.coerceIn(0, systems.size - 1)
        library.shelfIndex = shelf.coerceIn(0, Library.Shelf.entries.size - 1)
        library.query = query
        library.setItems(l.shelf(Library.Shelf.entries[library.shelfIndex],
            systems[library.consoleIndex].first.ifEmpty { null }, query), keepId)
        library.status = PtBr.count(library.items.size, "jogo", "jogos")
        library.emptyMessage = "Nenhum jogo aqui"
    }

    private fun openDetails(item: LibraryItem) {
        // The stats and saves are read when details opens, so they match the active profile.
        details.stats = stats.all()
        details.deviceBytes = repo.downloadedBytes(item)
        details.savedShas = File(filesDir, "saves/${repo.profileId}").list()?.toSet().orEmpty()
        details.show(item)
        sounds.play(UiSounds.Kind.CONFIRM)
        open(details)
    }

    private fun openCloud() {
        // The list is filled right away from the current data, then the worker refreshes the
        // manifest and publishes again.
        fillCloud()
        open(cloud)
        // A lista vem do manifesto; com o aparelho conectado, o da biblioteca privada.
        worker.execute { online = runCatching { repo.refreshManifest() }.isSuccess; publish(repo.library()) }
    }

    private fun fillCloud() {
        // Before the first publish there is nothing to list.
        val l = lib ?: return
        cloud.setContent(l.all.filter { it.cloud != null }, transfers.snapshot(),
            "${StoragePolicy.format(repo.internalFree())} livres")
    }

    private fun search(system: String?) {
        val l = lib ?: return
        // Starts from the library's current query; the hint counts matches on the ALL shelf for
        // each typed text, and confirming opens the library with that query.
        overlay.keyboard("Buscar", library.query, { PtBr.count(l.shelf(Library.Shelf.ALL, system, it).size, "jogo", "jogos") }) {
            openLibrary(Library.Shelf.ALL, system, it)
        }
    }

    /** Opções → Armazenamento: espaço, jogos baixados (do maior para o menor) e limpeza. */
    private fun storage() {
        val l = lib ?: return
        worker.execute {
            // The sizes and the downloaded list are computed on the worker.
            val space = repo.space()
            val games = repo.downloadedGames(l)
            val f = StoragePolicy::format
            runOnUiThread {
                // Rows 0 and 1 are disabled information and row 2 is the cleanup; row i from 3 up
                // deletes games[i - 3], then the menu is rebuilt with fresh sizes. Focus starts on
                // the cleanup row.
                overlay.menu("Armazenamento", listOf(
                    OverlayView.Item("Aparelho: ${f(space.internalFree)} livres", "${f(space.internalGames)} em jogos · ${f(space.saves)} em saves", false),
                    OverlayView.Item("Pendrive: " + if (!space.usbConnected) "desconectado" else space.usbFree?.let { "${f(it)} livres" } ?: "conectado",
                        "${f(space.usbGames)} em jogos", false),
                    OverlayView.Item("Limpar arquivos temporários", "Cópias de execução e downloads abandonados"),
                ) + games.map { OverlayView.Item("Apagar ${it.item.title}", "${f(it.bytes)} · o progresso salvo fica") }, selected = 2) { i ->
                    if (i == 2) background("Armazenamento") {
                        // The result is the number of files removed, written in Portuguese
                        // singular or plural.
                        PtBr.count(repo.cleanupTemps(), "arquivo temporário apagado", "arquivos temporários apagados")
                    } else worker.execute { repo.deleteDownloaded(games[i - 3].item); publish(repo.library()); runOnUiThread(::storage) }
                }
            }
        }
    }

    /**
     * selected lets a toggle reopen the menu with the same row focused.
     */
    private fun options(selected: Int = 0) {
        sounds.play(UiSounds.Kind.CONFIRM)
        // The branches below match the rows by position; the last row, "Atualizar app", falls into
        // else and forces an update check.
        overlay.menu("Opções", listOf(
            OverlayView.Item("Minha Nuvem"),
            OverlayView.Item("Conectar à biblioteca"),
            OverlayView.Item("Receber do PC"),
            OverlayView.Item("Escolher pendrive (pasta)"),
            OverlayView.Item("Indexar pendrive"),
            OverlayView.Item("Armazenamento"),
            OverlayView.Item("Copiar jogos baixados para o pendrive"),
            OverlayView.Item("Saves na nuvem"),
            OverlayView.Item("Copiar saves para o pendrive"),
            OverlayView.Item("Restaurar saves do pendrive"),
            OverlayView.Item("Perfil", repo.currentProfile().name),
            OverlayView.Item("Acervo completo", if (repo.showWholeCatalog) "Ligado" else "Desligado"),
            OverlayView.Item("Testes guiados"),
            OverlayView.Item("Música", if (music.enabled) "Ligada" else "Desligada"),
            OverlayView.Item("Sons", if (sounds.enabled) "Ligados" else "Desligados"),
            OverlayView.Item("Atualizar app", updater.installedVersionName),
        ), selected = selected) { i ->
            when (i) {
                0 -> openCloud()
                1 -> startActivity(Intent(this, PairActivity::class.java))
                2 -> startActivity(Intent(this, ReceiveActivity::class.java))
                3 -> chooseTree()
                4 -> background("Pendrive", ::indexUsb)
                5 -> storage()
                6 -> background("Copiar jogos baixados para o pendrive") {
                    // Only the internal copies of games confirmed on the drive are removed.
                    val copied = repo.copyDownloadsToUsb()
                    val removed = repo.removeInternalCopies(copied)
                    publish(repo.library())
                    PtBr.count(copied.size, "jogo conferido no pendrive", "jogos conferidos no pendrive") + " · " +
                        PtBr.count(removed, "cópia apagada do aparelho", "cópias apagadas do aparelho")
                }
                7 -> cloudSaves()
                8 -> background("Copiar saves para o pendrive") {
                    val copy = repo.backupSaves()
                    // If the copy fails verification, check throws, and background shows "Falhou:
                    // A cópia não conferiu".
                    check(repo.verifyBackup(copy.dir)) { "A cópia não conferiu" }
                    "${copy.files} arquivos (${StoragePolicy.format(copy.bytes)}) em ${copy.dir}"
                }
                9 -> background("Restaurar saves do pendrive") { SaveRestore.restore(this, repo) }
                10 -> profiles()
                // The flag is flipped on the UI thread, the library is republished on the worker,
                // and the menu reopens on the same row with the new label.
                11 -> { repo.showWholeCatalog = !repo.showWholeCatalog; worker.execute { publish(repo.library()) }; options(i) }
                12 -> guided.open()
                13 -> { music.enabled = !music.enabled; options(i) }
                14 -> { sounds.enabled = !sounds.enabled; options(i) }
                else -> updater.check(force = true)
            }
        }
    }

    // ── Saves na nuvem ────────────────────────────────────────────────────────

    /** O andamento do envio e, com a nuvem ligada, a restauração a partir dela. */
    private fun cloudSaves() {
        // A new SaveCloud is created every time the option is opened.
        val saves = SaveCloud(this)
        // The status line, then either the last error or the reason saving is off; null parts are
        // dropped and a blank line separates the rest.
        val text = listOfNotNull(saves.statusLine(), if (saves.enabled()) saves.lastError() else saves.disabledReason())
            .joinToString("\n\n")
        // With cloud saves off, only the message appears, with no restore option.
        if (!saves.enabled()) return overlay.message("Saves na nuvem", text)
        overlay.message("Saves na nuvem", text, listOf("Restaurar da nuvem", "Fechar")) { if (it == 0) restoreFromCloud(saves) }
    }

    private fun restoreFromCloud(saves: SaveCloud) {
        // Restoring is refused while a game is running.
        if (saves.gameRunning()) return overlay.message("Saves na nuvem", "Feche o jogo antes de restaurar o progresso.")
        overlay.message("Saves na nuvem", "Aguarde…")
        worker.execute {
            // The plan is computed on the worker; closeAll then removes the waiting message.
            val plan = runCatching { saves.sync().plan() }
            runOnUiThread {
                overlay.closeAll()
                // Starts the questions with every conflict and no choices made yet.
                plan.fold({ decide(saves, it, it.conflicts, emptyList(), emptyList()) }, { overlay.message("Saves na nuvem", "Falhou: ${it.message}") })
            }
        }
    }

    /**
     * Pergunta, conflito a conflito, qual cópia fica. Depois restaura as que só estão na nuvem e as
     * escolhidas dela (a do aparelho vai para a cópia de segurança) e marca as do aparelho para o
     * próximo envio.
     */
    private fun decide(saves: SaveCloud, plan: SaveSync.Plan, left: List<SaveSync.Conflict>, cloud: List<RemoteSave>, device: List<RemoteSave>) {
        // When no conflicts are left, the fresh saves and those chosen from the cloud are
        // restored, the device choices are kept for upload, and an upload is scheduled if there
        // are any. Example: with conflicts A and B, answering cloud then device gives cloud = [A]
        // and device = [B].
        val conflict = left.firstOrNull() ?: return background("Saves na nuvem") {
            val sync = saves.sync()
            // The save being replaced on the device goes to a backup folder named by the current
            // stamp.
            val restored = sync.restore(plan.fresh + cloud, saves.backupRoot, SaveRestore.stamp())
            sync.keepLocal(device)
            if (device.isNotEmpty()) SaveCloud.schedule(this)
            "${restored.restored} restaurados da nuvem, ${device.size} mantidos do aparelho (vão no próximo envio)." +
                (restored.backupDir?.let { "\n\nO progresso anterior do aparelho ficou em ${it.name}." } ?: "")
        }
        val save = conflict.remote
        overlay.message("Progresso diferente", "${save.game} (${save.file}): a nuvem tem outro progresso, de ${save.updated}.",
            listOf("Usar o da nuvem", "Manter o do aparelho")) {
            // Only choice 0 takes the cloud copy; any other answer keeps the device copy. Each
            // answer recurses with one conflict fewer.
            if (it == 0) decide(saves, plan, left.drop(1), cloud + save, device)
            else decide(saves, plan, left.drop(1), cloud, device + save)
        }
    }

    // ── Perfis ────────────────────────────────────────────────────────────────

    /** Trocar, criar, renomear ou remover o perfil ativo. */
    private fun profiles() {
        // Rows 0 to n-1 are the profiles, followed by new, rename and remove; i - all.size selects
        // among the last three.
        val all = repo.profiles.all()
        val current = repo.currentProfile()
        // The remove row is disabled for the main profile.
        overlay.menu("Perfil", all.map { OverlayView.Item(it.name, if (it.id == current.id) "Ativo" else "") } + listOf(
            OverlayView.Item("Novo perfil"),
            OverlayView.Item("Renomear ${current.name}"),
            OverlayView.Item("Remover ${current.name}", enabled = current.id != Profile.MAIN),
        ), selected = all.indexOf(current)) { i ->
            when (i - all.size) {
                // On success profileName reopens the profile menu, so the new name shows at once.
                0 -> profileName("Novo perfil", "") { repo.profiles.add(it) }
                1 -> profileName("Renomear perfil", current.name) { repo.profiles.rename(current.id, it) }
                // After removing the active profile, the app switches to the main profile.
                2 -> { repo.profiles.remove(current.id); switchProfile(Profile.MAIN) }
                else -> switchProfile(all[i].id)
            }
        }
    }

    /** Pede um nome pelo teclado; um nome recusado mostra a mensagem do próprio cadastro. */
    private fun profileName(title: String, initial: String, save: (String) -> Unit) {
        // The keyboard hint is always empty. A name that save rejects shows the exception's
        // message, and the keyboard does not reopen.
        overlay.keyboard(title, initial, { "" }, confirm = "Salvar", placeholder = "Nome do perfil") { name ->
            runCatching { save(name) }.fold({ profiles() }, { overlay.message(title, it.message ?: "$it") })
        }
    }

    /** Favoritos, estatísticas e saves passam a ser os do perfil [id]; o menu se refaz. */
    private fun switchProfile(id: String) {
        // The profile id is changed on the worker and then republished; the stats getter reads the
        // new id on its next access.
        worker.execute { repo.profileId = id; publish(repo.library()) }
    }
}
