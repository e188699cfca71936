package br.com.lanletia.fliper

import android.app.Activity
import android.app.ActivityManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.hardware.input.InputManager
import android.os.Build
import android.os.Bundle
import android.os.Debug
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.text.format.DateUtils
import android.util.Log
import android.view.Gravity
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.lifecycleScope
import com.swordfish.libretrodroid.GLRetroView
import com.swordfish.libretrodroid.GLRetroViewData
import com.swordfish.libretrodroid.LibretroDroid
import com.swordfish.libretrodroid.Variable
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Tela do jogo.
 */
class GameActivity : Activity(), LifecycleOwner, InputManager.InputDeviceListener {

    private val registry = LifecycleRegistry(this)

    override val lifecycle: Lifecycle
        get() = registry

    private var retroView: GLRetroView? = null
    /**
     * Insertion order decides the order in which forward meets the controllers, and so the order
     * in which new ports are handed out.
     */
    private val mappers = LinkedHashMap<Int, InputMapper>()

    internal var paused = false
    private var opening = false
    internal var ready = false
    private var failed = false
    internal var frames = 0L

    internal var playSession: PlaySession? = null

    /** Último quadro renderizado, para a miniatura do ponto salvo. */
    private var lastFrame: Bitmap? = null

    /**
     * Segunda instância com um jogo já aberto: não abre nada, só devolve o
     * foco à que já roda.
     */
    private var duplicate = false

    /** Onde cada jogador está ligado agora: quem sai e quem entra. */
    private val ports = PlayerPorts()

    /** Último estado enviado ao núcleo por porta: o que largar em [releaseAll]. */
    private val sentByPort = HashMap<Int, Set<PadButton>>()

    /** Perfil deste jogo no cofre; cada perfil tem suas próprias saves. */
    private var profile = Profile.MAIN

    /** Botões trocados para este jogo; o que não está aqui vale o padrão. */
    private var remap = ButtonRemap()
    /**
     * The key is the ROM's SHA-256, so each game keeps its own remap.
     */
    private val remapPrefs by lazy { getSharedPreferences("remapear", MODE_PRIVATE) }

    /** Núcleo deste jogo: decide atalhos, multitap e botões. */
    internal lateinit var core: CoreSpec

    /** Filtro e tamanho da imagem. */
    private lateinit var video: GameVideo

    /**
     * Altura fixada da superfície de vídeo (pixels): 1080 em telas com mais
     * de 1920 de largura, senão 0.
     */
    private var surfaceHeight = 0

    /** Atalhos de console: acelerar e voltar no tempo pelo gatilho. */
    private var hotkeys = false
    private var rewindOn = false

    /** Buffer do voltar no tempo: um ponto a cada 500 ms. */
    private val rewind = RewindBuffer()

    /** Velocidade escolhida nos ajustes; o gatilho R2 acelera "por um tempo". */
    private var speed = 1
    private var fastHeld = false

    /** Segurando L2, o jogo anda de volta no tempo, um ponto a cada 110 ms. */
    @Volatile
    private var rewinding = false

    /** Modo SNES multitap ligado (jogadores 2 a 5). */
    private var multitap = false

    /** Guia do jogo, se houver um para este ROM. */
    private val guide by lazy { GameGuides.of(intent.getStringExtra(EXTRA_TITLE_ID)) }

    private enum class MenuMode { MAIN, SETTINGS, LOAD, REMAP, REMAP_WAIT, GUIDE }
    private enum class Item {
        CONTINUE, SAVE, LOAD, REWIND, GUIDE, SETTINGS, RESET, EXIT,
        SPEED, BUTTONS, IMAGE, SIZE, BACK,
    }

    /** Ajustes reunidos em um submenu para o menu principal não encompridar. */
    private val settingsItems = listOf(Item.SPEED, Item.BUTTONS, Item.IMAGE, Item.SIZE, Item.BACK)

    private var menuMode = MenuMode.MAIN
    private var menuIndex = 0
    private var remapTarget: PadButton? = null

    /** Estados do ROM salvos e miniaturas já carregadas. */
    private var points: List<File> = emptyList()
    /**
     * Keyed by the point's file name. A null value means no thumbnail was found.
     */
    private val thumbs = HashMap<String, Bitmap?>()

    /** Botões já apertados, para o menu reagir só a apertos novos. */
    private var menuPressed: Set<PadButton> = emptySet()

    /** Gesto de abrir o menu por segurar Start (ou Select + Start). */
    private val menuGesture = MenuGesture()

    /** Handler da thread principal. */
    private val ui = Handler(Looper.getMainLooper())
    private val holdCheck = Runnable { checkMenuGesture() }

    /** Dica na tela ensinando o gesto do menu; some sozinha depois de uns segundos. */
    private var hint: TextView? = null

    /** Sessão de jogo: SRAM e estados, chaveados pelo hash da ROM. */
    private var session: GameSession? = null

    private lateinit var overlay: PauseView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ControllerSupport.init(this)

        // Uma única instância: com um jogo já aberto, o pedido novo vai para
        // ele e esta activity fecha sem abrir nada.
        val anterior = current?.get()
        // A finishing or destroyed instance does not count, so the new one takes over instead.
        if (anterior != null && anterior !== this && !anterior.isFinishing && !anterior.isDestroyed) {
            duplicate = true
            // Called directly on the running instance, which then decides whether to open its
            // menu.
            anterior.onRepeatedRequest(intent)
            // Traz de volta para a frente a tarefa do jogo que já roda.
            runCatching {
                getSystemService(ActivityManager::class.java).moveTaskToFront(anterior.taskId, 0)
            }
            finish()
            return
        }
        // Set only after the duplicate check, so a refused instance never becomes current.
        current = WeakReference(this)

        // Tela cheia, sempre acesa e sem barras do sistema.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
        )
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

        val fileName = intent.getStringExtra(EXTRA_ROM)?.let { File(it).name }.orEmpty()
        val systemName = intent.getStringExtra(EXTRA_SYSTEM)
            ?: CoreRegistry.forFile(fileName)?.system.orEmpty()
        val gameTitle = intent.getStringExtra(EXTRA_TITLE)?.takeIf { !it.isBlank() }
            ?: if (fileName.isEmpty()) "Fliper" else Library.fileDisplayName(fileName, systemName)
        profile = intent.getStringExtra(EXTRA_PROFILE)
            ?.takeIf { Profile.validId(it) } ?: Profile.MAIN
        val profileName = intent.getStringExtra(EXTRA_PROFILE_NAME)?.takeIf(String::isNotBlank)
        overlay = PauseView(this, gameTitle, systemName, profileName)

        val layout = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        setContentView(layout)
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)

        // Avisos de controle ligado, trocado ou desligado.
        getSystemService(InputManager::class.java)
            .registerInputDeviceListener(this, null)

        val rom = intent.getStringExtra(EXTRA_ROM)?.let(::File)
        val hash = intent.getStringExtra(EXTRA_SHA).orEmpty()
        val system = intent.getStringExtra(EXTRA_SYSTEM)
        val core = rom?.let {
            // Núcleo do sistema pedido, se abre a extensão; senão, pelo nome
            // do arquivo e da pasta.
            system?.let(CoreRegistry::forSystem)?.takeIf { c -> c.opens(it.extension) }
                ?: CoreRegistry.forFile(it.name, it.parentFile?.name)
        }

        val failure = when {
            // The null and isFile check comes first, so the later branches can read rom. core ==
            // null is checked before core.maxRomBytes.
            rom == null || !rom.isFile -> "ROM não encontrada."
            core == null -> "Nenhum núcleo embutido abre ${rom.name}."
            rom.length() > core.maxRomBytes ->
                "ROM grande demais para ${core.system.uppercase()}."
            // ROMs grandes demais para conferir de novo ficam sem a checagem do hash.
            rom.length() <= VERIFY_LIMIT && sha256(rom) != hash -> "ROM diferente da que foi importada (hash)."
            else -> null
        }
        if (failure != null) {
            layout.addView(overlay)
            fail(failure)
            return
        }

        // A null failure means core was found and rom is a file.
        this.core = core!!
        video = GameVideo(this, core.system)

        val saves = SaveVault(File(filesDir, "saves"), STATE_POINTS)
        val gameSession = GameSession(saves, profile, hash, core.info)
        // Estatísticas de tempo de jogo só com hash válido.
        if (PlayStatsStore.validKey(hash)) {
            playSession = PlaySession(
                PlayStatsStore(ProfileStore.statsFile(filesDir, profile, STATS_FILE)),
                hash,
            )
        }
        remap = ButtonRemap.decode(remapPrefs.getString(hash, null))
        hotkeys = GameButtons.hotkeys(core.system)
        rewindOn = GameButtons.rewind(core.system)
        session = gameSession

        // A read failure from the vault is treated as no SRAM, and the core starts with a blank
        // one.
        val restoredSram = runCatching { gameSession.loadSram() }.getOrNull()
        if (restoredSram != null) {
            Log.i(TAG, "SRAM carregada do cofre: ${restoredSram.size} bytes")
        }

        val retroData = GLRetroViewData(this).apply {
            coreFilePath = core.library
            gameFilePath = rom!!.absolutePath

            // Pasta de BIOS e firmware dos núcleos.
            systemDirectory = File(filesDir, "system").apply { mkdirs() }.absolutePath
            // Arquivos que o núcleo queira deixar em disco.
            savesDirectory = File(filesDir, "core-saves").apply { mkdirs() }.absolutePath
            saveRAMState = restoredSram

            // Opções do núcleo, conforme a ABI do aparelho.
            val abi = Build.SUPPORTED_ABIS.firstOrNull().orEmpty()
            CoreRegistry.options(core, abi).map { (key, value) -> Variable(key, value) }
                .let { variables = it.toTypedArray() }

            shader = video.shader
            preferLowLatencyAudio = true

            // Sem vibração.
            rumbleEventsEnabled = false
        }

        val view = GLRetroView(this, retroData)
        // Screens wider than 1920 px render into a 1920×1080 buffer that the system scales up.
        // surfaceHeight then replaces view.height as the height the video settings work from.
        if (resources.displayMetrics.widthPixels > 1920) {
            view.holder.setFixedSize(1920, 1080)
            surfaceHeight = 1080
        }
        retroView = view

        registry.addObserver(view)

        layout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        layout.addView(overlay, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        // Quadros desenhados: contam para o fps; o primeiro deixa o jogo pronto.
        lifecycleScope.launch { collectGlRetroEvents(view, this@GameActivity, hash, restoredSram) }
        // Erros do motor viram a tela de falha.
        lifecycleScope.launch { collectGlRetroErrors(this@GameActivity, view) }

        // A cada 500 ms um estado entra no buffer do voltar no tempo, fora da
        // thread principal. Pausado ou voltando não grava.
        if (rewindOn) lifecycleScope.launch(Dispatchers.Default) {
            while (isActive) {
                delay(REWIND_EVERY_MS)
                // Recording stops while rewinding, so states being popped are not pushed back
                // right away.
                if (ready && !paused && !rewinding && !failed) {
                    val quadro = runCatching { view.serializeState(true) }.getOrNull()
                    // push runs on Default and pop runs on the main thread, so both lock the same
                    // buffer.
                    if (quadro != null) synchronized(rewind) { rewind.push(quadro) }
                }
            }
        }

        // A cada 5 s o fps vai ao log; a cada 6 voltas a SRAM vai ao cofre.
        lifecycleScope.launch {
            var tick = 0
            var lastAt = SystemClock.elapsedRealtime()
            var lastFrames = 0L
            while (true) {
                delay(5_000)
                tick++

                if (tick % SRAM_AUTOSAVE_TICKS == 0) {
                    persistSram()
                }

                val now = SystemClock.elapsedRealtime()
                // For example, 300 frames over 5000 ms gives 300 * 1000.0 / 5000 = 60.0 fps.
                val fps = (frames - lastFrames) * 1000.0 / (now - lastAt)
                Log.i(
                    TAG,
                    "fps=%.1f pausado=%b heapNativo=%dKB".format(
                        fps,
                        paused,
                        Debug.getNativeHeapAllocatedSize() / 1024,
                    ),
                )
                lastFrames = frames
                lastAt = now
            }
        }
    }

    /** O launcher abre a mesma activity de novo quando o jogo está aberto. */
    override fun onNewIntent(newIntent: Intent) {
        super.onNewIntent(newIntent)
        onRepeatedRequest(newIntent)
    }

    /**
     * Pedido de novo jogo enviado a esta activity, com ela aberta ou vindo de
     * uma segunda instância recusada. Com o jogo pronto, abre o menu com o aviso.
     */
    private fun onRepeatedRequest(newIntent: Intent) {
        val mesmo = newIntent.getStringExtra(EXTRA_SHA) == intent.getStringExtra(EXTRA_SHA)
        Log.i(TAG, "novo pedido de jogo com um aberto: ${if (mesmo) "mesmo jogo" else "outro jogo, recusado"}")
        if (!failed && ready) {
            openMenu(
                if (mesmo) "Jogo retomado do ponto em que estava."
                else "Já existe um jogo aberto. Escolha \"Sair do jogo\" antes de abrir outro.",
            )
        }
    }

    // O ciclo de vida dirige o motor: saída do Fliper pausa, a volta retoma.

    override fun onStart() {
        super.onStart()
        if (duplicate) return
        registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        if (duplicate) return
        registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        // Voltar à tela com o jogo pausado o mantém pausado; voltar depois de
        // sair da tela abre o menu.
        when {
            // ON_RESUME has just resumed the GL view through the lifecycle observer. paused is
            // cleared first because pauseEmulation returns early when paused is already true, and
            // it must run again to stop the core.
            paused -> {
                paused = false
                pauseEmulation()
            }
            wasStopped && ready && !failed -> openMenu("Jogo pausado enquanto o Fliper estava fora da tela.")
        }
        if (ready && !paused) playSession?.resume(SystemClock.elapsedRealtime())
        wasStopped = false
    }

    override fun onPause() {
        if (duplicate) { super.onPause(); return }
        // SRAM and play time are saved before ON_PAUSE reaches the GL view through the registry.
        persistSram()
        persistPlayTime()
        if (session != null) SaveCloud.schedule(this)
        registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    /** A activity saiu da tela (onStop). */
    private var wasStopped = false

    override fun onStop() {
        if (duplicate) { super.onStop(); return }
        wasStopped = true
        registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        if (duplicate) { super.onDestroy(); return }
        // Clears the static reference only if it still points at this instance, so a newer
        // instance is not dropped.
        if (current?.get() === this) current = null
        getSystemService(InputManager::class.java).unregisterInputDeviceListener(this)
        registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        super.onDestroy()

        // Na saída definitiva, a cópia temporária da ROM é apagada.
        if (isFinishing) deleteTempCopy()

        // Cada abertura nasce num processo novo.
        if (isFinishing) Process.killProcess(Process.myPid())
    }

    private fun deleteTempCopy() {
        if (!intent.getBooleanExtra(EXTRA_TEMP_COPY, false)) return
        val rom = intent.getStringExtra(EXTRA_ROM)?.let(::File) ?: return
        // Só apaga dentro de cache/run: o arquivo solto ou a pasta dele.
        val caminho = rom.canonicalFile
        val emRun = File(cacheDir, RUN_CACHE).canonicalFile
        val apagou = when {
            // A file directly under cache/run is deleted on its own. A file one level deeper takes
            // its whole folder with it. Anything else is left alone.
            caminho.parentFile == emRun -> caminho.delete()
            caminho.parentFile?.parentFile == emRun -> caminho.parentFile!!.deleteRecursively()
            else -> false
        }
        if (apagou) Log.i(TAG, "cópia temporária apagada: ${caminho.name}")
    }

    // Controles: um mapper por device.id, que guarda os botões segurados.
    // Evento sem aparelho cai em -1.

    override fun onInputDeviceAdded(deviceId: Int) = Unit

    override fun onInputDeviceChanged(deviceId: Int) {
        // The mapper is dropped so the next event builds one from the new device info. The port
        // stays assigned.
        mappers.remove(deviceId)
    }

    override fun onInputDeviceRemoved(deviceId: Int) {
        // Only controllers that had sent input have a mapper and a port to free.
        if (mappers.remove(deviceId) != null) {
            ports.remove(deviceId)
            Log.i(TAG, "controle desconectado (id $deviceId)")
            if (!failed) {
                if (paused) renderMenu("Controle desconectado.")
                else {
                    // Sends the state again without the removed mapper, so its held buttons are
                    // released on its old port.
                    forward()
                    if (ready) openMenu("Controle desconectado. Reconecte e aperte ✕ para continuar.")
                }
            }
        }
    }

    private fun mapperFor(device: InputDevice?): InputMapper =
        mappers.getOrPut(device?.id ?: -1) { ControllerSupport.mapper(this, device) }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN && event.action != KeyEvent.ACTION_UP) {
            return super.dispatchKeyEvent(event)
        }
        val mapper = mapperFor(event.device)
        // Key repeats are consumed so a held button acts only once. The mapper is already created
        // by this point.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount > 0) return true

        if (event.action == KeyEvent.ACTION_DOWN) {
            Log.i(
                TAG,
                ("tecla ${event.keyCode} ${KeyEvent.keyCodeToString(event.keyCode)} " +
                    "scan=${event.scanCode} aparelho=${event.device?.name} " +
                    "[%04x:%04x]").format(
                    event.device?.vendorId ?: 0,
                    event.device?.productId ?: 0,
                ),
            )
        }
        // Keys the mapper does not translate go to the default handling.
        val button = mapper.onKey(event.keyCode, event.action == KeyEvent.ACTION_DOWN)
            ?: return super.dispatchKeyEvent(event)

        when {
            // On the error screen, releasing any mapped button closes the game.
            failed -> if (event.action == KeyEvent.ACTION_UP) finish()
            paused && menuMode == MenuMode.REMAP_WAIT ->
                if (event.action == KeyEvent.ACTION_DOWN) assignRemap(button)
            paused -> menuInput(mapper)
            else -> {
                forward()
                checkMenuGesture()
            }
        }
        return true
    }

    /** Abre o menu quando o gesto de segurar vence; se falta tempo, rearma. */
    private fun checkMenuGesture() {
        // Removes any pending check first, so there is never more than one scheduled.
        ui.removeCallbacks(holdCheck)
        if (!ready || paused || failed) return
        val agora = SystemClock.uptimeMillis()
        // Buttons from every controller count together towards the gesture.
        val segurando = mappers.values.flatMap { it.pressed }.toSet()
        if (menuGesture.update(segurando, agora)) {
            openMenu()
            return
        }
        // 5 ms of margin, so the check runs just after the hold time is over rather than just
        // before it.
        menuGesture.remainingMs(agora)?.let { ui.postDelayed(holdCheck, it + 5) }
    }

    /** Ensina o gesto do menu com os nomes dos botões do controle. */
    internal fun showMenuHint() {
        val raiz = window.decorView as? ViewGroup ?: return
        val pad = mappers.keys.mapNotNull { InputDevice.getDevice(it) }
            .firstOrNull(ControllerSupport::isGamepad)
            ?: ControllerSupport.gamepads().firstOrNull()
        val p = pad?.let(ControllerSupport::profile)
        val start = p?.buttonName(PadButton.START) ?: "Start"
        val select = p?.buttonName(PadButton.SELECT) ?: "Select"
        val dualsense = p?.family == ControllerFamily.DUALSENSE
        val texto = if (dualsense)
            "Menu do jogo: aperte o touchpad (ou segure $start)"
        else "Menu do jogo: segure $start (ou $select + $start)"
        hint = TextView(this).apply {
            text = texto
            textSize = 16f
            setTextColor(Palette.TEXT)
            typeface = Fonts.of(this@GameActivity).textMedium
            setPadding(36, 18, 36, 18)
            background = GradientDrawable().apply {
                cornerRadius = 40f
                setColor(UiKit.withAlpha(Palette.BG, 215))
            }
        }.also { aviso ->
            raiz.addView(aviso, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM,
            ).apply { bottomMargin = 48 })
            // The hint stays fully visible for 4.5 s, then fades over 0.6 s and is removed.
            aviso.animate().alpha(0f).setStartDelay(4500).setDuration(600)
                .withEndAction { raiz.removeView(aviso); hint = null }
                .start()
        }
    }

    /** Eixos de joystick: stick analógico e hat. */
    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        val device = event.device ?: return super.onGenericMotionEvent(event)
        if (event.action != MotionEvent.ACTION_MOVE ||
            event.source and InputDevice.SOURCE_JOYSTICK != InputDevice.SOURCE_JOYSTICK
        ) {
            return super.onGenericMotionEvent(event)
        }
        val mapper = mapperFor(device)
        mapper.onAxes(
            device.motionRanges
                .filter { it.source and InputDevice.SOURCE_JOYSTICK != 0 }
                .associate { it.axis to event.getAxisValue(it.axis) },
        )
        if (paused) menuInput(mapper) else {
            forward()
            checkMenuGesture()
        }
        return true
    }

    /** Junta o estado de cada jogador e manda só a diferença ao núcleo. */
    private fun forward() {
        val view = retroView ?: return
        val actualByPort = HashMap<Int, MutableSet<PadButton>>()
        for ((id, mapper) in mappers) {
            val device = InputDevice.getDevice(id)
            val isPad = device != null && ControllerSupport.isGamepad(device)
            // Computed before portOf, because portOf assigns a port and after that the controller
            // counts as known.
            val joined = isPad && !ports.known(id) && mapper.pressed.isNotEmpty()
            // Controle que não apertou nada não ganha porta.
            if (isPad && mapper.pressed.isEmpty() && !ports.known(id)) continue
            val port = ports.portOf(id, isPad)
            // Ports are zero-based. Port 1 is shown as "Controle 2", and port 0 never gets a
            // toast.
            if (joined && port > 0) toast("Controle ${port + 1} entrou: Jogador ${port + 1}")
            // Port 2 and above means a third controller or more, which needs the multitap.
            if (joined && port >= 2) enableMultitap()
            actualByPort.getOrPut(port) { HashSet() }.addAll(mapper.pressed)
        }

        val combined = actualByPort.values.flatten().toSet()
        handleHotkeys(combined)

        // Takes the union with sentByPort's keys, so a port that no longer has any controller
        // still gets its held buttons released.
        for (port in actualByPort.keys + sentByPort.keys) {
            // MENU nunca chega ao núcleo; com atalhos, L2 e R2 também não;
            // depois vale a troca de botões deste jogo.
            val now = remap.apply(actualByPort[port].orEmpty() - PadButton.MENU -
                if (hotkeys) setOf(PadButton.L2, PadButton.R2) else emptySet())
            val previous = sentByPort[port].orEmpty()
            val (solta, apertou) = RetroKeys.diff(previous, now)
            solta.forEach { view.sendKeyEvent(KeyEvent.ACTION_UP, it, port) }
            apertou.forEach { view.sendKeyEvent(KeyEvent.ACTION_DOWN, it, port) }
            // Stores the set after the remap, so the next diff compares core-side buttons with
            // core-side buttons.
            sentByPort[port] = now
        }
    }

    /** Larga todo botão segurado, nas portas como estão agora. */
    private fun releaseAll() {
        val view = retroView ?: return
        for ((port, held) in sentByPort) {
            RetroKeys.diff(held, emptySet()).first
                .forEach { view.sendKeyEvent(KeyEvent.ACTION_UP, it, port) }
        }
        sentByPort.clear()
        if (fastHeld) {
            fastHeld = false
            applySpeed()
        }
        // Setting this to false also ends a running startRewind loop on its next check.
        rewinding = false
    }

    /** Liga o SNES multitap na porta 2, para os jogadores 2 a 5. */
    internal fun enableMultitap() {
        val view = retroView ?: return
        if (multitap || core.system != "snes") return
        // If setting the controller type throws, multitap stays false and is tried again on the
        // next join at port 2 or above.
        multitap = runCatching {
            view.setControllerType(1, SNES_MULTITAP)
            true
        }.getOrDefault(false)
        if (multitap) Log.i(TAG, "Super Multitap ligado na porta 2 (jogadores 2 a 5)")
    }

    /** R2 acelera enquanto segura; L2 segurado volta no tempo. */
    private fun handleHotkeys(pressed: Set<PadButton>) {
        if (!hotkeys || !ready || paused) return

        val accelerate = pressed.contains(PadButton.R2)
        if (accelerate != fastHeld) {
            fastHeld = accelerate
            applySpeed()
        }

        val reverse = pressed.contains(PadButton.L2)
        when {
            reverse && !rewinding -> startRewind()
            !reverse -> rewinding = false
        }
    }

    /** R2 segurado vale 3× por cima da velocidade dos ajustes. */
    private fun applySpeed() {
        val view = retroView ?: return
        // While R2 is held, the speed is 3 whatever the chosen speed is. The chosen speed comes
        // back when R2 is released.
        val effective = if (fastHeld) 3 else speed
        runCatching { view.setFrameSpeed(effective) }
        showStatus(if (effective > 1) "▶▶ Acelerado $effective×" else null)
    }

    /** Aviso persistente de R2/L2: some quando a ação para. */
    private var status: TextView? = null

    /** Volta o jogo no tempo um ponto por vez, enquanto L2 estiver apertado. */
    private fun startRewind() {
        val view = retroView ?: return
        if (!rewindOn) return
        rewinding = true
        showStatus("◀◀ Voltando no tempo")
        lifecycleScope.launch {
            // States are taken every 110 ms but were recorded every 500 ms, so rewinding runs
            // about 4.5 times faster than real time.
            while (rewinding && !paused) {
                val quadro = synchronized(rewind) { rewind.pop() }
                if (quadro == null) {
                    toast("Não dá para voltar mais (até 10 segundos).")
                    break
                }
                // unserializeState runs on Default, so the main thread is not blocked while the
                // state loads.
                withContext(Dispatchers.Default) { unserializeRewindState(view, quadro) }
                delay(110)
            }
            // When rewinding stops, the speed badge returns if R2 is held or the chosen speed is
            // above 1.
            rewinding = false
            showStatus(
                if (fastHeld || speed > 1) "▶▶ Acelerado ${if (fastHeld) 3 else speed}×"
                else null,
            )
        }
    }

    /** "Voltar X s": o mesmo mecanismo do L2, num tiro do menu. */
    private fun rewindSeconds(segundos: Int): String {
        val view = retroView ?: return "Jogo indisponível."
        // One state is kept per 500 ms, so 5 s gives 5 * 1000 / 500 = 10 pops.
        val quantos = (segundos * 1000L / REWIND_EVERY_MS).toInt()
        var quadro: ByteArray? = null
        var feitos = 0
        synchronized(rewind) {
            for (i in 0 until quantos) {
                // The break happens before the assignment, so quadro keeps the last state actually
                // popped, which is the oldest one reached. It stays null only when the buffer was
                // empty.
                quadro = rewind.pop() ?: break
                feitos++
            }
        }
        if (quadro == null) return "Ainda não há o que voltar: jogue alguns segundos."
        if (!view.unserializeState(quadro, false)) return "O núcleo recusou o estado."
        // With 7 pops this gives 7 * 500 / 1000.0 = 3.5 s. With 10 pops it gives "5.0 s", and
        // replace turns that into "5 s".
        return "Voltou ${feitos * REWIND_EVERY_MS / 1000.0} s. Continuar para jogar.".replace(".0 s", " s")
    }

    /** Indicador fixo da velocidade ou do voltar no tempo; null o tira. */
    private fun showStatus(texto: String?) {
        val raiz = window.decorView as? ViewGroup ?: return
        if (texto == null) {
            status?.let(raiz::removeView)
            status = null
            return
        }
        (status ?: TextView(this).also { aviso ->
            aviso.textSize = 15f
            aviso.setTextColor(Palette.TEXT)
            aviso.typeface = Fonts.of(this).textMedium
            aviso.setPadding(28, 12, 28, 12)
            aviso.background = GradientDrawable().apply {
                cornerRadius = 30f
                setColor(UiKit.withAlpha(Palette.BG, 200))
            }
            raiz.addView(aviso, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.END or Gravity.TOP,
            ).apply { topMargin = 40; rightMargin = 48 })
            status = aviso
        }).text = texto
    }

    /** Aviso que some sozinho, para entrada e saída de controle no meio do jogo. */
    private fun toast(texto: String) {
        val raiz = window.decorView as? ViewGroup ?: return
        TextView(this).apply {
            text = texto
            textSize = 16f
            setTextColor(Palette.TEXT)
            typeface = Fonts.of(this@GameActivity).textMedium
            setPadding(36, 18, 36, 18)
            background = GradientDrawable().apply {
                cornerRadius = 40f
                setColor(UiKit.withAlpha(Palette.BG, 215))
            }
        }.also { aviso ->
            raiz.addView(aviso, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM,
            ).apply { bottomMargin = 120 })
            aviso.animate().alpha(0f).setStartDelay(2600).setDuration(500)
                .withEndAction { raiz.removeView(aviso) }
                .start()
        }
    }

    // Pausa e menu.

    private fun pauseEmulation() {
        val view = retroView ?: return
        if (paused) return
        // Every held button is released to the core before it stops, so nothing stays pressed
        // during the pause.
        releaseAll()
        view.onPause()
        LibretroDroid.pause()
        paused = true
        playSession?.pause(SystemClock.elapsedRealtime())
    }

    private fun resumeEmulation() {
        val view = retroView ?: return
        if (!paused) return
        // The native core resumes before the GL view does, which is the reverse of the pause
        // order.
        LibretroDroid.resume()
        view.onResume()
        paused = false
        // Filtro, tamanho e velocidade escolhidos no menu valem agora.
        applyVideo()
        applySpeed()
        if (ready) playSession?.resume(SystemClock.elapsedRealtime())
    }

    /** Fecha o trecho jogado e grava as estatísticas. */
    private fun persistPlayTime() {
        val play = playSession ?: return
        // Closes the open play span before flush, so the time up to now is counted.
        play.pause(SystemClock.elapsedRealtime())
        runCatching { play.flush(SystemClock.elapsedRealtime(), System.currentTimeMillis()) }
            .onFailure { Log.w(TAG, "estatísticas não gravadas", it) }
    }

    private fun openMenu(message: String? = null) {
        val view = retroView
        // A capture is already pending. A second request would start another PixelCopy and open
        // the menu twice.
        if (opening) return
        // When no frame can be captured, the menu opens at once without a new thumbnail.
        if (view == null || !ready || paused || failed || view.width == 0) {
            showMenu(message)
            return
        }
        opening = true

        // Captura o quadro atual para a miniatura; o primeiro retorno (cópia,
        // falha ou 250 ms) abre o menu, os outros são ignorados.
        var answered = false
        // All three callers run on the main thread: the PixelCopy callback is posted to ui, the
        // timeout is posted to ui, and onFailure runs inline. A plain flag is enough to let only
        // the first one through.
        val capture = { frame: Bitmap? ->
            if (!answered) {
                answered = true
                opening = false
                // If the copy fails, lastFrame keeps the previous frame, so a saved point may get
                // an older picture.
                frame?.let { lastFrame = it }
                showMenu(message)
            }
        }
        // 480×270 is 16:9, and PixelCopy scales the surface into this bitmap.
        val shot = Bitmap.createBitmap(480, 270, Bitmap.Config.ARGB_8888)
        runCatching {
            PixelCopy.request(view, shot, { result ->
                capture(if (result == PixelCopy.SUCCESS) shot else null)
            }, ui)
        }.onFailure { capture(null) }
        ui.postDelayed({ capture(null) }, 250)
    }

    private fun showMenu(message: String?) {
        pauseEmulation()
        menuIndex = 0
        menuMode = MenuMode.MAIN
        overlay.thumb = null
        // The Start or Menu still held from opening the menu must not count as a new press,
        // because Start runs choose().
        menuPressed = mappers.values.flatMap { it.pressed }.toSet()
        renderMenu(message)
    }

    private fun closeMenu() {
        overlay.hide()
        overlay.thumb = null
        menuMode = MenuMode.MAIN
        // Zera os segurados antes de voltar ao jogo.
        mappers.values.forEach(InputMapper::clear)
        resumeEmulation()
    }

    /** Itens do menu principal. */
    private fun mainItems(): List<Item> = buildList {
        add(Item.CONTINUE)
        add(Item.SAVE)
        add(Item.LOAD)
        if (rewindOn) add(Item.REWIND)
        if (guide != null) add(Item.GUIDE)
        add(Item.SETTINGS)
        add(Item.RESET)
        add(Item.EXIT)
    }

    /** Itens da lista atual: ajustes ou menu principal. */
    private val items: List<Item>
        get() = if (menuMode == MenuMode.SETTINGS) settingsItems else mainItems()

    private fun label(item: Item): String = when (item) {
        Item.CONTINUE -> "Continuar"
        Item.SAVE -> "Salvar estado"
        Item.LOAD -> "Carregar estado…"
        Item.REWIND -> "Voltar 5 segundos"
        Item.SPEED -> "Velocidade: ${if (speed == 1) "normal" else "$speed×"}"
        Item.BUTTONS -> "Botões do controle…" +
            if (remap.map.isEmpty()) "" else " (trocados)"
        Item.RESET -> "Reiniciar jogo"
        Item.IMAGE -> video.filterLabel
        Item.SIZE -> video.sizeLabel
        Item.EXIT -> "Sair do jogo"
        Item.SETTINGS -> "Ajustes do jogo…"
        Item.GUIDE -> "Guia em português"
        Item.BACK -> "Voltar"
    }

    private val menuSize: Int
        get() = when (menuMode) {
            // Guia: sem cursor.
            MenuMode.GUIDE -> 1
            MenuMode.MAIN, MenuMode.SETTINGS -> items.size
            // One row per saved point plus "Voltar".
            MenuMode.LOAD -> points.size + 1
            MenuMode.REMAP, MenuMode.REMAP_WAIT -> remapButtons().size + 2
        }

    private fun menuInput(mapper: InputMapper) {
        val now = mapper.pressed
        // Only buttons absent from the previous snapshot count, so a held button acts once.
        // Releasing it updates menuPressed so the next press counts again.
        val justPressed = now - menuPressed
        menuPressed = now
        val size = menuSize
        // Item sob o cursor, só nas listas principal e de ajustes.
        val selected = if (menuMode == MenuMode.MAIN || menuMode == MenuMode.SETTINGS) items.getOrNull(menuIndex) else null

        // Esperando o botão da troca: a entrada vai para assignRemap.
        if (menuMode == MenuMode.REMAP_WAIT) return

        if (menuMode == MenuMode.GUIDE) {
            // ✕, ○, Menu ou Start fecham o guia; o resto não faz nada.
            if (justPressed.any {
                it == PadButton.SOUTH || it == PadButton.EAST ||
                    it == PadButton.MENU || it == PadButton.START
            }) backToMain(focus = Item.GUIDE)
            return
        }

        when {
            // Select exits the game from any list, saving SRAM first.
            PadButton.SELECT in justPressed -> {
                persistSram()
                finish()
                return
            }
            // Adding size keeps the remainder non-negative. With 5 items and index 0 this gives (0
            // + 5 - 1) % 5 = 4, which wraps to the last item.
            PadButton.UP in justPressed -> { menuIndex = (menuIndex + size - 1) % size; renderMenu(null) }
            PadButton.DOWN in justPressed -> { menuIndex = (menuIndex + 1) % size; renderMenu(null) }
            selected == Item.IMAGE &&
                (PadButton.LEFT in justPressed || PadButton.RIGHT in justPressed) ->
                changeImage(forward = PadButton.RIGHT in justPressed)
            selected == Item.SIZE &&
                (PadButton.LEFT in justPressed || PadButton.RIGHT in justPressed) ->
                changeSize()
            selected == Item.SPEED &&
                (PadButton.LEFT in justPressed || PadButton.RIGHT in justPressed) ->
                changeSpeed(forward = PadButton.RIGHT in justPressed)
            PadButton.EAST in justPressed || PadButton.MENU in justPressed -> when (menuMode) {
                MenuMode.MAIN -> closeMenu()
                MenuMode.SETTINGS -> backToMain(focus = Item.SETTINGS)
                MenuMode.LOAD -> backToMain(focus = Item.LOAD)
                else -> backToMain(focus = Item.BUTTONS)
            }
            PadButton.SOUTH in justPressed || PadButton.START in justPressed -> choose()
        }
    }

    /** Volta à lista e deixa o cursor na opção que levou até lá. */
    private fun backToMain(message: String? = null, focus: Item? = null) {
        // Foco num item dos ajustes volta à lista de ajustes.
        menuMode = if (focus in settingsItems) MenuMode.SETTINGS else MenuMode.MAIN
        overlay.thumb = null
        // indexOf gives -1 when the item is not in the list, and that is turned into the first
        // row.
        menuIndex = focus?.let { items.indexOf(it) }?.coerceAtLeast(0) ?: 0
        renderMenu(message)
    }

    private fun choose() {
        val view = retroView ?: return
        val game = session ?: return
        when (menuMode) {
            // getOrNull guards against a cursor left past the end of a shorter list.
            MenuMode.MAIN, MenuMode.SETTINGS -> when (items.getOrNull(menuIndex)) {
                null -> {}
                Item.CONTINUE -> closeMenu()
                Item.SAVE -> renderMenu(attempt("Salvar estado") {
                    val state = view.serializeState(false)
                    val saved = game.saveStatePoint(state) ?: return@attempt "O núcleo não devolveu estado."
                    saveThumb(saved, game)
                    SaveCloud.schedule(this)
                    "✓ Estado salvo agora (${game.stateCount()} de $STATE_POINTS " +
                        "guardados; o mais antigo sai quando passar disso)."
                })
                Item.LOAD -> openLoad(game)
                Item.REWIND -> renderMenu(attempt("Voltar no tempo") { rewindSeconds(5) })
                Item.SPEED -> changeSpeed(forward = true)
                Item.BUTTONS -> {
                    menuMode = MenuMode.REMAP
                    menuIndex = 0
                    renderMenu(null)
                }
                Item.RESET -> renderMenu(attempt("Reiniciar") {
                    view.reset(false)
                    // Buffered states are from before the reset and would bring the old run back.
                    synchronized(rewind) { rewind.clear() }
                    "Jogo reiniciado."
                })
                Item.IMAGE -> changeImage(forward = true)
                Item.SIZE -> changeSize()
                Item.EXIT -> {
                    persistSram()
                    finish()
                }
                Item.SETTINGS -> {
                    menuMode = MenuMode.SETTINGS
                    menuIndex = 0
                    renderMenu(null)
                }
                Item.GUIDE -> guide?.let {
                    menuMode = MenuMode.GUIDE
                    overlay.showText(it.title, it.text)
                }
                Item.BACK -> backToMain(focus = Item.SETTINGS)
            }
            MenuMode.LOAD -> chooseLoad(view, game)
            MenuMode.REMAP -> chooseRemap()
            MenuMode.GUIDE -> Unit
            MenuMode.REMAP_WAIT -> Unit
        }
    }

    /**
     * Any Exception becomes the message shown in the menu, and the game stays paused and usable.
     */
    private fun attempt(what: String, block: () -> String): String = try {
        block().also { Log.i(TAG, "$what: $it") }
    } catch (e: Exception) {
        Log.e(TAG, "$what falhou", e)
        "$what falhou (${e.javaClass.simpleName}). O jogo continua."
    }

    private fun renderMenu(message: String?) {
        when (menuMode) {
            MenuMode.GUIDE -> {
                guide?.let { overlay.showText(it.title, it.text) }
            }
            MenuMode.MAIN -> overlay.showMenu(mainItems().map(::label), menuIndex, message)
            MenuMode.SETTINGS -> overlay.showMenu(
                settingsItems.map(::label), menuIndex, message,
                "Ajustes do jogo",
                "◀ ▶ trocam a opção · valem ao voltar ao jogo",
            )
            MenuMode.LOAD -> {
                // A miniatura acompanha o ponto sob o cursor.
                overlay.thumb = points.getOrNull(menuIndex)?.let(::thumbFor)
                overlay.showMenu(
                    points.map(::pointLabel) + "Voltar", menuIndex, message,
                    "Carregar estado",
                    "Os $STATE_POINTS pontos mais novos ficam guardados",
                )
            }
            MenuMode.REMAP, MenuMode.REMAP_WAIT -> overlay.showMenu(
                remapItems(), menuIndex, message ?: remapHint(),
                "Botões do controle neste jogo",
                "Vale só para este jogo; os outros continuam no padrão",
            )
        }
    }

    // Carregar estado: a lista traz dia, horário, idade e a miniatura do momento.

    private fun openLoad(game: GameSession) {
        // Falha ao ler o cofre conta como nenhum estado salvo.
        points = runCatching { game.statePoints() }.getOrDefault(emptyList())
        if (points.isEmpty()) {
            renderMenu("Nenhum estado salvo ainda. Use \"Salvar estado\" primeiro.")
            return
        }
        menuMode = MenuMode.LOAD
        menuIndex = 0
        renderMenu(null)
    }

    private fun chooseLoad(view: GLRetroView, game: GameSession) {
        // The row after the last point is "Voltar", and getOrNull gives null there.
        val point = points.getOrNull(menuIndex) ?: return backToMain(focus = Item.LOAD)
        val message = attempt("Carregar estado") {
            val data = game.loadPoint(point) ?: return@attempt "Este ponto não abre mais (arquivo danificado)."
            if (!view.unserializeState(data, false)) return@attempt "O núcleo recusou o estado."
            "Estado de ${pointLabel(point)} carregado. Continuar para jogar."
        }
        // No voltar no tempo ficaram quadros de depois deste ponto.
        synchronized(rewind) { rewind.clear() }
        backToMain(message, focus = Item.CONTINUE)
    }

    private fun pointLabel(file: File): String {
        val at = file.lastModified()
        // Integer division rounds down. 150 min shows as "há 2 h", and 3000 min shows as "há 2
        // dias".
        val minutes = (System.currentTimeMillis() - at) / DateUtils.MINUTE_IN_MILLIS

        // Times are formatted with the Brazilian locale, so the 24-hour clock comes out as
        // "14:05".
        val clock = SimpleDateFormat("HH:mm", Locale("pt", "BR")).format(Date(at))
        val day = when {
            DateUtils.isToday(at) -> "Hoje"
            // Adding 24 h to a moment from yesterday lands it on today.
            DateUtils.isToday(at + DateUtils.DAY_IN_MILLIS) -> "Ontem"
            else -> SimpleDateFormat("dd/MM", Locale("pt", "BR")).format(Date(at))
        }
        val age = when {
            minutes < 1 -> "agora"
            minutes < 60 -> "há $minutes min"
            minutes < 24 * 60 -> "há ${minutes / 60} h"
            else -> "há ${minutes / (24 * 60)} dias"
        }
        return "$day $clock · $age"
    }

    /**
     * Grava a miniatura do ponto a partir do último quadro capturado, em JPEG,
     * numa thread à parte, e apaga as de pontos que já saíram do cofre.
     */
    private fun saveThumb(point: File, game: GameSession) {
        val frame = lastFrame ?: return
        Thread {
            runCatching {
                // A thumbnail sits next to its point, with the point's path plus ".jpg".
                FileOutputStream(File("${point.path}.jpg")).use {
                    frame.compress(Bitmap.CompressFormat.JPEG, 80, it)
                }
                val mantidos = game.statePoints().map { "${it.name}.jpg" }.toSet()
                point.parentFile
                    ?.listFiles { f -> f.name.endsWith(".snapshot.jpg") && f.name !in mantidos }
                    ?.forEach(File::delete)
            }.onFailure { Log.w(TAG, "miniatura não gravada", it) }
        }.start()
        // The in-memory cache is filled right away on the main thread, so the load list shows the
        // picture even before the JPEG is written.
        thumbs[point.name] = frame
    }

    /**
     * getOrPut treats a key mapped to null as missing, so a point with no readable thumbnail is
     * looked up on disk again on every render.
     */
    private fun thumbFor(point: File): Bitmap? = thumbs.getOrPut(point.name) {
        File("${point.path}.jpg").takeIf(File::isFile)
            ?.let { runCatching { BitmapFactory.decodeFile(it.path) }.getOrNull() }
    }

    // Botões: o menu lista os botões do jogo rodando, sem as setas, com o
    // botão do controle que faz cada um. A troca vale só para este jogo,
    // guardada pelo hash.

    private fun remapButtons(): List<PadButton> =
        GameButtons.of(core.system).filterNot {
            it == PadButton.UP || it == PadButton.DOWN || it == PadButton.LEFT || it == PadButton.RIGHT
        }

    /** Como o controle físico chama este botão. */
    private fun physicalName(b: PadButton): String {
        val pad = mappers.keys.mapNotNull { InputDevice.getDevice(it) }
            .firstOrNull(ControllerSupport::isGamepad)
            ?: ControllerSupport.gamepads().firstOrNull()
        return (pad?.let(ControllerSupport::profile))?.buttonName(b) ?: when (b) {
            PadButton.SOUTH -> "✕"
            PadButton.EAST -> "○"
            PadButton.WEST -> "□"
            PadButton.NORTH -> "△"
            PadButton.START -> "Start"
            PadButton.SELECT -> "Select"
            else -> b.name
        }
    }

    private fun remapItems(): List<String> {
        val rows = remapButtons().map { game ->
            // Botão do controle que faz este botão do jogo agora.
            val physical = PadButton.values().firstOrNull {
                remap.target(it) == game && (it == game || it in remap.map)
            } ?: game
            val aguardando = menuMode == MenuMode.REMAP_WAIT && remapTarget == game
            "${GameButtons.label(core.system, game)} do jogo:  " +
                if (aguardando) "aperte um botão…" else physicalName(physical)
        }
        // menuSize counts these two extra rows as remapButtons().size + 2.
        return rows + listOf("Voltar ao padrão", "Voltar")
    }

    private fun remapHint(): String = if (menuMode == MenuMode.REMAP_WAIT) {
        val button = remapTarget?.let { GameButtons.label(core.system, it) }
        "Aperte no controle o botão que vai fazer \"$button\"."
    } else {
        "Escolha um botão do jogo e aperte o botão do controle que vai fazer ele."
    }

    private fun chooseRemap() {
        val buttons = remapButtons()
        val selected = menuIndex
        when {
            selected in buttons.indices -> {
                remapTarget = buttons[selected]
                menuMode = MenuMode.REMAP_WAIT
                renderMenu(null)
            }
            // Index buttons.size is "Voltar ao padrão". Anything after it is "Voltar".
            selected == buttons.size -> {
                remap = ButtonRemap()
                // Both the saved remap and its removal are keyed by the ROM's SHA-256 extra, the
                // same key read in onCreate.
                remapPrefs.edit().remove(intent.getStringExtra(EXTRA_SHA)).apply()
                renderMenu("Botões de volta ao padrão.")
            }
            else -> backToMain(focus = Item.BUTTONS)
        }
    }

    private fun assignRemap(key: PadButton) {
        val game = remapTarget ?: return
        // Arrows and Menu drive the menu and are not in the remap list, so they cannot take a game
        // button.
        if (key == PadButton.MENU ||
            key == PadButton.UP || key == PadButton.DOWN ||
            key == PadButton.LEFT || key == PadButton.RIGHT
        ) {
            renderMenu("Use um botão (não as setas nem o menu).")
            return
        }
        remap = remap.assign(key, game)
        remapPrefs.edit().putString(intent.getStringExtra(EXTRA_SHA), remap.encode()).apply()
        menuMode = MenuMode.REMAP
        remapTarget = null
        // O botão apertado ainda está segurado; sem atualizar os segurados,
        // o menu o trataria como aperto novo.
        menuPressed = mappers.values.flatMap { it.pressed }.toSet()
        renderMenu("${physicalName(key)} agora faz ${GameButtons.label(core.system, game)}.")
    }

    /** Gira a velocidade entre 1×, 2× e 3×; vale ao voltar ao jogo. */
    private fun changeSpeed(forward: Boolean) {
        // Cycles 1→2→3→1 going forward and 1→3→2→1 going back. With speed 3, forward gives 3 % 3 +
        // 1 = 1, and back gives (3 + 1) % 3 + 1 = 2.
        val next = (if (forward) speed else speed + 1) % 3 + 1
        speed = next
        renderMenu(
            if (next == 1) "Velocidade normal." else "Velocidade $next×: vale ao voltar ao jogo." +
                if (hotkeys) " Dica: segure R2 para acelerar só por um tempo." else "",
        )
    }

    private fun changeImage(forward: Boolean) {
        video.cycleFilter(forward)
        Log.i(TAG, "imagem: filtro " + video.filter.id)
        renderMenu(
            if (video.filter == VideoFilter.ORIGINAL) "Filtro Original: nítido e o mais leve. Vale ao voltar ao jogo."
            else "Filtro ${video.filter.label}: vale ao voltar ao jogo. Se o jogo ficar lento, volte para Original.",
        )
    }

    private fun changeSize() {
        val mudou = video.toggleInteger()
        Log.i(TAG, "imagem: inteira=${video.integer}")
        renderMenu(
            if (!mudou) "Este console usa sempre a tela cheia."
            else if (video.integer) "Pixels iguais: imagem um pouco menor, sem distorção. Vale ao voltar ao jogo."
            else "Tela cheia: imagem na altura toda da TV. Vale ao voltar ao jogo.",
        )
    }

    /** Aplica o filtro e o tamanho de imagem escolhidos. */
    internal fun applyVideo() {
        val view = retroView ?: return
        if (!ready || failed || paused) return
        // Uses the fixed 1080 when it is set. Otherwise it uses the view's own height.
        runCatching { video.apply(view, surfaceHeight.takeIf { it > 0 } ?: view.height) }
            .onFailure { Log.w(TAG, "imagem não aplicada", it) }
    }

    // SRAM: lida do cofre e entregue ao núcleo antes do load; gravada a cada
    // 30 s, ao pausar a activity e ao sair pelo menu.

    private fun persistSram() {
        val view = retroView ?: return
        val game = session ?: return
        // Nothing is written before the first frame or after a failure.
        if (!ready || failed) return
        try {
            // serializeSRAM runs only when the game is ready and has not failed.
            if (game.saveSram(view.serializeSRAM(!paused))) Log.i(TAG, "SRAM gravada")
        } catch (e: Exception) {
            Log.e(TAG, "SRAM não gravada", e)
        }
    }

    internal fun errorText(code: Int): String = when (code) {
        0 -> "Não foi possível carregar o núcleo ${core.library}."
        1 -> "O núcleo não aceitou esta ROM."
        2 -> "Vídeo (OpenGL ES) incompatível com o núcleo."
        3 -> "Falha ao ler ou gravar estado."
        else -> "Erro do motor de emulação (${code})."
    }

    /** Cala o áudio e mostra o erro no overlay. */
    internal fun fail(message: String) {
        failed = true
        Log.e(TAG, "falha: $message")
        runCatching { retroView?.setAudioEnabled(false) }
        overlay.showError(message)
    }

    companion object {
        const val EXTRA_ROM = "fliper.rom"
        const val EXTRA_SHA = "fliper.sha256"

        /** Sistema explícito da aba de origem; sem ele o núcleo é inferido do arquivo. */
        const val EXTRA_SYSTEM = "fliper.system"

        /** Título escolhido na tela; sem ele vale o nome do arquivo. */
        const val EXTRA_TITLE = "fliper.title"

        /** Id do título; escolhe o guia do jogo. */
        const val EXTRA_TITLE_ID = "fliper.titleId"
        /** Perfil do jogador; controla onde a SRAM e os estados são gravados. */
        const val EXTRA_PROFILE = "fliper.profile"
        const val EXTRA_PROFILE_NAME = "fliper.profileName"

        /** A ROM é cópia temporária em cache/run; apagada na saída. */
        const val EXTRA_TEMP_COPY = "fliper.tempCopy"

        /** Pasta em cache das cópias temporárias. */
        const val RUN_CACHE = "run"

        /** Arquivo de estatísticas por perfil. */
        const val STATS_FILE = "estatisticas.tsv"

        const val TAG = "FliperGame"

        /** Pontos de estado guardados por jogo. */
        private const val STATE_POINTS = 8

        /** ROMs até este tamanho têm o hash conferido ao abrir. */
        private const val VERIFY_LIMIT = 64L shl 20

        /** Tipo de controle do Super Multitap no núcleo SNES. */
        private const val SNES_MULTITAP = 0x101

        /** A cada 6 voltas de 5 s (30 s) a SRAM grava. */
        private const val SRAM_AUTOSAVE_TICKS = 6

        /** Cadência do buffer do voltar no tempo. */
        private const val REWIND_EVERY_MS = 500L

        /**
         * A weak reference, so the static field does not keep a destroyed activity alive.
         */
        private var current: WeakReference<GameActivity>? = null
    }
}
