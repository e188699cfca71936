/*
 * Drives ReceiveActivity end to end under Robolectric while acting as the browser, over real HTTP
 * to the server the screen opens. open() builds the activity, waits for a six-digit PIN to be
 * drawn, and reads the address and PIN back from the drawn text. screen() gets that text by
 * drawing the content view onto a shadow canvas and joining its text history. until() pumps the
 * main looper so that server events reach the screen. post() sends requests with the PIN in the
 * X-Pin header and parses every reply as JSON.
 */
package br.com.lanletia.fliper

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLegacyCanvas
import java.io.File
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * The host has no home Wi-Fi: its network address, as the TV's LAN would give it, is loopback here,
 * so the browser side of the test talks to 127.0.0.1.
 */
@Implements(className = "br.com.lanletia.fliper.ReceiveActivity\$Companion", isInAndroidSdk = false)
class ShadowLanAddress {
    /**
     * Robolectric sends calls to ReceiveActivity.Companion.localIp here only because that
     * companion is listed in instrumentedPackages below.
     */
    @Implementation
    fun localIp(): String? = "127.0.0.1"
}

/**
 * The qualifiers give a landscape 960×540 dp screen at xhdpi, the size the 1920×1080 bitmap in
 * screen() is made for.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w960dp-h540dp-land-xhdpi",
    shadows = [ShadowLanAddress::class],
    instrumentedPackages = ["br.com.lanletia.fliper.ReceiveActivity\$Companion"],
)
class ReceiveActivityTest {

    private lateinit var controller: ActivityController<ReceiveActivity>

    @After
    fun leave() {
        // Runs the activity through the rest of its lifecycle, so each test opens a fresh one with
        // open().
        controller.pause().stop().destroy()
    }

    /** Opens the screen and reads the address and the PIN it shows. */
    private fun open(): Pair<String, String> {
        controller = Robolectric.buildActivity(ReceiveActivity::class.java).setup()
        // The PIN is drawn as two groups of three digits; the regex below needs them alone on a
        // line and joins them, e.g. "482 913" becomes "482913".
        until { Regex("\\d{3} \\d{3}").containsMatchIn(screen()) }
        val shown = screen()
        // Takes the first drawn http URL with a dotted address and a port.
        val address = Regex("http://[0-9.]+:\\d+").find(shown)!!.value
        val pin = Regex("^(\\d{3}) (\\d{3})$", RegexOption.MULTILINE).find(shown)!!.groupValues.let { it[1] + it[2] }
        return address to pin
    }

    /** The texts the screen draws, one a line. */
    private fun screen(): String {
        // xhdpi is 2× density, so 960×540 dp needs exactly 1920×1080 px for the whole view to be
        // drawn.
        val view: View = controller.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        val canvas = Canvas(Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888))
        view.draw(canvas)
        val drawn = Shadow.extract<ShadowLegacyCanvas>(canvas)
        // One line for each drawText call in draw order, so the checks below can match a name and
        // its reason on consecutive lines joined by "\n".
        return (0 until drawn.textHistoryCount).joinToString("\n") { drawn.getDrawnTextEvent(it).text }
    }

    /** Lets the server's events reach the screen until [done] holds. */
    private fun until(done: () -> Boolean) {
        // Gives up after 10 s; each round idles the main looper so posted UI updates run, then
        // sleeps 20 ms so the server threads can move on.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) fail("the screen never got there; it shows:\n${screen()}")
            Thread.sleep(20)
        }
    }

    private fun post(url: String, pin: String, body: ByteArray = ByteArray(0)): Pair<Int, JSONObject> {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("X-Pin", pin)
        // Fixed-length mode sends a Content-Length and no chunking; an empty body goes out as 0
        // bytes.
        c.setFixedLengthStreamingMode(body.size)
        c.outputStream.use { it.write(body) }
        val code = c.responseCode
        // For error codes such as 403 or 423, HttpURLConnection throws from inputStream, so
        // errorStream is read then; success replies come from inputStream.
        return code to JSONObject(((c.errorStream ?: c.inputStream).use { it.readBytes() }).decodeToString())
    }

    /**
     * Both values are form-encoded for the query, e.g. "Jogos/Mega Drive/Sonic.md" becomes
     * "Jogos%2FMega+Drive%2FSonic.md".
     */
    private fun file(name: String, path: String) =
        "nome=${URLEncoder.encode(name, "UTF-8")}&caminho=${URLEncoder.encode(path, "UTF-8")}"

    @Test
    fun browserSendsGamesAndBiosWithThePinAndTheScreenListsEachOutcome() {
        val (address, pin) = open()
        assertEquals("http://127.0.0.1:${PcReceive.PORT}", address)
        val page = (URL("$address/").openConnection() as HttpURLConnection).inputStream.use { it.readBytes() }.decodeToString()
        assertTrue(page.contains("X-Pin") && page.contains("/enviar"))

        // The correct PIN on /entrar must answer 200 and be announced on screen before any file is
        // sent.
        assertEquals(200, post("$address/entrar", pin).first)
        until { "Navegador conectado com o PIN certo." in screen() }

        // The server does what PcReceive decides for each file, and the answer, the screen and
        // the disk agree: games land under the download target, BIOS under filesDir/system.
        val files = app().filesDir
        var saved = 0
        for ((name, path) in listOf("Sonic.md" to "Jogos/Mega Drive/Sonic.md", "Mario.nes" to "Jogos/NES/Mario.nes", "scph1001.bin" to "BIOS/scph1001.bin")) {
            // Content varies with name.length, so each file's bytes differ from the others'.
            val content = ByteArray(4096) { (it * 7 + name.length).toByte() }
            // The expected landing comes from classify itself, so the test follows whatever it
            // decides; any decision other than Game or BiosFile must be answered "recusado".
            val d = PcReceive.classify(name, path, 4096, null)
            val landing = when (d) {
                is PcReceive.Decision.Game -> File(files, "downloads/Fliper/Jogos/${d.spec.system}/${d.name}")
                is PcReceive.Decision.BiosFile -> File(files, "system/${d.target}")
                else -> null
            }
            val (code, answer) = post("$address/enviar?${file(name, path)}", pin, content)
            assertEquals(200, code)
            if (landing != null) {
                assertEquals("salvo", answer.getString("resultado"))
                assertTrue(landing.readBytes().contentEquals(content))
                until { "✓ ${d.name}" in screen() }
                saved++
            } else {
                assertEquals("recusado", answer.getString("resultado"))
                // An ignored file shows "– name" with its reason on the next drawn line.
                until { "– ${d.name}\n${(d as PcReceive.Decision.Ignore).reason}" in screen() }
            }
        }
        // "recebidos?" matches the singular and the plural; with two saved files this expects the
        // pair ("2", "1").
        until { Regex("(\\d) recebidos? · (\\d) ignorados?").find(screen())?.destructured?.toList() == listOf("$saved", "${3 - saved}") }

        // A file whose extension several consoles open gets the question, and the chosen console
        // settles it.
        val ambiguous = "nome=Jogo.bin&caminho=Jogo.bin&tamanho=4096"
        // classify gets the same name, path and size as the query, so it tells whether the server
        // should ask or refuse.
        val ask = PcReceive.classify("Jogo.bin", "Jogo.bin", 4096, null)
        val (_, question) = post("$address/conferir?$ambiguous", pin)
        if (ask is PcReceive.Decision.Ask) {
            assertEquals("perguntar", question.getString("resultado"))
            val options = question.getJSONArray("opcoes")
            // The offered ids must equal ask.options in the same order.
            assertEquals(ask.options, (0 until options.length()).map { options.getJSONObject(it).getString("id") })
            assertEquals("ok", post("$address/conferir?$ambiguous&console=md", pin).second.getString("resultado"))
        } else {
            assertEquals("recusado", question.getString("resultado"))
        }

        // The batch's end reindexes the library when something arrived.
        val message = post("$address/fim", pin).second.getString("mensagem")
        // The /fim message is checked on screen only when something was saved, since only then is
        // it required to appear.
        if (saved > 0) until { message in screen() }

        // Back on the remote closes the reception.
        controller.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        // A single ACTION_DOWN for BACK is enough for the activity to start finishing; after that
        // the port must stop answering.
        until { controller.get().isFinishing }
        assertRefused(address)
    }

    @Test
    fun wrongPinTooOftenLocksTheServer() {
        val (address, pin) = open()
        // Picks a PIN that can never equal the real one.
        val wrong = if (pin == "000000") "111111" else "000000"
        // With MAX_PIN_FAILURES failures allowed, this sends one fewer and expects "restam" to
        // count down to 1; e.g. a limit of 5 gives 4, 3, 2, 1.
        for (left in PcReceive.MAX_PIN_FAILURES - 1 downTo 1) {
            val (code, answer) = post("$address/entrar", wrong)
            assertEquals(403, code)
            assertEquals(left, answer.getInt("restam"))
        }
        // A file sent with a wrong PIN is not taken either, and the last failure locks.
        assertEquals(423, post("$address/enviar?${file("Sonic.md", "Sonic.md")}", wrong, ByteArray(64)).first)
        until { "PIN errado muitas vezes" in screen() }
        assertRefused(address)
    }

    /** The port stops answering (within a few seconds: the close may still be on its way). */
    private fun assertRefused(address: String) {
        // Retries for up to 5 s; while the port still connects, the looper is idled so the close
        // can run, and only ConnectException counts as refused.
        val end = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < end) {
            try {
                post("$address/entrar", "000000")
            } catch (_: ConnectException) {
                return
            }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        fail("the server still answers")
    }

    private fun app() = controller.get().application
}
