/*
 * Shows a checklist of guided hardware tests as an overlay menu. Each test pairs written steps
 * with a tool action and, for controllers and the flash drive, an automatic diagnostic. open
 * builds the menu from each test's stored result, and show opens one test's dialog. record saves
 * the person's pass or fail verdict, with a timestamp, under the test's key in the
 * "testes-fisicos" preferences and logs it. mark and the menu subtitles read those same strings
 * back, so the stored text is the single source of each test's status.
 */
package br.com.lanletia.fliper

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import android.view.InputDevice
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Os testes guiados.
 *
 * O aparelho diagnostica; a pessoa confirma; o resultado fica registrado nas
 * preferências e no logcat.
 */
class GuidedTests(
    private val activity: Activity,
    private val ui: OverlayView,
    private val repo: LibraryRepository,
    private val play: () -> Unit,
    private val background: (String, () -> String) -> Unit,
    private val cloudTest: () -> Unit
) {

    companion object {
        const val PREFS = "testes-fisicos"

        /**
         * Creates a new formatter on each call and formats the current time as day/month/year
         * hour:minute in the Brazilian Portuguese locale.
         */
        fun stamp(): String = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("pt", "BR"))
            .format(Date())
    }

    /**
     * Holds one string per test key, the last verdict line; show also reads optional
     * "<key>-laboratorio" entries from this same file.
     */
    private val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * key is both the preference key and the selector used by diagnostic; when run is null, the
     * first button only reopens the menu.
     */
    private data class Test(
        val key: String,
        val title: String,
        val steps: String,
        val tool: String?,
        val run: (() -> Unit)?
    )

    /**
     * The list order is the menu order, and the index the menu returns is used directly into this
     * list.
     */
    private val tests = listOf(
        Test(
            "ps4", "Controle PS4 (DualShock 4)",
            "1. No Fire TV: Configurações → Controles e dispositivos Bluetooth → " +
                "Controles de jogos → Adicionar.\n" +
                "2. No controle: segure SHARE + PS até a luz piscar rápido.\n" +
                "3. Abra o teste: aperte cada botão, gatilho e analógico até " +
                "todos ficarem verdes.\n" +
                "4. Jogue 2 minutos e confira se nada fica preso ou atrasado.",
            "Abrir teste de controles", controllerLab("ps4")
        ),
        Test(
            "ps5", "Controle PS5 (DualSense)",
            "1. No Fire TV: Configurações → Controles e dispositivos Bluetooth → " +
                "Controles de jogos → Adicionar.\n" +
                "2. No controle: segure CREATE + PS até a luz piscar.\n" +
                "3. Abra o teste: L2/R2 (no Fire OS 7 chegam como eixos), " +
                "analógicos, direcional e botões até todos ficarem verdes.\n" +
                "4. Jogue 2 minutos.",
            "Abrir teste de controles", controllerLab("ps5")
        ),
        Test(
            "audio", "Áudio na televisão",
            "1. Deixe a TV num volume normal.\n" +
                "2. Toque o som de teste: um tom no lado esquerdo, depois no " +
                "direito, depois nos dois.\n" +
                "3. Abra um jogo e escute 1 minuto: som na TV, sem chiado, " +
                "sem cortes, junto com a imagem.\n" +
                "4. Pause (☰) e continue: o som deve parar e voltar.",
            "Tocar som de teste", { AudioCheck.play() }
        ),
        Test(
            "sessao", "Jogar 30 minutos seguidos",
            "1. Abra um jogo e jogue por 30 minutos sem sair.\n" +
                "2. Observe: travadas, som falhando, controle desconectando, " +
                "aparelho esquentando.\n" +
                "3. Opcional (no Mac): scripts/firestick-session.sh SERIAL 30 " +
                "grava FPS, memória e temperatura a cada minuto.\n" +
                "4. Saia pelo menu de pausa e confira se o progresso foi mantido.",
            "Abrir um jogo", play
        ),
        Test(
            "pendrive", "Pendrive",
            "1. Conecte o pendrive (FAT32 ou exFAT) num cabo OTG com energia. " +
                "Se o Fire OS oferecer formatar como armazenamento interno, recuse.\n" +
                "2. START → Escolher pendrive (pasta) → escolha a raiz.\n" +
                "3. Rode o autoteste: grava, retoma e confere um arquivo de teste.\n" +
                "4. START → Indexar pendrive. Pendrive preparado no Mac deve mostrar " +
                "\"Inventário do pendrive: 18 de 18 jogos conferidos\" e os jogos na Home.\n" +
                "5. Desconecte com o app aberto: os jogos devem ficar como \"Pendrive\" " +
                "e nada pode ser apagado.",
            "Rodar autoteste do pendrive", {
                // The self-test is handed to the caller-supplied background runner with a label,
                // not run inline here.
                background("Autoteste do pendrive") { repo.usbSelfTest() }
            }
        ),
        Test(
            "nuvem", "Nuvem: baixar, verificar e jogar",
            "1. O Fliper baixa da Cloudflare um jogo gratuito ainda sem progresso " +
                "salvo, numa pasta de teste separada.\n" +
                "2. Confere o SHA-256 duas vezes.\n" +
                "3. Abre o jogo: jogue alguns segundos e saia pela pausa.\n" +
                "A biblioteca, os jogos instalados e o progresso salvo não mudam.",
            "Rodar autoteste da nuvem", cloudTest
        )
    )

    /**
     * Returns a deferred action: the Intent is built and started only when the tool button is
     * pressed, carrying family as the checklist extra.
     */
    private fun controllerLab(family: String): () -> Unit = {
        activity.startActivity(
            Intent(activity, ControllerLabActivity::class.java)
                .putExtra(ControllerLabActivity.EXTRA_CHECKLIST, family)
        )
    }

    fun open() {
        // Each subtitle is the stored verdict line, such as "passou em <stamp>", or "pendente"
        // when nothing has been recorded yet.
        val items = tests.map { test ->
            OverlayView.Item(
                "${mark(test.key)}  ${test.title}",
                prefs.getString(test.key, null) ?: "pendente"
            )
        }
        // Items map one-to-one onto tests, so index i picks the same test that was shown at that
        // position.
        ui.menu(
            "Testes guiados", items,
            "Só você confirma; o aparelho só mostra o diagnóstico"
        ) { i -> show(tests[i]) }
    }

    private fun show(t: Test) {
        // Each optional section becomes an empty string when absent, so a test with no diagnostic
        // and no record shows only its steps.
        val diag = diagnostic(t.key)?.let { "\n\nDiagnóstico automático:\n$it" }.orEmpty()
        val last = prefs.getString(t.key, null)?.let { "\n\nÚltimo registro: $it" }.orEmpty()
        val lab = prefs.getString("${t.key}-laboratorio", null)
            ?.let { "\nLaboratório: $it" }.orEmpty()
        val tool = t.tool ?: "Voltar"
        // Button 0 is the tool (or "Voltar"), 1 records a pass and 2 records a fail.
        ui.message(t.title, t.steps + diag + last + lab, listOf(tool, "Passou", "Falhou"), 0) { i ->
            when (i) {
                // run?.invoke() yields Unit when run exists, so open() is reached only when run is
                // null.
                0 -> t.run?.invoke() ?: open()
                1 -> record(t, "passou")
                2 -> record(t, "falhou")
            }
        }
    }

    /** Diagnóstico feito pelo próprio aparelho para controles e pendrive; nulo nos demais testes. */
    private fun diagnostic(key: String): String? = when (key) {
        "ps4", "ps5" -> {
            val family = if (key == "ps4") ControllerFamily.DUALSHOCK4
                else ControllerFamily.DUALSENSE
            val pads = ControllerSupport.gamepads()
                .map { it to ControllerSupport.profile(it) }
            // Pads are matched by their detected profile family, not by name, so any pad whose
            // profile reports the wanted family counts.
            val matches = pads.filter { it.second.family == family }
            when {
                // Lists one bullet per matching pad with vendor and product ids as four-digit
                // lowercase hex; for example, ids 1 and 255 print as "0001:00ff".
                matches.isNotEmpty() -> matches.joinToString("\n") { (dev, prof) ->
                    val usb = "%04x:%04x".format(dev.vendorId, dev.productId)
                    "• ${prof.label} conectado ($usb)"
                }
                // With pads connected but none matching, the else branch names every connected
                // pad's label.
                pads.isEmpty() -> "• Nenhum controle de jogo conectado agora."
                else -> "• Conectados: " + pads.joinToString { it.second.label } +
                    "; nenhum ${if (key == "ps4") "PS4" else "PS5"}."
            }
        }
        "pendrive" -> when {
            // A null tree means no drive was chosen; a null usb() or an unreachable drive both
            // fall through to the "disconnected" text.
            repo.tree() == null -> "• Nenhum pendrive escolhido ainda."
            repo.usb()?.reachable() == true -> "• Pendrive escolhido e acessível agora."
            else -> "• Pendrive escolhido, mas desconectado agora."
        }
        else -> null
    }

    private fun record(t: Test, result: String) {
        // The line starts with the verdict word, which mark depends on to choose its symbol.
        val line = "$result em ${stamp()}"
        // Overwrites any earlier verdict for this test; apply writes asynchronously.
        prefs.edit().putString(t.key, line).apply()
        Log.i("FliperTestes", "${t.key}: $line (confirmado pela pessoa no aparelho)")
        // After the person acknowledges the message, the menu reopens with the updated mark and
        // subtitle.
        ui.message(t.title, "Registrado: $line.") { open() }
    }

    private fun mark(key: String): String {
        // Shows "○" when no record exists, "✓" when the record starts with "passou", and "✕" for
        // anything else, including "falhou".
        val line = prefs.getString(key, null) ?: return "○"
        return if (line.startsWith("passou")) "✓" else "✕"
    }
}
