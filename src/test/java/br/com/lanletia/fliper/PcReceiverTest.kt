/*
 * Checks PcReceiver and PcReceive.classify against real folders under a JUnit temporary directory.
 * Each test builds a receiver from a lambda that yields the games ReceiveTarget and from a fixed
 * storage for BIOS files. It then feeds byte streams and checks both the returned Outcome and what
 * is left on disk. The bytes come from rom(seed, size), so two seeds give equal lengths but
 * different content, which lets a repeat be told apart from a name clash.
 */
package br.com.lanletia.fliper

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.io.IOException

class PcReceiverTest {

    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Byte i is (i * 31 + seed) cut to a byte, so seed 1 gives 1, 32, 63, … and seed 2 gives 2,
     * 33, 64, …; two seeds differ at every position.
     */
    private fun rom(seed: Int, size: Int = 4096) = ByteArray(size) { (it * 31 + seed).toByte() }

    @Test
    fun gamesGoToTheConsoleFolderBiosToTheSystemFolderAndNothingIsOverwritten() {
        val games = File(tmp.root, "downloads")
        val system = File(tmp.root, "system")
        // Games reach their storage through the lambda, while BIOS files always go to the storage
        // rooted at system.
        val receiver = PcReceiver({ ReceiveTarget(FileGameStorage(games.apply { mkdirs() }), false) }, FileGameStorage(system.apply { mkdirs() }))
        val sonic = PcReceive.Decision.Game("Sonic.md", CoreRegistry.GPGX_MD)

        // The declared 4096 matches rom's default length, so the transfer is complete; the saved
        // path is relative to the games folder, under the console id "md".
        val saved = receiver.receive(sonic, 4096, rom(1).inputStream()) as PcReceiver.Outcome.Saved
        assertEquals("Fliper/Jogos/md/Sonic.md", saved.path)
        assertTrue(File(games, saved.path).readBytes().contentEquals(rom(1)))
        // The same file again is recognised; another with the same name gets a new one.
        assertEquals(PcReceiver.Outcome.Same("Sonic.md", "md"), receiver.receive(sonic, 4096, rom(1).inputStream()))
        // Other bytes under the same name are saved as "Sonic (2).md", and the first copy keeps
        // its bytes (checked below).
        val other = receiver.receive(sonic, 4096, rom(2).inputStream()) as PcReceiver.Outcome.Saved
        assertEquals("Sonic (2).md", other.name)
        assertTrue(File(games, "Fliper/Jogos/md/Sonic.md").readBytes().contentEquals(rom(1)))

        // A BIOS decision lands as its target name directly in the system folder, with no console
        // subfolder.
        val bios = receiver.receive(PcReceive.Decision.BiosFile("scph1001.bin", "scph1001.bin"), 4096, rom(3).inputStream())
        assertEquals("scph1001.bin", (bios as PcReceiver.Outcome.Saved).path)
        assertTrue(File(system, "scph1001.bin").readBytes().contentEquals(rom(3)))
    }

    @Test
    fun aShortTransferOrAFullDiskLeavesNothingBehind() {
        val games = File(tmp.root, "downloads").apply { mkdirs() }
        // The lambda passed to FileGameStorage reads this var, so changing it later changes the
        // free space reported without rebuilding the receiver.
        var free = 1L shl 40
        val receiver = PcReceiver({ ReceiveTarget(FileGameStorage(games) { free }, true) }, FileGameStorage(tmp.root))
        val game = PcReceive.Decision.Game("Mario.nes", CoreRegistry.FCEUMM)
        try {
            // The stream holds 1000 bytes but 4096 are declared, so receive must throw
            // IOException; the empty listing afterwards proves no partial file stayed in the nes
            // folder.
            receiver.receive(game, 4096, rom(1, 1000).inputStream())
            fail("a transfer that stops short was accepted")
        } catch (_: IOException) {
        }
        assertEquals(emptyList<String>(), File(games, "Fliper/Jogos/nes").list()!!.toList())

        // With 0 bytes free, the same 4096-byte game must come back as Refused with Why.SPACE
        // instead of throwing, and still nothing is written.
        free = 0L
        val refused = receiver.receive(game, 4096, rom(1).inputStream()) as PcReceiver.Outcome.Refused
        assertEquals(PcReceive.Why.SPACE, refused.why)
        assertTrue(refused.reason.startsWith("não cabe no pendrive"))
        assertEquals(emptyList<String>(), File(games, "Fliper/Jogos/nes").list()!!.toList())
    }

    @Test
    fun hiddenLeftoversAndNamelessEntriesAreNotTaken() {
        // A file name starting with "._" is ignored as HIDDEN even though its extension matches a
        // console.
        val fork = PcReceive.classify("Jogos/NES/._Mario.nes", "Jogos/NES/._Mario.nes", 4096, null)
        assertEquals(PcReceive.Why.HIDDEN, (fork as PcReceive.Decision.Ignore).why)
        // A trailing slash leaves no file name, so the entry is ignored with Why.NAME.
        val folder = PcReceive.classify("Jogos/NES/", "Jogos/NES/", 4096, null)
        assertEquals(PcReceive.Why.NAME, (folder as PcReceive.Decision.Ignore).why)
    }
}
