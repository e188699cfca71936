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
    @Implementation
    fun localIp(): String? = "127.0.0.1"
}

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
        controller.pause().stop().destroy()
    }

    /** Opens the screen and reads the address and the PIN it shows. */
    private fun open(): Pair<String, String> {
        controller = Robolectric.buildActivity(ReceiveActivity::class.java).setup()
        until { Regex("\\d{3} \\d{3}").containsMatchIn(screen()) }
        val shown = screen()
        val address = Regex("http://[0-9.]+:\\d+").find(shown)!!.value
        val pin = Regex("^(\\d{3}) (\\d{3})$", RegexOption.MULTILINE).find(shown)!!.groupValues.let { it[1] + it[2] }
        return address to pin
    }

    /** The texts the screen draws, one a line. */
    private fun screen(): String {
        val view: View = controller.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        val canvas = Canvas(Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888))
        view.draw(canvas)
        val drawn = Shadow.extract<ShadowLegacyCanvas>(canvas)
        return (0 until drawn.textHistoryCount).joinToString("\n") { drawn.getDrawnTextEvent(it).text }
    }

    /** Lets the server's events reach the screen until [done] holds. */
    private fun until(done: () -> Boolean) {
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
        c.setFixedLengthStreamingMode(body.size)
        c.outputStream.use { it.write(body) }
        val code = c.responseCode
        return code to JSONObject(((c.errorStream ?: c.inputStream).use { it.readBytes() }).decodeToString())
    }

    private fun file(name: String, path: String) =
        "nome=${URLEncoder.encode(name, "UTF-8")}&caminho=${URLEncoder.encode(path, "UTF-8")}"

    @Test
    fun browserSendsGamesAndBiosWithThePinAndTheScreenListsEachOutcome() {
        val (address, pin) = open()
        assertEquals("http://127.0.0.1:${PcReceive.PORT}", address)
        val page = (URL("$address/").openConnection() as HttpURLConnection).inputStream.use { it.readBytes() }.decodeToString()
        assertTrue(page.contains("X-Pin") && page.contains("/enviar"))

        assertEquals(200, post("$address/entrar", pin).first)
        until { "Navegador conectado com o PIN certo." in screen() }

        val files = app().filesDir
        val sent = listOf(
            Triple("Sonic.md", "Jogos/Mega Drive/Sonic.md", File(files, "downloads/Fliper/Jogos/md/Sonic.md")),
            Triple("Mario.nes", "Jogos/NES/Mario.nes", File(files, "downloads/Fliper/Jogos/nes/Mario.nes")),
            Triple("scph1001.bin", "BIOS/scph1001.bin", File(files, "system/scph1001.bin")),
        )
        for ((name, path, landing) in sent) {
            val content = ByteArray(4096) { (it * 7 + name.length).toByte() }
            val (code, answer) = post("$address/enviar?${file(name, path)}", pin, content)
            assertEquals(200, code)
            // The server's answer, the screen and the disk agree on each file.
            when (answer.getString("resultado")) {
                "salvo" -> {
                    assertTrue(landing.readBytes().contentEquals(content))
                    until { "✓ ${answer.getString("nome")}" in screen() }
                }
                "recusado" -> {
                    assertTrue(!landing.exists())
                    until { "– ${answer.getString("nome")}\n${answer.getString("motivo")}" in screen() }
                }
                else -> fail("$name: $answer")
            }
        }
        until { Regex("(\\d) recebidos? · (\\d) ignorados?").find(screen())?.groupValues?.let { it[1].toInt() + it[2].toInt() } == 3 }
        assertEquals(200, post("$address/fim", pin).first)

        // Back on the remote closes the reception.
        controller.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        until { controller.get().isFinishing }
        assertRefused(address)
    }

    @Test
    fun wrongPinTooOftenLocksTheServer() {
        val (address, pin) = open()
        val wrong = if (pin == "000000") "111111" else "000000"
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

    private fun assertRefused(address: String) {
        try {
            post("$address/entrar", "000000")
            fail("the server still answers")
        } catch (_: ConnectException) {
        }
    }

    private fun app() = controller.get().application
}
