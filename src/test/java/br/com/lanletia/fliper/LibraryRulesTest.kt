/*
 * Checks the rules the Lab's jobs depend on, without the UI. Catalogue identification is tested on
 * the bundled catalogue and on small tables built by tsv and row. Pendrive inventories are parsed
 * and then verified against a FileGameStorage. Re-indexing a FakeUsbProvider tree is checked for
 * which files it reuses and which it hashes again, and arcade romset names are looked up.
 */
package br.com.lanletia.fliper

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** Rules the Lab's jobs rest on: catalogue identification, the pendrive inventory and index reuse. */
@RunWith(RobolectricTestRunner::class)
class LibraryRulesTest {
    @get:Rule val temp = TemporaryFolder()
    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * The header comes from Catalog.COLUMNS, so every row must list its fields in that same column
     * order.
     */
    private fun tsv(vararg rows: String) = (Catalog.COLUMNS.joinToString("\t") + "\n" + rows.joinToString("\n")).toByteArray()
    /**
     * Fills one catalogue row, leaving unused columns empty. The id is system-title, which is why
     * the tests expect "md-A", and the last field is the primary mark that
     * primaryColumnPicksTheTitlesVariant sets to 1.
     */
    private fun row(system: String, title: String, variant: String, kind: String, crc: String, size: Int, sha1: String, primary: String) =
        listOf(system, "$system-$title", title, variant, "World", "", kind, "", "$size", crc, "", sha1, "", "", "", "", "", "", "", "", "", "",
            "", title.lowercase(), primary).joinToString("\t")

    @Test fun catalogueIdentifiesBySha1WithinTheSystemAndByCrcOnlyWhenUnique() {
        val catalog = LibraryRepository(context).catalog()
        // Hashes the catalogue's NES test ROM with its extension and size, as the indexer would.
        val nes = RomHasher.hash(TestRoms.rom("nes", 8192).inputStream(), "nes", 8192)
        assertEquals("nes-fliper-teste-nes", catalog.identify(nes, "nes")?.titleId)
        // The same bytes under another console are not that console's game.
        assertNull(catalog.identify(nes, "sms"))
        // Every bundled row's hashes are the ones its test ROM gives.
        for (variant in catalog.variants.filter { it.sha1.isNotEmpty() }) {
            // size!! holds because every bundled row that has a SHA-1 also carries a size.
            val hashes = RomHasher.hash(TestRoms.rom(variant.system, variant.size!!.toInt()).inputStream(), variant.extension, variant.size!!)
            assertEquals(variant.crc32, hashes.crc32)
            assertEquals(variant.titleId, catalog.identify(hashes, variant.system)?.titleId)
        }
        // The bundled free games are those test ROMs too, tied to their catalogue titles.
        for (game in LibraryRepository(context).manifest().games)
            // single() fails if no variant, or more than one, carries the manifest game's SHA-1.
            assertEquals(game.catalogTitleId, catalog.variants.single { it.sha1 == game.catalogSha1 }.titleId)
        // A hash set whose only match with the rows below is CRC 0000ABCD with size 64.
        val lone = RomHashes("", "x", "0000ABCD", 64)
        assertEquals("md-A", Catalog.parse(tsv(row("md", "A", "A", "oficial", "0000ABCD", 64, "", "0"))).identify(lone, "md")?.titleId)
        // Two md rows share that CRC, so the CRC no longer singles out a title and identify
        // returns null.
        val twins = Catalog.parse(tsv(row("md", "A", "A", "oficial", "0000ABCD", 64, "", "0"), row("md", "B", "B", "oficial", "0000ABCD", 64, "", "0")))
        assertNull(twins.identify(lone, "md"))
    }

    @Test fun primaryColumnPicksTheTitlesVariant() {
        // Brazil would win on region alone, but the row marked 1 in the primary column takes
        // precedence.
        val title = Catalog.parse(tsv(
            row("snes", "Jogo", "Jogo (Brazil)", "oficial", "00000001", 16, "a", "0"),
            row("snes", "Jogo", "Jogo (Japan) (Rev 1)", "oficial", "00000002", 16, "b", "1"),
        )).titles.single()
        assertEquals("Jogo (Japan) (Rev 1)", title.primary.variant)
        // Unmarked, the preferred region wins over the variant's name: Brazil before Japan.
        val plain = title.variants[0].copy(isPrimary = false)
        // Built directly with neither variant marked, so only region preference decides the
        // primary.
        val regions = CatalogTitle("snes-Jogo", "snes", listOf(plain.copy(variant = "Jogo 1", region = "Japan"), plain.copy(variant = "Jogo 2", region = "Brazil")))
        assertEquals("Brazil", regions.primary.region)
    }

    @Test fun inventoryParsesShasumLinesAndCountsWhatDiffers() {
        val usb = FileGameStorage(temp.root)
        File(temp.root, "Fliper/Jogos/nes").mkdirs()
        File(temp.root, "Fliper/Jogos/nes/a.nes").writeBytes(TestRoms.rom("nes", 8192))
        File(temp.root, "Fliper/Jogos/nes/b.nes").writeBytes(ByteArray(32))
        val good = sha256(TestRoms.rom("nes", 8192))
        // The parser must handle a comment line, CRLF endings, a blank line, an upper-case digest,
        // a "./" prefix, a "*" binary marker and a path with a space, and reduce each entry to a
        // plain relative path.
        val inventory = UsbInventory.parse("# pendrive de teste\r\n${good.uppercase()}  ./Jogos/nes/a.nes\r\n\r\n" +
            "$good *Jogos/nes/b.nes\n$good  Jogos/nes/c d.nes\n")
        assertEquals(listOf("Jogos/nes/a.nes", "Jogos/nes/b.nes", "Jogos/nes/c d.nes"), inventory.map { it.path })
        // a.nes matches its digest, b.nes is 32 bytes and so differs from the 8192-byte ROM's
        // digest, and "c d.nes" is not on disk.
        val check = UsbInventory.verify(usb, inventory)
        assertEquals(listOf("Jogos/nes/c d.nes") to listOf("Jogos/nes/b.nes"), check.missing to check.different)
        // Only a.nes checks out, so 1 of 3 are confirmed.
        assertEquals("Inventário do pendrive: 1 de 3 jogos conferidos · 1 ausentes · 1 diferentes", check.summary())
        // "abc" is not a 64-digit hex digest, so the line is rejected.
        assertThrows(IllegalArgumentException::class.java) { UsbInventory.parse("abc  Jogos/x.nes") }
    }

    @Test fun reindexReusesUnchangedFilesAndRehashesChangedOnes() {
        val tree = FakeUsbProvider.install(temp.newFolder("usb"))
        val dir = File(FakeUsbProvider.root, "nes").apply { mkdirs() }
        File(dir, "a.nes").writeBytes(TestRoms.rom("nes", 8192))
        // b.nes and c.nes start with identical 64-byte contents.
        File(dir, "b.nes").writeBytes(ByteArray(64))
        File(dir, "c.nes").writeBytes(ByteArray(64))
        val repo = LibraryRepository(context)
        repo.setTree(tree)
        val first = repo.indexUsb()
        // The first pass adds and hashes all three files and reuses none.
        assertEquals(listOf(3, 3, 0), listOf(first.added, first.hashed, first.reused))
        // Changing the size from 64 to 128 bytes is what marks b.nes as changed.
        File(dir, "b.nes").writeBytes(ByteArray(128))
        File(dir, "c.nes").delete()
        File(dir, "d.nes").writeBytes(ByteArray(16))
        val second = repo.indexUsb()
        // d.nes is the one file added, b.nes and d.nes are hashed, and a.nes is reused; c.nes, now
        // deleted, is neither.
        assertEquals(listOf(1, 2, 1), listOf(second.added, second.hashed, second.reused))
        // c.nes is gone from the map, and b.nes records its new size of 128.
        assertEquals(mapOf("a.nes" to 8192L, "b.nes" to 128L, "d.nes" to 16L),
            repo.db.files().associate { it.file.name to it.file.hashes.size })
    }

    @Test fun arcadeRomsetsShowTheirShortTitle() {
        val names = LibraryRepository(context).arcadeNames()
        // Only the file name and system vary; the other fields just need to be valid.
        fun file(name: String, system: String) = LocalFile("x", name, Location.USB, RomHashes("a".repeat(64), "", "", 1), system, true)
        // A zip's name is matched to its romset without regard to case.
        assertEquals("Street Fighter II: The World Warrior", names.title(file("SF2.zip", "arcade")))
        assertEquals("CPS1", names["sf2"]?.board)
        // An unknown romset falls back to the file's stem.
        assertEquals("desconhecido", names.title(file("desconhecido.zip", "arcade")))
        // Outside the arcade system no romset lookup happens, even for a known stem.
        assertEquals("sf2", names.title(file("sf2.nes", "nes")))
    }
}
