package br.com.lanletia.fliper

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.HashMap
import java.util.concurrent.Executors

/**
 * Tela “Receber do PC”: abre um servidor na rede local, protegido por PIN, para receber pelo
 * navegador os jogos enviados do PC.
 */
class ReceiveActivity : Activity() {

    private lateinit var view: ReceiveView
    private val repo by lazy { LibraryRepository(this) }
    private val ui = Handler(Looper.getMainLooper())
    private var server: PcReceiveServer? = null

    /** Bumpeado a cada open()/shut(); descarta retornos de uma sessão que já foi embora. */
    private var generation = 0

    /** Já saindo: evita sair duas vezes e reabrir o servidor no onResume. */
    private var leaving = false

    private val mappers = HashMap<Int, InputMapper>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A TV não apaga a tela enquanto está ouvindo a rede.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        )
        view = ReceiveView(this)
        setContentView(view)
    }

    override fun onResume() {
        super.onResume()
        // Once leaving has started, returning to the foreground must not start a new server.
        if (!leaving) open()
    }

    override fun onPause() {
        super.onPause()
        // The server only listens while the screen is visible. Each open() creates a new PIN.
        shut()
    }

    // ─── Servidor ───────────────────────────────────────────────────────────

    private fun open() {
        // Every callback below captures `my`. A later open() or shut() makes them stale, and their
        // results are then dropped.
        generation++
        val my = generation
        view.reset()

        worker.execute {
            val ip = localIp()
            if (ip == null) {
                ui.post {
                    if (my != generation) return@post
                    view.problem(
                        "Sem rede",
                        "Conecte a TV ao Wi-Fi (ou cabo) de casa e abra esta tela de novo.",
                    )
                }
                return@execute
            }

            val pin = PcReceive.newPin()
            // The target is passed as a function, not a value, so the receiver can read it again
            // later. The games folder is created before any file arrives.
            val receiver = PcReceiver({ target() }, FileGameStorage(repo.systemDir.apply { mkdirs() }))
            val next = PcReceiveServer(
                pin,
                { assets.open("receber/index.html").use { it.readBytes() } },
                receiver,
                { e -> ui.post { if (my == generation) onEvent(e) } },
                { refreshLibrary() },
            )

            runCatching { next.start() }
                .onFailure { e ->
                    Log.w(TAG, "servidor não abriu", e)
                    ui.post {
                        if (my == generation) {
                            view.problem(
                                "Não deu para abrir",
                                "A TV não conseguiu abrir a porta na rede. Saia e entre de novo.",
                            )
                        }
                    }
                    return@execute
                }
                .onSuccess { port ->
                    val dest = runCatching { destination(receiver.currentTarget()) }.getOrDefault("")
                    ui.post {
                        // Se enquanto o servidor subia a tela fechou (ou abriu outra vez), ele não é
                        // mais nosso e não pode ficar de pé ouvindo a rede sozinho.
                        if (my != generation || isFinishing) {
                            // The server finished starting after this session was replaced or the
                            // screen began closing. Nothing else holds a reference to it, so it
                            // must be closed here or it would keep listening.
                            next.close()
                            return@post
                        }
                        server = next
                        Log.i(TAG, "recebendo em $ip:$port")
                        view.ready("http://$ip:$port", pin, dest)
                    }
                }
        }
    }

    /**
     * Fecha o servidor. Se algo foi recebido, o trabalho pendente (`finishNow`) roda no worker e
     * só depois `then` é chamado na main thread.
     */
    private fun shut(then: (() -> Unit)? = null) {
        // Bumping here makes events still queued from the old server get ignored.
        generation++
        val old = server
        server = null
        old?.close()

        // Only a server that received something needs `finishNow`. It runs on the worker, and
        // `then` is posted back to the main thread. Otherwise `then` runs right away on the
        // caller's thread.
        if (old != null && old.dirty) {
            worker.execute {
                old.finishNow()
                if (then != null) ui.post { then() }
            }
            return
        }
        then?.invoke()
    }

    private fun target(): ReceiveTarget {
        val (target, location) = repo.downloadTarget()
        return ReceiveTarget(target, location == Location.USB)
    }

    /**
     * Frase que diz onde a TV vai gravar os jogos e quanto espaço livre há — chamado fora da
     * main thread.
     */
    private fun destination(target: ReceiveTarget): String {
        val free = target.storage.freeBytes()
        return if (target.usb) {
            val livre = free?.let { " · ${StoragePolicy.format(it)} livres" } ?: ""
            "Os jogos vão para o pendrive (pasta Fliper/Jogos)$livre"
        } else {
            // 16 MiB da memória interna ficam de reserva.
            "Sem pendrive: os jogos vão para a memória da TV · " +
                "${StoragePolicy.format(maxOf(0L, (free ?: 0L) - StoragePolicy.SAFETY_MARGIN))} livres para jogos"
        }
    }

    /** Relê a presença do pendrive e reindexa a biblioteca; chamado pelo servidor. */
    private fun refreshLibrary(): String = synchronized(Companion) {
        val usbPresente = repo.refreshPresence()
        if (usbPresente) repo.indexUsb()
        repo.indexInternal()
        // Atualiza na tela o destino dos jogos.
        runCatching { destination(target()) }.getOrNull()?.let { dest ->
            ui.post { view.destination = dest; view.invalidate() }
        }
        "Biblioteca atualizada: os jogos já aparecem no Fliper."
    }

    private fun onEvent(event: PcReceiveServer.Event) {
        when (event) {
            PcReceiveServer.Event.Connected ->
                view.status = "Navegador conectado com o PIN certo."

            is PcReceiveServer.Event.Started -> {
                view.current = ReceiveView.Current(event.name, event.console, 0L, event.total)
                view.status = ""
            }

            is PcReceiveServer.Event.Progress ->
                view.current?.takeIf { it.name == event.name }?.let { it.bytes = event.bytes }

            is PcReceiveServer.Event.Done -> {
                view.current = null
                when (val o = event.outcome) {
                    is PcReceiver.Outcome.Saved -> {
                        view.received += 1
                        view.add("✓ ${o.name}", event.console, Palette.GREEN)
                    }
                    is PcReceiver.Outcome.Same -> {
                        // A game already on the TV counts as received, not ignored.
                        view.received += 1
                        view.add("✓ ${o.name}", "já estava na TV", Palette.GREEN)
                    }
                    is PcReceiver.Outcome.Refused -> {
                        view.ignored += 1
                        view.add("– ${o.name}", o.reason, Palette.AMBER)
                    }
                }
            }

            is PcReceiveServer.Event.Failed -> {
                view.current = null
                view.ignored += 1
                view.add("✕ ${event.name}", event.reason, Palette.RED)
            }

            PcReceiveServer.Event.Locked -> {
                // Closes the server and invalidates its session, so events it sends afterward are
                // dropped.
                shut()
                view.problem(
                    "PIN errado muitas vezes",
                    "Por segurança a TV parou de receber. Aperte ✕ para abrir de novo com um PIN novo.",
                )
            }

            PcReceiveServer.Event.Indexing -> view.status = "Atualizando a biblioteca…"
            is PcReceiveServer.Event.Indexed -> view.status = event.message
        }
        view.invalidate()
    }

    // ─── Controle ──────────────────────────────────────────────────────────

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-down is handled; key-up goes to the default handling.
        if (event.action != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event)
        val id = event.device?.id ?: -1
        // Each device id gets its own mapper. Events with no device share the id -1.
        val mapper = mappers.getOrPut(id) { ControllerSupport.mapper(this, event.device) }
        val button = mapper.onKey(event.keyCode, true)

        val dir = when {
            button == PadButton.LEFT || button == PadButton.UP -> -1
            button == PadButton.RIGHT || button == PadButton.DOWN -> 1
            else -> null
        }
        // Raw key codes are checked alongside the mapped button.
        val confirm = button == PadButton.SOUTH || button == PadButton.START || event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER || event.keyCode == KeyEvent.KEYCODE_ENTER
        val cancel = button == PadButton.EAST || event.keyCode == KeyEvent.KEYCODE_BACK || event.keyCode == KeyEvent.KEYCODE_ESCAPE

        // Keys this screen does not use go to the default handling.
        if (!confirm && !cancel && dir == null) return super.dispatchKeyEvent(event)
        // Segurar o botão não repete a ação.
        if (event.repeatCount > 0) return true

        when {
            dir != null -> view.move(dir)
            confirm -> when (view.button()) {
                ReceiveView.Btn.RETRY -> open()
                else -> leave()
            }
            cancel -> leave()
        }
        return true
    }

    private fun leave() {
        // A second confirm or cancel while the screen is closing does nothing.
        if (leaving) return
        leaving = true
        // Com algo recebido, a saída espera o servidor terminar; avisa na tela enquanto isso.
        if (server?.dirty == true) {
            view.status = "Atualizando a biblioteca…"
            view.invalidate()
        }
        shut { finish() }
    }

    companion object {
        private const val TAG = "FliperReceber"

        /**
         * There is one shared single thread, so an old session's `finishNow` and the next
         * session's startup never run at the same time; they run in submission order. As a daemon
         * thread, it does not keep the process alive.
         */
        private val worker = Executors.newSingleThreadExecutor { r ->
            Thread(r, "fliper-receber-tv").apply { isDaemon = true }
        }

        /**
         * O IP ao qual o PC conecta — o do Wi-Fi (ou cabo), não o da interface de dados.
         * Sem IPv4 de rede local, devolve null e a tela avisa em vez de chutar.
         */
        fun localIp(): String? = runCatching {
            // Interfaces named wlan or eth come first, and the sort keeps the original order
            // within each group. Only site-local IPv4 addresses are accepted. Any exception
            // returns null.
            NetworkInterface.getNetworkInterfaces().toList()
                .filter { it.isUp && !it.isLoopback && !it.isVirtual && !it.name.startsWith("tun") &&
                    !it.name.startsWith("rmnet") && !it.name.startsWith("dummy") }
                .sortedBy { if (it.name.startsWith("wlan") || it.name.startsWith("eth")) 0 else 1 }
                .flatMap { it.inetAddresses.toList() }
                .filterIsInstance<Inet4Address>()
                .firstOrNull { it.isSiteLocalAddress }
                ?.hostAddress
        }.getOrNull()
    }
}
