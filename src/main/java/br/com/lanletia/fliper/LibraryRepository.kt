/*
 * Gathers every route to the active profile's games behind one object built from an Android
 * context: a SAF tree on a USB drive, files under the app's internal storage, and a cloud manifest
 * reached through a signed client. Indexing passes write per-volume rows into the profile's
 * database. The library views combine those rows with the bundled catalog, the chosen manifest and
 * the arcade names. BIOS copies from the drive, cover mirroring, copies to the drive and launch
 * copies all write a `.part` file and give it the final name only after a size or hash check.
 * Preferences hold the chosen tree, profile, cloud address and token, while the parsed catalog and
 * arcade names live in companion caches shared by every instance in the process.
 */
package br.com.lanletia.fliper

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.StatFs
import android.provider.DocumentsContract
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Acesso aos jogos do perfil ativo: pendrive (SAF), armazenamento interno e nuvem. */
class LibraryRepository(private val context: Context) {
    /**
     * Holds the authorized SAF tree under the key "tree". setTree writes it and tree() parses it
     * again on each call, so no URI is kept in memory.
     */
    private val prefs = context.getSharedPreferences("storage", Context.MODE_PRIVATE)

    /** Biblioteca SQLite do perfil ativo. */
    val db: LibraryDb by lazy { LibraryDb(context).also { it.profile = profileId } }

    /**
     * Opened on first use, which is usually the first read of profileId, because its getter checks
     * the saved id against this store.
     */
    val profiles: ProfileStore by lazy { ProfileStore(File(context.filesDir, "profiles.tsv")) }

    /**
     * Keeps the active profile id under "atual". It is read through profileId rather than
     * directly, so a deleted profile falls back to Profile.MAIN.
     */
    private val profilePrefs = context.getSharedPreferences("perfil", Context.MODE_PRIVATE)

    /**
     * Raw bytes of the bundled catalog, read from assets once per instance and kept. The full
     * parse in catalog() and the partial parse in quickLibrary() both work from this same array.
     */
    private val catalogBytes by lazy { context.assets.open("catalog/catalogo.tsv").use { it.readBytes() } }

    /**
     * Cloud address under "base" and token under "token". cloudConfigured() needs both, and
     * clearCloud() removes both together.
     */
    private val cloudPrefs = context.getSharedPreferences("cloud", Context.MODE_PRIVATE)

    /** Cache das capas da nuvem, baixadas sob demanda. */
    private val coverStore by lazy { CoverStore(File(context.cacheDir, "capas-nuvem")) }

    /** Perfil cuja biblioteca está aberta; perfil salvo que não existe mais cai no padrão. */
    var profileId: String
        get() = profilePrefs.getString("atual", null)
            ?.takeIf { id -> profiles.get(id) != null } ?: Profile.MAIN
        set(v) {
            // The preference is written before db.profile is set, so if this is the first access, the
            // lazy db opens with the new id.
            profilePrefs.edit().putString("atual", v).apply()
            db.profile = v
        }

    /**
     * Falls back to the first stored profile when the active id has no record. profiles.all() must
     * be non-empty here, or first() throws NoSuchElementException.
     */
    fun currentProfile(): Profile = profiles.get(profileId) ?: profiles.all().first()

    /** Catálogo completo, lido uma vez por processo. */
    fun catalog(): Catalog =
        catalogCache ?: synchronized(this) {
            catalogCache ?: run {
                val t0 = System.nanoTime()
                Catalog.parse(catalogBytes).also {
                    Log.i("FliperPerfil", "catálogo: linhas ${Catalog.lastParseMs} ms, total ${(System.nanoTime() - t0) / 1_000_000} ms, ${it.variants.size} variantes")
                    // The cache is assigned before the lock is released, so later callers take the
                    // fast path and catalogLoaded turns true.
                    catalogCache = it
                }
            }
        }

    /**
     * Parses the bundled gratuitos.json on every call and then chooses between it and the cached
     * downloaded manifest. Under the PRIVATE policy the cached copy wins whenever it exists,
     * whatever its version. Otherwise the cached copy wins only with a strictly higher version:
     * with bundled 5 and cached 5, the bundled copy is returned.
     */
    fun manifest(): CloudManifest {
        val bundled = context.assets.open("catalog/gratuitos.json").use { it.readBytes().toString(Charsets.UTF_8) }.let { CloudManifest.parse(it, APP_VERSION) }
        if (cloudPolicy() == ManifestPolicy.PRIVATE) {
            return manifestCache().current() ?: bundled
        }
        val newest = manifestCache().current()
        return if (newest != null && newest.version > bundled.version) newest else bundled
    }

    /**
     * Null until setTree has stored a URI. Every drive operation in this class starts from this
     * value.
     */
    fun tree(): Uri? = prefs.getString("tree", null)?.let(Uri::parse)

    /**
     * Builds a new storage wrapper over the current tree on each call and does not check
     * reachability. Callers that need the drive filter with reachable() themselves.
     */
    fun usb(): SafGameStorage? = tree()?.let { SafGameStorage(context.contentResolver, it) }

    /**
     * Records in the database whether the authorized tree answers now, keyed by the tree URI
     * string, and returns the same flag. With no tree it returns false and leaves the database
     * alone. The !! relies on usb() being non-null whenever tree() is, which holds because usb()
     * only maps tree().
     */
    fun refreshPresence(): Boolean {
        val tree = tree() ?: return false
        val present = usb()!!.reachable()
        db.setVolumePresent(tree.toString(), present)
        return present
    }

    /**
     * The default cancellation check polls the calling thread's interrupt flag, so interrupting
     * the worker stops the scan.
     */
    fun indexUsb(cancelled: () -> Boolean = { Thread.currentThread().isInterrupted }): UsbIndexer.Result {
        val tree = tree() ?: throw IOException("Nenhum pendrive autorizado")
        // Linhas já indexadas deste volume, para reaproveitar hashes.
        val cache = db.files().filter { it.volume == tree.toString() }.associateBy { it.file.ref }
        // The previous rows of this volume, keyed by file ref, go in as the cache. Each BIOS file
        // the scan reports is passed to installBios with its enumerated size.
        val result = UsbIndexer(context.contentResolver).scan(tree, cache, cancelled) { name, uri, size ->
            installBios(name, uri, size)
        }
        // The result is stored under the tree URI string, the same key used to build the cache
        // above.
        db.replaceVolume(tree.toString(), result.rows)
        // added counts the result rows whose ref was absent from the old cache. With 10 old rows
        // and 12 new rows of which 3 refs are new, added is 3.
        return result.copy(added = result.rows.count { it.file.ref !in cache })
    }

    /** Volume da árvore autorizada, ou null se não puder ser determinado. */
    fun authorizedVolume(): String? = tree()?.let {
        // Any failure, such as a URI that is not a tree URI, gives null instead of an exception.
        runCatching {
            UsbAuto.volumeOfTreeDocId(
                DocumentsContract.getTreeDocumentId(it),
            )
        }.getOrNull()
    }

    /** Trocar de pendrive marca o volume anterior como ausente. */
    fun setTree(uri: Uri) {
        val current = tree()
        // Only a different URI marks the old volume absent, so re-authorizing the same tree keeps
        // its flag. Nothing here removes the old volume's rows.
        if (current != null && current != uri) db.setVolumePresent(current.toString(), false)
        prefs.edit().putString("tree", uri.toString()).apply()
    }

    /**
     * Destination for BIOS files copied from the drive by installBios and from the cloud by
     * BiosInstaller in ensureBios.
     */
    val systemDir: File get() = File(context.filesDir, "system")

    /**
     * Copia uma BIOS encontrada no pendrive para a pasta de sistema: tamanho conferido
     * contra o enumerado e gravação via arquivo `.part` renomeado no fim. Nome que não é
     * BIOS conhecida é ignorado; falhas só vão para o log.
     */
    fun installBios(name: String, uri: Uri, size: Long) {
        // Bios.target maps a drive file name to a path under systemDir. A null result means the
        // name is not a BIOS this code installs.
        val target = Bios.target(name) ?: return
        val dest = File(systemDir, target)
        // Skips the copy when a file of the same length already exists. Contents are not compared,
        // so a different file of equal size stays in place.
        if (dest.isFile && dest.length() == size) return
        runCatching {
            dest.parentFile?.mkdirs()
            // The `.part` sibling means an interrupted copy never leaves a truncated file under
            // the final name. FileOutputStream overwrites any leftover `.part` from an earlier
            // attempt.
            val part = File(dest.parentFile, dest.name + ".part")
            val input = context.contentResolver.openInputStream(uri) ?: throw IOException("BIOS inacessível")
            input.use { stream ->
                FileOutputStream(part).use { stream.copyTo(it, bufferSize = 64 * 1024) }
            }
            // check throws IllegalStateException when the byte count differs from the enumerated
            // size or the rename fails. runCatching catches it, so the failure reaches only the
            // log.
            check(part.length() == size && part.renameTo(dest))
            Log.i("FliperUsb", "BIOS instalada: $target (${size} bytes)")
        }.onFailure { Log.w("FliperUsb", "BIOS $name não copiada", it) }
    }

    /** BIOS que [item] precisa (null = nenhuma). O nome vem do arquivo jogável ou,
     *  se ainda não foi baixado, da chave do objeto na nuvem. */
    fun biosNeeded(item: LibraryItem): String? {
        // Only the FBNEO system can need a BIOS here; every other system returns null at once.
        if (item.system != CoreRegistry.FBNEO.system) return null
        // The base name drops the extension. It comes from the playable file, or else from the
        // last segment of the cloud object key: for the key roms/fbneo/x.zip the base is x.
        val base = (item.playable?.name ?: item.cloud?.objectKey?.substringAfterLast('/'))?.substringBeforeLast('.')
        // The board is looked up by base name in the arcade names table, which is parsed once per
        // process.
        val board = base?.let { arcadeNames().get(it)?.board }
        return BiosNeeds.required(item.system, item.cloud, base, board)
    }

    /** Garante a BIOS antes do launch: do manifesto, da nuvem atualizada ou explica como obtê-la. */
    fun ensureBios(item: LibraryItem) {
        // Returns before any network work when the game needs no BIOS or the BIOS is already
        // installed.
        val neo = biosNeeded(item) ?: return
        val installer = BiosInstaller(systemDir)
        if (installer.installed(neo)) return
        // Tries the current manifest first. Only when that has no entry or throws, and the cloud
        // is configured, does it refresh the manifest from the network and ask again. A failure in
        // either step becomes null and ends in the explanatory IOException.
        val cloud = runCatching { manifest().bios(neo) }.getOrNull()
            ?: runCatching {
                if (cloudConfigured()) {
                    refreshManifest()
                    manifest().bios(neo)
                } else {
                    null
                }
            }.getOrNull()
            ?: throw IOException("Este jogo precisa do arquivo de sistema $neo, que ainda não está no aparelho. Coloque o $neo no pendrive e conecte: o Fliper acha sozinho (ou use START → Indexar pendrive). Também dá para pedir que ele seja publicado na nuvem do Fliper.")
        // The client is built only after an entry was found. If that entry came from the bundled
        // manifest on an unconfigured device, client() throws its own CloudException here.
        val client = client()
        try {
            installer.install(cloud, client.sign(cloud.objectKey), client.rangeSource())
            Log.i("FliperNuvem", "BIOS instalada da nuvem: ${cloud.name} (${cloud.size} bytes, SHA-256 conferido)")
        } catch (e: IntegrityException) {
            throw IOException("O arquivo de sistema $neo chegou diferente do esperado e foi descartado. Tente de novo.", e)
        } catch (e: CloudException) {
            throw e
        } catch (e: IOException) {
            throw IOException("Não foi possível baixar o arquivo de sistema $neo. Confira a internet e tente de novo.", e)
        }
    }

    /** Nomes e placas dos jogos de arcade, lidos uma vez por processo. */
    fun arcadeNames(): ArcadeNames = arcadeCache ?: ArcadeNames.parse(context.assets.open("catalog/arcade.tsv")).also { arcadeCache = it }

    /** Confere o pendrive contra o inventário gravado nele, se houver. */
    fun checkInventory(): UsbInventory.Check? {
        // Returns null both when the drive is unreachable and when it has no inventory file, so
        // the result cannot tell those two cases apart.
        val storage = usb()?.takeIf { it.reachable() } ?: return null
        // A null size is taken to mean the file is absent. Checking it before openRead keeps a
        // missing inventory from becoming an exception.
        if (storage.size("Fliper/INVENTARIO.txt") == null) return null
        val text = storage.openRead("Fliper/INVENTARIO.txt").use { it.readBytes().toString(Charsets.UTF_8) }
        // The verification summary is logged before the check is returned.
        return UsbInventory.parse(text).let { UsbInventory.verify(storage, it).also { r -> Log.i("FliperUsb", r.summary()) } }
    }

    /**
     * Espelha as capas do pendrive (Fliper/Capas) em covers/usb, comparando por nome e
     * tamanho, e apaga as que saíram. Retorna se houve mudança.
     */
    fun syncUsbCovers(): Boolean {
        val storage = usb()?.takeIf { it.reachable() } ?: return false
        val dir = File(context.filesDir, "covers/usb").apply { mkdirs() }
        // Only plain files from 1 to 8,000,000 bytes are considered. Empty or larger files are not
        // copied, and any local copy of them is removed by the sweep below.
        val rootFiles = storage.list("Fliper/Capas").filter { !it.isDir && it.size in 1..8_000_000 }
        // LocalCovers.parse decides which names count as covers. Its file names form the one set
        // that both the copy loop and the stale sweep test against.
        val referenced = LocalCovers.parse(rootFiles.map { it.name }).map { it.file }.toSet()
        var changed = false
        for (file in rootFiles) {
            if (file.name !in referenced) continue
            val local = File(dir, file.name)
            // Matching name and length is the only change test, so a replaced cover of identical
            // size is not copied again.
            if (local.isFile && local.length() == file.size) continue
            val part = File(dir, file.name + ".part")
            storage.openRead("Fliper/Capas/${file.name}").use { input -> part.outputStream().use { output -> input.copyTo(output) } }
            // A short copy or a failed rename deletes the partial file and leaves changed unset
            // for that cover. An exception from openRead or copyTo propagates to the caller.
            if (part.length() == file.size && part.renameTo(local)) changed = true else part.delete()
        }
        // The sweep deletes every local entry outside the referenced set, which also removes
        // `.part` files left by an earlier interrupted copy.
        dir.listFiles()?.forEach { stale ->
            if (stale.name !in referenced) {
                stale.delete()
                changed = true
            }
        }
        if (changed) Log.i("FliperCapas", "capas do pendrive: ${referenced.size} arquivos em Fliper/Capas")
        return changed
    }

    /**
     * Root of internal downloads. Games sit under its Fliper/Jogos folder, the same relative path
     * copyDownloadsToUsb uses on the drive.
     */
    val downloadsRoot: File get() = File(context.filesDir, "downloads")

    /**
     * Combines what RomStore lists under filesDir/games with a recursive walk of
     * downloads/Fliper/Jogos. The walk keeps only finished files that CoreRegistry maps to a core
     * from the name and parent folder. The RomStore list is not filtered here; indexInternal drops
     * its entries that have no core.
     */
    private fun internalGameFiles(): List<File> = RomStore(File(context.filesDir, "games")).list() +
        File(downloadsRoot, "Fliper/Jogos")
            .walkTopDown()
            .filter { it.isFile && !UsbLayout.isPart(it.name) && CoreRegistry.forFile(it.name, it.parentFile?.name) != null }
            .toList()

    /** Indexa os jogos internos, reaproveitando linhas cujo tamanho e data não mudaram. */
    fun indexInternal() {
        // Previous internal rows, keyed by absolute path, which is the same value new rows store
        // as ref.
        val previous = db.files().filter { it.volume == INTERNAL_VOLUME }.associateBy { it.file.ref }
        db.replaceVolume(
            INTERNAL_VOLUME,
            internalGameFiles().mapNotNull { file ->
                val spec = CoreRegistry.forFile(file.name, file.parentFile?.name) ?: return@mapNotNull null
                // An unchanged length and modification time reuse the old row with its hashes, so
                // only new or changed files are opened and hashed.
                previous[file.absolutePath]?.takeIf { it.bytes == file.length() && it.modified == file.lastModified() }?.let { return@mapNotNull it }
                // RomHasher receives the extension, the length and the core's maxRomBytes. The new
                // row carries the internal volume key and its own length and time for the next
                // comparison.
                LibraryDb.Row(
                    LocalFile(file.absolutePath, file.name, Location.INTERNAL, file.inputStream().use { RomHasher.hash(it, file.extension, file.length(), spec.maxRomBytes) }, spec.system, true),
                    INTERNAL_VOLUME,
                    file.length(),
                    file.lastModified(),
                )
            },
        )
    }

    /**
     * Parses the full catalog on the first call in the process. The last argument is the inverse
     * of showWholeCatalog.
     */
    fun library(): Library = Library(catalog(), manifest(), db.files().map(LibraryDb.Row::file), db.player(), arcadeNames()::title, !showWholeCatalog)

    /** Padrão = vitrine curada; o acervo completo é opcional. */
    var showWholeCatalog: Boolean
        get() = context.getSharedPreferences("biblioteca", Context.MODE_PRIVATE).getBoolean("acervo-na-vitrine", false)
        set(v) = context.getSharedPreferences("biblioteca", Context.MODE_PRIVATE).edit().putBoolean("acervo-na-vitrine", v).apply()

    /** Catálogo completo já está no cache do processo. */
    val catalogLoaded: Boolean get() = catalogCache != null

    /** Biblioteca com catálogo parcial: só as linhas que a vitrine pode mostrar. */
    fun quickLibrary(): Library {
        // Works like library() but parses only the catalog rows the showcase can reach. The t0, t1
        // and t2 marks split the logged time into database and file read.
        val t0 = System.nanoTime()
        val files = db.files().map(LibraryDb.Row::file)
        val player = db.player()
        val t1 = System.nanoTime()
        // Reading catalogBytes loads the asset if needed but does not fill catalogCache, so
        // catalogLoaded stays false until catalog() runs.
        val streamBytes = catalogBytes
        val t2 = System.nanoTime()
        val manifest = manifest()
        // Títulos: clássicos, favoritos, desejados e jogos da nuvem; hashes: ROMs instaladas e da nuvem.
        val titles = Curation.classics().toSet() + player.favorites + PRIORITY + manifest.games.mapNotNull { it.catalogTitleId }
        val hashes = files.map { it.hashes.sha1 }.toSet() + manifest.games.mapNotNull { it.catalogSha1 }
        // The title set and the SHA-1 set are both handed to the subset parse together with the
        // raw bytes.
        val subset = Catalog.parseSubset(streamBytes, titles, hashes)
        val size = subset.variants.size
        val total = System.nanoTime() - t0
        Log.i("FliperPerfil", "catálogo parcial: $size variantes em ${total / 1_000_000} ms (banco ${(t1 - t0) / 1_000_000}, arquivo ${(t2 - t1) / 1_000_000}, varredura ${Catalog.lastParseMs})")
        return Library(subset, manifest, files, player, arcadeNames()::title, !showWholeCatalog)
    }

    /** Marca os desejados como favoritos uma única vez. */
    fun seedWishlist() {
        // The flag lives in the shared "biblioteca" preferences, outside the profile database.
        // Once set, later calls return without touching favorites, even if the user has since
        // removed them.
        val prefs = context.getSharedPreferences("biblioteca", Context.MODE_PRIVATE)
        if (prefs.getBoolean("desejados-v1", false)) return
        WISHLIST.keys.forEach { db.setFavorite(it, true) }
        prefs.edit().putBoolean("desejados-v1", true).apply()
    }

    /**
     * Requires both a non-null effective address and a stored token.
     */
    fun cloudConfigured(): Boolean = cloudBase() != null && cloudPrefs.getString("token", null) != null

    /** Valida endereço e token antes de persistir. */
    fun setCloud(base: String, token: String) {
        // The user's text and the build default go to effectiveBase. A null result aborts before
        // anything is stored.
        val cleanBase = CloudConfig.effectiveBase(base, BuildConfig.FLIPER_CLOUD_BASE) ?: throw IllegalArgumentException("Endereço ausente")
        // The constructed client is discarded; only its constructor's checks matter. If they
        // throw, the old settings stay in place.
        CloudClient(URI(cleanBase), token) // valida endereço e token
        cloudPrefs.edit().putString("base", cleanBase).putString("token", token).apply()
    }

    fun clearCloud() { cloudPrefs.edit().remove("token").remove("base").apply() }

    fun cloudBase(): String? = CloudConfig.effectiveBase(cloudPrefs.getString("base", null), BuildConfig.FLIPER_CLOUD_BASE)

    /**
     * The policy follows from the effective address checked against the build's private host list.
     * It then selects the manifest cache file and how manifest() chooses between copies.
     */
    fun cloudPolicy(): ManifestPolicy = CloudConfig.policyFor(cloudBase(), BuildConfig.FLIPER_PRIVATE_HOSTS)

    /**
     * Each policy has its own file, so a manifest cached under one policy is not read under the
     * other. A new cache object is built on every call, with its folder created if missing.
     */
    private fun manifestCache(): ManifestCache = when (cloudPolicy()) {
        ManifestPolicy.PUBLIC -> ManifestCache(File(context.filesDir, "manifest/fliper-manifest.json").apply { parentFile?.mkdirs() }, APP_VERSION)
        ManifestPolicy.PRIVATE -> ManifestCache(File(context.filesDir, "manifest/privado-manifest.json").apply { parentFile?.mkdirs() }, APP_VERSION, ManifestPolicy.PRIVATE)
    }

    /**
     * Throws instead of returning null, so download and BIOS flows show this message directly.
     */
    fun client(): CloudClient {
        val base = cloudBase()
        val token = cloudPrefs.getString("token", null)
        if (base == null || token == null)
            throw CloudException("A nuvem do Fliper ainda não foi ativada neste aparelho (Opções → Conectar à biblioteca).")
        return CloudClient(URI(base), token)
    }

    /**
     * cached() looks only in the local cache. fetch() may go through client(), which throws when
     * the cloud is not configured.
     */
    fun coverFile(game: CloudGame): File? = coverStore.cached(game)
    fun fetchCover(game: CloudGame): File = coverStore.fetch(game) { key -> client().cover(key) }

    /**
     * Reconstrói uma transferência pausada a partir de "id|destino". Retorna `null`
     * quando o jogo saiu do manifesto.
     */
    fun cloudTransferJob(reference: String): CloudTransferJob? {
        // limit = 2 keeps any later | inside the destination part. "abc|USB" gives ["abc", "USB"].
        // A reference with no | gives one part, so getOrNull(1) is null and downloadTarget()
        // chooses.
        val parts = reference.split('|', limit = 2)
        val game = manifest().find(parts[0]) ?: return null
        val client = client()
        val (destination, location) = when (parts.getOrNull(1)) {
            "USB" -> {
                // A USB reference needs the drive reachable now and does not fall back to internal
                // storage.
                val storage = usb()?.takeIf { it.reachable() } ?: throw IOException("O pendrive usado por esta transferência não está disponível.")
                storage to Location.USB
            }
            "INTERNAL" -> {
                // The quota counts what is already downloaded, as in downloadTarget().
                val used = File(downloadsRoot, "Fliper/Jogos").walkTopDown().filter { it.isFile }.sumOf { it.length() }
                FileGameStorage(downloadsRoot) {
                    // used is measured once, while usable space is read again each time the lambda
                    // runs. Example: 5 GiB usable, a 200 MiB reserve, a 1 GiB quota and 700 MiB
                    // used give min(4.8 GiB, 324 MiB) = 324 MiB. A negative result becomes 0.
                    minOf(context.filesDir.usableSpace - INTERNAL_RESERVE, INTERNAL_QUOTA - used).coerceAtLeast(0L)
                } to Location.INTERNAL
            }
            else -> downloadTarget()
        }
        // location.name passes the label USB or INTERNAL, the same strings this method parses back
        // from a reference.
        return CloudTransferJob(game, destination, client, client.rangeSource(), location.name)
    }

    /**
     * Fixed paths under filesDir/sync; this class only names them and does not create the folder.
     */
    fun cloudQueueStateFile(): File = File(context.filesDir, "sync/cloud-transfers.state")

    fun cloudReservationStateFile(): File = File(context.filesDir, "sync/cloud-reservations.state")

    /** Baixa o manifesto da nuvem e o oferece ao cache; devolve a versão resultante. */
    fun refreshManifest(): Int {
        // offer() decides whether the downloaded text replaces the cached manifest. Rejected
        // entries are only logged, with at most five shown.
        val update = manifestCache().offer(client().manifestText())
        if (update.rejected.isNotEmpty()) Log.i("FliperNuvem", "biblioteca privada: ${update.rejected.size} itens fora (${update.rejected.take(5).joinToString("; ")})")
        // Returns the version reported by the offer; manifest() later compares it with the bundled
        // one.
        return update.version
    }

    /** Pendrive quando presente; senão a pasta interna, limitada por reserva e cota. */
    fun downloadTarget(): Pair<GameStorage, Location> {
        // A reachable drive wins without any space check, and internal storage is used only
        // otherwise.
        usb()?.takeIf { it.reachable() }?.let { return it to Location.USB }
        // Bytes already under Fliper/Jogos count against the internal quota.
        val used = File(downloadsRoot, "Fliper/Jogos").walkTopDown().filter { it.isFile }.sumOf { it.length() }
        val root = downloadsRoot.apply { mkdirs() }
        return FileGameStorage(root) {
            minOf(context.filesDir.usableSpace - INTERNAL_RESERVE, INTERNAL_QUOTA - used).coerceAtLeast(0L)
        } to Location.INTERNAL
    }

    /** Transferência resumível + instalação verificada. */
    fun download(item: LibraryItem, onProgress: (DownloadProgress) -> Unit, cancelled: () -> Boolean): Location {
        // The client is built first, so an unconfigured cloud fails before anything else. A failed
        // refresh is ignored, and the cached or bundled manifest is used.
        val client = client()
        runCatching { refreshManifest() }
        val manifest = manifest()
        val id = item.cloud?.id ?: throw CloudException("Este jogo não pode ser baixado: não há autorização.")
        // The id is looked up in the current manifest, so a game removed from the cloud fails
        // before any transfer starts.
        val game = manifest.find(id) ?: throw CloudException("Este jogo saiu da nuvem do Fliper.")
        val (storage, location) = downloadTarget()
        try {
            ResumableDownloader(storage).install(game, client.sign(game.objectKey), client.rangeSource(), onProgress, cancelled)
        } catch (e: NoSpaceException) {
            throw CloudException(
                if (location == Location.INTERNAL) "Pouco espaço no Fire Stick para baixar ${StoragePolicy.format(game.size)} (o Fliper sempre deixa 200 MB livres e usa no máximo 1 GB sem pendrive). Apague um jogo baixado em Opções → Armazenamento ou conecte o pendrive."
                else "O pendrive não tem espaço para ${StoragePolicy.format(game.size)}.",
            )
        } catch (e: IntegrityException) {
            throw CloudException("O arquivo chegou diferente do esperado e foi descartado. Tente baixar de novo.")
        } catch (e: CloudException) {
            throw e
        } catch (e: IOException) {
            throw CloudException(
                if (cancelled()) "Transferência pausada. Escolha o jogo de novo para continuar de onde parou."
                else "A conexão caiu no meio da transferência. Escolha o jogo de novo para continuar de onde parou.",
            )
        }
        // Only the volume that received the file is indexed again, which adds its row to the
        // database.
        if (location == Location.USB) indexUsb()
        else indexInternal()
        return location.also {
            // Falha na BIOS não desfaz o download; o launch explica depois.
            runCatching { ensureBios(item) }.onFailure { Log.i("FliperNuvem", "BIOS depois do download: ${it.message}") }
        }
    }

    /**
     * Baixa o menor jogo da nuvem sem progresso salvo e confere o SHA-256 de forma
     * independente. Com pendrive, grava em Fliper/.autoteste-nuvem e copia para o cache de execução.
     */
    fun cloudSelfTest(onProgress: (DownloadProgress) -> Unit = {}): CloudSelfTest {
        val client = client()
        // Unlike download(), a failed refresh here aborts the test.
        refreshManifest()
        // Save entry names under saves/jogador1 are compared with each game's sha256, so only
        // games without saved progress qualify. The smallest of those is chosen.
        val saved = File(context.filesDir, "saves/jogador1").list()?.toSet() ?: emptySet()
        val game = manifest().games.filter { it.sha256 !in saved }.minByOrNull { it.size }
            ?: throw CloudException("Todos os jogos da nuvem já têm progresso salvo; o autoteste não abre nenhum para não mexer em progresso.")
        val t0 = System.nanoTime()
        val storage = usb()?.takeIf { it.reachable() }
        if (storage != null) {
            // The test folder is cleared first, so the downloader never finds a partial file to
            // resume.
            storage.delete(USB_SELF_TEST)
            storage.mkdirs(USB_SELF_TEST)
            val sub = SubdirStorage(storage, USB_SELF_TEST)
            val uri = client.sign(game.objectKey)
            val path = ResumableDownloader(sub).install(game, uri, client.rangeSource(), onProgress)
            // The hash is recomputed from the bytes read back from the drive, independent of the
            // downloader's own checks.
            val actual = sub.openRead(path).use { sha256(it.readBytes()) }
            if (actual != game.sha256) {
                sub.delete(path)
                throw CloudException("SHA-256 diferente na conferência independente: arquivo descartado.")
            }
            // The written path is turned back into a document URI, so the run-cache copy can read
            // it through the content resolver like an indexed file.
            val documentUri = storage.documentUri(sub.full(path)) ?: throw IOException("Arquivo gravado não encontrado no pendrive")
            // Only the SHA-256 and the size are filled in. copyToRunCache reads no other hash.
            val file = copyToRunCache(
                LocalFile(documentUri.toString(), path.substringAfterLast('/'), Location.USB, RomHashes(game.sha256, "", "", game.size), game.system, true),
            )
            // usbPath is set only on this branch, which makes selfTestIntent mark the ROM as a
            // temporary copy.
            return CloudSelfTest(game, file, uri.host, (System.nanoTime() - t0) / 1_000_000, sub.size(path) ?: -1L, sub.full(path))
        }
        // Without a drive the test runs in a cache folder that is deleted first.
        val dir = File(context.cacheDir, "autoteste-nuvem")
        dir.deleteRecursively()
        val uri = client.sign(game.objectKey)
        dir.mkdirs()
        val path = ResumableDownloader(FileGameStorage(dir)).install(game, uri, client.rangeSource(), onProgress)
        val file = File(dir, path)
        // Hashes in 64 KiB chunks without holding the whole file, unlike the drive branch.
        val actual = FileInputStream(file).use { input ->
            val hash = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                hash.update(buffer, 0, read)
            }
            hash.digest().joinToString("") { "%02x".format(it) }
        }
        if (actual != game.sha256) {
            file.delete()
            throw CloudException("SHA-256 diferente na conferência independente: arquivo descartado.")
        }
        return CloudSelfTest(game, file, uri.host, (System.nanoTime() - t0) / 1_000_000, file.length())
    }

    /**
     * EXTRA_TEMP_COPY is true only when the file is a run-cache copy taken from the drive.
     */
    fun selfTestIntent(test: CloudSelfTest): Intent = Intent(context, GameActivity::class.java)
        .putExtra(GameActivity.EXTRA_ROM, test.file.absolutePath)
        .putExtra(GameActivity.EXTRA_SHA, test.game.sha256)
        .putExtra(GameActivity.EXTRA_TEMP_COPY, test.usbPath != null)
        .putExtra(GameActivity.EXTRA_TITLE, "${test.game.title} · autoteste")
        .putExtra(GameActivity.EXTRA_SYSTEM, test.game.system)

    /** Resultado do autoteste da nuvem. */
    data class CloudSelfTest(
        val game: CloudGame,
        val file: File,
        val host: String,
        val ms: Long,
        val bytes: Long,
        /** Caminho no pendrive quando o teste gravou nele. */
        val usbPath: String? = null,
    )

    /** Copia os jogos baixados para o pendrive; devolve os que conferiram por SHA-256. */
    fun copyDownloadsToUsb(): List<File> {
        val storage = usb()?.takeIf { it.reachable() } ?: throw IOException("Conecte e autorize o pendrive primeiro")
        val copied = mutableListOf<File>()
        for (file in File(downloadsRoot, "Fliper/Jogos").walkTopDown().filter { it.isFile && !UsbLayout.isPart(it.name) }) {
            // The path relative to downloadsRoot becomes the drive path:
            // downloads/Fliper/Jogos/sms/x.sms goes to Fliper/Jogos/sms/x.sms.
            val path = file.relativeTo(downloadsRoot).invariantSeparatorsPath
            val dir = path.substringBeforeLast('/')
            storage.mkdirs(dir)
            val bytes = file.readBytes()
            // A drive file of equal size is not rewritten, but its hash is still compared below.
            if (storage.size(path) != bytes.size.toLong()) {
                // The write goes to the layout's partial name in the same folder and is renamed in
                // place, so a cut write never appears under the final name.
                val part = dir + "/" + UsbLayout.partName(file.name)
                (storage.openWrite(part, false) ?: error("Pendrive não aceita gravação")).use { it.write(bytes) }
                storage.renameInPlace(part, file.name)
            }
            val written = storage.openRead(path).use { sha256(it.readBytes()) }
            // Only files whose drive copy hashes equal to the local bytes are returned. A mismatch
            // is left out of the list and not retried.
            if (written == sha256(bytes)) copied += file
        }
        // The drive is indexed so the copies show up. Internal files stay until
        // removeInternalCopies deletes them.
        indexUsb()
        return copied
    }

    /** Apaga cópias internas em Fliper/Jogos; devolve quantas saíram. */
    fun removeInternalCopies(files: List<File>): Int {
        val root = File(downloadsRoot, "Fliper/Jogos").canonicalPath
        // canonicalPath resolves `..` and links before the prefix test. Files outside the root, or
        // whose delete() fails, are not counted.
        val removed = files.count { it.canonicalPath.startsWith(root) && it.delete() }
        indexInternal()
        return removed
    }

    /** Raízes internas cujos arquivos podem ser apagados pelo usuário. */
    private fun deletableRoots(): List<String> = listOf(
        File(downloadsRoot, "Fliper/Jogos"),
        File(context.filesDir, "games"),
    ).map { it.canonicalPath + File.separator }

    /** Só arquivos internos sob uma das raízes apagáveis. */
    private fun deletable(f: LocalFile): Boolean =
        f.location == Location.INTERNAL &&
            File(f.ref).canonicalPath.let { p -> deletableRoots().any { p.startsWith(it) } }

    /**
     * bytes is the file length at listing time, not the size stored in the database row.
     */
    data class Downloaded(
        val item: LibraryItem,
        val file: LocalFile,
        val bytes: Long,
    )

    /** Arquivos apagáveis ocupando o aparelho, do maior para o menor. */
    fun downloadedGames(lib: Library): List<Downloaded> =
        lib.all.flatMap { item ->
            item.files.filter(::deletable).map { Downloaded(item, it, File(it.ref).length()) }
        }.sortedByDescending(Downloaded::bytes)

    /** Bytes apagáveis de um jogo (0 = nada a apagar). */
    fun downloadedBytes(item: LibraryItem): Long =
        item.files.filter(::deletable).sumOf { File(it.ref).length() }

    /** Apaga as cópias internas apagáveis do item; os saves ficam. Devolve os bytes liberados. */
    fun deleteDownloaded(item: LibraryItem): Long {
        // The length is read before delete() runs, since a deleted file reports 0. A file whose
        // delete fails adds nothing to freed.
        val freed = item.files.filter(::deletable).sumOf { f ->
            File(f.ref).let { file -> file.length().takeIf { file.delete() } ?: 0L }
        }
        // The internal index is rebuilt so the deleted files leave the library.
        indexInternal()
        Log.i("FliperArmazenamento", "apagado do aparelho: ${item.id} (${StoragePolicy.format(freed)}); saves preservados")
        return freed
    }

    /**
     * A StatFs failure reads as 0 free bytes, which makes spaceWarning warn rather than stay
     * silent.
     */
    fun internalFree(): Long = runCatching { StatFs(context.filesDir.path).availableBytes }.getOrDefault(0L)

    /**
     * Aviso antes de baixar para o armazenamento interno quando sobraria menos de
     * [WARN_FREE]. Sem aviso se o pendrive está disponível ou o jogo não é da nuvem.
     */
    fun spaceWarning(item: LibraryItem): String? {
        val size = item.cloud?.size ?: return null
        if (usb()?.takeIf { it.reachable() } != null) return null
        val free = internalFree()
        val left = free - size
        // Example: 1 GiB free and an 800 MiB game leave 224 MiB, below the 300 MiB threshold, so
        // the warning is shown. A negative remainder is shown as 0.
        if (left >= WARN_FREE) return null
        return "Baixar “${item.title}” (${StoragePolicy.format(size)}) deixa o Fire Stick com ${StoragePolicy.format(left.coerceAtLeast(0L))} livres (agora: ${StoragePolicy.format(free)}). Com menos de ${StoragePolicy.format(WARN_FREE)} o aparelho pode ficar lento ou recusar atualizações.\n\nDá para liberar espaço em Opções → Armazenamento (apagar um jogo baixado mantém o progresso salvo) ou conectar o pendrive."
    }

    fun launchIntent(item: LibraryItem): Intent {
        val playable = item.playable ?: throw IOException("Arquivo indisponível")
        // The BIOS is ensured before any copy or play record, so a missing BIOS throws without
        // marking the game as played.
        ensureBios(item)
        val file = when (playable.location) {
            Location.INTERNAL -> File(playable.ref)
            // Drive files are copied into the run cache and verified first; internal files are
            // launched in place.
            Location.USB -> copyToRunCache(playable)
        }
        db.played(item.id, System.currentTimeMillis())
        // The play time is already recorded by this point, whether or not the intent is started.
        // The profile name extra is null unless more than one profile exists.
        return Intent(context, GameActivity::class.java)
            .putExtra(GameActivity.EXTRA_ROM, file.absolutePath)
            .putExtra(GameActivity.EXTRA_SHA, playable.hashes.sha256)
            .putExtra(GameActivity.EXTRA_TEMP_COPY, playable.location == Location.USB)
            .putExtra(GameActivity.EXTRA_TITLE, item.title)
            .putExtra(GameActivity.EXTRA_SYSTEM, item.system)
            .putExtra(GameActivity.EXTRA_TITLE_ID, item.id)
            .putExtra(GameActivity.EXTRA_PROFILE, profileId)
            .putExtra(GameActivity.EXTRA_PROFILE_NAME, currentProfile().name.takeIf { profiles.all().size > 1 })
    }

    /**
     * Copia uma ROM do pendrive para cache/run, apagando cópias anteriores. O nome usa o
     * SHA-256, salvo nos sistemas que exigem o nome original. A cópia nasce como `.part`
     * e só recebe o nome final depois de conferido o hash completo.
     */
    private fun copyToRunCache(file: LocalFile): File {
        val root = File(context.cacheDir, "run").apply { mkdirs() }
        val extension = file.name.substringAfterLast('.', "").lowercase()
        val keepName = CoreRegistry.forSystem(file.system)?.keepName == true
        // keepName systems get a folder named by the hash that holds the original file name. Other
        // systems use a file directly in run: Game.SFC becomes <sha256>.sfc.
        val runDir = if (keepName) File(root, file.hashes.sha256) else root
        val cached = if (keepName) File(runDir, file.name)
        else File(runDir, "${file.hashes.sha256}.$extension")
        // Deletes every other entry in run, so at most one launch copy stays at a time. The target
        // and its folder are spared so a verified copy can be reused.
        root.listFiles()?.filter { it != cached && it != runDir }?.forEach(File::deleteRecursively)
        runDir.mkdirs()
        // Cópia já conferida sobrevive entre processos.
        if (cached.isFile && cached.length() > 0L) return cached
        // The partial file is named by the hash inside runDir, next to the final name.
        val partial = File(runDir, file.hashes.sha256 + ".part")
        val hash = MessageDigest.getInstance("SHA-256")
        val input = context.contentResolver.openInputStream(Uri.parse(file.ref)) ?: throw IOException("Pendrive indisponível")
        input.use { stream ->
            partial.outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = stream.read(buffer)
                    if (read < 0) break
                    hash.update(buffer, 0, read)
                    output.write(buffer, 0, read)
                }
            }
        }
        // and 255 turns signed bytes into 0..255, so each byte prints as exactly two hex digits.
        val actual = hash.digest().joinToString("") { "%02x".format(it.toInt() and 255) }
        if (actual == file.hashes.sha256) {
            // The rename happens only after the full hash matches the indexed SHA-256. A mismatch
            // deletes the partial copy and asks for a new index.
            check(partial.renameTo(cached))
        } else {
            partial.delete()
            throw IOException("O arquivo no pendrive mudou desde a indexação. Indexe de novo.")
        }
        return cached
    }

    /** Uso de espaço: pendrive, jogos indexados por local, espaço interno livre e saves. */
    data class Space(val usbFree: Long?, val usbGames: Long, val internalFree: Long, val internalGames: Long, val saves: Long, val usbConnected: Boolean)

    /**
     * Game sizes come from the database rows, not from the files. Internal free space is
     * filesDir.usableSpace here, unlike internalFree(), which uses StatFs.
     */
    fun space(): Space {
        val files = db.files()
        val usb = usb()?.takeIf { it.reachable() }
        /**
         * usbFree can be null even with the drive connected, so connection is reported separately
         * in usbConnected.
         */
        val usbFree = usb?.freeBytes()
        val usbGames = files.filter { it.file.location == Location.USB }.sumOf { it.bytes }
        val freeInternal = context.filesDir.usableSpace
        val internalGames = files.filter { it.file.location == Location.INTERNAL }.sumOf { it.bytes }
        val saves = File(context.filesDir, "saves").walkTopDown().filter { it.isFile }.sumOf { it.length() }
        return Space(usbFree, usbGames, freeInternal, internalGames, saves, usb != null)
    }

    /** Apaga cópias de execução e `.part` abandonados; devolve quantos itens saíram. */
    fun cleanupTemps(): Int {
        // Each top-level entry of cache/run counts once, whatever it contains.
        var cleaned = File(context.cacheDir, "run").listFiles()?.count { it.deleteRecursively() } ?: 0
        // Only the system folders directly under Fliper/Jogos are searched, internally and on a
        // reachable drive. Each search adds the number of entries cleanupStaleParts returns.
        cleaned += StoragePolicy.cleanupStaleParts(
            FileGameStorage(downloadsRoot),
            File(downloadsRoot, "Fliper/Jogos").listFiles()?.filter(File::isDirectory)?.map { "Fliper/Jogos/${it.name}" }.orEmpty(),
            emptySet(),
            System.currentTimeMillis(),
        ).size
        usb()?.takeIf { it.reachable() }?.let { storage ->
            cleaned += StoragePolicy.cleanupStaleParts(
                storage,
                storage.list("Fliper/Jogos").filter { it.isDir }.map { "Fliper/Jogos/${it.name}" },
                emptySet(),
                System.currentTimeMillis(),
            ).size
        }
        return cleaned
    }

    fun backupSaves(): SaveBackup.Result {
        val storage = usb()?.takeIf { it.reachable() } ?: throw IOException("Conecte e autorize o pendrive primeiro")
        // Each backup gets a new folder named from the current local time to the second, formatted
        // with the US locale.
        val directory = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        return SaveBackup(File(context.filesDir, "saves"), storage).export(directory)
    }

    /** Confere o backup gravado no pendrive contra os saves do aparelho. */
    fun verifyBackup(dir: String): Boolean {
        // An unreachable drive returns false, the same result as a failed check.
        val storage = usb()?.takeIf { it.reachable() } ?: return false
        val ok = SaveBackup(File(context.filesDir, "saves"), storage).verify(dir)
        Log.i("FliperUsb", "backup $dir conferido: $ok")
        return ok
    }

    /** Exercita no pendrive gravação, append, renomear, leitura, remoção e uma transferência com queda e retomada. */
    fun usbSelfTest(): String {
        // Fonte simulada: entrega os bytes a partir do offset pedido e cai depois de maxChunk bytes.
        fun source(bytes: ByteArray, maxChunk: Int): RangeSource = RangeSource { _, offset ->
            object : InputStream() {
                // position starts at the requested offset, so a resumed request continues from the
                // bytes already stored. served counts only this stream's bytes.
                private var position = offset
                private var served = 0

                override fun read(): Int {
                    if (position >= bytes.size) return -1
                    // After maxChunk bytes the stream throws. With a limit of 120,000 and a
                    // 300,000-byte payload, the first attempt stops at 120,000.
                    if (served >= maxChunk) throw IOException("queda simulada")
                    served++
                    return bytes[(position++).toInt()].toInt() and 0xff
                }
            } to offset
        }

        val storage = usb()?.takeIf { it.reachable() } ?: throw IOException("Conecte e autorize o pendrive primeiro")
        // Two distinct patterns let the read-back check catch a wrong order or a lost append.
        val payload = ByteArray(100_000) { (it % 251).toByte() }
        val resumed = ByteArray(50_000) { (it % 13).toByte() }
        val evidence = mutableListOf<String>()
        storage.mkdirs("Fliper/.autoteste")
        evidence += "pasta ok"
        storage.delete("Fliper/.autoteste/.teste.bin.part")
        storage.delete("Fliper/.autoteste/teste.bin")
        (storage.openWrite("Fliper/.autoteste/.teste.bin.part", false) ?: error("sem gravação")).use { it.write(payload) }
        evidence += "gravação ok"
        // A null writer in append mode is recorded as missing append support rather than failing
        // the test.
        val appended = storage.openWrite("Fliper/.autoteste/.teste.bin.part", true)?.use { it.write(resumed); true } ?: false
        evidence += if (appended) "continuação (append) ok" else "continuação não suportada: a transferência recomeça do zero"
        // With append the file should hold 150,000 bytes; without it, 100,000.
        val expected = if (appended) payload + resumed else payload
        check(storage.size("Fliper/.autoteste/.teste.bin.part") == expected.size.toLong()) { "tamanho divergente após gravar" }
        storage.renameInPlace("Fliper/.autoteste/.teste.bin.part", "teste.bin")
        evidence += "renomear ok"
        val read = storage.openRead("Fliper/.autoteste/teste.bin").use { it.readBytes() }
        check(read.contentEquals(expected)) { "conteúdo divergente" }
        evidence += "conteúdo confere"
        check(storage.delete("Fliper/.autoteste/teste.bin"))
        evidence += "remoção ok"
        // The 300,000 generated bytes and their computed SHA-256 form a fake cloud game. The fake
        // source ignores its first argument and serves only these bytes.
        val cloudPayload = ByteArray(300_000) { (it * 7 % 253).toByte() }
        val game = CloudGame(
            "autoteste",
            "sms",
            "Fliper autoteste",
            "Fliper",
            "MIT",
            URI("https://example.invalid/LICENSE"),
            "teste local",
            "roms/sms/autoteste.sms",
            sha256(cloudPayload),
            300_000L,
            "sms",
            null,
        )
        val downloader = ResumableDownloader(storage)
        val uri = URI("https://example.invalid/autoteste")
        // The capped first install must fail and the uncapped second one must return matching
        // bytes. If the first install succeeded instead, the test errors out too.
        val failed = runCatching { downloader.install(game, uri, source(cloudPayload, 120_000)) }.isFailure
        val installed = downloader.install(game, uri, source(cloudPayload, Int.MAX_VALUE))
        if (!failed || !storage.openRead(installed).use { it.readBytes() }.contentEquals(cloudPayload)) {
            error("transferência simulada falhou")
        }
        check(storage.delete(installed))
        evidence += "transferência com queda e retomada ok"
        evidence += "livre: ${storage.freeBytes()?.let(StoragePolicy::format) ?: "não informado"}"
        return evidence.joinToString("\n")
    }

    companion object {
        /**
         * Passed to manifest parsing and to each manifest cache.
         */
        const val APP_VERSION = 4
        /**
         * 1 GiB cap on downloads kept in internal storage.
         */
        const val INTERNAL_QUOTA = 1_073_741_824L
        /**
         * 200 MiB of internal space left free by the download target's limit.
         */
        const val INTERNAL_RESERVE = 209_715_200L
        /**
         * Volume key for internal rows, used where drive rows store the tree URI.
         */
        const val INTERNAL_VOLUME = "internal"
        /**
         * Drive folder for the cloud self-test, deleted and recreated on each run.
         */
        const val USB_SELF_TEST = "Fliper/.autoteste-nuvem"
        /**
         * 300 MiB of remaining internal space, below which spaceWarning returns a message.
         */
        const val WARN_FREE = 314_572_800L

        /**
         * Filled by arcadeNames() on first use without a lock and shared by every instance.
         */
        @Volatile
        private var arcadeCache: ArcadeNames? = null

        /**
         * Filled only inside catalog()'s lock. catalogLoaded reads it to tell whether the full
         * parse has happened.
         */
        @Volatile
        private var catalogCache: Catalog? = null

        /** Jogos desejados sem ROM oficial à venda, com o caminho legítimo para obtê-los. */
        val WISHLIST = mapOf(
            "md-sonic-the-hedgehog" to
                "Sem ROM oficial à venda. Caminhos legítimos: (1) cartucho original " +
                "(usado, ou o relançamento oficial iam8bit/SEGA de 2026, NTSC) copiado " +
                "com um leitor de cartuchos (Retrode 2 ou Open Source Cartridge Reader); " +
                "(2) a coletânea SEGA Mega Drive & Genesis Classics do Steam, só se já " +
                "foi comprada antes de 6/12/2024 — ela traz a pasta \"uncompressed ROMs\" " +
                "no próprio jogo. Formatos aceitos: .md, .bin, .gen e .smd (copiadora). " +
                "Sonic Origins, Switch e celular não entregam o arquivo.",
            "snes-super-bomberman-3" to
                "Sem ROM oficial à venda. Caminho legítimo: cartucho original (Super " +
                "Famicom japonês ou SNES europeu; não existe versão americana em " +
                "cartucho) copiado com um leitor de cartuchos (Retrode 2 ou Open " +
                "Source Cartridge Reader). Prefira a versão japonesa: roda a 60 Hz; " +
                "a europeia é PAL (50 Hz). Formatos aceitos: .sfc e .smc (com ou " +
                "sem cabeçalho de 512 bytes). A Super Bomberman Collection " +
                "(Konami, 2026: Switch, PS5, Xbox e Steam) é a reedição oficial, " +
                "mas não entrega o arquivo do jogo.",
        )
        /**
         * The wishlist keys are also priority title ids: quickLibrary keeps them in its partial
         * catalog, and seedWishlist marks them as favorites.
         */
        val PRIORITY = WISHLIST.keys.toList()
    }
}
