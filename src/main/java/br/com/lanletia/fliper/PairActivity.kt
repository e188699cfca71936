package br.com.lanletia.fliper

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import java.net.URI
import java.util.concurrent.Executors

/**
 * A tela de "ativar o aparelho".
 *
 * Mostra um código, fica conferindo no servidor, e quando o usuário aprova, entrega o aparelho
 * para [LibraryRepository.setCloud].
 */
class PairActivity : Activity() {

  /**
   * Fields below are read and written only on this handler's thread; worker results come back
   * through post.
   */
  private val ui = Handler(Looper.getMainLooper())
  private val repo by lazy { LibraryRepository(this) }

  /** Chamadas de rede nunca rodam na thread principal: trava a tela. */
  private val worker = Executors.newSingleThreadExecutor()

  private val base: String get() = BuildConfig.FLIPER_PAIR_BASE

  private val client by lazy { PairingClient(URI(base)) }

  private lateinit var view: PairView
  private var session: PairingClient.Start? = null
  private var timer: PairingTimer? = null

  /** Sobe a cada pedido novo ou parada; respostas e relógios de outra geração são ignorados. */
  private var generation = 0

  /** Renovações automáticas do código depois que ele vence. Quando acaba, o usuário decide. */
  private var renewals = 0
  /**
   * Counts consecutive network failures. It sets the retry delay and resets on any successful
   * reply.
   */
  private var failures = 0

  /** Quando a conta já foi guardada, não há o que fazer aqui além de fechar. */
  private var done = false

  override fun onStart() {
    super.onStart()
    // Ao voltar para a tela, o código anterior pode ter vencido: recomeça do zero.
    if (!done) newCode(automatic = false)
  }

  override fun onStop() {
    super.onStop()
    // Fora da vista, não se pergunta nada.
    generation++
    ui.removeCallbacksAndMessages(null)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // A tela fica acesa e em tela cheia enquanto o código está à mostra.
    window.addFlags(
      WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_FULLSCREEN)
    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
      View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

    // The second argument is the host of an already configured library, or null when there is none
    // or it fails to parse.
    view = PairView(this, URI(base).host ?: base, if (repo.cloudConfigured()) repo.cloudBase()?.let {
      runCatching { URI(it).host }.getOrNull()
    } else null)
    setContentView(view)
  }

  override fun onDestroy() {
    super.onDestroy()
    worker.shutdownNow()
  }

  /** Pede um código novo ao servidor e começa a contar o tempo e a conferir a aprovação. */
  private fun newCode(automatic: Boolean) {
    // Bumping generation orphans earlier replies and ticks; clearing callbacks drops pending polls
    // and retries.
    val gen = ++generation
    ui.removeCallbacksAndMessages(null)
    // Only automatic requests count toward the six renewals; a manual one starts the count over.
    if (!automatic) renewals = 0
    view.show(PairView.State.Loading)
    worker.execute {
      val result = runCatching { client.start(Build.MODEL) }
      ui.post {
        // Drops replies to a superseded request and replies arriving after onStop.
        if (gen != generation) return@post
        result.fold(
          onSuccess = { start ->
            failures = 0
            session = start
            timer = PairingTimer(start, SystemClock.elapsedRealtime())
            view.show(PairView.State.Code(start.code))
            tick(gen)
            schedulePoll(gen, start.intervalSeconds * 1000L)
          },
          onFailure = { e -> networkError(gen, e) { newCode(automatic = true) } },
        )
      }
    }
  }

  /** Um segundo, contado de novo na hora. Pular um por atraso não deve virar pular um minuto. */
  private fun tick(gen: Int) {
    if (gen != generation) return
    val t = timer ?: return
    val now = SystemClock.elapsedRealtime()
    if (t.expired(now)) return expired()
    view.remaining = t.remaining(now)
    view.invalidate()
    // Remaining time is recomputed from elapsedRealtime each tick, so late ticks don't accumulate
    // drift.
    ui.postDelayed({ tick(gen) }, 1_000L)
  }

  /**
   * O código venceu. Manda um novo sozinho, calado, para quem deixou a tela aberta enquanto
   * ia buscar o celular não pensar em nada. Seis vezes; depois disso quem decide
   * é ele. Sem o limite, um Fliper esquecido gera código para a vida toda.
   */
  private fun expired() {
    if (renewals < PairingTimer.MAX_AUTO_RENEWALS) {
      renewals++
      newCode(automatic = true)
      return
    }
    generation++ // para os relógios e os pedidos que ainda estiverem no ar
    ui.removeCallbacksAndMessages(null)
    view.show(PairView.State.Problem("O código venceu", "Aperte ✕ para mostrar um código novo."))
  }

  private fun schedulePoll(gen: Int, afterMs: Long) {
    ui.postDelayed({ poll(gen) }, afterMs)
  }

  private fun poll(gen: Int) {
    if (gen != generation) return
    val s = session ?: return
    worker.execute {
      val result = runCatching { client.poll(s.code, s.pollSecret) }
      ui.post {
        if (gen != generation) return@post
        result.fold(
          onSuccess = { state ->
            failures = 0
            when (state) {
              PairingClient.Poll.Pending -> {
                // Restores the code screen if a failure had replaced it with a problem screen.
                if (view.state !is PairView.State.Code) view.show(PairView.State.Code(s.code))
                schedulePoll(gen, s.intervalSeconds * 1000L)
              }
              // Both outcomes go through expired(), so they count toward the renewal limit.
              PairingClient.Poll.Expired, PairingClient.Poll.NotFound -> expired()
              is PairingClient.Poll.Approved -> approved(state)
            }
          },
          // Uma falha não cancela o código: sobe outra vez daqui a pouco.
          onFailure = { e -> networkError(gen, e) { poll(gen) } },
        )
      }
    }
  }

  private fun approved(state: PairingClient.Poll.Approved) {
    generation++ // não há por que seguir batendo depois de ter a resposta
    ui.removeCallbacksAndMessages(null)
    // On failure done stays false, so coming back to the screen requests a fresh code.
    runCatching { repo.setCloud(base, state.token) }
      .onFailure {
        view.show(PairView.State.Problem(
          "Não deu para guardar", "Aperte ✕ para tentar com um código novo."))
        return
      }
    // Stops onStart from requesting codes and makes finishPairing report RESULT_OK.
    done = true
    Log.i(TAG, "aparelho ativado na biblioteca ${URI(base).host}")
    view.show(PairView.State.Connected(state.name))
  }

  /** Uma falha de rede não cancela nada: mostra o aviso e tenta de novo depois. */
  private fun networkError(gen: Int, e: Throwable, retry: () -> Unit) {
    failures++
    Log.i(TAG, "ativação: ${e.javaClass.simpleName}")
    // Only CloudException messages are shown as they are; anything else gets the generic text.
    val msg = (e as? CloudException)?.message ?: "Sem internet ou servidor fora do ar. O Fliper tenta de novo sozinho."
    if (view.state is PairView.State.Code) {
      view.warning = msg
    } else {
      view.show(PairView.State.Problem("Sem conexão", msg))
    }
    view.invalidate()
    // The delay grows with failures; the generation check skips the retry if the screen has moved
    // on.
    ui.postDelayed({ if (gen == generation) retry() }, PairingTimer.retryDelayMs(failures))
  }

  // --- Controle ---

  private val mappers = HashMap<Int, InputMapper>()

  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    if (event.action != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event)
    // One mapper per device; events without a device share the key -1.
    val mapper = mappers.getOrPut(event.device?.id ?: -1) {
      ControllerSupport.mapper(this, event.device)
    }
    // Key-ups were passed on above, so the mapper only ever sees presses.
    val button = mapper.onKey(event.keyCode, true)
    val move = when {
      button == PadButton.LEFT || button == PadButton.UP -> -1
      button == PadButton.RIGHT || button == PadButton.DOWN -> +1
      else -> 0
    }
    val confirm = move == 0 && (button == PadButton.SOUTH || button == PadButton.START
      || event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER || event.keyCode == KeyEvent.KEYCODE_ENTER)
    val cancel = move == 0 && !confirm && (button == PadButton.EAST
      || event.keyCode == KeyEvent.KEYCODE_BACK || event.keyCode == KeyEvent.KEYCODE_ESCAPE)
    if (move == 0 && !confirm && !cancel) return super.dispatchKeyEvent(event)
    // A held confirm key must not fire again, e.g. requesting code after code. Held directions
    // keep moving.
    if (event.repeatCount > 0 && confirm) return true
    when {
      move != 0 -> view.move(move)
      confirm -> when (view.button()) {
        PairView.Btn.NEW -> newCode(automatic = false)
        PairView.Btn.BACK, PairView.Btn.DONE -> finishPairing()
      }
      cancel -> finishPairing()
    }
    return true
  }

  /** Fecha a tela, com o resultado da ativação. */
  private fun finishPairing() {
    setResult(if (done) RESULT_OK else RESULT_CANCELED)
    finish()
  }

  companion object {
    private const val TAG = "FliperAtivacao"
  }
}
