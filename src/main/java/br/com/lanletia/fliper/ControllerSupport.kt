package br.com.lanletia.fliper

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.view.InputDevice
import android.view.MotionEvent

/**
 * Liga o Android, o gamecontrollerdb e o fliper.
 */
object ControllerSupport {

    /** Um dispositivo conta como controle pela fonte dos eventos: gamepad ou joystick. */
    fun isGamepad(d: InputDevice): Boolean {
        val source = d.sources
        // Each source constant carries class bits, so the whole constant must match; a bare
        // nonzero AND would also accept devices that only share the class.
        return (source and InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD ||
            (source and InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
    }

    /** Os controles conectados, fora os dispositivos virtuais. */
    fun gamepads(): List<InputDevice> =
        InputDevice.getDeviceIds().toList()
            .mapNotNull { InputDevice.getDevice(it) }
            .filter { !it.isVirtual && isGamepad(it) }

    /**
     * Fire OS is recognised only by the manufacturer string, in any case.
     */
    val fireOs: Boolean
        get() = Build.MANUFACTURER.equals("Amazon", ignoreCase = true)

    fun profile(d: InputDevice): ControllerProfile {
        val builtIn = ControllerProfiles.identify(
            d.vendorId, d.productId, d.name, Build.VERSION.SDK_INT, isGamepad(d), fireOs,
        )
        // Confirmed profiles and keyboards or remotes never reach the database, so a remote keeps
        // the REMOTE table.
        if (builtIn.confirmed || !isGamepad(d)) return builtIn

        // Perfil não confirmado: tenta a base de controles do SDL.
        val m = sdlMatch(d) ?: return builtIn
        // Uma família genérica da base não substitui a do perfil.
        val family = SdlGamepadDb.family(m.entry.name)
            .takeIf { it != ControllerFamily.GENERIC }
            ?: builtIn.family
        // The built-in label wins unless the built-in profile is generic; then the database
        // entry's name is shown.
        val label = builtIn.label.takeIf { builtIn.family != ControllerFamily.GENERIC } ?: m.entry.name

        // With Map plus, database keys override the direction entries on the same key code.
        return ControllerProfile(
            family = family,
            label = label,
            keys = ControllerProfiles.STANDARD_DIRECTIONS + m.keys,
            // Só a correspondência exata conta como confirmada.
            confirmed = m.exact,
            leftTrigger = m.leftTrigger,
            rightTrigger = m.rightTrigger,
            source = if (m.exact) "base de controles (SDL)" else "base de controles (provável, pelo nome)",
        )
    }

    @Volatile
    private var sdl: SdlGamepadDb? = null

    /** Abre a base de controles, se ainda não foi aberta. */
    fun init(context: Context) {
        // A failed read leaves sdl null, so a later init tries again.
        if (sdl == null) {
            sdl = runCatching {
                context.assets.open("controles/gamecontrollerdb-android.txt")
                    .bufferedReader().use { it.readText() }
                    .let(SdlGamepadDb::parse)
            }.getOrNull()
        }
    }

    /** A chave com que a base identifica o controle. */
    fun sdlKey(d: InputDevice): Triple<Int, Int, List<Int>> {
        // Eixos de joystick declarados pelo driver, sem repetição.
        val found = d.motionRanges.filter { it.source and InputDevice.SOURCE_CLASS_JOYSTICK != 0 }
            .map { it.axis }
            .distinct()
        val axes = SdlGamepadDb.sortAxes(found)
        // O direcional pode chegar como eixos de hat.
        val hasHat = found.any {
            it == MotionEvent.AXIS_HAT_X || it == MotionEvent.AXIS_HAT_Y
        }
        // Uma chamada só, com todas as teclas da base.
        val present = d.hasKeys(*SdlGamepadDb.MASK_KEYS)
        // hasKeys returns one Boolean per MASK_KEYS entry, in that same order, which buttonMask
        // relies on.
        return Triple(SdlGamepadDb.buttonMask(present, hasHat), SdlGamepadDb.axisMask(axes), axes)
    }

    fun sdlMatch(d: InputDevice): SdlGamepadDb.Match? {
        // Before init or after a failed load, there is no match and profile keeps the built-in
        // result.
        val db = sdl ?: return null
        val (bitmap, axBitmap, axes) = sdlKey(d)
        return db.lookup(d.vendorId, d.productId, bitmap, axBitmap, d.name, axes)
    }

    /**
     * A entrada que o adb input usa. Não é um controle e não tem product
     * id.
     */
    fun adbProfile(): ControllerProfile =
        ControllerProfiles.identify(0, 0, "adb input", Build.VERSION.SDK_INT)

    /**
     * Chave de guarda da calibração do controle: IDs e nome, não o
     * descritor.
     */
    fun storeKey(d: InputDevice): String = "${d.vendorId}:${d.productId}:${d.name}"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("controllers", Context.MODE_PRIVATE)

    /**
     * The key is vendor:product:name in decimal, so two identical controllers share one
     * calibration; a missing entry passes null to decode.
     */
    fun saved(context: Context, d: InputDevice): Map<Int, PadButton> =
        CalibrationWizard.decode(prefs(context).getString(storeKey(d), null))

    fun save(context: Context, d: InputDevice, map: Map<Int, PadButton>) {
        // apply() writes in the background; the value is visible to saved() at once.
        prefs(context).edit().putString(storeKey(d), CalibrationWizard.encode(map)).apply()
    }

    /** Um mapper para o dispositivo, já com a calibração salva aplicada. */
    fun mapper(context: Context, d: InputDevice?): InputMapper = when (d) {
        // "adb input" matches no name rule, so this is the generic, unconfirmed STANDARD profile
        // with no saved calibration.
        null -> InputMapper(adbProfile())
        else -> InputMapper(profile(d), saved(context, d))
    }
}
