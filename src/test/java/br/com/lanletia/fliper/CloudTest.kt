/*
 * Robolectric tests that drive the cloud features end to end against the server set up by
 * TestCloud. They cover manifest refresh and caching under both policies, token checks, covers,
 * queued downloads with resume and integrity checks, the persistent transfer queue, save uploads
 * through the scheduled job, pairing and app updates. The @Before hook clears the recorded Range
 * headers and publishes the same rom and cover again, so every test starts from known objects;
 * each test publishes its own manifest. Background work runs on real threads, so tests poll with
 * waitFor, which also advances the main looper.
 */
package br.com.lanletia.fliper

import android.app.Activity
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import android.os.Parcel
import android.view.ViewGroup
import br.com.lanletia.fliper.standin.CloudStandIn.Companion.sha256
import java.io.File
import java.io.IOException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast

/** The cloud jobs against the stand-in server (stubs/cloud), set up by [TestCloud]. */
@RunWith(RobolectricTestRunner::class)
class CloudTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()
    private val server get() = TestCloud.server
    /**
     * Fixed contents keep sha256(rom) stable between runs; at 300000 bytes, a resume from the
     * middle starts at byte 150000.
     */
    private val rom = ByteArray(300_000) { (it * 7 % 253).toByte() }
    private val cover = ByteArray(2_000) { (it % 99).toByte() }

    @Before fun cloud() {
        server.ranges.clear()
        TestCloud.put("roms/nes/jogo-teste.nes", rom)
        TestCloud.put("covers/nes/jogo-teste.png", cover)
    }

    /**
     * Builds one manifest game entry. license and sha can be overridden to test policy refusal and
     * integrity failure, and every game points at the same rom and cover objects.
     */
    private fun game(id: String, license: String = "MIT", sha: String = sha256(rom)) = """{"id":"$id","system":"nes",
        "title":"Jogo $id","author":"Autora","license":"$license","licenseUrl":"https://licencas.example/$id","proof":"carta",
        "objectKey":"roms/nes/jogo-teste.nes","sha256":"$sha","size":${rom.size},"extension":"nes",
        "coverKey":"covers/nes/jogo-teste.png","coverSha256":"${sha256(cover)}","coverSize":${cover.size}}"""

    private fun manifest(version: Int, vararg games: String) = TestCloud.put("manifest.json",
        """{"format":"fliper-manifest-1","version":$version,"minApp":1,"games":[${games.joinToString(",")}]}""".toByteArray())

    /**
     * Later checks build fresh LibraryRepository(app) instances and expect the same settings and
     * cached manifest, so setCloud must persist them.
     */
    private fun repo(base: String) = LibraryRepository(app).apply { setCloud(base, TestCloud.token) }

    /** Runs the main looper (and its clock) until [done] holds; workers run on their own threads. */
    private fun waitFor(seconds: Int = 20, done: () -> Boolean) {
        val until = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /**
     * Launching LabActivity with these extras must persist the cloud settings, and the public base
     * must map to the PUBLIC policy.
     */
    @Test fun labExtrasSetTheCloud() {
        val intent = Intent(app, LabActivity::class.java)
            .putExtra("fliper.cloud.base", TestCloud.publicBase).putExtra("fliper.cloud.token", TestCloud.token)
        Robolectric.buildActivity(LabActivity::class.java, intent).setup()
        val repo = LibraryRepository(app)
        assertTrue(repo.cloudConfigured())
        assertEquals(TestCloud.publicBase, repo.cloudBase())
        assertEquals(ManifestPolicy.PUBLIC, repo.cloudPolicy())
    }

    @Test fun manifestRefreshesAndIsCachedUnderBothPolicies() {
        manifest(900_001, game("livre"))
        val public = repo(TestCloud.publicBase)
        assertEquals(900_001, public.refreshManifest())
        assertNotNull(LibraryRepository(app).manifest().find("livre"))

        // The private repo accepts version 5 after 900001 was cached under the public base, and
        // the "quebrado" entry with only an id does not stop the refresh.
        manifest(5, game("particular", license = "proprietaria-uso-pessoal"), """{"id":"quebrado"}""")
        val private = repo(TestCloud.privateBase)
        assertEquals(ManifestPolicy.PRIVATE, private.cloudPolicy())
        assertEquals(5, private.refreshManifest())
        val cached = LibraryRepository(app).manifest()
        assertNotNull(cached.find("particular"))
        assertNull(cached.find("livre"))
        // The current manifest no longer has "livre", but the file at this path still does, so the
        // test expects each policy to keep its own cache.
        assertTrue(File(app.filesDir, "manifest/fliper-manifest.json").readText().contains("\"livre\""))
    }

    /**
     * A game the public policy rejects makes refreshManifest throw IllegalArgumentException, and
     * the cached version 900002 stays in place.
     */
    @Test fun publicPolicyRefusesUnlicensedGamesAndKeepsTheCache() {
        val repo = repo(TestCloud.publicBase)
        manifest(900_002, game("livre"))
        repo.refreshManifest()
        manifest(900_003, game("livre"), game("pirata", license = "proprietaria-uso-pessoal"))
        assertTrue(runCatching { repo.refreshManifest() }.exceptionOrNull() is IllegalArgumentException)
        assertEquals(900_002, repo.manifest().version)
        // An equal version is a no-op: the cached text stays.
        manifest(900_002, game("outro"))
        assertEquals(900_002, repo.refreshManifest())
        assertNull(repo.manifest().find("outro"))
    }

    /**
     * A short token is rejected by setCloud and leaves nothing configured; a 32-character token is
     * accepted locally, but the server answers 401, carried as CloudException.status.
     */
    @Test fun tokenIsChecked() {
        val repo = LibraryRepository(app)
        assertTrue(runCatching { repo.setCloud(TestCloud.privateBase, "curto") }.isFailure)
        assertFalse(repo.cloudConfigured())
        repo.setCloud(TestCloud.privateBase, "x".repeat(32))
        val refused = runCatching { repo.refreshManifest() }.exceptionOrNull() as CloudException
        assertEquals(401, refused.status)
    }

    /**
     * fetchCover must return the same file that coverFile names afterwards, with the published
     * bytes.
     */
    @Test fun coverArrives() {
        manifest(7, game("capa"))
        val repo = repo(TestCloud.privateBase)
        repo.refreshManifest()
        val file = repo.fetchCover(repo.manifest().find("capa")!!)
        assertArrayEquals(cover, file.readBytes())
        assertEquals(file, repo.coverFile(repo.manifest().find("capa")!!))
    }

    /**
     * Runs one enqueued game through a CloudTransferService and waits up to 60 seconds for its
     * result; use closes the service even when get times out.
     */
    private fun transfer(repo: LibraryRepository, id: String): Result<String> {
        val finished = CompletableFuture<Result<String>>()
        CloudTransferService(repo.cloudQueueStateFile(), resolve = repo::cloudTransferJob,
            onFinished = { _, result -> finished.complete(result) }).use { service ->
            service.start()
            service.enqueue(repo.manifest().find(id)!!)
            return finished.get(60, TimeUnit.SECONDS)
        }
    }

    /**
     * interruptOnce cuts the first response. The expected Range list shows the first request had
     * none and the retry asked from byte 150000, half of the 300000-byte rom.
     */
    @Test fun gameDownloadsThroughTheQueueAndResumesWithRange() {
        manifest(8, game("baixar"))
        val repo = repo(TestCloud.privateBase)
        repo.refreshManifest()
        server.interruptOnce()
        val path = transfer(repo, "baixar").getOrThrow()
        assertArrayEquals(rom, File(repo.downloadsRoot, path).readBytes())
        assertEquals(listOf(null, "bytes=${rom.size / 2}-"), server.ranges.toList())
    }

    @Test fun downloadWithWrongBytesIsDiscarded() {
        manifest(9, game("errado", sha = "0".repeat(64)))
        val repo = repo(TestCloud.privateBase)
        repo.refreshManifest()
        // An integrity failure is final: only one request is made and no file is left in the nes
        // download folder.
        assertTrue(transfer(repo, "errado").exceptionOrNull() is IntegrityException)
        assertEquals(1, server.ranges.size)
        assertTrue(File(repo.downloadsRoot, "Fliper/Jogos/nes").listFiles().orEmpty().isEmpty())
    }

    /** Closing while a download runs, when the paused row can't be saved (the state file is now a folder). */
    @Test fun aQueueThatCannotSaveAtCloseStillLetsGoOfItsLock() {
        val state = File(app.filesDir, "fila/estado")
        val queue = PersistentTransferQueue(state, 1)
        val running = CountDownLatch(1)
        queue.enqueue("a".repeat(64), "jogo", 10)
        // The job signals that it is running, then loops until the queue asks it to stop.
        queue.start { _, control -> running.countDown(); while (!control.isStopRequested()) Thread.sleep(10) }
        assertTrue(running.await(10, TimeUnit.SECONDS))
        // Deleting the file and then writing state/x turns the state path into a directory.
        state.delete(); File(state, "x").apply { parentFile!!.mkdirs() }.writeText("")
        assertThrows(IOException::class.java) { queue.close() }
        state.deleteRecursively()
        PersistentTransferQueue(state, 1).close()
    }

    /** A download retried after a failed checksum starts over, so it reports less than the try before. */
    @Test fun aRetriedDownloadMayStartOverFromZero() {
        PersistentTransferQueue(File(app.filesDir, "fila/refazer"), 1).use { queue ->
            val sha = "b".repeat(64)
            queue.enqueue(sha, "jogo", 10)
            queue.start { _, control ->
                if (queue.snapshot().single().completedBytes == 0L) { control.reportProgress(10); throw IntegrityException() }
                control.reportProgress(4)
            }
            waitFor { queue.snapshot().single().state == TransferState.failed }
            assertTrue(queue.resume(sha))
            waitFor { queue.snapshot().single().state != TransferState.running }
            assertEquals(TransferState.completed, queue.snapshot().single().state)
        }
    }

    /**
     * Writes one state into SaveVault, schedules the job and runs SaveSyncJob by hand. The upload
     * path is built from the SaveKey fields: the second as folder, then the first, third, fourth
     * and fifth joined by dots. One upload is counted and no reschedule is asked for.
     */
    @Test fun savedStateUploadsThroughTheJob() {
        repo(TestCloud.privateBase)
        val state = ByteArray(5_000) { (it % 17).toByte() }
        SaveVault(File(app.filesDir, "saves")).write(SaveKey("jogador1", "jogo-salvo", "fceumm", "ac0d00a", "states"), state)
        SaveCloud.schedule(app)
        val job = app.getSystemService(JobScheduler::class.java).allPendingJobs.single()
        assertEquals(SaveSyncJob::class.java.name, job.service.className)
        val service = Robolectric.setupService(SaveSyncJob::class.java)
        // Builds JobParameters from an empty Parcel through its CREATOR and recycles the Parcel
        // right after.
        val params = Parcel.obtain().let { JobParameters.CREATOR.createFromParcel(it).also { _ -> it.recycle() } }
        assertTrue(service.onStartJob(params))
        waitFor { shadowOf(service).isJobFinished }
        assertFalse(shadowOf(service).isRescheduleNeeded)
        assertArrayEquals(state, File(TestCloud.root, "saves/jogo-salvo/jogador1.fceumm.ac0d00a.states").readBytes())
        assertEquals(1, app.getSharedPreferences("saves_nuvem", Context.MODE_PRIVATE).getInt("enviados", 0))
    }

    /**
     * PairView shows a code from the server; approving it on TestCloud returns the token the app
     * must store under the "cloud" preferences, with the base taken from BuildConfig.
     */
    @Test fun pairingStoresAddressAndToken() {
        val activity = Robolectric.buildActivity(PairActivity::class.java).setup().get()
        val view = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as PairView
        waitFor { view.state is PairView.State.Code }
        val token = TestCloud.approve((view.state as PairView.State.Code).code)
        waitFor { view.state is PairView.State.Connected }
        val repo = LibraryRepository(app)
        assertEquals(BuildConfig.FLIPER_PAIR_BASE, repo.cloudBase())
        assertEquals(token, app.getSharedPreferences("cloud", Context.MODE_PRIVATE).getString("token", null))
    }

    @Test fun appUpdaterDownloadsANewerReleaseAndTheReceiverHandlesItsStatus() {
        val apk = ByteArray(40_000) { (it % 31).toByte() }
        TestCloud.put("app/fliper-9000.apk", apk)
        TestCloud.put("app/latest.json", """{"versionCode":9000,"versionName":"9.0","size":${apk.size},
            "sha256":"${sha256(apk)}","notes":"Novidades","url":"/app/fliper-9000.apk"}""".toByteArray())
        val repo = repo(TestCloud.privateBase)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // Registers filesystem stats for filesDir, so free-space queries there return known
        // values.
        ShadowStatFs.registerStats(activity.filesDir, 100_000, 100_000, 100_000)
        val overlay = OverlayView(activity, true)
        val updater = AppUpdater(activity, repo, overlay) {}
        // Publishes release 9000 with a matching hash. check(force = true) must show the overlay,
        // and SOUTH confirms, so the apk is written before an installer session appears.
        updater.check(force = true)
        waitFor { overlay.showing }
        assertEquals(9000, updater.available?.versionCode)
        overlay.key(PadButton.SOUTH) // "Atualizar agora"
        val installer = activity.packageManager.packageInstaller
        waitFor { installer.allSessions.isNotEmpty() }
        assertArrayEquals(apk, File(AppUpdater.dir(activity), "fliper-9000.apk").readBytes())

        // A failed session must show a toast that begins with "Atualização não instalada".
        shadowOf(installer).setSessionFails(installer.allSessions.single().sessionId)
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Atualização não instalada"))

        // Simulates the app being replaced: the apk named after the installed version must be
        // deleted by the receiver, while the 9000 file stays.
        val installed = AppUpdater.versionCode(app)
        val old = File(AppUpdater.dir(app), "fliper-$installed.apk").apply { writeText("velho") }
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.packageName))
        waitFor { !old.exists() }
        assertTrue(File(AppUpdater.dir(app), "fliper-9000.apk").exists())
        updater.close()
    }
}
