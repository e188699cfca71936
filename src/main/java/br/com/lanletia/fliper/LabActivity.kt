/*
 * Runs a test lab screen. It lists validation actions: choosing a storage folder, indexing USB
 * files, device diagnostics, a save recovery check, the controller lab, test ROM launches for four
 * systems and a USB write self-test. A tap runs the action whose position in the list matches.
 * Long jobs go through task, which runs them one at a time on a single worker thread, uses the
 * busy flag to block re-entry and shows the resulting text in a dialog on the UI thread. Intent
 * extras can trigger the same jobs and log the results instead. onDestroy stops the worker.
 */
package br.com.lanletia.fliper

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.InputDevice
import android.view.View
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.ListView
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.Executors

class LabActivity : Activity() {
    /**
     * Read by index to check that a "tree" entry exists; lazy because the Context is not usable
     * while the Activity is being constructed.
     */
    private val prefs by lazy { getSharedPreferences("storage", MODE_PRIVATE) }
    /**
     * With a single thread, menu jobs and Intent-triggered jobs all run one after another in the
     * order they are submitted.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Set by task and cleared on the UI thread only after the result arrives; while it is set,
     * chooseTree and further tasks do nothing.
     */
    private var busy = false
    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        // The click handler maps positions to actions by index, so inserting an entry shifts every
        // action below it; position 0 only shows a description.
        val view = ListView(this).apply { id=android.R.id.list; adapter=ArrayAdapter(this@LabActivity, android.R.layout.simple_list_item_1, listOf("FLIPER · Laboratório 0.3 — NES, SNES, Mega Drive e Master System de teste","Escolher pasta USB ou armazenamento autorizado","Indexar arquivos da pasta escolhida (até 512 MiB)","Diagnóstico do aparelho e controles conectados","Testar recuperação de dados de exemplo (não é progresso de jogo)","Testar e calibrar controles (PS4, PS5, Xbox, 8BitDo…)","Jogar ROM NES de teste (pasta roms do app)","Jogar ROM SNES de teste (pasta roms do app)","Jogar ROM Mega Drive de teste (pasta roms do app)","Jogar ROM Master System de teste (pasta roms do app)","Autoteste de gravação no pendrive (Fliper/.autoteste)"))
            setOnItemClickListener { _,_,position,_ -> when(position){0->report("Laboratório","Ferramenta de validação: armazenamento, controles e jogos de teste NES/SNES/Mega Drive/Master System (FCEUmm, Snes9x e Genesis Plus GX). Interface premium, biblioteca e catálogo ainda pendentes.");1->chooseTree();2->index();3->diagnostics();4->recoveryTest();5->startActivity(Intent(this@LabActivity,ControllerLabActivity::class.java));6->playTestRom("nes");7->playTestRom("snes");8->playTestRom("md");9->playTestRom("sms");10->task { LibraryRepository(this@LabActivity).usbSelfTest() }} } }
        setContentView(view)
        // Starting the selection at index 1 puts remote or gamepad focus on the first real action
        // instead of the header row.
        view.requestFocus(); view.setSelection(1)
        // After a recreation savedInstanceState is non-null, so the actions of the same launching
        // Intent are not repeated.
        if (savedInstanceState==null) runIntentActions(intent)
    }
    /**
     * A new Intent delivered to the live activity also has its extras acted on; this code does not
     * replace the stored intent.
     */
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); runIntentActions(intent) }
    /** Executa as ações de teste pedidas pelos extras do Intent. */
    private fun runIntentActions(intent: Intent) {
        if (intent.getBooleanExtra("fliper.autoplay", false))
            // The system defaults to "nes" when the extra is missing; without fliper.file,
            // playTestRom picks the first matching file by name.
            playTestRom(intent.getStringExtra("fliper.system") ?: "nes", intent.getStringExtra("fliper.file"))
        // Configura o servidor de sincronização quando o Intent traz endereço e chave.
        val cloudBase = intent.getStringExtra("fliper.cloud.base")
        val cloudToken = intent.getStringExtra("fliper.cloud.token")
        // Both extras are required; any exception from setCloud is caught and logged only as
        // "recusada", and the token itself never reaches the log.
        if (cloudBase != null && cloudToken != null) Log.i("FliperLab",
            "nuvem: ${runCatching { LibraryRepository(this).setCloud(cloudBase, cloudToken); "configurada ($cloudBase)" }.getOrElse { "recusada" }}")
        // Regista o MD5 e o caminho relativo de cada arquivo de jogos, downloads e saves.
        if (intent.getBooleanExtra("fliper.inventario", false)) worker.execute {
            // A missing folder adds nothing, because the isFile filter drops a root that does not
            // exist; sorting by path keeps the log order stable between runs.
            val arquivos = listOf("games", "downloads", "saves")
                .flatMap { pasta -> File(filesDir, pasta).walkTopDown().filter { it.isFile }.toList() }
                .sortedBy { it.path }
            for (arquivo in arquivos) {
                // Each file gets a fresh digest, so one hash never carries over into the next.
                val digest = MessageDigest.getInstance("MD5")
                arquivo.inputStream().use { stream ->
                    val buffer = ByteArray(65536)
                    // Reading in 64 KiB chunks means even large ROMs are never held in memory
                    // whole.
                    while (true) {
                        val read = stream.read(buffer)
                        if (read < 0) break
                        digest.update(buffer, 0, read)
                    }
                }
                // Each byte is masked to 0..255 and printed as two lowercase hex digits (for
                // example -1 becomes 255, then "ff"), giving a 32-character hash.
                val md5 = digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
                // Two spaces and a forward-slash relative path give the same line layout as the
                // md5sum tool.
                Log.i("FliperInventario", "$md5  ${arquivo.relativeTo(filesDir).invariantSeparatorsPath}")
            }
            // The closing count line marks the end of the inventory even when zero files were
            // found.
            Log.i("FliperInventario", "fim ${arquivos.size}")
        }
        // These jobs share the worker, so when one Intent sets several flags they run in this
        // order: inventory, export, restore, self-test. Any failure is logged as FALHOU with its
        // message.
        if (intent.getBooleanExtra("fliper.exportarSaves", false)) worker.execute {
            Log.i("FliperSaves", "exportar: ${runCatching { SaveRestore.exportToAppFolder(this) }.fold({ it }, { "FALHOU ${it.message}" })}")
        }
        if (intent.getBooleanExtra("fliper.restaurarSaves", false)) worker.execute {
            // Newlines in the multi-line report become " | " so each result fits on one log line.
            Log.i("FliperSaves", "restaurar: ${runCatching { SaveRestore.restore(this, LibraryRepository(this)).replace("\n", " | ") }.fold({ it }, { "FALHOU ${it.message}" })}")
        }
        if (intent.getBooleanExtra("fliper.usbselftest", false)) worker.execute {
            Log.i("FliperLab", "autoteste pendrive: ${runCatching { LibraryRepository(this).usbSelfTest().replace("\n", " | ") }.fold({ it }, { "FALHOU ${it.message}" })}")
        }
    }
    /** Installs any BIOS found in the app's external roms folder, then picks the first test ROM
    *  for the given system, validates its size and passes it to GameActivity. */
    private fun playTestRom(system: String, requestedFile: String? = null) {
        // An unknown system ends with a dialog; "return report" works because report returns Unit.
        val spec = CoreRegistry.forSystem(system)
            ?: return report("Sistema desconhecido", system)
        // BIOS na pasta roms são instaladas antes de escolher a ROM.
        getExternalFilesDir("roms")?.listFiles { file ->
            file.isFile && Bios.target(file.name) != null
        }?.forEach { bios ->
            LibraryRepository(this).installBios(bios.name, Uri.fromFile(bios), bios.length())
        }
        // A candidate must be a plain non-BIOS file whose name maps to this spec and, if a name
        // was requested, match it. Among candidates the alphabetically first wins, for example
        // "a.nes" over "b.nes".
        val external = getExternalFilesDir("roms")?.listFiles { file ->
            file.isFile && Bios.target(file.name) == null &&
                    CoreRegistry.forFile(file.name) == spec &&
                    (requestedFile == null || file.name == requestedFile)
        }?.minByOrNull { it.name }
        if (external != null) {
            // Files under 16 bytes or over the spec's limit are rejected before any bytes are
            // read.
            if (external.length() !in 16L..spec.maxRomBytes) return report(
                "ROM inválida", "${external.name} tem tamanho fora do esperado para ${system.uppercase()}.")
            // A catalog title is looked up only for keepName specs; any failure there falls back
            // to the file name without its extension.
            val displayName = if (spec.keepName) {
                runCatching {
                    LibraryRepository(this).arcadeNames()[external.nameWithoutExtension]
                        ?.title?.let { ArcadeNames.shortTitle(it) }
                }.getOrNull()
            } else null
            val title = displayName ?: external.nameWithoutExtension
            // For example, a 20 MiB file (20971520 bytes, above 16777216) opens in place with its
            // hash taken from the file, while a 1 MiB file is read into memory and imported.
            if (spec.keepName || external.length() > 16L * 1024 * 1024) {
                // ROMs que mantêm o nome original ou maiores que 16 MiB são abertas no próprio local.
                return startActivity(Intent(this, GameActivity::class.java)
                    .putExtra(GameActivity.EXTRA_ROM, external.absolutePath)
                    .putExtra(GameActivity.EXTRA_SHA, external.sha256())
                    .putExtra(GameActivity.EXTRA_SYSTEM, spec.system)
                    .putExtra(GameActivity.EXTRA_TITLE, title))
            }
            // The hash comes from the same bytes that are imported, so EXTRA_SHA describes the
            // stored copy.
            val bytes = external.readBytes()
            val sha256 = sha256(bytes)
            val stored = RomStore(File(filesDir, "games")).importRom(bytes, external.extension)
            return startActivity(Intent(this, GameActivity::class.java)
                .putExtra(GameActivity.EXTRA_ROM, stored.absolutePath)
                .putExtra(GameActivity.EXTRA_SHA, sha256)
                .putExtra(GameActivity.EXTRA_SYSTEM, spec.system)
                .putExtra(GameActivity.EXTRA_TITLE, title))
        }
        val extensions = spec.extensions.joinToString("/") { ".$it" }
        // The fallback path is only message text for when external storage is unavailable.
        val folder = getExternalFilesDir("roms")?.absolutePath ?: "Android/data/$packageName/files/roms"
        report("Nenhuma ROM de teste",
            "Coloque um arquivo $extensions autorizado em $folder e tente de novo.")
    }

    /**
     * Dialogs are skipped once the activity is finishing or destroyed, because a late worker
     * result would otherwise open a window on a dead activity.
     */
    private fun report(title:String, message:String) { if (!isFinishing && !isDestroyed) AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("OK", null).show() }
    private fun chooseTree() { if (busy) return
        // Request code 10 ties this launch to onActivityResult; the persistable flag lets the
        // grant outlive process restarts.
        try { @Suppress("DEPRECATION") startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION), 10) }
        catch (_: ActivityNotFoundException) { report("Seletor indisponível","Este Fire OS não oferece seleção de pasta. É necessário um provedor SAF compatível instalado pelo usuário. Nenhum caminho USB será acessado sem autorização; não é necessário root.") }
    }
    /**
     * The kept grants are the intersection with what the picker returned. Without read access,
     * require throws and the failure dialog shows; write access is persisted only if it was
     * granted. The tree is stored only after the permission has been taken.
     */
    @Deprecated("Compatibilidade com API 28")
    override fun onActivityResult(requestCode:Int,resultCode:Int,data:Intent?) { super.onActivityResult(requestCode,resultCode,data); if (requestCode==10 && resultCode==RESULT_OK && data!=null) data.data?.let { try { val flags=data.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION); require(flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0); contentResolver.takePersistableUriPermission(it,if (flags and Intent.FLAG_GRANT_WRITE_URI_PERMISSION != 0) Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION else Intent.FLAG_GRANT_READ_URI_PERMISSION); LibraryRepository(this).setTree(it); report("Pasta selecionada","Acesso persistido. Nenhum arquivo foi movido ou apagado. Use Indexar para ler os arquivos.") } catch (_: Exception) { report("Acesso não persistido","O provedor não concedeu permissão persistente. Selecione novamente com um provedor compatível.") } } }
    /**
     * A SecurityException is reported as a revoked permission, and any other exception only by its
     * class name. busy is cleared on the UI thread just before the result dialog, which appears
     * over the "started" dialog shown right away.
     */
    private fun task(work:()->String) { if(busy) return; busy=true; worker.execute { val result=try { work() } catch (_: SecurityException) { "Permissão revogada. Selecione novamente a pasta; dados anteriores preservados." } catch (error: Exception) { "Operação interrompida (${error.javaClass.simpleName}). Nenhum arquivo original foi alterado. Confira conexão, permissão e limites de leitura." }; runOnUiThread { busy=false; report("Resultado do laboratório", result) } }; report("Operação iniciada","Aguarde o resultado. Voltar fecha esta mensagem; a leitura continua enquanto o laboratório estiver aberto.") }
    /**
     * Duplicates count n−1 for each group of n files with the same SHA-256; three identical copies
     * plus one unique file give 2. Recognized files are those the catalog identifies by their
     * hashes and system.
     */
    private fun index() { if(prefs.getString("tree",null)==null) return report("Escolha uma pasta","Selecione primeiro a pasta ROMS ou um armazenamento de teste equivalente."); task { val result=LibraryRepository(this).indexUsb(); val files=result.rows.map { it.file }; val duplicates=files.groupBy { it.hashes.sha256 }.values.sumOf { (it.size-1).coerceAtLeast(0) }; val catalog=LibraryRepository(this).catalog(); val recognized=files.count { catalog.identify(it.hashes, it.system) != null }; "${files.size} arquivos de jogo (${result.hashed} lidos, ${result.reused} sem mudança); $recognized reconhecidos no catálogo; $duplicates duplicatas por SHA-256. Nenhum arquivo foi alterado. Reconhecer pelo hash não prova que a ROM funcione." } }
    /**
     * Virtual devices are filtered out so only physical inputs are listed; maxMemory is the JVM
     * heap limit converted to MiB.
     */
    private fun diagnostics() { val controls=InputDevice.getDeviceIds().asList().mapNotNull{InputDevice.getDevice(it)}.filterNot{it.isVirtual}.joinToString("\n"){it.name}; report("Diagnóstico local","Modelo: ${Build.MODEL}\nAPI: ${Build.VERSION.SDK_INT}\nABI: ${Build.SUPPORTED_ABIS.joinToString()}\nMemória máxima JVM: ${Runtime.getRuntime().maxMemory()/1024/1024} MiB (não é RAM total)\n\nDispositivos de entrada:\n$controls\n\nDetecção não comprova mapeamento ou compatibilidade em jogos.") }
    /**
     * The first write stores a good copy. The second write's result is overwritten with a single
     * zero byte, and latest must then return the first copy, otherwise check throws and task
     * reports an interruption. The fixed key means each run reuses the same slot.
     */
    private fun recoveryTest() = task { val vault=SaveVault(File(filesDir,"lab-save-tests")); val key=SaveKey("lab","own-test","byte-test","1","states"); val safe="Dados de teste Fliper, sem ROM ou emulação".toByteArray(); vault.write(key,safe); vault.write(key,"versão a corromper para teste".toByteArray()).apply { writeBytes(byteArrayOf(0)) }; vault.latest(key).contentEquals(safe).also{check(it)}; "Recuperação de bytes confirmada: cópia corrompida ignorada e cópia anterior íntegra restaurada. Isso não testa o estado salvo do emulador. Dados exclusivos do laboratório; nenhum progresso de jogador alterado." }
    /**
     * shutdownNow interrupts the running job and drops queued ones; a job that still posts its
     * result afterwards is caught by the guard in report.
     */
    override fun onDestroy() { worker.shutdownNow(); super.onDestroy() }
}
