/*
 * Runs a controller test screen that shows live gamepad input, logs key and axis events into a
 * bounded buffer, and writes that buffer to a report file on every pause. An intent flag picks the
 * mode: setup mode runs a CalibrationWizard on one gamepad and closes on a later button release,
 * while the default mode draws live state, fills a per-device checklist and starts calibration for
 * gamepads that are neither confirmed nor saved. Device callbacks, key events and motion events
 * all update shared fields (wizard, wizardDevice, active, mappers, axesOf, the status strings) and
 * then call render, which turns them into a ControllerPadView.State. Mappers are cached per device
 * id and dropped whenever the device changes, disconnects or finishes calibration, so the next
 * lookup rebuilds them.
 */
package br.com.lanletia.fliper

import android.app.Activity
import android.content.Context
import android.graphics.PointF
import android.hardware.input.InputManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

/**
 * Laboratório de controles. Dois modos:
 *
 *  - padrão: mostra leitura ao vivo, guarda os últimos eventos e grava um
 *    relatório junto com os controles realmente conectados;
 *  - configuração: ao abrir, calibra automaticamente o gamepad que estiver
 *    conectado. Conectado enquanto estiver aberto, o novo também é levado
 *    direto ao assistente.
 */
class ControllerLabActivity : Activity(), InputManager.InputDeviceListener {

    /**
     * Set in onCreate before the first render; every render writes its state here.
     */
    private lateinit var pad: ControllerPadView

    /**
     * Read once from the launching intent; decides whether render and dispatchKeyEvent follow the
     * setup-wizard branches.
     */
    private val setup: Boolean by lazy { intent.getBooleanExtra(EXTRA_SETUP, false) }

    private val target: String? by lazy { intent.getStringExtra(EXTRA_CHECKLIST) }

    /**
     * Timestamped log lines, oldest first; record trims it to MAX_EVENTS.
     */
    private val events = ArrayDeque<String>()
    /**
     * Cache of mappers by device id; onInputDeviceChanged, onInputDeviceRemoved, a finished
     * calibration and Select + Start clear entries so mapper(d) asks ControllerSupport again.
     */
    private val mappers = LinkedHashMap<Int, InputMapper>()
    /**
     * Latest joystick axis values per device id, used by render for the sticks and triggers.
     */
    private val axesOf = LinkedHashMap<Int, Map<Int, Float>>()
    /**
     * Id of the device that last gave input or started calibrating; -1 means none, and render
     * prefers this device when choosing what to show.
     */
    private var active = -1

    /** Uma lista de verificação por gamepad. */
    private val checklists = LinkedHashMap<Int, ControllerChecklist>()

    /**
     * Set and cleared together with wizardDevice; a null wizard means no calibration is running.
     */
    private var wizard: CalibrationWizard? = null
    private var wizardDevice = -1
    /**
     * True when the last wizard key was already used, so renderSetup prefixes the retry text; any
     * other outcome clears it.
     */
    private var duplicate = false
    // Assistente de configuração
    private var setupDone = false
    /**
     * Set only in setup mode when calibration finishes, and read by renderSetup for the done
     * screen.
     */
    private var doneLabel = ""
    /**
     * Uptime in milliseconds at that finish, used for the 600 ms grace before a release closes the
     * screen.
     */
    private var doneAt = 0L
    private var lastKey = ""
    /**
     * Last logged axis summary, shared by all devices, so only changes are recorded.
     */
    private var lastAxes = ""
    private var last = "Aperte qualquer botão do controle."

    /**
     * Sets up the window and view, registers for device changes, starts a calibration if one is
     * due, and draws once.
     */
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Tela cheia e sempre acesa.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            )
        // An animator scale of 0 means animations are turned off; if the setting is missing, the
        // default of 1 leaves motion on.
        val noAnim = Settings.Global.getFloat(
            contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f
        ) == 0f
        pad = ControllerPadView(this, reduceMotion = noAnim)
        setContentView(pad)

        // Runs before gamepads(), profile() or saved() are first used in this activity.
        ControllerSupport.init(this)
        // With a null handler, callbacks arrive on the calling thread's looper, which is the main
        // thread here.
        getSystemService(InputManager::class.java).registerInputDeviceListener(this, null)

        // Setup mode calibrates the first gamepad even if it is already calibrated; the default
        // mode only picks pending ones.
        if (setup) {
            gamepads().firstOrNull()?.let { startCalibration(it) }
        } else {
            startPendingCalibration()
        }
        render()
    }

    override fun onPause() {
        // Each pause with events writes a new file; events is never cleared, so later reports
        // repeat earlier lines.
        writeReport()
        super.onPause()
    }

    override fun onDestroy() {
        // Matches the registration made in onCreate.
        getSystemService(InputManager::class.java).unregisterInputDeviceListener(this)
        super.onDestroy()
    }

    // --- Dispositivos -------------------------------------------------
    override fun onInputDeviceAdded(id: Int) {
        // Any device is logged here, not only gamepads.
        InputDevice.getDevice(id)?.let { device ->
            record("conectado: ${describe(device)}")
        }
        // No modo configuração, ligar um controle leva direto ao assistente.
        if (setup) {
            // Only starts when no wizard is running and setup is not already finished; virtual
            // devices are skipped.
            if (wizard == null && !setupDone) {
                InputDevice.getDevice(id)
                    ?.takeIf(::isGamepad)?.takeIf { !it.isVirtual }
                    ?.let { startCalibration(it) }
            }
        } else {
            startPendingCalibration()
        }
        render()
    }

    /**
     * A disconnect drops the cached mapper; checklists and axesOf keep their entries for that id.
     */
    override fun onInputDeviceRemoved(id: Int) {
        record("desconectado: id $id")
        mappers.remove(id)
        // Disconnecting the device being calibrated throws away the wizard unsaved; setup mode
        // moves on to the next gamepad.
        if (wizardDevice == id) {
            wizard = null; wizardDevice = -1
            if (setup) gamepads().firstOrNull()?.let { startCalibration(it) }
        }
        render()
    }

    /**
     * The device's keys or axes may differ now, so the mapper is rebuilt on next use.
     */
    override fun onInputDeviceChanged(id: Int) {
        mappers.remove(id)
        render()
    }

    private fun record(line: String) {
        // Locale.ROOT keeps the digits ASCII whatever the device language is.
        val stamped = "${SimpleDateFormat("HH:mm:ss.SSS", Locale.ROOT).format(Date())} $line"
        Log.i(TAG, stamped)
        events.addLast(stamped)
        // At the cap, each new line removes the oldest one, so the buffer holds at most 600 lines.
        while (events.size > MAX_EVENTS) events.removeFirst()
    }

    private fun writeReport() {
        // Nothing is written if no event has been recorded since the activity was created.
        if (events.isEmpty()) return
        try {
            // getExternalFilesDir returns null when external storage is unavailable, and then no
            // report is written.
            val dir = getExternalFilesDir("diagnostico") ?: return
            dir.mkdirs()
            // The name has one-second resolution, so two pauses in the same second write to the
            // same file.
            val file = File(dir, "controles-" +
                SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(Date()) + ".txt")
            file.writeText(buildString {
                appendLine("Fliper · relatório de controles")
                appendLine("aparelho=${Build.MANUFACTURER} ${Build.MODEL} api=${Build.VERSION.SDK_INT} fireOs=${ControllerSupport.fireOs}")
                gamepads().forEach { device ->
                    appendLine("controle: ${describe(device)}")
                    // The calibration line appears only for devices that have a saved mapping.
                    val saved = saved(device)
                    if (saved.isNotEmpty()) {
                        appendLine("  calibração: ${CalibrationWizard.encode(saved)}")
                    }
                }
                appendLine("--- eventos")
                events.forEach { appendLine(it) }
            })
            Log.i(TAG, "relatório: ${file.absolutePath}")
        } catch (e: Exception) {
            // Errors are only logged so that onPause still reaches super.onPause.
            Log.e(TAG, "relatório não gravado", e)
        }
    }

    // --- Calibração de botões -----------------------------------------
    private fun isGamepad(d: InputDevice): Boolean = ControllerSupport.isGamepad(d)

    private fun gamepads(): List<InputDevice> = ControllerSupport.gamepads()

    private fun profile(d: InputDevice): ControllerProfile = ControllerSupport.profile(d)

    private fun saved(d: InputDevice): Map<Int, PadButton> = ControllerSupport.saved(this, d)

    private fun mapper(d: InputDevice): InputMapper =
        mappers.getOrPut(d.id) { ControllerSupport.mapper(this, d) }

    /**
     * Replaces any running wizard without saving it and makes this device the active one,
     * resetting the duplicate and done flags.
     */
    private fun startCalibration(d: InputDevice) {
        wizard = CalibrationWizard(profile(d))
        wizardDevice = d.id
        active = d.id
        duplicate = false
        setupDone = false
        last = "Calibrando ${profile(d).label}."
    }

    private fun startPendingCalibration() {
        // Never interrupts a running wizard; otherwise it picks the first gamepad that is neither
        // confirmed nor calibrated.
        if (wizard != null) return
        gamepads().firstOrNull { !profile(it).confirmed && saved(it).isEmpty() }
            ?.let(::startCalibration)
    }

    // --- Eventos do hardware ------------------------------------------
    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        // No modo configuração, Voltar sempre encerra a tela.
        if (setup && e.keyCode == KeyEvent.KEYCODE_BACK) {
            // Both down and up are consumed so the down never reaches the default Back handling;
            // only the release finishes.
            if (e.action == KeyEvent.ACTION_UP) finish()
            return true
        }

        // Events with no source device get the default handling.
        val d = e.device ?: return super.dispatchKeyEvent(e)
        if (isGamepad(d)) {
            // Only the first down and up are logged, not auto-repeats; "—" marks a key the profile
            // table does not name.
            if (e.repeatCount == 0 && (e.action == KeyEvent.ACTION_DOWN || e.action == KeyEvent.ACTION_UP)) {
                val direction = if (e.action == KeyEvent.ACTION_DOWN) "↓" else "↑"
                val canonical = profile(d).keys[e.keyCode]?.name ?: "—"
                record(
                    "$direction key=${e.keyCode} ${KeyEvent.keyCodeToString(e.keyCode)} scan=${e.scanCode} " +
                        "${ids(d)} perfil→$canonical"
                )
            }
            if (setup) {
                if (setupDone || wizard == null) {
                    // Qualquer botão solto encerra; a folga de 600 ms ignora o
                    // keyUp do botão que acabou de concluir a calibração.
                    if (e.action == KeyEvent.ACTION_UP && e.repeatCount == 0) {
                        if (SystemClock.uptimeMillis() - doneAt > 600) finish()
                    }
                    return true
                }
                // With several gamepads, a press on another pad at step 1 moves the wizard to it,
                // which is how the user chooses the pad to configure.
                if (d.id != wizardDevice && wizard?.step == 1 && e.action == KeyEvent.ACTION_DOWN)
                    startCalibration(d)
            }
            val w = wizard
            // All events from the device being calibrated are consumed here; only first presses
            // are passed to the wizard.
            if (w != null && d.id == wizardDevice) {
                if (e.action == KeyEvent.ACTION_DOWN && e.repeatCount == 0) {
                    val outcome = w.record(e.keyCode)
                    duplicate = outcome == CalibrationWizard.Outcome.DUPLICATE
                    last = when (outcome) {
                        CalibrationWizard.Outcome.DUPLICATE -> "Essa tecla já foi usada. Aperte outro botão."
                        CalibrationWizard.Outcome.RECORDED -> "Tecla ${e.keyCode} (scan ${e.scanCode}) gravada."
                        CalibrationWizard.Outcome.FINISHED -> {
                            // Saves the result, then drops the mapper so the next lookup uses the
                            // new calibration before the wizard is cleared.
                            ControllerSupport.save(this, d, w.result)
                            record("calibração gravada ${ids(d)}: ${CalibrationWizard.encode(w.result)}")
                            mappers.remove(d.id)
                            wizard = null; wizardDevice = -1
                            if (setup) {
                                setupDone = true
                                // Used by the 600 ms grace check above.
                                doneAt = SystemClock.uptimeMillis()
                                doneLabel = profile(d).label
                            }
                            "Calibração gravada para ${d.name}."
                        }
                    }
                    render()
                }
                return true
            }
            // Repeats are still consumed by the return below, but they change nothing.
            if (e.repeatCount == 0) {
                val profile = profile(d)
                // Read before onKey so East only exits when the list was already complete before
                // this event, not when this same press completes it.
                val wasComplete = checklist(d).complete
                val button = mapper(d).onKey(e.keyCode, e.action == KeyEvent.ACTION_DOWN)
                if (wasComplete && e.action == KeyEvent.ACTION_UP && button == PadButton.EAST) {
                    finish()
                    return true
                }
                // Both buttons must be in the mapper's pressed set after this press, so holding
                // one and pressing the other triggers it.
                if (e.action == KeyEvent.ACTION_DOWN && button != null &&
                    mapper(d).pressed.containsAll(listOf(PadButton.SELECT, PadButton.START))
                ) {
                    // Select + Start é atalho reservado para refazer o assistente.
                    mappers.remove(d.id)
                    startCalibration(d)
                    render()
                    return true
                }
                // Only presses count toward the checklist; releases just update the view.
                if (e.action == KeyEvent.ACTION_DOWN) track(d)
                active = d.id
                if (e.action == KeyEvent.ACTION_DOWN) {
                    lastKey = "Última tecla: ${e.keyCode} (scan ${e.scanCode}) → ${button?.let { profile.buttonName(it) } ?: "sem uso"}"
                }
                if (e.action == KeyEvent.ACTION_DOWN && !checklist(d).complete) {
                    last = "${d.name}: tecla ${e.keyCode} (${KeyEvent.keyCodeToString(e.keyCode)}, scan ${e.scanCode}) → ${button?.let { profile.buttonName(it) } ?: "sem uso"}"
                }
                render()
            }
            return true
        }
        // Only the release of Menu acts; its press falls through to the default handling.
        if (e.action == KeyEvent.ACTION_UP && e.keyCode == KeyEvent.KEYCODE_MENU) {
            gamepads().firstOrNull()?.let { startCalibration(it) }
            render()
            return true
        }
        // Voltar no controle remoto cancela a calibração sem gravar.
        if (e.keyCode == KeyEvent.KEYCODE_BACK && wizard != null) {
            // The press is consumed too, and only the release cancels the wizard.
            if (e.action == KeyEvent.ACTION_UP) {
                wizard = null; wizardDevice = -1
                last = "Calibração cancelada; nada foi gravado."
                render()
            }
            return true
        }
        return super.dispatchKeyEvent(e)
    }

    /**
     * Handles only move events from gamepads; other motion gets the default handling.
     */
    override fun onGenericMotionEvent(e: MotionEvent): Boolean {
        val d = e.device ?: return super.onGenericMotionEvent(e)
        if (isGamepad(d) && e.action == MotionEvent.ACTION_MOVE) {
            // One entry per joystick axis; if several ranges report the same axis, associate keeps
            // the last one.
            val values = d.motionRanges
                .filter { (it.source and InputDevice.SOURCE_JOYSTICK) != 0 }
                .associate { it.axis to e.getAxisValue(it.axis) }
            mapper(d).onAxes(values)
            track(d, values)
            axesOf[d.id] = values
            active = d.id
            // Axes under 0.5 in magnitude are left out, e.g. X at 0.73 and Y at 0.2 give
            // "AXIS_X=0.7", so the log only grows when the set of deflected axes or their rounded
            // values changes.
            val report = values.filterValues { abs(it) >= 0.5f }
                .entries.sortedBy { it.key }
                .joinToString(" ") { "${MotionEvent.axisToString(it.key)}=%.1f".format(it.value) }
            if (report != lastAxes) {
                lastAxes = report
                record("eixos ${ids(d)}: ${report.ifEmpty { "repouso" }}")
            }
            render()
            return true
        }
        return super.onGenericMotionEvent(e)
    }

    /**
     * Vendor and product ids are shown as four hex digits, e.g. 0x54c becomes "054c".
     */
    private fun ids(d: InputDevice) = "[%04x:%04x %s]".format(d.vendorId, d.productId, d.name)

    /**
     * One checklist per device id, created on first use and kept after a disconnect.
     */
    private fun checklist(d: InputDevice) =
        checklists.getOrPut(d.id) { ControllerChecklist() }

    /**
     * Updates the device's checklist with axes and held buttons, and acts once when the list goes
     * from incomplete to complete.
     */
    private fun track(d: InputDevice, axes: Map<Int, Float> = emptyMap()) {
        val checklist = checklist(d)
        val had = checklist.complete
        // Axes count after `had`, so a list that a stick completes also saves its proof.
        checklist.axes(axes)
        mapper(d).pressed.forEach(checklist::press)
        // The proof is stored only for DualShock 4 and DualSense, under keys "ps4-laboratorio" or
        // "ps5-laboratorio"; other families are only logged.
        if (!had && checklist.complete) {
            val key = when (profile(d).family) {
                ControllerFamily.DUALSHOCK4 -> "ps4"
                ControllerFamily.DUALSENSE -> "ps5"
                else -> null
            }
            val proof = "todos os ${checklist.total} botões e eixos responderam em " +
                "${GuidedTests.stamp()} (${profile(d).label} %04x:%04x)"
                    .format(d.vendorId, d.productId)
            if (key != null) getSharedPreferences("testes-fisicos", Context.MODE_PRIVATE)
                .edit().putString("$key-laboratorio", proof).apply()
            record("lista completa: $proof")
            last = "Lista completa: $proof. Agora jogue 2 minutos e registre Passou ou Falhou em Testes guiados."
            Log.i("FliperTestes", "${key ?: profile(d).family.name}-laboratorio: $proof (evidência técnica, não aprovação)")
        }
    }

    /**
     * Builds one report line with ids, source flags, profile, the SDL GUID built from the device's
     * button and axis masks, how the SDL entry matched, and the list of axis names.
     */
    private fun describe(d: InputDevice): String {
        val (buttonMask, axisMask) = ControllerSupport.sdlKey(d)
        val guid = SdlGamepadDb.guid(d.vendorId, d.productId, buttonMask, axisMask)
        val mapping = ControllerSupport.sdlMatch(d)
        val sdlMatchNote = mapping?.let {
            " (${if (it.exact) "exato" else "pelo nome"}: ${it.entry.name})"
        } ?: " (sem entrada)"
        return buildString {
            append("${ids(d)} sources=0x%08x teclado=${d.keyboardType} controlador#=${d.controllerNumber}".format(d.sources))
            append(" perfil=${profile(d).family}${if (profile(d).confirmed) "" else "(não confirmado)"} origem=${profile(d).source}")
            append(" sdl=$guid$sdlMatchNote")
            append(" eixos=${d.motionRanges.map { MotionEvent.axisToString(it.axis) }.distinct().joinToString(",")}")
        }
    }

    // --- Tela ---------------------------------------------------------
    private fun render() {
        // Setup mode has its own screen.
        if (setup) { renderSetup(); return }
        val pads = gamepads()
        // Device chosen in this order: the active one, then the one being calibrated, then the
        // first gamepad.
        val device = pads.firstOrNull { it.id == active }
            ?: pads.firstOrNull { it.id == wizardDevice } ?: pads.firstOrNull()
        if (device == null) {
            pad.state =
                ControllerPadView.State(
                    title = "Nenhum controle", subtitle = "Pareie o controle no Fire TV",
                    recognized = false, profile = null, pressed = emptySet(),
                    checklist = null,
                    leftStick = PointF(), rightStick = PointF(), leftTrigger = 0f, rightTrigger = 0f,
                    calibrating = null, lastKey = ""
                )
            pad.invalidate()
            return
        }
        val p = profile(device)
        val uncalibrated = saved(device).isEmpty()
        val axes = axesOf[device.id] ?: emptyMap()
        // No DualSense do Fire OS 7 os gatilhos vão de -1 a 1.
        val dualSenseOnOs7 = p.keys === ControllerProfiles.DUALSENSE_FIREOS7

        // Order matters: a running wizard on this device comes first, then a saved calibration,
        // then an automatic match, then a probable "base" profile.
        val detection = when {
            wizard != null && wizardDevice == device.id -> "Controle novo: vamos ensinar os botões ao Fliper"
            !uncalibrated -> "Reconhecido · calibrado neste aparelho"
            p.confirmed -> "Reconhecido automaticamente ✓ · ${p.source}"
            p.source.startsWith("base") -> "Provável: ${p.source} · confira os botões"
            else -> "Controle genérico · Select + Start (ou ☰ no controle remoto) para calibrar"
        }
        // Any running wizard, even on another device, marks the shown pad as not ready.
        val ready = wizard == null && (!uncalibrated || p.confirmed || dualSenseOnOs7)
        val status = buildString {
            append(detection)
            if (pads.size > 1) append(" · ${pads.size} controles conectados")
        }
        pad.state =
            ControllerPadView.State(
                title = p.label,
                subtitle = status,
                recognized = ready,
                profile = p,
                pressed = mapper(device).pressed,
                checklist = checklist(device),
                leftStick = PointF(axes[MotionEvent.AXIS_X] ?: 0f, axes[MotionEvent.AXIS_Y] ?: 0f),
                rightStick = PointF(axes[MotionEvent.AXIS_Z] ?: 0f, axes[MotionEvent.AXIS_RZ] ?: 0f),
                leftTrigger = triggerValue(p, axes, p.leftTriggerAxes),
                rightTrigger = triggerValue(p, axes, p.rightTriggerAxes),
                calibrating = if (wizard != null && wizardDevice == device.id) wizard?.current else null,
                lastKey = lastKey
            )
        pad.invalidate()
    }

    /**
     * Returns the trigger axis with the largest magnitude among the given codes; on the Fire OS 7
     * DualSense, missing axes count as -1 and the result is scaled from -1..1 to 0..1, e.g. -1
     * gives 0, 0 gives 0.5 and 1 gives 1.
     */
    private fun triggerValue(
        profile: ControllerProfile,
        values: Map<Int, Float>,
        codes: IntArray
    ): Float {
        val dualSenseOnOs7 = profile.keys === ControllerProfiles.DUALSENSE_FIREOS7
        val observed = codes
            .map { values[it] ?: if (dualSenseOnOs7) -1f else 0f }
            .maxByOrNull { abs(it) } ?: 0f
        return if (dualSenseOnOs7) (observed + 1f) / 2f else observed
    }

    /** Assistente de configuração: mostra cada passo da calibração ou, já
     *  concluída, confirma e pede para apertar qualquer botão. */
    private fun renderSetup() {
        val pads = gamepads()
        // Unlike render, the device being calibrated comes before the active one.
        val device = pads.firstOrNull { it.id == wizardDevice }
            ?: pads.firstOrNull { it.id == active } ?: pads.firstOrNull()
        // O assistente só vale para o controle que está sendo calibrado.
        val w = wizard?.takeIf { device != null && wizardDevice == device.id }
        // Shows the waiting screen when no pad is connected, or when neither a wizard for this pad
        // nor a finished setup exists.
        if (device == null || (w == null && !setupDone)) {
            pad.state =
                ControllerPadView.State(
                    title = "Nenhum controle", subtitle = "Pareie o controle no Fire TV",
                    recognized = false, profile = null, pressed = emptySet(),
                    checklist = null,
                    leftStick = PointF(), rightStick = PointF(), leftTrigger = 0f, rightTrigger = 0f,
                    calibrating = null, lastKey = "", heading = "Configurar controle",
                    hint = "Quando o controle conectar, o assistente começa sozinho aqui. Voltar no controle remoto sai."
                )
            pad.invalidate()
            return
        }
        val p = profile(device)
        val prompt = w?.current
        val title: String
        val status: String
        val action: String
        val howto: String
        if (w != null && prompt != null) {
            title = p.label
            // The hint about which pad to press appears only at step 1 with several pads, matching
            // the wizard handoff in dispatchKeyEvent.
            status = "Passo ${w.step} de ${w.total}" +
                if (pads.size > 1 && w.step == 1) " · aperte no controle que quer configurar" else ""
            val retry = if (duplicate) "Esse já foi. " else ""
            action = retry + "Aperte o botão ${p.buttonName(prompt)}"
            val where = CalibrationWizard.where(prompt)
            // An empty location gives no detail line; otherwise its first letter is uppercased.
            howto = if (where.isEmpty()) "" else where.replaceFirstChar { it.uppercase() }
        } else {
            // doneLabel is the label captured when calibration finished; the current profile label
            // is used only if it is empty.
            title = doneLabel.ifEmpty { p.label }
            status = "Botões gravados neste aparelho"
            action = "✓ Controle configurado"
            howto = "Os botões já valem nos jogos. Aperte qualquer botão do controle para voltar."
        }
        pad.state =
            ControllerPadView.State(
                title = title,
                subtitle = status,
                recognized = w == null,
                profile = p,
                pressed = mapper(device).pressed,
                checklist = null,
                leftStick = PointF(),
                rightStick = PointF(),
                leftTrigger = 0f,
                rightTrigger = 0f,
                calibrating = prompt,
                lastKey = "",
                heading = "Configurar controle",
                instruction = action,
                detail = howto,
                hint = if (w != null) HINT_EXIT else "Voltar no controle remoto também volta ao Fliper"
            )
        pad.invalidate()
    }

    /**
     * EXTRA_SETUP and EXTRA_CHECKLIST are public so callers can set them on the launching intent;
     * MAX_EVENTS caps the event buffer.
     */
    companion object {
        private const val TAG = "FliperControles"
        const val EXTRA_SETUP = "fliper.configurar"
        const val EXTRA_CHECKLIST = "fliper.checklist"
        private const val MAX_EVENTS = 600
        private const val HINT_EXIT = "Para sair sem gravar: aperte Voltar no controle remoto"
    }
}
