package br.com.lanletia.fliper

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.input.InputManager
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.swordfish.libretrodroid.GLRetroView
import com.swordfish.libretrodroid.ShaderConfig
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowChoreographer

/** The game screen, started from the Lab screen as a user does, and driven by a gamepad's keys. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class GameScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val roms = app.getExternalFilesDir("roms")!!
    private val games = ArrayList<ActivityController<GameActivity>>()

    /** A gamepad is plugged in; animations run frame by frame as the clock moves, so notes stay up for their time. */
    @Before fun plugPad() {
        connectPad(PAD)
        ShadowChoreographer.setPaused(true)
    }

    @After fun closeGames() = games.filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** A ROM file the size of a small cartridge, different for each name. */
    private fun rom(name: String, size: Int = 32 * 1024) =
        File(roms, name).apply { writeBytes(ByteArray(size) { (it * 7 + name.hashCode()).toByte() }) }

    private fun lab(intent: Intent? = null) =
        Robolectric.buildActivity(LabActivity::class.java, intent).setup().get()

    /** Picks a Lab item; returns what the Lab started, if anything. */
    private fun click(item: Int): Intent? {
        val lab = lab()
        val list = lab.findViewById<ListView>(android.R.id.list)!!
        list.performItemClick(list, item, item.toLong())
        return shadowOf(lab).nextStartedActivity
    }

    /** Picks a Lab item and starts the game screen that it asks for; frames then run for a while. */
    private fun play(item: Int, more: Intent.() -> Unit = {}) = start(click(item)!!.apply(more))

    private fun start(intent: Intent): GameActivity {
        val game = Robolectric.buildActivity(GameActivity::class.java, intent).also { games += it }.setup().get()
        idle(500)
        return game
    }

    private fun GameActivity.key(code: Int, down: Boolean, device: Int = PAD) = padKey(code, down, device)

    private fun GameActivity.tap(code: Int, device: Int = PAD) { key(code, true, device); key(code, false, device) }

    /** MENU opens the pause menu; the frame it captures becomes the thumbnail. */
    private fun GameActivity.openMenu() { tap(KeyEvent.KEYCODE_BUTTON_MODE); idle(300) }

    private fun <T : View> View.all(type: Class<T>): List<T> = when {
        type.isInstance(this) -> listOf(type.cast(this))
        this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).all(type) }
        else -> emptyList()
    }

    private val GameActivity.pause get() = window.decorView.all(PauseView::class.java).single()
    private val GameActivity.retro get() = window.decorView.all(GLRetroView::class.java).single()
    private val GameActivity.notes get() = window.decorView.all(TextView::class.java).map { it.text.toString() }

    /** The text the pause overlay draws, or "" while it is hidden. */
    private fun GameActivity.screen(): String {
        val view = pause
        if (!view.showing) return ""
        val canvas = Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888))
        view.draw(canvas)
        val drawn = shadowOf(canvas)
        return (0 until drawn.textHistoryCount).joinToString("\n") { drawn.getDrawnTextEvent(it).text }
    }

    /** Moves the menu's cursor down to the row starting with [label] and confirms it with ✕. */
    private fun GameActivity.choose(label: String) {
        fun field(name: String) = PauseView::class.java.getDeclaredField(name).apply { isAccessible = true }.get(pause)
        @Suppress("UNCHECKED_CAST") val rows = field("items") as List<String>
        val target = rows.indexOfFirst { it.startsWith(label) }
        assertTrue("$label in $rows", target >= 0)
        repeat((target - field("index") as Int + rows.size) % rows.size) { tap(KeyEvent.KEYCODE_DPAD_DOWN) }
        tap(KeyEvent.KEYCODE_BUTTON_A)
    }

    private fun GameActivity.sha() = intent.getStringExtra(GameActivity.EXTRA_SHA)!!

    private fun GameActivity.session() = GameSession(SaveVault(File(filesDir, "saves")), "jogador1", sha(),
        CoreRegistry.forSystem(intent.getStringExtra(GameActivity.EXTRA_SYSTEM)!!)!!.info)

    @Test fun labPlaysTheTestRomOfEachSystem() {
        for ((item, name) in listOf(6 to "teste.nes", 7 to "teste.sfc", 8 to "teste.md", 9 to "teste.sms")) {
            val bytes = rom(name).readBytes()
            val game = play(item)
            val copy = File(game.intent.getStringExtra(GameActivity.EXTRA_ROM)!!)
            assertEquals(File(app.filesDir, "games"), copy.parentFile)
            assertArrayEquals(bytes, copy.readBytes())
            assertEquals(sha256(bytes), game.sha())
            assertEquals(CoreRegistry.forFile(name)!!.system, game.intent.getStringExtra(GameActivity.EXTRA_SYSTEM))
            // The first frame shows how to open the menu, with this pad's button names.
            assertTrue(game.notes.toString(), "Menu do jogo: segure Menu (ou View + Menu)" in game.notes)
            games.last().pause().stop().destroy()
        }
        // fliper.autoplay picks the file named in fliper.file among the system's ROMs.
        rom("outro.sms")
        val lab = lab(Intent(app, LabActivity::class.java).putExtra("fliper.autoplay", true)
            .putExtra("fliper.system", "sms").putExtra("fliper.file", "teste.sms"))
        assertEquals(sha256(File(roms, "teste.sms")), shadowOf(lab).nextStartedActivity.getStringExtra("fliper.sha256"))
    }

    @Test fun wrongSizeAndMissingRomsShowTheirMessages() {
        rom("curta.nes", size = 10)
        labRefuses(6, "ROM inválida", "curta.nes tem tamanho fora do esperado para NES.")
        labRefuses(9, "Nenhuma ROM de teste", "Coloque um arquivo .sms autorizado em $roms e tente de novo.")
        // The game screen checks the file it is given again, and any button leaves its error.
        val missing = start(Intent(app, GameActivity::class.java).putExtra(GameActivity.EXTRA_ROM, "$roms/sumiu.nes"))
        assertTrue(missing.screen(), "ROM não encontrada." in missing.screen())
        missing.tap(KeyEvent.KEYCODE_BUTTON_A, device = -1)
        assertTrue(missing.isFinishing)
        games.last().pause().stop().destroy()
        val changed = start(Intent(app, GameActivity::class.java)
            .putExtra(GameActivity.EXTRA_ROM, rom("trocada.nes").path).putExtra(GameActivity.EXTRA_SHA, "0".repeat(64)))
        assertTrue(changed.screen(), "ROM diferente da que foi importada (hash)." in changed.screen())
    }

    private fun labRefuses(item: Int, title: String, message: String) {
        assertNull(click(item))
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(title, dialog.title)
        assertEquals(message, dialog.message)
    }

    @Test fun savedStateKeepsItsThumbnailAndLoadsBack() {
        rom("teste.nes")
        val game = play(6)
        game.openMenu()
        game.choose("Salvar estado")
        assertTrue(game.screen(), "✓ Estado salvo agora (1 de 8 guardados" in game.screen())
        val point = game.session().statePoints().single()
        val thumb = File("${point.path}.jpg")
        repeat(100) { if (thumb.length() == 0L) Thread.sleep(20) }
        assertTrue(thumb.length() > 0)
        val saved = game.session().loadPoint(point)!!
        // Playing on moves the game away from the saved point; loading brings it back.
        game.choose("Continuar")
        idle(500)
        assertFalse(saved.contentEquals(game.retro.serializeState(false)))
        game.openMenu()
        game.choose("Carregar estado")
        // Each point shows when it was saved.
        val row = Regex(".* \\d\\d:\\d\\d · agora").find(game.screen())!!.value
        assertNotNull(game.pause.thumb)
        game.choose(row)
        assertTrue(game.screen(), "carregado. Continuar para jogar." in game.screen())
        assertArrayEquals(saved, game.retro.serializeState(false))
    }

    @Test fun settingsChangeSpeedFilterAndButtons() {
        rom("teste.sfc")
        val game = play(7)
        game.openMenu()
        game.choose("Ajustes do jogo")
        game.tap(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(game.screen(), "Velocidade: 2×" in game.screen())
        game.choose("Imagem")
        assertTrue(game.screen(), "Imagem: CRT" in game.screen())
        game.choose("Botões do controle")
        game.choose("B do jogo")
        assertTrue(game.screen(), "aperte um botão…" in game.screen())
        game.tap(KeyEvent.KEYCODE_BUTTON_B)
        assertTrue(game.screen(), "B agora faz B." in game.screen())
        assertEquals("SOUTH=EAST,EAST=SOUTH", app.getSharedPreferences("remapear", 0).getString(game.sha(), null))
        game.tap(KeyEvent.KEYCODE_BUTTON_B)
        assertTrue(game.screen(), "Botões do controle… (trocados)" in game.screen())
        game.tap(KeyEvent.KEYCODE_BUTTON_B)
        // Back in the game, the choices take effect.
        game.choose("Continuar")
        assertEquals(ShaderConfig.CRT, game.retro.shader)
        assertTrue(game.notes.toString(), "▶▶ Acelerado 2×" in game.notes)
    }

    @Test fun resetRestartsTheGame() {
        rom("teste.md")
        val game = play(8)
        game.openMenu()
        val before = game.retro.serializeState(false)
        game.choose("Reiniciar jogo")
        assertTrue(game.screen(), "Jogo reiniciado." in game.screen())
        assertFalse(before.contentEquals(game.retro.serializeState(false)))
    }

    @Test fun exitWritesBatteryAndPlayTime() {
        rom("teste.nes")
        val game = play(6)
        idle(3_000)
        game.openMenu()
        game.choose("Sair do jogo")
        assertTrue(game.isFinishing)
        games.last().pause().stop().destroy()
        assertArrayEquals(game.retro.serializeSRAM(false), game.session().loadSram())
        val stats = PlayStatsStore(ProfileStore.statsFile(app.filesDir, "jogador1", GameActivity.STATS_FILE))
        assertTrue(stats.get(game.sha()).totalMs >= 3_000)
    }

    @Test fun batteryGoesToTheVaultEvery30Seconds() {
        rom("teste.nes")
        val game = play(6)
        idle(25_000)
        assertNull(game.session().loadSram())
        idle(6_000)
        assertArrayEquals(game.retro.serializeSRAM(false), game.session().loadSram())
    }

    @Test fun heldR2FastForwardsUntilReleased() {
        rom("teste.nes")
        val game = play(6)
        game.key(KeyEvent.KEYCODE_BUTTON_R2, true)
        assertTrue(game.notes.toString(), "▶▶ Acelerado 3×" in game.notes)
        game.key(KeyEvent.KEYCODE_BUTTON_R2, false)
        assertFalse(game.notes.toString(), "▶▶ Acelerado 3×" in game.notes)
    }

    @Test fun guideShowsForATitleThatHasOne() {
        rom("teste.sfc")
        val game = play(7) { putExtra(GameActivity.EXTRA_TITLE_ID, "snes-super-bomberman-3") }
        game.openMenu()
        game.choose("Guia em português")
        assertTrue(game.screen(), "Super Bomberman 3 em português" in game.screen())
        // ○ goes back to the menu.
        game.tap(KeyEvent.KEYCODE_BUTTON_B)
        assertTrue(game.screen(), "Continuar" in game.screen())
    }

    @Test fun menuOpensOnlyOnItsGestures() {
        rom("teste.nes")
        val game = play(6)
        // Start alone is the game's own button: a short press leaves the game running.
        game.key(KeyEvent.KEYCODE_BUTTON_START, true)
        idle(500)
        game.key(KeyEvent.KEYCODE_BUTTON_START, false)
        idle(1_000)
        assertEquals("", game.screen())
        // Held, it opens the menu.
        game.key(KeyEvent.KEYCODE_BUTTON_START, true)
        idle(1_000)
        game.key(KeyEvent.KEYCODE_BUTTON_START, false)
        assertTrue(game.screen(), "Continuar" in game.screen())
        game.tap(KeyEvent.KEYCODE_BUTTON_B)
        assertEquals("", game.screen())
        // Select + Start opens it at once, and letting go of Select does not leave the game.
        game.key(KeyEvent.KEYCODE_BUTTON_SELECT, true)
        game.key(KeyEvent.KEYCODE_BUTTON_START, true)
        idle(300)
        game.key(KeyEvent.KEYCODE_BUTTON_START, false)
        game.key(KeyEvent.KEYCODE_BUTTON_SELECT, false)
        assertTrue(game.screen(), "Continuar" in game.screen())
        assertFalse(game.isFinishing)
    }

    @Test fun secondPadJoinsAsPlayerTwoAndLeavingPausesTheGame() {
        connectPad(PAD + 1)
        rom("teste.nes")
        val game = play(6)
        game.tap(KeyEvent.KEYCODE_BUTTON_A)
        game.tap(KeyEvent.KEYCODE_BUTTON_A, device = PAD + 1)
        assertTrue(game.notes.toString(), "Controle 2 entrou: Jogador 2" in game.notes)
        shadowOf(app.getSystemService(InputManager::class.java)).removeInputDevice(PAD + 1)
        game.onInputDeviceRemoved(PAD + 1)
        idle(300)
        assertTrue(game.screen(), "Controle desconectado. Reconecte e aperte ✕ para continuar." in game.screen())
    }

    @Test fun vaultKeepsTheNewestPointsAndSkipsDamagedOnes() {
        val vault = SaveVault(File(app.filesDir, "cofre"), keep = 4)
        val key = SaveKey("jogador1", "a".repeat(64), "fceumm", "ac0d00a", "states")
        val written = (1..6).map { vault.write(key, byteArrayOf(it.toByte())) }
        assertEquals(written.takeLast(4).reversed(), vault.points(key))
        // A damaged newest point is passed over for the one before it.
        written.last().appendBytes(byteArrayOf(0))
        assertArrayEquals(byteArrayOf(5), vault.latest(key))
        // A point copied into another game's folder is not that game's.
        val other = key.copy(game = "b".repeat(64))
        written[4].copyTo(File(vault.folder(other), written[4].name))
        assertNull(vault.latest(other))
    }

    @Test fun remapSwapsBothButtonsAndForgetsASwapUndone() {
        val swapped = ButtonRemap().assign(PadButton.EAST, PadButton.SOUTH)
        assertEquals(setOf(PadButton.SOUTH), swapped.apply(setOf(PadButton.EAST)))
        assertEquals(setOf(PadButton.EAST), swapped.apply(setOf(PadButton.SOUTH)))
        assertEquals(ButtonRemap(), swapped.assign(PadButton.EAST, PadButton.EAST))
    }

    private companion object {
        const val PAD = 7
    }
}

/** Plugs in a gamepad as the host lists one; StartApp's keys come from one too. */
fun connectPad(id: Int): InputDevice = InputDevice.Builder().setId(id).setName("Xbox Wireless Controller")
    .setVendorId(0x045E).setProductId(0x0B13).setExternal(true)
    .setSources(InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_JOYSTICK).build()
    .also { shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager::class.java)).addInputDevice(it) }

/** A key of the pad [device]: on the host, an event carries the device that its shadow is given. */
fun Activity.padKey(code: Int, down: Boolean, device: Int) {
    val now = SystemClock.uptimeMillis()
    dispatchKeyEvent(KeyEvent(now, now, if (down) KeyEvent.ACTION_DOWN else KeyEvent.ACTION_UP,
        code, 0, 0, device, 0, 0, InputDevice.SOURCE_GAMEPAD).also { shadowOf(it).setDevice(InputDevice.getDevice(device)) })
}
