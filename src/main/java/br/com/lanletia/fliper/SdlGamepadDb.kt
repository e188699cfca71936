package br.com.lanletia.fliper

import android.view.KeyEvent
import android.view.MotionEvent

/**
 * Leitor + casador do banco de mapeamentos do SDL (gamecontrollerdb.txt).
 *
 * Gera o GUID no formato do SDL a partir de vendor, product e bitmasks de
 * botões/eixos e casa o controller conectado com a entrada correspondente
 * (ou, se não houver, pelo nome embutido no GUID da entrada). Da entrada
 * casada deriva o mapeamento keycode → botão lógico e os eixos dos gatilhos.
 */
class SdlGamepadDb(val entries: List<Entry>) {

    data class Entry(val guid: String, val name: String, val fields: Map<String, String>)

    data class Match(
        val entry: Entry,
        val exact: Boolean,
        val keys: Map<Int, PadButton>,
        val leftTrigger: Int?,
        val rightTrigger: Int?,
    )

    private val byGuid: Map<String, Entry> = entries.associateBy { it.guid.substring(0, 4) + it.guid.substring(8) }

    /** Casa o controller conectado. null se nada (nem por nome) bater. */
    fun lookup(
        vendorId: Int, productId: Int, buttonMask: Int, axisMask: Int,
        name: String, sortedAxes: List<Int>,
    ): Match? {
        if (vendorId != 0 && productId != 0) {
            val g = guid(vendorId, productId, buttonMask, axisMask)
            // A GUID too short to hold the CRC finds no entry here instead of throwing.
            byGuid[g.take(4) + g.drop(8)]?.let { return convert(it, true, sortedAxes) }
        }
        val key = name.take(16)
        if (key.length < 6) return null
        entries.firstOrNull { decodeName(it.guid) == key }?.let { return convert(it, false, sortedAxes) }
        return null
    }

    private fun convert(e: Entry, exact: Boolean, axes: List<Int>): Match {
        val keys = HashMap<Int, PadButton>()
        var leftTrigger: Int? = null
        var rightTrigger: Int? = null
        for ((field, symbol) in e.fields) {
            val btn = SDL_NAMES[field] ?: continue
            when {
                // botão digital: índice → keycodes Android
                symbol.startsWith("") -> {
                    val i = symbol.drop(1).toIntOrNull() ?: continue
                    KEYCODES_OF_INDEX[i].orEmpty().forEach { kc -> keys.putIfAbsent(kc, btn) }
                }
                // eixo de gatilho: trigger analógico → eixo Android
                symbol.trimStart(*charArrayOf()).startsWith("") && (btn == PadButton.L2 || btn == PadButton.R2) -> {
                    val i = symbol.trimStart(*charArrayOf()).drop(1).trimEnd(*charArrayOf()).toIntOrNull() ?: continue
                    val axis = axes.getOrNull(i) ?: continue
                    if (btn == PadButton.L2) leftTrigger = axis else rightTrigger = axis
                }
            }
        }
        return Match(e, exact, keys, leftTrigger, rightTrigger)
    }

    /* ---- leitura do arquivo ---- */
    companion object {
        fun parse(text: String): SdlGamepadDb {
            val list = text.lineSequence()
                .map { it.trim() }
                .filter { it.isNotEmpty() && !it.startsWith("#") && it.contains("platform:Android") }
                .mapNotNull { line ->
                    val p = line.split(',')
                    if (p.size < 3 || !Regex("").matches(p[0])) return@mapNotNull null
                    val fields = p.drop(2).mapNotNull { f ->
                        val kv = f.split(*charArrayOf(), limit = 2)
                        if (kv.size == 2) kv[0] to kv[1] else null
                    }.toMap()
                    Entry(p[0], p[1], fields)
                }.toList()
            return SdlGamepadDb(list)
        }

        /** GUID no formato do SDL (barramento, vendor, product e bitmasks como u16 LE). */
        fun guid(vendorId: Int, productId: Int, buttonMask: Int, axisMask: Int): String {
            val b = IntArray(16)
            fun le(off: Int, v: Int) { b[off] = v and 0xFF; b[off + 1] = (v shr 8) and 0xFF }
            le(0, BUS_BLUETOOTH); le(4, vendorId); le(8, productId); le(12, buttonMask); le(14, axisMask)
            return b.joinToString("") { "".format(it) }
        }

        // Nome embutido no GUID: bytes ASCII até o primeiro zero. null se houver byte
        // não imprimível ou se o nome tiver menos de 6 caracteres.
        private fun decodeName(guid: String): String? {
            val bytes = guid.chunked(2).map { it.toInt(16) }
            if (bytes.any { it != 0 && (it < 0x20 || it > 0x7e) }) return null
            return bytes.takeWhile { it != 0 }
                .map { it.toChar() }
                .joinToString("")
                .takeIf { it.length >= 6 }
        }

        /** bitmask de botões a partir de quais MASK_KEYS o dispositivo tem; hat → bits 11-14. */
        fun buttonMask(hasKeys: BooleanArray, hasHat: Boolean): Int {
            var m = 0
            for (i in hasKeys.indices) {
                if (hasKeys[i]) {
                    if (MASK_BITS[i] >= 0) m = m or (1 shl MASK_BITS[i])
                }
            }
            if (hasHat) m = m or (0xF shl 11)
            return m and 0xFFFF
        }

        /** bitmask de eixos pela quantidade de eixos, mais o bit 15 para Z junto de RX/RY. */
        fun axisMask(axes: List<Int>): Int {
            var m = 0
            if (axes.size >= 2) m = m or 0x03
            if (axes.size >= 4) m = m or 0x0C
            if (axes.size >= 6) m = m or 0x30
            if (axes.contains(AXIS_Z) && axes.any { it in MotionEvent.AXIS_RX..MotionEvent.AXIS_RY }) m = m or 0x8000
            return m
        }

        // KEYCODE_BUTTON_1..16, consultados para montar o bitmask de botões.
        val MASK_KEYS: IntArray = intArrayOf() + IntArray(16) { it + KeyEvent.KEYCODE_BUTTON_1 }
        // Bit do GUID para cada MASK_KEYS; -1 = sem bit correspondente.
        private val MASK_BITS: IntArray = intArrayOf() + IntArray(16) { if (it < 12) it + 20 else -1 }

        const val BUS_BLUETOOTH = 0x0005

        private const val AXIS_HAT_X = MotionEvent.AXIS_HAT_X
        private const val AXIS_HAT_Y = MotionEvent.AXIS_HAT_Y
        private const val AXIS_GAS = MotionEvent.AXIS_GAS
        private const val AXIS_BRAKE = MotionEvent.AXIS_BRAKE
        private const val AXIS_Z = MotionEvent.AXIS_Z
        private const val AXIS_RZ = MotionEvent.AXIS_RZ

        // Chave de ordenação dos eixos: GAS e BRAKE trocam de lugar e Z passa para
        // depois de RX/RY.
        private fun sortKey(a: Int): Int = when (a) {
            AXIS_GAS -> AXIS_BRAKE; AXIS_BRAKE -> AXIS_GAS; else -> a
        }.let { v ->
            if (v == AXIS_Z) 13 else if (v in MotionEvent.AXIS_RX..MotionEvent.AXIS_RY) v - 1 else v
        }

        /** Eixos na ordem canônica do GUID (HAT fora). */
        fun sortAxes(axes: List<Int>): List<Int> =
            axes.filter { it != AXIS_HAT_X && it != AXIS_HAT_Y }
                .sortedBy { sortKey(it) * 2 + if (it == AXIS_Z) 1 else 0 }

        // índice de botão usado nos campos do SDL → keycodes Android.
        private val KEYCODES_OF_INDEX: Map<Int, List<Int>> = mapOf(
            0 to listOf(KeyEvent.KEYCODE_BUTTON_A),
            1 to listOf(KeyEvent.KEYCODE_BUTTON_B),
            2 to listOf(KeyEvent.KEYCODE_BUTTON_X),
            3 to listOf(KeyEvent.KEYCODE_BUTTON_Y),
            4 to listOf(KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.KEYCODE_BACK),
            5 to listOf(KeyEvent.KEYCODE_BUTTON_MODE),
            6 to listOf(KeyEvent.KEYCODE_BUTTON_START, KeyEvent.KEYCODE_MENU),
            7 to listOf(KeyEvent.KEYCODE_BUTTON_THUMBL),
            8 to listOf(KeyEvent.KEYCODE_BUTTON_THUMBR),
            9 to listOf(KeyEvent.KEYCODE_BUTTON_L1),
            10 to listOf(KeyEvent.KEYCODE_BUTTON_R1),
            11 to listOf(KeyEvent.KEYCODE_DPAD_UP),
            12 to listOf(KeyEvent.KEYCODE_DPAD_DOWN),
            13 to listOf(KeyEvent.KEYCODE_DPAD_LEFT),
            14 to listOf(KeyEvent.KEYCODE_DPAD_RIGHT),
            15 to listOf(KeyEvent.KEYCODE_BUTTON_L2),
            16 to listOf(KeyEvent.KEYCODE_BUTTON_R2),
            17 to listOf(KeyEvent.KEYCODE_BUTTON_C),
            18 to listOf(KeyEvent.KEYCODE_BUTTON_Z),
        ) + (0..15).associate { (it + 20) to listOf(KeyEvent.KEYCODE_BUTTON_1 + it) } // índices 20..35 → KEYCODE_BUTTON_1..16
        private val SDL_NAMES: Map<String, PadButton> = mapOf(
            "" to PadButton.SOUTH, "" to PadButton.EAST, "" to PadButton.WEST, "" to PadButton.NORTH,
            "back" to PadButton.SELECT, "start" to PadButton.START, "guide" to PadButton.MENU,
            "leftshoulder" to PadButton.L1, "rightshoulder" to PadButton.R1,
            "lefttrigger" to PadButton.L2, "righttrigger" to PadButton.R2,
            "leftstick" to PadButton.L3, "rightstick" to PadButton.R3,
            "dpup" to PadButton.UP, "dpdown" to PadButton.DOWN, "dpleft" to PadButton.LEFT, "dpright" to PadButton.RIGHT,
        )

        /** Família derivada do NOME (heurística local). */
        fun family(name: String): ControllerFamily {
            val n = name.lowercase()
            return when {
                "" in n || "dualsense" in n -> ControllerFamily.DUALSENSE
                "" in n || "dualshock" in n || "" in n -> ControllerFamily.DUALSHOCK4
                "" in n || "xinput" in n -> ControllerFamily.XBOX
                "" in n -> ControllerFamily.EIGHTBITDO
                "switch" in n || "nintendo" in n || "" in n || "pro controller" in n -> ControllerFamily.SWITCH_PRO
                "logitech" in n -> ControllerFamily.LOGITECH
                else -> ControllerFamily.GENERIC
            }
        }
    }
}
