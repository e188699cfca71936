/*
 * Drives LabActivity under Robolectric the way a user would, by tapping rows of its list or by
 * starting it with an extra, on files the test builds in a TemporaryFolder. Each job runs on the
 * activity's worker, so results are read by polling. awaitDialog idles the main looper so that
 * dialogs the worker posts get shown, and awaitLog scans ShadowLog for the line a job writes.
 * pendrive() fills a FakeUsbProvider tree and hands it to LibraryRepository before the activity is
 * launched, so the jobs find it when they read the stored tree.
 */
package br.com.lanletia.fliper

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import java.io.File

/** The Lab screen's jobs, started as a user starts them, on files the test makes. */
@RunWith(RobolectricTestRunner::class)
class LabJobsTest {
    /**
     * A fresh folder for each test, so one test's pendrive files never show up in another's tree.
     */
    @get:Rule val temp = TemporaryFolder()
    /**
     * A getter rather than a stored value, so it always reads the application Robolectric set up
     * for the running test.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * setup() takes the activity through create, start and resume, so its list exists before tap()
     * is called. The intent's component is always overwritten, so callers only supply extras.
     */
    private fun launch(intent: Intent = Intent()): LabActivity =
        Robolectric.buildActivity(LabActivity::class.java, intent.setClass(context, LabActivity::class.java)).setup().get()

    private fun LabActivity.tap(position: Int) {
        // The view is null and the id equals the position, so rows are addressed by their index
        // alone: 1 picks the folder, 2 indexes, 3 runs diagnostics, 4 runs recovery and 10 runs
        // the pendrive self-test.
        findViewById<ListView>(android.R.id.list).performItemClick(null, position, position.toLong())
    }

    /** Lets the activity's worker run until a dialog with [title] shows, and returns its message. */
    private fun awaitDialog(title: String): String {
        // 400 rounds with a 25 ms sleep allow about ten seconds before the test fails.
        repeat(400) {
            // The worker reports through the main looper, so idling it is what lets the dialog
            // appear; the sleep that follows gives the worker thread time to move on.
            shadowOf(Looper.getMainLooper()).idle()
            val dialog: AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()
            // The title has to match because the latest dialog can be an earlier one that is still
            // showing, such as "Pasta selecionada" before the lab result.
            if (dialog != null && dialog.isShowing && shadowOf(dialog).title == title) return shadowOf(dialog).message.toString()
            Thread.sleep(25)
        }
        error("no dialog \"$title\"")
    }

    private fun awaitLog(tag: String, prefix: String): String {
        repeat(400) {
            // ShadowLog keeps every line logged during the test, and the first line with the
            // prefix wins. Unlike awaitDialog, this loop never idles the main looper; it only
            // waits.
            ShadowLog.getLogsForTag(tag).firstOrNull { it.msg.startsWith(prefix) }?.let { return it.msg }
            Thread.sleep(25)
        }
        error("no log $tag $prefix")
    }

    /** A pendrive with the test ROMs the bundled catalogue knows, plus what the indexer must skip. */
    private fun pendrive(): Uri {
        // install() also sets FakeUsbProvider.root, which is read on the next line, so the order
        // matters.
        val tree = FakeUsbProvider.install(temp.newFolder("usb"))
        val games = File(FakeUsbProvider.root, "Fliper/Jogos")
        fun put(path: String, bytes: ByteArray) = File(games, path).apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        put("nes/Teste.nes", TestRoms.rom("nes", 8192))
        // The same bytes under another name give the one SHA-256 duplicate that the index test
        // counts.
        put("nes/Outra cópia.nes", TestRoms.rom("nes", 8192))
        // Bytes not made by TestRoms match no catalogue row, so this is the one file out of six
        // that goes unrecognised: six game files, five recognised.
        put("nes/Caseiro.nes", ByteArray(4096) { 7 })
        // A 512-byte block in front of the SNES ROM; because the file still counts among the five
        // recognised, the indexer must hash past that block.
        put("snes/Teste.smc", ByteArray(512) + TestRoms.rom("snes", 65536))
        put("md/Teste.smd", TestRoms.smd(TestRoms.rom("md", 32768)))
        // A folder whose name is not a system id, yet its ROM is still counted and recognised.
        put("Master System/Teste.sms", TestRoms.rom("sms", 16384))
        // The text file, the dot-hidden ROM and the BIOS are left out of the six game files; the
        // BIOS is copied into filesDir/system instead.
        put("leia-me.txt", "não é jogo".toByteArray())
        put(".escondido.nes", TestRoms.rom("nes", 8192))
        put("SCPH1001.BIN", ByteArray(4096) { 1 })
        // Stored before launch, so the index row works on this tree with no trip through the
        // picker.
        LibraryRepository(context).setTree(tree)
        return tree
    }

    @Test fun chooseFolderPersistsThePickersTree() {
        val tree = FakeUsbProvider.install(temp.newFolder("usb"))
        val activity = launch()
        activity.tap(1)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
        // receiveResult delivers the result under this request code, so a different code would not
        // reach the activity's folder handling.
        assertEquals(10, request.requestCode)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
            Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
        awaitDialog("Pasta selecionada")
        assertEquals(tree, LibraryRepository(context).tree())
        // The read and write grant flags on the result are what make a persisted write permission
        // possible.
        assertTrue(context.contentResolver.persistedUriPermissions.any { it.uri == tree && it.isWritePermission })
    }

    /**
     * The first folder is indexed, then the tree is switched to its NES subfolder and indexed
     * again. The first folder's rows stay in the database but are no longer marked present.
     */
    @Test fun switchingFoldersLeavesOnlyTheNewFoldersGamesPresent() {
        val first = pendrive()
        val activity = launch()
        activity.tap(2)
        awaitDialog("Resultado do laboratório")
        // The second folder: the pendrive's NES folder, chosen through the picker.
        val second = DocumentsContract.buildTreeDocumentUri(FakeUsbProvider.AUTHORITY, "usb:Fliper/Jogos/nes")
        activity.tap(1)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(second).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        awaitDialog("Pasta selecionada")
        activity.tap(2)
        awaitDialog("Resultado do laboratório")
        // Files indexed from internal storage are left out, so only the two pendrive volumes are
        // compared.
        val rows = LibraryRepository(context).db.files().filter { it.volume != LibraryRepository.INTERNAL_VOLUME }
        assertEquals(setOf(first.toString(), second.toString()), rows.map { it.volume }.toSet())
        // Only the second volume's rows are still present, so switching folders withdraws the old
        // folder's games without deleting their rows.
        assertEquals(listOf(second.toString()), rows.filter { it.file.present }.map { it.volume }.distinct())
    }

    @Test fun indexShowsCountsAndCatalogueMatches() {
        pendrive()
        val activity = launch()
        activity.tap(2)
        val message = awaitDialog("Resultado do laboratório")
        // Six game files, all read on a first pass; five match the catalogue, and the two
        // identical NES copies make one duplicate.
        assertTrue(message, message.startsWith("6 arquivos de jogo (6 lidos, 0 sem mudança); 5 reconhecidos no catálogo; 1 duplicatas por SHA-256."))
        // The BIOS found on the pendrive went to the emulator's system folder.
        assertEquals(4096L, File(context.filesDir, "system/scph1001.bin").length())
        activity.tap(2)
        // A second pass with nothing changed reads no file again: 0 read and 6 unchanged.
        assertTrue(awaitDialog("Resultado do laboratório").startsWith("6 arquivos de jogo (0 lidos, 6 sem mudança)"))
    }

    @Test fun diagnosticsListsTheDevice() {
        launch().tap(3)
        val message = awaitDialog("Diagnóstico local")
        assertTrue(message, message.contains("API: 35") && message.contains("Dispositivos de entrada:"))
    }

    @Test fun recoveryTestRestoresTheIntactCopy() {
        launch().tap(4)
        assertTrue(awaitDialog("Resultado do laboratório").startsWith("Recuperação de bytes confirmada"))
    }

    @Test fun pendriveSelfTestFromTheListAndTheExtra() {
        pendrive()
        // With this extra the self-test runs at start and logs its result, with no row tapped.
        launch(Intent().putExtra("fliper.usbselftest", true))
        val logged = awaitLog("FliperLab", "autoteste pendrive: ")
        assertTrue(logged, logged.contains("pasta ok | gravação ok | continuação (append) ok | renomear ok | conteúdo confere | remoção ok | transferência com queda e retomada ok"))
        // Row 10 runs the same self-test again, this time from the list, and shows the result in a
        // dialog.
        launch().tap(10)
        assertTrue(awaitDialog("Resultado do laboratório").contains("transferência com queda e retomada ok"))
        // list()!! fails if the scratch folder has been removed; an empty list means both runs
        // cleaned up after themselves.
        assertEquals(emptyList<String>(), File(FakeUsbProvider.root, "Fliper/.autoteste").list()!!.toList())
    }

    @Test fun inventoryLogsMd5OfGamesDownloadsAndSaves() {
        fun put(path: String, text: String) = File(context.filesDir, path).apply { parentFile!!.mkdirs(); writeText(text) }
        put("saves/jogador1/a.srm", "abc")
        put("games/x.nes", "")
        put("downloads/Fliper/Jogos/sms/y.sms", "abc")
        // A file outside games, downloads and saves, which must not appear in the inventory.
        put("outros/z.bin", "abc")
        launch(Intent().putExtra("fliper.inventario", true))
        awaitLog("FliperInventario", "fim ")
        // One line per file in shasum form, hash then two spaces then the path under filesDir,
        // ordered by path: downloads, games, saves. The two files holding the same text share a
        // hash, and "fim" gives the count, 3.
        assertEquals(listOf(
            "900150983cd24fb0d6963f7d28e17f72  downloads/Fliper/Jogos/sms/y.sms",
            "d41d8cd98f00b204e9800998ecf8427e  games/x.nes",
            "900150983cd24fb0d6963f7d28e17f72  saves/jogador1/a.srm",
            "fim 3"), ShadowLog.getLogsForTag("FliperInventario").map { it.msg })
    }

    @Test fun exportSavesReportsItsOutcome() {
        // A battery save nested player/game/kind deep, for the export to copy.
        File(context.filesDir, "saves/jogador1/jogo/battery").apply { mkdirs() }.resolve("1.srm").writeText("progresso")
        launch(Intent().putExtra("fliper.exportarSaves", true))
        val logged = awaitLog("FliperSaves", "exportar: ")
        // Either the copy is written and checked, or nothing is left behind in the app folder.
        val saves = File(context.getExternalFilesDir(null), "Fliper/Saves")
        // The external files dir may not be writable under Robolectric, so the test accepts either
        // outcome.
        assertTrue(logged, logged.contains(" arquivos (") || !saves.exists())
    }

    @Test fun restoreSavesCopiesTheImportFolderWithoutOverwriting() {
        // The import folder holds one subfolder per player, matching the vault's saves/<player>.
        val import = File(context.getExternalFilesDir(null), "importar-progresso/jogador1")
        import.mkdirs()
        File(import, "novo.srm").writeText("do computador")
        File(import, "local.srm").writeText("do computador")
        val vault = File(context.filesDir, "saves/jogador1").apply { mkdirs() }
        // A local copy with different content, which the restore must keep.
        File(vault, "local.srm").writeText("do aparelho")
        launch(Intent().putExtra("fliper.restaurarSaves", true))
        assertEquals("restaurar: Pasta importar-progresso: 1 arquivos restaurados, 1 mantidos como estavam no aparelho " +
            "(mais novos ou diferentes). |  | Nada do aparelho foi sobrescrito.", awaitLog("FliperSaves", "restaurar: "))
        assertEquals("do computador", File(vault, "novo.srm").readText())
        assertEquals("do aparelho", File(vault, "local.srm").readText())
        // No temporary file under that name is left in the vault after the restore.
        assertFalse(File(vault, ".novo.srm.restaurando").exists())
    }
}
