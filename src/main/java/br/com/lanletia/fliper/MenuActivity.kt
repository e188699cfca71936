package br.com.lanletia.fliper

import android.app.Activity
import android.content.Intent
import android.os.Bundle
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
    private val repo by lazy { LibraryRepository(this) }
    private val worker = Executors.newSingleThreadExecutor()
    private val mappers = HashMap<Int, InputMapper>()
    /** Estatísticas do perfil ativo: seguem a troca de perfil. */
    private val stats get() = PlayStatsStore(ProfileStore.statsFile(filesDir, repo.profileId))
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
    private lateinit var current: View
    private val backTo = HashMap<View, View>()

    private var lib: Library? = null
    /** Progresso dos downloads por id do item; o serviço informa pelo sha256 do jogo. */
    private val downloads = HashMap<String, DownloadProgress>()
    /** Jogos pedidos com "Baixar e jogar": abrem quando o download termina. */
    private val playAfter = HashSet<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val still = Settings.Global.getFloat(contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
        covers = CoverArt(this) { current.invalidate() }
        splash = SplashView(this, still) { show(home); music.start() }
        home = HomeView(this, still, covers)
        console = HomeView(this, still, covers, consoleMode = true)
        library = LibraryView(this, still, covers).apply { consoles = systems; shelves = Library.Shelf.entries }
        details = DetailsView(this, still, covers)
        cloud = CloudView(this, covers, ::cloudAction)
        overlay = OverlayView(this, still)
        music = MenuMusic(this)
        sounds = UiSounds(this)
        updater = AppUpdater(this, repo, overlay) { home.status = updater.notice.orEmpty(); home.invalidate() }
        guided = GuidedTests(this, overlay, repo, { openLibrary(Library.Shelf.INSTALLED, null) }, ::background) {
            worker.execute {
                val test = runCatching { repo.cloudSelfTest() }
                runOnUiThread {
                    test.fold({ startActivity(repo.selfTestIntent(it)) }, { overlay.message("Autoteste da nuvem", it.message ?: "$it") })
                }
            }
        }
        transfers = CloudTransferService(
            repo.cloudQueueStateFile(),
            resolve = repo::cloudTransferJob,
            onProgress = { sha, p -> runOnUiThread { itemOf(sha)?.let { downloads[it.id] = p }; progressChanged() } },
            onFinished = { sha, result -> finished(sha, result) },
            reservations = StorageReservationManager(repo.cloudReservationStateFile()),
        )
        current = splash
        root = FrameLayout(this)
        root.addView(splash); root.addView(overlay)
        setContentView(root)
        splash.begin()
        SplashView.playBootSound(this)
        worker.execute {
            ControllerSupport.init(this)
            index()
            repo.seedWishlist()
            publish(repo.quickLibrary())
            runCatching { transfers.start() }
            runCatching { repo.refreshManifest() }
            publish(repo.library())
        }
    }

    override fun onStart() { super.onStart(); updater.onStart() }

    override fun onRestart() {
        super.onRestart()
        // Volta de um jogo, do pareamento ou do recebimento: histórico e arquivos podem ter mudado.
        worker.execute { index(); publish(repo.library()) }
    }

    override fun onResume() {
        super.onResume()
        updater.onResume()
        if (current !== splash) music.start()
    }

    override fun onPause() { music.pause(); super.onPause() }

    override fun onDestroy() {
        updater.close(); music.release(); sounds.release(); covers.close(); transfers.close()
        worker.shutdownNow()
        super.onDestroy()
    }

    // ── Dados ─────────────────────────────────────────────────────────────────

    private fun index() {
        runCatching { repo.refreshPresence() }
        runCatching { repo.indexInternal() }
    }

    /** Monta o feed fora da thread da UI e entrega a biblioteca nova a todas as telas. */
    private fun publish(l: Library) {
        val feed = HomeFeedBuilder.build(l, repo.db.files().associate { it.file.ref to it.modified }, priority = LibraryRepository.PRIORITY)
        runOnUiThread {
            lib = l
            home.setFeed(feed)
            console.console?.let { console.setConsole(ConsoleFeedBuilder.build(l, it.info.system)) }
            fillLibrary()
            details.item?.let { l[it.id] }?.let { details.deviceBytes = repo.downloadedBytes(it); details.show(it) }
            fillCloud()
            splash.markReady()
            l.all.firstOrNull { it.cloud?.sha256 in playAfter && it.action == TitleAction.PLAY }
                ?.let { playAfter.remove(it.cloud?.sha256); play(it) }
        }
    }

    private fun itemOf(sha256: String) = lib?.all?.firstOrNull { it.cloud?.sha256 == sha256 }

    private fun progressChanged() {
        for (v in listOf(home, console)) v.downloads = downloads.toMap()
        library.downloads = downloads.toMap(); details.downloads = downloads.toMap()
        fillCloud()
        current.invalidate()
    }

    private fun finished(sha256: String, result: Result<String>) {
        // O arquivo baixado entra na biblioteca pela indexação do lugar onde foi gravado.
        if (result.isSuccess) runCatching<Unit> { if (repo.usb()?.reachable() == true) repo.indexUsb() }
        // Pausa e cancelamento também terminam a tentativa; só a falha de verdade é avisada.
        val stopped = transfers.snapshot().firstOrNull { it.sha256 == sha256 }?.state.let { it == TransferState.paused || it == TransferState.cancelled }
        runOnUiThread {
            itemOf(sha256)?.let { downloads.remove(it.id) }
            if (result.isFailure) playAfter.remove(sha256)
            progressChanged()
            result.exceptionOrNull()?.let { if (!stopped) overlay.message("Não foi possível baixar", it.message ?: "$it") }
        }
        worker.execute { index(); publish(repo.library()) }
    }

    // ── Teclas ────────────────────────────────────────────────────────────────

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN && event.action != KeyEvent.ACTION_UP) {
            return super.dispatchKeyEvent(event)
        }
        val mapper = mappers.getOrPut(event.device?.id ?: -1) { ControllerSupport.mapper(this, event.device) }
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount > 0) return true
        val button = mapper.onKey(event.keyCode, event.action == KeyEvent.ACTION_DOWN)
            ?: return super.dispatchKeyEvent(event)
        if (event.action == KeyEvent.ACTION_DOWN) press(button)
        return true
    }

    private fun press(b: PadButton) {
        if (overlay.showing) { overlay.key(b)?.let(sounds::play); return }
        when (current) {
            splash -> splash.skip()
            home, console -> homeKey(current as HomeView, b)
            library -> libraryKey(b)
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
            HomeView.Action.Exit -> if (view === console) { sounds.play(UiSounds.Kind.BACK); show(home) } else finish()
        }
    }

    private fun libraryKey(b: PadButton) {
        val v = library
        val step = if (b == PadButton.RIGHT || b == PadButton.R1 || b == PadButton.R2) 1 else -1
        when (b) {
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
                LibraryView.Zone.SHELVES -> fillLibrary(shelf = v.shelfIndex + step)
                LibraryView.Zone.CONSOLES -> fillLibrary(system = v.consoleIndex + step)
            }
            PadButton.L1, PadButton.R1 -> fillLibrary(system = v.consoleIndex + step)
            PadButton.L2, PadButton.R2 -> fillLibrary(shelf = v.shelfIndex + step)
            PadButton.SOUTH -> return if (v.zone == LibraryView.Zone.GRID) v.focused()?.let(::primary) ?: Unit
                else { v.zone = LibraryView.Zone.GRID; v.invalidate() }
            PadButton.NORTH -> return v.focused()?.let(::favorite) ?: Unit
            PadButton.WEST -> return search(systems[v.consoleIndex].first.ifEmpty { null })
            PadButton.SELECT -> return v.focused()?.let(::openDetails) ?: Unit
            PadButton.EAST, PadButton.MENU -> {
                sounds.play(UiSounds.Kind.BACK)
                // Com busca ativa, ○ limpa a busca; sem busca, volta.
                return if (v.query.isNotEmpty()) fillLibrary(query = "") else back()
            }
            else -> return
        }
        sounds.play(UiSounds.Kind.MOVE)
        v.invalidate()
    }

    private fun detailsAction(a: DetailsView.Action) {
        when (a) {
            DetailsView.Action.Close -> { sounds.play(UiSounds.Kind.BACK); back() }
            is DetailsView.Action.Primary -> primary(a.item)
            is DetailsView.Action.Favorite -> favorite(a.item)
            is DetailsView.Action.Completed -> {
                a.item.files.map { it.hashes.sha256 }.distinct().filter(PlayStatsStore::validKey)
                    .forEach { stats.setCompleted(it, a.on, System.currentTimeMillis()) }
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
        val item = cloud.focused()
        val game = item?.cloud
        when (a) {
            CloudView.Action.BACK -> { sounds.play(UiSounds.Kind.BACK); back() }
            CloudView.Action.CANCEL -> if (game != null) worker.execute { transfers.cancel(game.sha256); runOnUiThread { fillCloud() } }
            CloudView.Action.DOWNLOAD -> if (item != null) download(item)
        }
    }

    // ── Ações ─────────────────────────────────────────────────────────────────

    /** A ação principal de um título, conforme o estado dele. */
    private fun primary(item: LibraryItem) {
        when {
            downloads.containsKey(item.id) -> download(item)
            item.action == TitleAction.PLAY -> play(item)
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
            val launch = runCatching { repo.launchIntent(item) }
            runOnUiThread {
                launch.fold({ startActivity(it) }, { overlay.message(item.title, it.message ?: "$it") })
            }
        }
    }

    /** Baixar, pausar ou retomar pela fila de transferências. */
    private fun download(item: LibraryItem) {
        val game = item.cloud ?: return
        sounds.play(UiSounds.Kind.CONFIRM)
        worker.execute {
            val queued = runCatching {
                val state = transfers.snapshot().firstOrNull { it.sha256 == game.sha256 }?.state
                when (state) {
                    TransferState.queued, TransferState.running -> transfers.pause(game.sha256)
                    TransferState.paused, TransferState.failed -> transfers.resume(game.sha256)
                    else -> transfers.enqueue(game)
                }
            }
            runOnUiThread {
                queued.exceptionOrNull()?.let { overlay.message("Não foi possível baixar", it.message ?: "$it") }
                fillCloud()
            }
        }
    }

    private fun favorite(item: LibraryItem) {
        sounds.play(UiSounds.Kind.CONFIRM)
        worker.execute {
            repo.db.setFavorite(item.id, !item.favorite)
            publish(repo.library())
        }
    }

    /** Roda um autoteste fora da thread da UI e mostra o resultado. */
    private fun background(title: String, work: () -> String) {
        overlay.message(title, "Aguarde…")
        worker.execute {
            val result = runCatching(work).getOrElse { "Falhou: ${it.message}" }
            runOnUiThread { overlay.closeAll(); overlay.message(title, result) }
        }
    }

    // ── Telas ─────────────────────────────────────────────────────────────────

    private fun show(v: View) {
        if (v === current) return
        root.removeView(current)
        root.addView(v, 0)
        current = v
    }

    /** Abre uma tela guardando para onde ○ volta. */
    private fun open(v: View) {
        if (v !== current) backTo[v] = current
        show(v)
    }

    private fun back() = show(backTo[current] ?: home)

    private fun openConsole(system: String) {
        val l = lib ?: return
        console.setConsole(ConsoleFeedBuilder.build(l, system))
        sounds.play(UiSounds.Kind.CONFIRM)
        show(console)
    }

    private fun openLibrary(shelf: Library.Shelf, system: String?, query: String = "") {
        library.zone = LibraryView.Zone.GRID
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
        val l = lib ?: return
        library.consoleIndex = system.coerceIn(0, systems.size - 1)
        library.shelfIndex = shelf.coerceIn(0, Library.Shelf.entries.size - 1)
        library.query = query
        library.setItems(l.shelf(Library.Shelf.entries[library.shelfIndex],
            systems[library.consoleIndex].first.ifEmpty { null }, query), keepId)
        library.status = "${library.items.size} jogos"
        library.emptyMessage = "Nenhum jogo aqui"
    }

    private fun openDetails(item: LibraryItem) {
        details.stats = stats.all()
        details.deviceBytes = repo.downloadedBytes(item)
        details.savedShas = File(filesDir, "saves/${repo.profileId}").list()?.toSet().orEmpty()
        details.show(item)
        sounds.play(UiSounds.Kind.CONFIRM)
        open(details)
    }

    private fun openCloud() {
        fillCloud()
        open(cloud)
        // A lista vem do manifesto; com o aparelho conectado, o da biblioteca privada.
        worker.execute { runCatching { repo.refreshManifest() }; publish(repo.library()) }
    }

    private fun fillCloud() {
        val l = lib ?: return
        cloud.setContent(l.all.filter { it.cloud != null }, transfers.snapshot(),
            "${StoragePolicy.format(repo.internalFree())} livres")
    }

    private fun search(system: String?) {
        val l = lib ?: return
        overlay.keyboard("Buscar", library.query, { "${l.shelf(Library.Shelf.ALL, system, it).size} jogos" }) {
            openLibrary(Library.Shelf.ALL, system, it)
        }
    }

    private fun options(selected: Int = 0) {
        sounds.play(UiSounds.Kind.CONFIRM)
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
                3 -> TODO("issue 11: Escolher pendrive (pasta)")
                4 -> TODO("issue 11: Indexar pendrive")
                5 -> TODO("issue 12: Armazenamento")
                6 -> TODO("issue 12: Copiar jogos baixados para o pendrive")
                7 -> cloudSaves()
                8 -> background("Copiar saves para o pendrive") {
                    val copy = repo.backupSaves()
                    check(repo.verifyBackup(copy.dir)) { "A cópia não conferiu" }
                    "${copy.files} arquivos (${StoragePolicy.format(copy.bytes)}) em ${copy.dir}"
                }
                9 -> background("Restaurar saves do pendrive") { SaveRestore.restore(this, repo) }
                10 -> profiles()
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
        val saves = SaveCloud(this)
        val text = listOfNotNull(saves.statusLine(), if (saves.enabled()) saves.lastError() else saves.disabledReason())
            .joinToString("\n\n")
        if (!saves.enabled()) return overlay.message("Saves na nuvem", text)
        overlay.message("Saves na nuvem", text, listOf("Restaurar da nuvem", "Fechar")) { if (it == 0) restoreFromCloud(saves) }
    }

    private fun restoreFromCloud(saves: SaveCloud) {
        if (saves.gameRunning()) return overlay.message("Saves na nuvem", "Feche o jogo antes de restaurar o progresso.")
        overlay.message("Saves na nuvem", "Aguarde…")
        worker.execute {
            val plan = runCatching { saves.sync().plan() }
            runOnUiThread {
                overlay.closeAll()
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
        val conflict = left.firstOrNull() ?: return background("Saves na nuvem") {
            val sync = saves.sync()
            val restored = sync.restore(plan.fresh + cloud, saves.backupRoot, SaveRestore.stamp())
            sync.keepLocal(device)
            if (device.isNotEmpty()) SaveCloud.schedule(this)
            "${restored.restored} restaurados da nuvem, ${device.size} mantidos do aparelho (vão no próximo envio)." +
                (restored.backupDir?.let { "\n\nO progresso anterior do aparelho ficou em ${it.name}." } ?: "")
        }
        val save = conflict.remote
        overlay.message("Progresso diferente", "${save.game} (${save.file}): a nuvem tem outro progresso, de ${save.updated}.",
            listOf("Usar o da nuvem", "Manter o do aparelho")) {
            if (it == 0) decide(saves, plan, left.drop(1), cloud + save, device)
            else decide(saves, plan, left.drop(1), cloud, device + save)
        }
    }

    // ── Perfis ────────────────────────────────────────────────────────────────

    /** Trocar, criar, renomear ou remover o perfil ativo. */
    private fun profiles() {
        val all = repo.profiles.all()
        val current = repo.currentProfile()
        overlay.menu("Perfil", all.map { OverlayView.Item(it.name, if (it.id == current.id) "Ativo" else "") } + listOf(
            OverlayView.Item("Novo perfil"),
            OverlayView.Item("Renomear ${current.name}"),
            OverlayView.Item("Remover ${current.name}", enabled = current.id != Profile.MAIN),
        ), selected = all.indexOf(current)) { i ->
            when (i - all.size) {
                0 -> profileName("Novo perfil", "") { repo.profiles.add(it) }
                1 -> profileName("Renomear perfil", current.name) { repo.profiles.rename(current.id, it) }
                2 -> { repo.profiles.remove(current.id); switchProfile(Profile.MAIN) }
                else -> switchProfile(all[i].id)
            }
        }
    }

    /** Pede um nome pelo teclado; um nome recusado mostra a mensagem do próprio cadastro. */
    private fun profileName(title: String, initial: String, save: (String) -> Unit) {
        overlay.keyboard(title, initial, { "" }, confirm = "Salvar", placeholder = "Nome do perfil") { name ->
            runCatching { save(name) }.fold({ profiles() }, { overlay.message(title, it.message ?: "$it") })
        }
    }

    /** Favoritos, estatísticas e saves passam a ser os do perfil [id]; o menu se refaz. */
    private fun switchProfile(id: String) {
        worker.execute { repo.profileId = id; publish(repo.library()) }
    }
}
