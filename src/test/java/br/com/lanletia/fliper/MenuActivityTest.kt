package br.com.lanletia.fliper

import android.app.Activity
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.Process
import android.os.storage.StorageManager
import android.provider.DocumentsContract
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import br.com.lanletia.fliper.standin.CloudStandIn.Companion.sha256
import java.io.File
import java.time.Duration
import java.util.concurrent.ExecutorService
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.StorageVolumeBuilder
import org.robolectric.shadows.ShadowStatFs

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
    /**
     * Set only by launch(); the tests that never launch must not call screen(), home() or frame().
     */
    private lateinit var activity: MenuActivity
    /**
     * The title id of the catalogue row for TestRoms' NES ROM, which installRom puts on the
     * device.
     */
    private val nes = "nes-fliper-teste-nes"

    @Before fun installRom() {
        // The catalogue's NES test ROM, copied in as RomStore names it; no animations, so frames are few.
        val rom = TestRoms.rom("nes", 8192)
        // The file name is the ROM's SHA-256 plus its extension, so the file is found as an
        // installed game.
        File(app.filesDir, "games/${sha256(rom)}.nes").apply { parentFile!!.mkdirs() }.writeBytes(rom)
        // A zero animator scale shortens the animations, so waitFor needs fewer frames.
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
    }

    /** Starts the launcher entry and waits for Home with its shelves. */
    private fun launch(splashShot: Boolean = false) {
        // Resolving through the package manager checks that MenuActivity really is a launcher
        // entry; single() fails if there is none or more than one.
        val launcher = app.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName), 0)
            .single { it.activityInfo.name == MenuActivity::class.java.name }
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(app, launcher.activityInfo.name)
        activity = Robolectric.buildActivity(MenuActivity::class.java, intent).setup().get()
        // The splash is the first screen as soon as setup() returns, before any frame is drawn.
        assertTrue(screen() is SplashView)
        if (splashShot) shot("splash")
        waitFor { screen() is HomeView && home().feed.shelf("installed") != null }
    }

    /**
     * The content view's first child is the root group, whose first child is the current screen;
     * the overlay is a sibling, as overlayTop relies on.
     */
    private fun screen(): View =
        (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0)

    private fun home() = screen() as HomeView

    /** Draws the window as the screen would; the views animate and post from onDraw. */
    private fun frame(): Bitmap {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
        val root = activity.window.decorView
        // The bitmap matches the decor view's size, and drawing it runs every onDraw, which can
        // post more work.
        return Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
    }

    private fun waitFor(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 30_000
        while (!done()) {
            // The failure names the class of the screen that was showing, to help find where
            // things stopped.
            check(System.currentTimeMillis() < until) { "timed out on ${screen().javaClass.simpleName}" }
            frame()
            // The sleep gives background workers time between frames.
            Thread.sleep(20)
        }
    }

    /**
     * A down and an up for each key, then a frame, so one key's effect is drawn before the next
     * key arrives.
     */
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
        // More than 16 distinct colours counts as a drawn screen.
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        assertTrue("$name is blank", pixels.distinct().size > 16)
    }

    private fun started(): Intent {
        var next: Intent? = null
        // nextStartedActivity removes the intent it returns, so it is captured inside the lambda
        // rather than read again.
        waitFor { shadowOf(activity).nextStartedActivity?.also { next = it } != null }
        return next!!
    }

    /**
     * Controller keys as the tests use them: A confirms, B goes back, X opens details, Y toggles a
     * favourite and Start opens the options menu.
     */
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
        // Only the ROM installed in installRom is on the shelf.
        assertEquals(listOf(nes), feed.shelf("installed")!!.items.map { it.id })
        assertEquals(TitleAction.PLAY, feed.shelf("installed")!!.items[0].action)
        // The catalogue's other test games come from the bundled free manifest.
        assertTrue(feed.shelf("free")!!.items.count { it.catalog != null && it.action == TitleAction.DOWNLOAD } >= 6)
        shot("home")
    }

    @Test fun aGameOpensFromHomeAndFromTheDetailsSheet() {
        launch()
        // Home starts with focus on the first installed tile, so A plays it.
        press(a)
        var game = started()
        assertEquals(GameActivity::class.java.name, game.component!!.className)
        assertEquals(nes, game.getStringExtra("fliper.titleId"))
        // The ROM is handed over as a file path, which must exist.
        assertTrue(File(game.getStringExtra("fliper.rom")!!).isFile)

        press(x)
        // X opens the details sheet for the same focused title.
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
        // Y toggles the focused title, and the change reaches both the feed and the player's
        // favourites in the database.
        press(y)
        waitFor { home().feed.shelf("favorites")?.items?.any { it.id == nes } == true }
        assertTrue(nes in repo.db.player().favorites)
        press(y)
        // Once it has no titles left, the favourites shelf disappears instead of showing empty.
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
        // From a console page, Up then Right on the top bar moves to the next console.
        press(up, right, a) // the next console, from the top bar
        assertEquals(Consoles.ALL[1].system, home().console!!.info.system)
        press(b) // back to Home
        assertEquals(null, home().console)

        press(up, up, right, right, a) // "Biblioteca"
        val library = screen() as LibraryView
        assertTrue(library.items.any { it.id == nes })
        shot("library")
        // R1 steps the library's console filter once.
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
        // Bytes that vary with position, so a misplaced range or a truncated copy would change the
        // SHA-256.
        val rom = ByteArray(120_000) { (it % 241).toByte() }
        cloudGame(rom)
        launch()
        press(start, a) // "Minha Nuvem"
        val cloud = screen() as CloudView
        waitFor { cloud.focused()?.cloud?.id == "nuvem" }
        shot("cloud")
        press(a)
        waitFor { LibraryRepository(app).library().all.any { it.cloud?.id == "nuvem" && it.action == TitleAction.PLAY } }
        // The download is written under downloadsRoot by system, and exactly one file is expected.
        val file = File(LibraryRepository(app).downloadsRoot, "Fliper/Jogos/nes").listFiles()!!.single()
        assertEquals(sha256(rom), sha256(file.readBytes()))
        // "Baixar e jogar" is the Home's and the sheet's; from the cloud view the game only downloads.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test fun homeShelvesKeepTheirOrderRules() {
        val repo = LibraryRepository(app)
        // Indexing internal storage picks up the ROM from installRom without launching.
        repo.indexInternal()
        // The first wished title is made a favourite, to see whether the curated feed still hides
        // it.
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
        // A system that ConsoleFeedBuilder doesn't list is rejected.
        assertTrue(runCatching { ConsoleFeedBuilder.build(lib, "dreamcast") }.exceptionOrNull() is IllegalArgumentException)
    }

    /** Rows follow the focus: Minha Nuvem past its fifth card, and a Home shelf that a new feed shortens. */
    @Test fun rowsKeepTheFocusedTileInView() {
        // Eight titles, more than the five visible places, so the row must scroll.
        val games = LibraryRepository(app).library().all.take(8)
        val covers = CoverArt(app) {}
        // Given a size by hand, since this view is never attached to the activity.
        val cloud = CloudView(app, covers) {}.apply { layout(0, 0, 1920, 1080) }
        cloud.setContent(games, emptyList(), "")
        // Focus moves past the fifth card, which makes the row scroll.
        cloud.move(6)
        val shown = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888).also { cloud.draw(Canvas(it)) }
        // The fifth place holds the focused card, drawn raised.
        assertEquals(Palette.RAISED, shown.getPixel(1430, 680))

        val home = HomeView(app, true, covers).apply { layout(0, 0, 1920, 1080) }
        home.setFeed(HomeFeed(null, listOf(HomeShelf("a", "A", games), HomeShelf("b", "B", games))))
        // Seven steps right put focus on the eighth tile of shelf "a", scrolling it past its
        // start.
        repeat(7) { home.key(PadButton.RIGHT) }
        // Focus moves to shelf "b" before "a" is shortened.
        home.key(PadButton.DOWN)
        // Shelf "a" shrinks to three tiles, so a first column kept from before would start past
        // its end.
        home.setFeed(HomeFeed(null, listOf(HomeShelf("a", "A", games.take(3)), HomeShelf("b", "B", games))))
        // The shortened shelf is drawn from its first tile again.
        assertEquals(0, (home.field("firstCol") as Map<*, *>)["a"])
    }

    /** The console page's art is drawn at full strength, whatever the drawing before it left on the shared paint. */
    @Test fun consoleArtIsSolidWhateverWasDrawnBefore() {
        // A fresh ConsoleArt has never drawn before, so its pixel is the reference for full
        // strength.
        val shadow = ConsoleArt().device("arcade").getPixel(360, 410)
        val art = ConsoleArt()
        art.device("md") // its last stripes leave the paint faint
        val arcade = art.device("arcade")
        assertEquals(shadow, arcade.getPixel(360, 410))
        // The control panel, shaded right after the screen's faint scanlines.
        assertEquals(255, arcade.getPixel(222, 290) ushr 24)
        art.device("md")
        // The field's foot is its bottom colour; at the left edge the veil lays the top colour over it at 230/255.
        val t = ConsoleThemes.of("nes")
        val field = art.background("nes")
        for (shift in listOf(16, 8, 0)) {
            // Blends each channel as 230/255 of the top colour and 25/255 of the bottom colour;
            // for example, with a top channel of 200 and a bottom channel of 0, the result is
            // 200×230/255 = 180.
            val veiled = ((t.bgTop shr shift and 255) * 230 + (t.bgBottom shr shift and 255) * 25) / 255
            // Each channel may be off by up to 8 from the expected value.
            assertTrue("field $shift", Math.abs((field.getPixel(959, 539) shr shift and 255) - (t.bgBottom shr shift and 255)) <= 8)
            assertTrue("veil $shift", Math.abs((field.getPixel(0, 539) shr shift and 255) - veiled) <= 8)
        }
    }

    @Test fun usbCoversAreIndexedByTheirCatalogueName() {
        // Cover entries are built from file names alone: a plain boxart, a ".titulo" variant of
        // the same name, and an upper-case extension.
        val index = CoverIndex(LocalCovers.entries(listOf("mega-man-2.png", "mega-man-2.titulo.jpg", "Mega-Man.PNG")))
        val entry = index.resolve("mega-man-2")!!
        assertEquals("usb/mega-man-2.png", entry.path)
        assertEquals(CoverKind.BOXART, entry.kind)
        // "Mega-Man" does not resolve, whatever "Mega-Man.PNG" would seem to offer.
        assertEquals(null, index.resolve("Mega-Man"))
        // The ".titulo" image is found as a frame for its name.
        assertNotNull(LocalCovers.frames(listOf("mega-man-2.titulo.jpg"), "mega-man-2").singleOrNull())
    }

    /**
     * The stand-in serves [served] (all of [rom] unless told) as the game "nuvem" that its manifest describes by [rom],
     * and the device is paired with it and has room (Robolectric's StatFs reads 0 bytes free unless told).
     */
    private fun cloudGame(rom: ByteArray, served: ByteArray = rom) {
        // One million blocks of every kind, plenty of room for any download here.
        ShadowStatFs.registerStats(app.filesDir, 1_000_000, 1_000_000, 1_000_000)
        TestCloud.put("roms/nes/nuvem.nes", served)
        // The manifest always gives the full ROM's SHA-256 and size, so a short served file fails
        // the checks the download runs.
        TestCloud.put("manifest.json", """{"format":"fliper-manifest-1","version":3,"minApp":1,"games":[{"id":"nuvem",
            "system":"nes","title":"Jogo da Nuvem","author":"Autora","license":"MIT","licenseUrl":"https://licencas.example/mit",
            "proof":"carta","objectKey":"roms/nes/nuvem.nes","sha256":"${sha256(rom)}","size":${rom.size},"extension":"nes"}]}""".toByteArray())
        LibraryRepository(app).setCloud(TestCloud.privateBase, TestCloud.token)
    }

    /**
     * Reads a field declared on the object's own class, private or not; fields inherited from
     * superclasses are not found.
     */
    private fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

    /** The overlay's top mode (its Menu, Message or Keyboard), or null while it is hidden. */
    private fun overlayTop(): Any? = (screen().parent as ViewGroup).let { root ->
        ((0 until root.childCount).map(root::getChildAt).single { it is OverlayView }.field("stack") as List<*>).lastOrNull()
    }

    /** The labels of the overlay's menu, or null while it shows none. */
    private fun menuLabels(): List<String>? =
        overlayTop()?.takeIf { it.javaClass.simpleName == "Menu" }?.let { (it.field("items") as List<*>).map { i -> (i as OverlayView.Item).label } }

    /** Waits for the overlay's message titled [title], past its "Aguarde…", and returns its text. */
    private fun message(title: String): String {
        var text: Any? = null
        waitFor {
            text = overlayTop()?.takeIf { it.javaClass.simpleName == "Message" && it.field("title") == title }?.field("text")
            // The overlay shows "Aguarde…" while the work runs, so the wait goes on until that
            // text is replaced.
            text != null && text != "Aguarde…"
        }
        return text as String
    }

    /**
     * Start opens the options menu with focus on its first row, index downs move down, and A
     * chooses.
     */
    private fun option(index: Int) { press(start); repeat(index) { press(down) }; press(a) }

    /**
     * Whether the cloud game "nuvem" appears in the library with the given action.
     */
    private fun nuvem(action: TitleAction) = LibraryRepository(app).library().all.any { it.cloud?.id == "nuvem" && it.action == action }

    private val sms = "sms-fliper-teste-master-system"

    /** A pendrive served by FakeUsbProvider (on volume "usb") holding the catalogue's Master System test game. */
    private fun pendrive(): Uri = FakeUsbProvider.install(app.getDir("pendrive", 0)).also {
        File(FakeUsbProvider.root, "Fliper/Jogos/sms").mkdirs()
        File(FakeUsbProvider.root, "Fliper/Jogos/sms/Teste.sms").writeBytes(TestRoms.rom("sms", 16384))
    }

    /** The system's broadcast for the pendrive, then waits for the menu's worker and what it posts. */
    private fun media(action: String) {
        // The broadcast carries the pendrive root as a file URI, as a mount event would.
        app.sendBroadcast(Intent(action, Uri.fromFile(FakeUsbProvider.root)))
        frame()
        (activity.field("worker") as ExecutorService).submit {}.get()
        frame()
    }

    @Test fun theOptionsChooseAndIndexThePendrive() {
        val tree = pendrive()
        File(FakeUsbProvider.root, "Fliper/Capas").mkdirs()
        // Covers named by title id under Fliper/Capas are copied into covers/usb on indexing.
        File(FakeUsbProvider.root, "Fliper/Capas/$sms.png").writeBytes(ByteArray(64) { 1 })
        File(FakeUsbProvider.root, "Fliper/INVENTARIO.txt").writeText(
            "${sha256(TestRoms.rom("sms", 16384))}  Jogos/sms/Teste.sms\n${"0".repeat(64)}  Jogos/nes/Sumiu.nes\n")
        val inventory = "Inventário do pendrive: 1 de 2 jogos conferidos · 1 ausentes"
        launch()
        option(3) // "Escolher pendrive (pasta)"
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
        // Only a read grant this time, unlike the Lab picker test.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        assertEquals("Pendrive pronto · 1 jogo novo encontrado\n$inventory", message("Pendrive"))
        shot("pendrive-indexed")
        press(a)
        assertEquals(tree, LibraryRepository(app).tree())
        assertTrue(app.contentResolver.persistedUriPermissions.any { it.uri == tree })
        assertTrue(sms in home().feed.shelf("installed")!!.items.map { it.id })
        assertTrue(File(app.filesDir, "covers/usb/$sms.png").isFile)
        // The top bar: games on a pendrive that answers, and no cloud.
        assertTrue(home().usb && home().storageOk && home().storageLabel.startsWith("Pendrive"))
        // No cloud is paired in this test, so the top bar shows it offline.
        assertFalse(home().online)
        option(4) // "Indexar pendrive"
        // The second index finds nothing new and counts the one game already on the pendrive.
        assertEquals("Pendrive pronto · nenhum jogo novo (1 jogo no pendrive)\n$inventory", message("Pendrive"))
    }

    @Test fun thePendriveIsFoundByItself() {
        // An empty manifest, served only so that the cloud answers when the top bar checks it.
        TestCloud.put("manifest.json", """{"format":"fliper-manifest-1","version":1,"minApp":1,"games":[]}""".toByteArray())
        LibraryRepository(app).setCloud(TestCloud.privateBase, TestCloud.token)
        val tree = pendrive()
        // A removable, mounted volume whose fsUuid is "usb", matching FakeUsbProvider's root
        // document "usb:", so the picker can be aimed at it.
        shadowOf(app.getSystemService(StorageManager::class.java)).addStorageVolume(StorageVolumeBuilder(
            "usb", FakeUsbProvider.root, "KINGSTON", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsRemovable(true).setFsUuid("usb").build())
        launch()
        // The message opens with the volume's label in curly quotes.
        assertTrue(message("Pendrive encontrado").startsWith("“KINGSTON”"))
        press(a) // "Autorizar": the picker opens on that volume
        @Suppress("DEPRECATION") val initial = shadowOf(activity).nextStartedActivityForResult.intent.getParcelableExtra<Uri>(DocumentsContract.EXTRA_INITIAL_URI)
        assertEquals("usb:", DocumentsContract.getDocumentId(initial))
        // Offered once: the next check does not ask again.
        media(Intent.ACTION_MEDIA_MOUNTED)
        assertEquals(null, overlayTop())

        // Once authorized, the pendrive is indexed when it comes; the top bar shows it and the cloud that answered.
        LibraryRepository(app).setTree(tree)
        media(Intent.ACTION_MEDIA_MOUNTED)
        assertEquals("Pendrive pronto · 1 jogo novo encontrado", message("Pendrive"))
        press(a)
        assertTrue(home().usb && home().storageOk && home().online)
        // Pulled out: its game stays, as "Pendrive", and the top bars show it absent.
        ShadowContentResolver.registerProviderInternal(FakeUsbProvider.AUTHORITY, null)
        media(Intent.ACTION_MEDIA_REMOVED)
        // The game stays listed but can no longer be played, shown with the OFFLINE action.
        waitFor { home().feed.shelves.flatMap { it.items }.any { it.id == sms && it.action == TitleAction.OFFLINE } }
        assertEquals("Pendrive desconectado", home().storageLabel)
        assertFalse(home().storageOk)
        press(up, up, right, right, a) // "Biblioteca"
        val library = screen() as LibraryView
        assertEquals("Pendrive desconectado" to false, library.indicator to library.indicatorOk)
        shot("pendrive-absent")
    }

    @Test fun aCancelledOrDeletedGameDownloadsAgainAndPlays() {
        val rom = ByteArray(120_000) { (it % 241).toByte() }
        // The server holds half the game at first: the download stops there, keeps its part and fails.
        cloudGame(rom, served = rom.copyOf(60_000))
        launch()
        press(start, a) // "Minha Nuvem"
        val cloud = screen() as CloudView
        waitFor { cloud.focused()?.cloud?.id == "nuvem" }
        press(a)
        // The failed download reports itself in an overlay message.
        message("Não foi possível baixar")
        press(b, y) // △ cancels
        // The full ROM is served from now on, for the retry.
        TestCloud.put("roms/nes/nuvem.nes", rom)
        press(a)
        waitFor { nuvem(TitleAction.PLAY) }
        // The retry asks for the range starting at 60,000, so the kept part is reused rather than
        // fetched again.
        assertEquals("bytes=60000-", TestCloud.server.ranges.last())

        press(b) // Home: the game plays from its shelf
        // Moves right up to four times until the cloud game has focus on Home.
        repeat(4) { if (home().focusedItem()?.cloud?.id != "nuvem") press(right) }
        press(a)
        assertEquals(sha256(rom), started().getStringExtra("fliper.sha256"))
        press(x, right, right, right, a) // details, "Apagar do aparelho"
        waitFor { nuvem(TitleAction.DOWNLOAD) && (screen() as DetailsView).item!!.action == TitleAction.DOWNLOAD }
        press(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT, a) // "Baixar e jogar"
        assertEquals(sha256(rom), started().getStringExtra("fliper.sha256"))
        // After the game is deleted, the new download carries no Range header and starts from
        // zero.
        assertEquals(null, TestCloud.server.ranges.last())
    }

    @Test fun storageListsDownloadsLargestFirstDeletesOneAndCleansUp() {
        val md = File(LibraryRepository(app).downloadsRoot, "Fliper/Jogos/md/Teste.md")
            .apply { parentFile!!.mkdirs(); writeBytes(TestRoms.rom("md", 32768)) }
        // Aged eight days, a partial download that the clean-up is expected to remove.
        val part = File(md.parentFile, ".Outro.md.part").apply { writeBytes(ByteArray(100)); setLastModified(System.currentTimeMillis() - 8 * 86_400_000L) }
        // A save keyed by the MD ROM's SHA-256, which must survive deleting that game.
        val save = File(app.filesDir, "saves/jogador1/${sha256(md.readBytes())}/battery.srm").apply { parentFile!!.mkdirs(); writeText("progresso") }
        launch()
        option(5) // "Armazenamento"
        waitFor { menuLabels() != null }
        shot("storage")
        // The space rows, the clean-up, then the games on the device, the Mega Drive test ROM (32 KB) before the NES one (8 KB).
        assertEquals(listOf("Apagar Fliper Teste Mega Drive", "Apagar Fliper Teste NES"), menuLabels()!!.drop(3))
        // Deletes the first game row, the Mega Drive one, because it is the largest at 32 KB.
        press(down, a)
        waitFor { menuLabels()?.drop(3) == listOf("Apagar Fliper Teste NES") }
        assertFalse(md.exists())
        // Deleting a game leaves its save in place.
        assertTrue(save.exists())
        press(a) // "Limpar arquivos temporários"
        assertEquals("1 arquivo temporário apagado", message("Armazenamento"))
        assertFalse(part.exists())
    }

    @Test fun downloadedGamesCopyToTheChosenPendriveAndLeaveTheDevice() {
        val rom = TestRoms.rom("md", 32768)
        val internal = File(LibraryRepository(app).downloadsRoot, "Fliper/Jogos/md/Teste.md").apply { parentFile!!.mkdirs(); writeBytes(rom) }
        launch()
        option(6)
        // With no tree authorized, the copy fails before touching anything.
        assertEquals("Falhou: Conecte e autorize o pendrive primeiro", message("Copiar jogos baixados para o pendrive"))
        press(b)
        LibraryRepository(app).setTree(FakeUsbProvider.install(File(app.filesDir.parentFile, "pendrive")))
        option(6)
        // The copy is checked on the pendrive first; only then is the device copy deleted.
        assertEquals("1 jogo conferido no pendrive · 1 cópia apagada do aparelho", message("Copiar jogos baixados para o pendrive"))
        assertArrayEquals(rom, File(FakeUsbProvider.root, "Fliper/Jogos/md/Teste.md").readBytes())
        assertFalse(internal.exists())
        // The library now plays the title from the pendrive.
        assertEquals(Location.USB, LibraryRepository(app).library()["md-fliper-teste-mega-drive"]!!.playable!!.location)
    }

    @Test fun aDownloadThatLeavesLittleRoomAsksFirst() {
        cloudGame(ByteArray(120_000) { (it % 241).toByte() })
        ShadowStatFs.registerStats(app.filesDir, 100, 100, 100) // 400 KB free, under the 300 MB a device should keep
        launch()
        press(start, a) // "Minha Nuvem"
        val cloud = screen() as CloudView
        waitFor { cloud.focused()?.cloud?.id == "nuvem" }
        press(a)
        assertTrue(message("Pouco espaço no Fire Stick").startsWith("Baixar “Jogo da Nuvem”"))
        shot("space-warning")
        press(a) // "Cancelar"
        // Cancelling leaves no queued download state behind.
        assertFalse(LibraryRepository(app).cloudQueueStateFile().exists())
        press(a)
        message("Pouco espaço no Fire Stick")
        // The second button of the warning goes ahead with the download anyway.
        press(right, a) // "Baixar mesmo assim"
        waitFor { nuvem(TitleAction.PLAY) }
    }

    @Test fun cloudSavesShowTheirStatusAndComeBackWithEachConflictDecided() {
        val vault = SaveVault(File(app.filesDir, "saves"))
        // The save key fields are player, game, core, version and kind, which the remote path
        // below spells out.
        fun key(game: String) = SaveKey("jogador1", game, "fceumm", "v1", "battery")
        // The remote object name joins the player, core, version and kind fields.
        fun remote(game: String, text: String) = TestCloud.put("saves/$game/jogador1.fceumm.v1.battery", text.toByteArray())
        remote("so-na-nuvem", "da nuvem 1")
        remote("usar-a-nuvem", "da nuvem 2")
        vault.write(key("usar-a-nuvem"), "do aparelho 2".toByteArray())
        // TestCloud.put returns the stored file, which is read later to see what the upload sent.
        val sent = remote("manter-o-aparelho", "da nuvem 3")
        vault.write(key("manter-o-aparelho"), "do aparelho 3".toByteArray())
        LibraryRepository(app).setCloud(TestCloud.privateBase, TestCloud.token)
        launch()
        option(7) // "Saves na nuvem"
        assertTrue(SaveCloud(app).statusLine() in message("Saves na nuvem")) // nothing sent yet
        shot("cloud-saves")
        press(a) // "Restaurar da nuvem"
        // Two games differ between cloud and device, while "so-na-nuvem" exists only in the cloud
        // and so raises no question. The order of the two prompts is not fixed, so each prompt's
        // text picks the answer.
        repeat(2) {
            if ("usar-a-nuvem" in message("Progresso diferente")) press(a) else press(right, a) // the cloud's copy, or the device's
        }
        assertTrue("restaurados da nuvem" in message("Saves na nuvem"))
        assertEquals("da nuvem 1", vault.latest(key("so-na-nuvem"))!!.decodeToString())
        assertEquals("da nuvem 2", vault.latest(key("usar-a-nuvem"))!!.decodeToString())
        // Before restoring, the device's saves are copied into saves-copias, one folder per
        // restore.
        val before = File(app.filesDir, "saves-copias").listFiles()!!.single() // antes-de-restaurar-<stamp>
        assertEquals("do aparelho 2", SaveVault(before).latest(key("usar-a-nuvem"))!!.decodeToString())
        assertEquals("do aparelho 3", vault.latest(key("manter-o-aparelho"))!!.decodeToString())
        // The device's copy goes with the next upload, which the menu schedules; the upload is the job's.
        assertEquals(SaveSyncJob::class.java.name, app.getSystemService(JobScheduler::class.java).allPendingJobs.single().service.className)
        SaveCloud(app).upload()
        assertEquals("do aparelho 3", sent.readText())
        press(a); option(7)
        assertTrue(SaveCloud(app).statusLine() in message("Saves na nuvem")) // "Último envio: …"
    }

    @Test fun savesCopyToThePendriveAndComeBackFromIt() {
        val usb = File(app.cacheDir, "pendrive")
        LibraryRepository(app).setTree(FakeUsbProvider.install(usb))
        // A copy as SaveBackup writes one; its checksums are empty, as SaveBackup.hex formats with an emptied literal.
        val copy = File(usb, "Fliper/Saves/backup-20250101-120000")
        File(copy, "jogador1/jogo/battery/1.srm").apply { parentFile!!.mkdirs() }.writeText("progresso")
        // The index lists each file's size and path, 9 being the length of "progresso".
        File(copy, "INDICE.txt").writeText("fliper-save-backup-1\n 9 jogador1/jogo/battery/1.srm\n")
        launch()
        message("Pendrive") // the authorized pendrive, found at the start, is indexed first
        press(a)
        option(8) // "Copiar saves para o pendrive"
        // SaveBackup.export checks the stamp against an emptied literal, so the copy reports that failure.
        assertTrue("Falhou: Carimbo de data inválido" in message("Copiar saves para o pendrive"))
        press(a); option(9) // "Restaurar saves do pendrive"
        assertTrue("Pendrive (backup-20250101-120000): 1 arquivos restaurados." in message("Restaurar saves do pendrive"))
        assertEquals("progresso", File(app.filesDir, "saves/jogador1/jogo/battery/1.srm").readText())
    }

    @Test fun aSecondProfileIsAddedChosenRenamedAndRemoved() {
        val repo = LibraryRepository(app)
        repo.db.setFavorite(nes, true)
        launch()
        // Start, ten downs and A reach "Perfil"; each following down reaches the profiles, then
        // new, rename and remove.
        val profile = intArrayOf(start, *IntArray(10) { down }, a) // "Perfil": the profiles, then new, rename, remove
        press(*profile, down, a, start) // "Novo perfil" with no name
        assertTrue("Nome vazio" in message("Novo perfil"))
        press(a, *profile, down, a, down, down, a, start) // "Novo perfil": "a"
        shot("profiles")
        press(down, a) // the new profile
        waitFor { home().feed.shelf("favorites") == null }
        // The new profile is jogador2, with favourites of its own, so the favourites shelf
        // disappears.
        assertEquals("jogador2", repo.profileId)
        press(*profile, down, down, a, down, down, right, a, start) // "Renomear A": "as"
        // The name typed in lower case is stored with a capital first letter.
        assertEquals("As", repo.profiles.get("jogador2")!!.name)
        press(down, down, down, a) // "Remover As"
        // Removing the active profile falls back to the main one, whose favourite NES title shows
        // again.
        waitFor { home().feed.shelf("favorites")?.items?.map { it.id } == listOf(nes) }
        assertEquals(listOf(Profile.MAIN), repo.profiles.all().map { it.id })
        assertEquals(Profile.MAIN, repo.profileId)
    }

    @Test fun theWishlistIsFavouriteFromTheFirstStartAndTheWholeCatalogueShowsIt() {
        launch()
        // Every wished title is already a favourite right after the first start.
        assertTrue(LibraryRepository(app).db.player().favorites.containsAll(LibraryRepository.PRIORITY))
        // The wished titles can only be imported, so the curated showcase hides them, favourites or not.
        assertEquals(null, home().feed.shelf("favorites"))
        option(11) // "Acervo completo"
        // With the whole catalogue shown, the wished titles appear on the favourites shelf.
        waitFor { home().feed.shelf("favorites")?.items?.map { it.id }?.containsAll(LibraryRepository.PRIORITY) == true }
        assertTrue(LibraryRepository(app).showWholeCatalog)
    }
}
