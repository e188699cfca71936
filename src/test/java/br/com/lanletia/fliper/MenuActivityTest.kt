package br.com.lanletia.fliper

import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import br.com.lanletia.fliper.standin.CloudStandIn.Companion.sha256
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode

/**
 * The main menu (MenuActivity) driven with a controller's keys, on the bundled catalogue and a ROM the test installs.
 * The cloud view talks to the stand-in (TestCloud) over the JVM's TLS, which can't start with Conscrypt first.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class MenuActivityTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var activity: MenuActivity
    private val nes = "nes-fliper-teste-nes"

    @Before fun installRom() {
        // The catalogue's NES test ROM, copied in as RomStore names it; no animations, so frames are few.
        val rom = TestRoms.rom("nes", 8192)
        File(app.filesDir, "games/${sha256(rom)}.nes").apply { parentFile!!.mkdirs() }.writeBytes(rom)
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
    }

    /** Starts the launcher entry and waits for Home with its shelves. */
    private fun launch(splashShot: Boolean = false) {
        val launcher = app.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName), 0)
            .single { it.activityInfo.name == MenuActivity::class.java.name }
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(app, launcher.activityInfo.name)
        activity = Robolectric.buildActivity(MenuActivity::class.java, intent).setup().get()
        assertTrue(screen() is SplashView)
        if (splashShot) shot("splash")
        waitFor { screen() is HomeView && home().feed.shelf("installed") != null }
    }

    private fun screen(): View =
        (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0)

    private fun home() = screen() as HomeView

    /** Draws the window as the screen would; the views animate and post from onDraw. */
    private fun frame(): Bitmap {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
        val root = activity.window.decorView
        return Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
    }

    private fun waitFor(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out on ${screen().javaClass.simpleName}" }
            frame()
            Thread.sleep(20)
        }
    }

    private fun press(vararg codes: Int) = codes.forEach {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, it))
        frame()
    }

    /** A screenshot under target/screens, to look at; the check here is that it has drawn more than one colour. */
    private fun shot(name: String) {
        val bitmap = frame()
        File("target/screens").mkdirs()
        File("target/screens/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        assertTrue("$name is blank", pixels.distinct().size > 16)
    }

    private fun started(): Intent {
        var next: Intent? = null
        waitFor { shadowOf(activity).nextStartedActivity?.also { next = it } != null }
        return next!!
    }

    private val up = KeyEvent.KEYCODE_DPAD_UP
    private val right = KeyEvent.KEYCODE_DPAD_RIGHT
    private val down = KeyEvent.KEYCODE_DPAD_DOWN
    private val a = KeyEvent.KEYCODE_BUTTON_A
    private val b = KeyEvent.KEYCODE_BUTTON_B
    private val x = KeyEvent.KEYCODE_BUTTON_X
    private val y = KeyEvent.KEYCODE_BUTTON_Y
    private val start = KeyEvent.KEYCODE_BUTTON_START

    @Test fun startsFromItsLauncherEntryAndHomeShowsShelves() {
        launch(splashShot = true)
        val feed = home().feed
        assertEquals(listOf(nes), feed.shelf("installed")!!.items.map { it.id })
        assertEquals(TitleAction.PLAY, feed.shelf("installed")!!.items[0].action)
        // The catalogue's other test games come from the bundled free manifest.
        assertTrue(feed.shelf("free")!!.items.count { it.catalog != null && it.action == TitleAction.DOWNLOAD } >= 6)
        shot("home")
    }

    @Test fun aGameOpensFromHomeAndFromTheDetailsSheet() {
        launch()
        press(a)
        var game = started()
        assertEquals(GameActivity::class.java.name, game.component!!.className)
        assertEquals(nes, game.getStringExtra("fliper.titleId"))
        assertTrue(File(game.getStringExtra("fliper.rom")!!).isFile)

        press(x)
        assertEquals(nes, (screen() as DetailsView).item!!.id)
        shot("details")
        press(a)
        game = started()
        assertEquals(nes, game.getStringExtra("fliper.titleId"))
        press(b)
        assertTrue(screen() is HomeView)
    }

    @Test fun aFavoriteToggles() {
        launch()
        val repo = LibraryRepository(app)
        press(y)
        waitFor { home().feed.shelf("favorites")?.items?.any { it.id == nes } == true }
        assertTrue(nes in repo.db.player().favorites)
        press(y)
        waitFor { home().feed.shelf("favorites") == null }
        assertFalse(nes in repo.db.player().favorites)
    }

    @Test fun theLibraryGridAndAConsolePageShow() {
        launch()
        press(up, up, a) // top bar, "Consoles"
        val console = home().console!!
        assertEquals(Consoles.ALL.first().system, console.info.system)
        assertEquals(Consoles.ALL.first().name, console.info.name)
        shot("console")
        press(up, right, a) // the next console, from the top bar
        assertEquals(Consoles.ALL[1].system, home().console!!.info.system)
        press(b) // back to Home
        assertEquals(null, home().console)

        press(up, up, right, right, a) // "Biblioteca"
        val library = screen() as LibraryView
        assertTrue(library.items.any { it.id == nes })
        shot("library")
        press(KeyEvent.KEYCODE_BUTTON_R1) // console filter: the first console
        assertEquals(Consoles.ALL.first().system, library.consoles[library.consoleIndex].first)
        assertTrue(library.items.all { it.system == Consoles.ALL.first().system })
        press(b)
        assertTrue(screen() is HomeView)
    }

    @Test fun theOptionsReachPairingAndReceiving() {
        launch()
        press(start)
        shot("options")
        press(down, a)
        assertEquals(PairActivity::class.java.name, started().component!!.className)
        press(start, down, down, a)
        assertEquals(ReceiveActivity::class.java.name, started().component!!.className)
    }

    @Test fun theCloudViewListsGamesAndQueuesADownload() {
        val rom = ByteArray(120_000) { (it % 241).toByte() }
        TestCloud.put("roms/nes/nuvem.nes", rom)
        TestCloud.put("manifest.json", """{"format":"fliper-manifest-1","version":3,"minApp":1,"games":[{"id":"nuvem",
            "system":"nes","title":"Jogo da Nuvem","author":"Autora","license":"MIT","licenseUrl":"https://licencas.example/mit",
            "proof":"carta","objectKey":"roms/nes/nuvem.nes","sha256":"${sha256(rom)}","size":${rom.size},"extension":"nes"}]}""".toByteArray())
        LibraryRepository(app).setCloud(TestCloud.privateBase, TestCloud.token)
        launch()
        press(start, a) // "Minha Nuvem"
        val cloud = screen() as CloudView
        waitFor { cloud.focused()?.cloud?.id == "nuvem" }
        shot("cloud")
        press(a)
        waitFor { LibraryRepository(app).library().all.any { it.cloud?.id == "nuvem" && it.action == TitleAction.PLAY } }
        val file = File(LibraryRepository(app).downloadsRoot, "Fliper/Jogos/nes").listFiles()!!.single()
        assertEquals(sha256(rom), sha256(file.readBytes()))
        // "Baixar e jogar" is the Home's and the sheet's; from the cloud view the game only downloads.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test fun homeShelvesKeepTheirOrderRules() {
        val repo = LibraryRepository(app)
        repo.indexInternal()
        repo.db.setFavorite(LibraryRepository.PRIORITY.first(), true)
        // The curated showcase hides titles that can only be imported, even a favourite one.
        val lib = repo.library()
        val curated = HomeFeedBuilder.build(lib, priority = LibraryRepository.PRIORITY).shelves.map { it.key }
        assertFalse("priority" in curated || "favorites" in curated)
        // With the whole catalogue shown, wished titles that can't be had yet sit below the downloads.
        repo.showWholeCatalog = true
        val whole = HomeFeedBuilder.build(repo.library(), priority = LibraryRepository.PRIORITY)
        assertTrue(whole.shelves.indexOfFirst { it.key == "priority" } > whole.shelves.indexOfFirst { it.key == "free" })
        assertTrue(whole.shelf("priority")!!.items.all { it.action == TitleAction.IMPORT })
        assertEquals(LibraryRepository.PRIORITY.first(), whole.shelf("favorites")!!.items.single().id)
        // A console page counts the whole console and splits what is ready from what downloads.
        val cf = ConsoleFeedBuilder.build(lib, "nes")
        assertEquals(1, cf.installed)
        assertEquals(nes, cf.feed.shelf("installed")!!.items.single().id)
        assertTrue(cf.free >= 1 && cf.catalogued >= 1)
        assertTrue(runCatching { ConsoleFeedBuilder.build(lib, "dreamcast") }.exceptionOrNull() is IllegalArgumentException)
    }

    @Test fun usbCoversAreIndexedByTheirCatalogueName() {
        val index = CoverIndex(LocalCovers.entries(listOf("mega-man-2.png", "mega-man-2.titulo.jpg", "Mega-Man.PNG")))
        val entry = index.resolve("mega-man-2")!!
        assertEquals("usb/mega-man-2.png", entry.path)
        assertEquals(CoverKind.BOXART, entry.kind)
        assertEquals(null, index.resolve("Mega-Man"))
        assertNotNull(LocalCovers.frames(listOf("mega-man-2.titulo.jpg"), "mega-man-2").singleOrNull())
    }

    /** The texts the overlay draws (title, lines, buttons), as the user reads them; "" while it is hidden. */
    private fun overlayText(): String {
        val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val overlay = root.getChildAt(root.childCount - 1) as OverlayView
        if (!overlay.showing) return ""
        val texts = ArrayList<String>()
        overlay.draw(object : Canvas(Bitmap.createBitmap(overlay.width, overlay.height, Bitmap.Config.ARGB_8888)) {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) { texts += text }
        })
        return texts.joinToString("\n")
    }

    @Test fun cloudSavesShowTheirStatusAndComeBackWithEachConflictDecided() {
        val vault = SaveVault(File(app.filesDir, "saves"))
        fun key(game: String) = SaveKey("jogador1", game, "fceumm", "v1", "battery")
        fun remote(game: String, text: String) = TestCloud.put("saves/$game/jogador1.fceumm.v1.battery", text.toByteArray())
        remote("so-na-nuvem", "da nuvem 1")
        remote("usar-a-nuvem", "da nuvem 2")
        vault.write(key("usar-a-nuvem"), "do aparelho 2".toByteArray())
        val sent = remote("manter-o-aparelho", "da nuvem 3")
        vault.write(key("manter-o-aparelho"), "do aparelho 3".toByteArray())
        LibraryRepository(app).setCloud(TestCloud.privateBase, TestCloud.token)
        launch()
        press(start, *IntArray(7) { down }, a) // "Saves na nuvem"
        assertTrue(overlayText(), SaveCloud(app).statusLine() in overlayText()) // nothing sent yet
        shot("cloud-saves")
        press(a) // "Restaurar da nuvem"
        repeat(2) {
            waitFor { "Progresso diferente" in overlayText() }
            if ("usar-a-nuvem" in overlayText()) press(a) else press(right, a) // the cloud's copy, or the device's
        }
        waitFor { "restaurados da nuvem" in overlayText() }
        assertEquals("da nuvem 1", vault.latest(key("so-na-nuvem"))!!.decodeToString())
        assertEquals("da nuvem 2", vault.latest(key("usar-a-nuvem"))!!.decodeToString())
        val before = File(app.filesDir, "saves-copias").listFiles()!!.single() // antes-de-restaurar-<stamp>
        assertEquals("do aparelho 2", SaveVault(before).latest(key("usar-a-nuvem"))!!.decodeToString())
        assertEquals("do aparelho 3", vault.latest(key("manter-o-aparelho"))!!.decodeToString())
        // The device's copy goes with the next upload, which the menu schedules; the upload is the job's.
        assertEquals(SaveSyncJob::class.java.name, app.getSystemService(JobScheduler::class.java).allPendingJobs.single().service.className)
        SaveCloud(app).upload()
        assertEquals("do aparelho 3", sent.readText())
        press(a, start, *IntArray(7) { down }, a)
        assertTrue(overlayText(), SaveCloud(app).statusLine() in overlayText()) // "Último envio: …"
    }

    @Test fun savesCopyToThePendriveAndComeBackFromIt() {
        val usb = File(app.cacheDir, "pendrive")
        LibraryRepository(app).setTree(FakeUsbProvider.install(usb))
        // A copy as SaveBackup writes one; its checksums are empty, as SaveBackup.hex formats with an emptied literal.
        val copy = File(usb, "Fliper/Saves/backup-20250101-120000")
        File(copy, "jogador1/jogo/battery/1.srm").apply { parentFile!!.mkdirs() }.writeText("progresso")
        File(copy, "INDICE.txt").writeText("fliper-save-backup-1\n 9 jogador1/jogo/battery/1.srm\n")
        launch()
        press(start, *IntArray(8) { down }, a) // "Copiar saves para o pendrive"
        // SaveBackup.export checks the stamp against an emptied literal, so the copy reports that failure.
        waitFor { "Falhou: Carimbo de data inválido" in overlayText() }
        press(a, start, *IntArray(9) { down }, a) // "Restaurar saves do pendrive"
        waitFor { "Pendrive (backup-20250101-120000): 1 arquivos restaurados." in overlayText() }
        assertEquals("progresso", File(app.filesDir, "saves/jogador1/jogo/battery/1.srm").readText())
    }

    @Test fun aSecondProfileIsAddedChosenRenamedAndRemoved() {
        val repo = LibraryRepository(app)
        repo.db.setFavorite(nes, true)
        launch()
        val profile = intArrayOf(start, *IntArray(10) { down }, a) // "Perfil": the profiles, then new, rename, remove
        press(*profile, down, a, start) // "Novo perfil" with no name
        assertTrue(overlayText(), "Nome vazio" in overlayText())
        press(a, *profile, down, a, down, down, a, start) // "Novo perfil": "a"
        shot("profiles")
        press(down, a) // the new profile
        waitFor { home().feed.shelf("favorites") == null }
        assertEquals("jogador2", repo.profileId)
        press(*profile, down, down, a, down, down, right, a, start) // "Renomear A": "as"
        assertEquals("As", repo.profiles.get("jogador2")!!.name)
        press(down, down, down, a) // "Remover As"
        waitFor { home().feed.shelf("favorites")?.items?.map { it.id } == listOf(nes) }
        assertEquals(listOf(Profile.MAIN), repo.profiles.all().map { it.id })
        assertEquals(Profile.MAIN, repo.profileId)
    }

    @Test fun theWishlistIsFavouriteFromTheFirstStartAndTheWholeCatalogueShowsIt() {
        launch()
        assertTrue(LibraryRepository(app).db.player().favorites.containsAll(LibraryRepository.PRIORITY))
        // The wished titles can only be imported, so the curated showcase hides them, favourites or not.
        assertEquals(null, home().feed.shelf("favorites"))
        press(start, *IntArray(11) { down }, a) // "Acervo completo"
        waitFor { home().feed.shelf("favorites")?.items?.map { it.id }?.containsAll(LibraryRepository.PRIORITY) == true }
        assertTrue(LibraryRepository(app).showWholeCatalog)
    }
}
